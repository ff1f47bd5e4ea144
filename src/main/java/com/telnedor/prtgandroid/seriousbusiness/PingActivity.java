/*
 * Activity that inflates the ping layout, finds its PingView and takes the PingThread that view
 * exposes, setting that thread's state to 1 during onCreate. Each onStart then reports the screen
 * name to Utilities.
 */
package com.telnedor.prtgandroid.seriousbusiness;

import android.app.Activity;
import android.os.Bundle;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.Utilities;

public class PingActivity extends Activity {

    private PingView mView;
    private PingThread mThread;

    public PingActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serious_business_ping);

        mView = (PingView)findViewById(R.id.view);
        mThread = mView.getThread();
        mThread.setState(1);
    }

    @Override
    public void onStart() {
        super.onStart();
        Utilities.sendAnalyticScreen("Ping Easter Egg");
    }
}
