/*
 * Activity that inflates prtg_sweeper_layout and, on every onStart, reports the screen name
 * "PRTGSweeper" through Utilities. Returning to it from the background therefore reports the
 * screen again.
 */
package com.telnedor.prtgandroid.seriousbusiness;

import android.app.Activity;
import android.os.Bundle;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.Utilities;

public class PRTGSweeperActivity extends Activity {

    public PRTGSweeperActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prtg_sweeper_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        Utilities.sendAnalyticScreen("PRTGSweeper");
    }
}
