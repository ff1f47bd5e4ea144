/*
 * Registers or deregisters this device's push token with PRTG servers as a wakeful background job
 * driven by intent extras. "command" chooses register or unregister. "account" chooses one account
 * id, all accounts (-1) or, for unregister only, a parcelled Account (-2). Registration can fetch
 * a fresh token from GoogleCloudMessaging with retries and store it in settings along with the app
 * version. It then sends a JsonAPI registration URL for each qualifying account, and in the
 * all-accounts case first deregisters the previous token when it has changed. All server calls go
 * through sendToServer, which logs and swallows IO failures.
 */
package com.telnedor.prtgandroid.gcm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.JsonAPI;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;
import com.telnedor.prtgandroid.wrappers.Utilities;

import java.io.IOException;

public class GCMRegistrationService extends WakefulIntentService {

    public static final String GCM_COMMAND = "command";
    public static final int GCM_COMMAND_PARAMETER_REGISTER = 1;
    public static final int GCM_COMMAND_PARAMETER_UNREGISTER = 2;
    /**
     * Register acts only on -1 or on ids of 0 and up, so -2 and other negative values do nothing
     * there.
     */
    public static final int GCM_ACCOUNT_COMMAND_PARAMETER_ALL = -1;
    public static final int GCM_ACCOUNT_COMMAND_PARCELLED = -2;

    public static final String GCM_ACCOUNT = "account";
    public static final String GCM_ACCOUNT_PARCEL = "account_parcel";
    public static final String GCM_NEED_NEW_TOKEN = "need_new_token";

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final int GCM_MAX_REGISTRATION_ATTEMPTS = 10;

    /**
     * Created lazily by getToken, so it is non-null only after a new token was requested; the
     * register paths close it when set.
     */
    private GoogleCloudMessaging gcm;

    public GCMRegistrationService() {
        super("GCMRegistrationService");
    }

    public GCMRegistrationService(String name) {
        super(name);
    }

    @Override
    protected void doWakefulWork(Intent intent) {

        Bundle extras = intent.getExtras();
        Context context = getApplicationContext();

        // Both the command and account extras are required; without them nothing happens.
        if (context == null || extras == null || !(extras.containsKey(GCM_COMMAND) && extras.containsKey(GCM_ACCOUNT)))
            return;

        SettingsWrapper wrapper = new SettingsWrapper(getApplicationContext());
        // Read before any new token is written, so it still holds the previous token for the
        // change check and for deregistration.
        String oldtoken = wrapper.getString("cloud_notification_token", "");

        boolean createnewtoken = extras.getBoolean(GCM_NEED_NEW_TOKEN, false);

        int accountid = extras.getInt(GCM_ACCOUNT, -1);
        int command = extras.getInt(GCM_COMMAND, -1);

        if (command == GCM_COMMAND_PARAMETER_REGISTER) {

            // Only registration is gated on Firebase being enabled; unregister always proceeds.
            if (!GCMUtilities.isFirebaseEnabled(getApplicationContext()))
                return;

            String token = null;
            if (createnewtoken) {
                // Only SERVICE_NOT_AVAILABLE is retried, after sleeping i seconds (0, 1, … 9, up
                // to 45 s in total over 10 attempts). Any other IOException ends the loop, while
                // non-IO exceptions are logged and the next attempt runs.
                for (int i = 0; i < GCM_MAX_REGISTRATION_ATTEMPTS; ++i) {
                    try {
                        token = getToken();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (!e.getMessage().equals("SERVICE_NOT_AVAILABLE"))
                            break;
                        try {
                            Thread.sleep(i * 1000);
                        } catch (InterruptedException ex) { /* NOP */ }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (token != null)
                        break;
                }

                // If every attempt fails, the job gives up without touching the stored token.
                if (token == null) {
                    if (gcm != null)
                        gcm.close();
                    return;
                }
                // The new token is saved together with the current app version in one commit.
                SettingsWrapper.Editor.newEditor(getApplicationContext()).writeString("cloud_notification_token", token).writeInt("cloud_notifications_app_version", Utilities.getAppVersion(getApplicationContext())).commit();
            } else
                token = wrapper.getString("cloud_notification_token", null);

            if (Utilities.isEmpty(token)) {
                if (gcm != null)
                    gcm.close();
            } else if (accountid == -1) {
                Cursor data = context.getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION, null, null, null);
                if (data != null) {
                    while (data.moveToNext()) {
                        Account a = new Account(data);
                        // Only accounts that have a PRTG guid and a server version of at least
                        // 14.3.13.2501 are registered.
                        if (a.isVersionHighEnough("14.3.13.2501") && !Utilities.isEmpty(a.mPrtgGuid)) {
                            if (!oldtoken.equals(token)) {
                                String removetoken = JsonAPI.getCloudDeregistration(a, oldtoken);
                                sendToServer(context, removetoken);
                            }
                            String url = JsonAPI.getCloudRegistration(a, token);
                            sendToServer(context, url);
                        }
                    }
                    if (!data.isClosed())
                        data.close();
                }
                if (gcm != null)
                    gcm.close();
            } else if (accountid >= 0) {
                // Unlike the all-accounts loop, the single-account path checks only the version,
                // not the guid, and does not deregister the previous token.
                Account a = new Account(context, accountid);
                if (a.isVersionHighEnough("14.3.13.2501")) {
                    String url = JsonAPI.getCloudRegistration(a, token);
                    sendToServer(context, url);
                }
                if (gcm != null)
                    gcm.close();
            }
        } else if (command == GCM_COMMAND_PARAMETER_UNREGISTER) {
            // Unregister always uses the stored token read before this command.
            if (accountid == GCM_ACCOUNT_COMMAND_PARAMETER_ALL) {
                Cursor data = context.getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION, null, null, null);
                if (data != null) {
                    while (data.moveToNext()) {
                        Account a = new Account(data);
                        deregisterAccount(context, a, oldtoken);
                    }
                    if (!data.isClosed())
                        data.close();
                }
            } else if (accountid == GCM_ACCOUNT_COMMAND_PARCELLED) {
                // The account comes from the parcel rather than from a database lookup; a missing
                // parcel does nothing.
                Account a = (Account) extras.getParcelable(GCM_ACCOUNT_PARCEL);
                if (a != null)
                    deregisterAccount(context, a, oldtoken);
            } else {
                Account a = new Account(context, accountid);
                deregisterAccount(context, a, oldtoken);
            }
        }
    }

    private void deregisterAccount(Context context, Account a, String existingtoken) {
        // Accounts without a PRTG guid are skipped.
        if (!Utilities.isEmpty(a.mPrtgGuid)) {
            String removetoken = JsonAPI.getCloudDeregistration(a, existingtoken);
            sendToServer(context, removetoken);
        }
    }

    /**
     * Returns an empty string when the fetch throws IOException; every caller here ignores the
     * result.
     */
    private String sendToServer(Context context, String url) {
        String result = "";

        try {
            result = NetworkWrapper.fetch(url);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * register blocks on the network and throws IOException, which the retry loop in doWakefulWork
     * handles.
     */
    private String getToken() throws IOException {
        if (gcm == null)
            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

        if (gcm == null)
            return null;
        else
            return gcm.register(GCM_SENDER_ID);
    }
}
