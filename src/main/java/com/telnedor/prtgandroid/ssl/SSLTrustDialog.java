package com.telnedor.prtgandroid.ssl;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.BaseActivity;

/**
 * Asks the user whether to trust a certificate PRTGTrustManager could not verify. The answer goes
 * back as a "self_signed_dialog" local broadcast with the request's "id" and the "choice" (an
 * SSLChoice constant), which wakes the waiting network thread.
 */
public class SSLTrustDialog extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());
        // No content view is set because the activity only hosts the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getIntent().getStringExtra("message"))
                // Not cancelable: the network thread waits until one of the buttons answers.
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (d, which) -> answer(SSLChoice.CHOICE_ACCEPT))
                .setNegativeButton(R.string.cancel, (d, which) -> answer(SSLChoice.CHOICE_NEVER))
                .create();
        dialog.show();
    }

    private void answer(int choice)
    {
        Intent intent = new Intent("self_signed_dialog");
        intent.putExtra("id", getIntent().getIntExtra("id", 0));
        intent.putExtra("choice", choice);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
