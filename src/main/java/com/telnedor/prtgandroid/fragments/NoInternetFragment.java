/*
 * Full-screen placeholder for when there is no connection; tapping anywhere on its layout starts
 * PRTGSweeperActivity. It has no state to save, and retry does nothing.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.seriousbusiness.PRTGSweeperActivity;

public class NoInternetFragment extends BackstackFragment implements View.OnClickListener {
    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.no_internet, null, false);
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.linearLayout);
        // The whole layout is made clickable, so any tap on the screen reaches onClick.
        layout.setClickable(true);
        layout.setOnClickListener(this);

        return view;
    }

    @Override
    public Bundle getState() {
        // Returns null because this screen has nothing to restore.
        return null;
    }

    @Override
    public void onClick(View view) {
        final Intent startMain = new Intent(getActivity(), PRTGSweeperActivity.class);
        startActivity(startMain);
    }

    @Override
    public void retryClicked(boolean isshowing) {
    }
}
