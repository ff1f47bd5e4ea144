/*
 * Shows an info dialog telling the user that the app crashed and closes the activity when OK is
 * pressed. Taps outside the window do not dismiss it.
 */
package com.telnedor.prtgandroid.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.telnedor.prtgandroid.R;

public class CrashReportDialogActivity extends BaseActivity {

    private AlertDialog alertDialog;

    private void showConfirmation(Context context) {
        Resources res = context.getResources();
        alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater li = this.getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = li.inflate(R.layout.crashreport_dialog_activity, null);
        alertDialog.setView(dialogView);
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setTitle(res.getString(R.string.crash_dialog_title));
        alertDialog.setMessage(res.getString(R.string.crash_dialog_text));
        // Dismisses the dialog before finishing so that it does not outlive the activity.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.ok), (dialog, which) -> {
            alertDialog.dismiss();
            finish();
        });
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());
        // The title bar is removed; no content view is set, so only the dialog is shown.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the window do not finish the activity, so the OK button is the way to close
        // it.
        setFinishOnTouchOutside(false);
        this.setTitle("PRTG Crash Report");
        showConfirmation(this);
    }
}
