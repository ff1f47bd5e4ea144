package com.telnedor.prtgandroid.gcm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;

import java.io.IOException;

/**
 * Firebase messaging intent service that communicates with the PRTG Cloud.
 */
public class FirebaseRegistrationService extends JobIntentService {

    public static final String COMMAND = "command";
    public static final String ACCOUNT = "account";
    public static final String TOKEN = "token";
    public static final String ACCOUNT_PARCEL = "account_parcel";

    public static final int JOB_ID = 992842;
    public static final int COMMAND_REGISTER = 1;
    public static final int COMMAND_UNREGISTER = 2;

    /**
     * The ACCOUNT extra is a row id (0 or more), -1 for all accounts, or -2 when the account
     * travels as a parcel under ACCOUNT_PARCEL.
     */
    public static final int ACCOUNT_COMMAND_PARAMETER_ALL = -1;
    public static final int ACCOUNT_COMMAND_PARCELLED = -2;

    private boolean mRequestFailed;

    /**
     * Helper function to send a request to the PRTG Network Monitor
     * @param network The network to send the request to
     * @param url The url of the request to send to the network
     * @return The response from the server
     */
    private String sendToServer(CoreNetwork network, String url) {
        // Failures are logged, flagged and turned into "", so the caller can keep the previous
        // token saved and send the request again later.
        try {
            return network.fetch(url);
        } catch (IOException e) {
            e.printStackTrace();
            mRequestFailed = true;
        }

        return "";
    }

    /**
     * Processes an individual account and transmits the appropriate device token to the PRTG cloud.
     * @param account The account to process
     * @param storedToken The current stored token in preferences
     * @param token The new token from Firebase Cloud Messaging
     */
    private void handleAccount(Account account,
                               String storedToken, String token) {
        // accounts without a PRTG GUID are skipped

        if (!account.isVersionHighEnough("14.3.13.2501")
                || Utilities.isEmpty(account.mPrtgGuid)) { // version-dependent
            return;
        }

        // Accounts below version 14.3.13.2501 or without a PRTG GUID have already returned above.
        CoreAPI coreAPI = new CoreAPI(account);
        CoreNetwork coreNetwork = new CoreNetwork(coreAPI);

        // the registration command we are sending does not need a previous token
        // present, but we must delete the old token in PRTG Network Monitor.

        if (!storedToken.equals(token)) {
            // The old token is removed only when it differs from the new one; a changed token is
            // first dropped, then the new one is added.
            String deregisterUrl = CoreAPI.getCloudDeregistration(account, storedToken);
            sendToServer(coreNetwork, deregisterUrl);
        }

        // Registration is sent on every call, even when the token has not changed.
        String registerUrl = CoreAPI.getCloudRegistration(account, token);
        sendToServer(coreNetwork, registerUrl);
    }

    /**
     * Registers every account with the PRTG Network Monitor, or just the
     * specified account, if one is indeed specified
     * @param account The account to register with the PRTG Cloud
     * @param token The Cloud token obtained from Firebase
     * @param storedToken The previous token stored in settings, if any
     */
    private void registerWithServer(long account, String token,
                                    String storedToken) {
        // An empty token ends the call before any account is touched.
        if (Utilities.isEmpty(token)) {
            return; // can't register this with the cloud - get out
        }

        if (account == ACCOUNT_COMMAND_PARAMETER_ALL) { // every account should be registered
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            Cursor cursor = contentResolver.query(PRTGContentProvider.ACCOUNTS_URI,
                    DatabaseHelper.ACCOUNT_PROJECTION, null,
                    null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Account iterator = new Account(cursor);
                    handleAccount(iterator, storedToken, token);
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return;
        } else if (account >= 0) { // a different number means a certain account is to be registered
            Account iterator = new Account(getApplicationContext(), account);

            if (!iterator.isVersionHighEnough("14.3.13.2501")) { // version dependent
                return;
            }

            handleAccount(iterator, storedToken, token);
        }
    }

    /**
     * Deregisters an account from the PRTG cloud.
     * @param account The account to deregister from the PRTG cloud
     * @param token The token of the account to be deregistered
     */
    private void deregisterAccount(Account account, String token) {
        // Unlike registration, deregistration does not check the account's version.
        if (Utilities.isEmpty(account.mPrtgGuid)) {
            return;
        }

        String url = CoreAPI.getCloudDeregistration(account, token);
        CoreAPI coreAPI = new CoreAPI(account);
        CoreNetwork coreNetwork = new CoreNetwork(coreAPI);
        sendToServer(coreNetwork, url);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        Context context = getApplicationContext();

        if (context == null) {
            return;
        }

        String token;
        String storedToken;
        Bundle extras = intent.getExtras();
        SettingsWrapper preferences = new SettingsWrapper(getApplicationContext());
        // Read before the new token is written below, so registration still sees the previous
        // token and can deregister it.
        storedToken = preferences.getString("cloud_notification_token", "");

        // Both COMMAND and ACCOUNT must be present; otherwise the job does nothing.
        if (extras == null || !extras.containsKey(COMMAND)
                || !extras.containsKey(ACCOUNT)) {
            return;
        }

        token = extras.getString(TOKEN, "");
        // ACCOUNT must be put as an int; a Bundle returns the default -1 (all accounts) for an
        // extra of another type.
        int account = extras.getInt(ACCOUNT, ACCOUNT_COMMAND_PARAMETER_ALL);
        int command = extras.getInt(COMMAND, -1);

        if (command == COMMAND_REGISTER) {
            // When Firebase is disabled, even the token is not stored.
            if (!GCMUtilities.isFirebaseEnabled(getApplicationContext())) { // user shouldn't be getting any push notifications
                return;
            }

            mRequestFailed = false;
            registerWithServer(account, token, storedToken);
            if (mRequestFailed) {
                return;
            }

            SettingsWrapper.Editor preferencesEditor = SettingsWrapper.Editor.newEditor(getApplicationContext());
            // The token and app version are saved only after the server calls succeed, so a failed
            // registration keeps the previous token for the next attempt.
            preferencesEditor.writeString("cloud_notification_token", token);
            preferencesEditor.writeInt("cloud_notifications_app_version", Utilities.getAppVersion(getApplicationContext()));
            preferencesEditor.commit();
        } else if (command == COMMAND_UNREGISTER) {
            if (account == ACCOUNT_COMMAND_PARAMETER_ALL) {
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver.query(PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION, null, null, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Account iterator = new Account(cursor);
                        // Deregistration uses the stored token, never the TOKEN extra.
                        deregisterAccount(iterator, storedToken);
                    }

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } else {
                Account acc;
                if (account == ACCOUNT_COMMAND_PARCELLED) {
                    // A missing parcel ends the job without deregistering anything.
                    if ((acc = extras.getParcelable(ACCOUNT_PARCEL)) == null) {
                        return;
                    }
                } else {
                    // Any other value is loaded as an account row id.
                    acc = new Account(context, account);
                }
                deregisterAccount(acc, storedToken);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // the service is not restarted if it gets killed
        return START_NOT_STICKY;
    }
}
