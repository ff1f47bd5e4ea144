/*
 * Decides whether push notifications are active and passes registration and deregistration
 * requests to FirebaseRegistrationService through JobIntentService. Every request uses the same
 * job id, 992842. Push counts as enabled only when Google Play services report SUCCESS and the
 * "cloud_notifications" setting is true. A stored token is honoured only if it was saved under the
 * current app version; otherwise getRegistrationToken returns "", which makes registerIfNecessary
 * fetch a new token and makes both deregister methods do nothing. Requests are described by
 * extras: registration sends command 1, deregistration sends command 2, and "account" is -1 for
 * the broad case or -2 when an Account parcel is attached.
 */
package com.telnedor.prtgandroid.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;

public class GCMUtilities {
    public static void deregisterAccount(Context context, long accountId) {
        if (isFirebaseEnabled(context)) {
            // An empty token means nothing is registered under this app version, so no job is
            // queued.
            if (!getRegistrationToken(context).isEmpty()) {
                // The account is loaded from the provider now; if no row is found it keeps its
                // default field values and is still sent.
                Account account = new Account(context, accountId);

                Intent intent = new Intent(context, FirebaseRegistrationService.class);
                intent.putExtra("command", 2);
                // -2 here, against -1 in deregisterAll, marks the request that carries
                // account_parcel.
                intent.putExtra("account", -2);
                intent.putExtra("account_parcel", account);
                JobIntentService.enqueueWork(context, FirebaseRegistrationService.class, 992842, intent);
            }
        }
    }

    public static void deregisterAll(Context context) {
        if (isFirebaseEnabled(context)) {
            if (!getRegistrationToken(context).isEmpty()) {
                Intent intent = new Intent(context, FirebaseRegistrationService.class);
                intent.putExtra("command", 2);
                intent.putExtra("account", -1);
                JobIntentService.enqueueWork(context, FirebaseRegistrationService.class, 992842, intent);
            }
        }
    }

    public static String getRegistrationToken(Context context) {
        SharedPreferences settings = SettingsWrapper.getSharedPrefs(context);
        int lastCheckedAppVersion = settings.getInt("cloud_notifications_app_version", 0);
        // If the token was stored under app version 41 and the app is now 42, this returns "" and
        // the stored token is ignored until registration runs again.
        if (lastCheckedAppVersion != Utilities.getAppVersion(context)) return "";
        return settings.getString("cloud_notification_token", "");
    }

    public static boolean isFirebaseAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isFirebaseEnabled(Context context) {
        return isFirebaseAvailable(context) && SettingsWrapper.getBoolean(context, "cloud_notifications", false);
    }

    public static void registerIfNecessary(final Context context, boolean force) {
        if (isFirebaseEnabled(context)) {
            // force re-fetches the token even when a current one is stored.
            if (getRegistrationToken(context).isEmpty() || force) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                // A failed fetch queues nothing and is not retried here; the
                                // stored token stays as it was, so a later call decides again.
                                if (!task.isSuccessful()) return;

                                String token = task.getResult();

                                Intent intent = new Intent(context, FirebaseRegistrationService.class);
                                intent.putExtra("command", 1);
                                intent.putExtra("account", -1);
                                intent.putExtra("token", token);
                                JobIntentService.enqueueWork(context, FirebaseRegistrationService.class, 992842, intent);
                            }
                        });
            }
        }
    }
}
