package com.telnedor.prtgandroid.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatedReceiverTest {
    private MonitoringServer server;

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    @Test
    public void anUpdateRemovesTheAccountsOnServersTooOldAndTheAppSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        server = Harness.server();
        Account old = Harness.addAccount(server, "viewer");
        ContentValues version = new ContentValues();
        version.put("version", "14.1.1.1");
        // The version is written through the content provider on that account's row only; the
        // "admin" account is added afterwards and keeps its own.
        app.getContentResolver().update(ContentUris.withAppendedId(PRTGContentProvider.ACCOUNTS_URI, old.mId), version, null, null);
        Account current = Harness.addAccount(server, "admin");

        new AppUpdatedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        // Exactly one row must be left, and it must be the current account, matched by its _id.
        try (Cursor c = app.getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(current.mId, c.getLong(c.getColumnIndexOrThrow("_id")));
        }
        Robolectric.buildActivity(PRTGDroidActivity.class).setup();
        // The dialog is not checked right after setup; Harness.waitFor waits until some showing
        // dialog's message view holds the removed-accounts text.
        Harness.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(android.R.id.message) != null
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString().equals(app.getString(R.string.accounts_removed_message))));
    }
}
