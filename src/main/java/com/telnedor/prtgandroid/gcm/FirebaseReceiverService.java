/*
 * Handles Firebase messages and token refreshes for cloud notifications. An incoming message's
 * "default" payload is matched against four tag patterns to pull out the text, an optional state,
 * sensor id or ticket id, and the prtghost value. That value is looked up in the accounts content
 * provider to find the local account id. These values drive buildNotification, which picks a large
 * state icon, builds an intent back into PRTGDroidActivity and applies the user's notification
 * preferences. A new token is handed to FirebaseRegistrationService as a registration job for all
 * accounts.
 */
package com.telnedor.prtgandroid.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.ImageUtilities;
import com.telnedor.prtgandroid.utility.Utilities;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Firebase messaging intent service that receives PRTG cloud notifications.
 */
public class FirebaseReceiverService extends FirebaseMessagingService {

    private static final String LOG_TAG = "FirebaseReceiverService";
    public static final int JOB_ID = 52293;

    /**
     * Builds a notification out of a given message, and posts it on the
     * notification bar.
     */
    private void buildNotification(long account, int newState, int sensorId, int ticketId, String message) {
        // Without a NotificationManager nothing can be posted, so the message is dropped.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null)
            return;

        // Before API 26 there are no channels, so the empty id is passed; from API 26 the
        // notification goes to the push channel named by that string resource.
        String channel = "";
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion >= Build.VERSION_CODES.O) {
            channel = getString(R.string.notification_channel_push);
        }

        // BigTextStyle shows the full message when expanded, while the content text gives the
        // collapsed form.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(), channel)
                .setContentTitle(getString(R.string.push_notification_content_title))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        Resources resources = getResources();

        VectorDrawable sensorStateLargeIcon;

        builder.setSmallIcon(R.drawable.notification_icon);

        // The large icon is a state vector drawn on a colored background; a state outside these
        // cases, including the -1 used when the payload has no state, leaves only the small icon.
        switch(newState) {
            case 3: // up
                sensorStateLargeIcon = (VectorDrawable) resources.getDrawable(R.drawable.ic_status_up, null);
                builder.setLargeIcon(ImageUtilities.getBitmap(sensorStateLargeIcon, resources.getColor(R.color.up_icon_bg, null)));
                break;

            case 5: // down
                sensorStateLargeIcon = (VectorDrawable) resources.getDrawable(R.drawable.ic_status_down, null);
                builder.setLargeIcon(ImageUtilities.getBitmap(sensorStateLargeIcon, resources.getColor(R.color.down_icon_bg, null)));
                break;

            case 4: // warning
                sensorStateLargeIcon = (VectorDrawable) resources.getDrawable(R.drawable.ic_status_warning, null);
                builder.setLargeIcon(ImageUtilities.getBitmap(sensorStateLargeIcon, resources.getColor(R.color.warning_icon_bg, null)));
                break;

            case 1: // unknown
                sensorStateLargeIcon = (VectorDrawable) resources.getDrawable(R.drawable.ic_status_unknown, null);
                builder.setLargeIcon(ImageUtilities.getBitmap(sensorStateLargeIcon, resources.getColor(R.color.unknown_icon_bg, null)));
                break;

            case 10: // unusual
                sensorStateLargeIcon = (VectorDrawable) resources.getDrawable(R.drawable.ic_status_unusual, null);
                builder.setLargeIcon(ImageUtilities.getBitmap(sensorStateLargeIcon, resources.getColor(R.color.unusual_icon_bg, null)));
                break;

            case 13: // down, acknowledged
                sensorStateLargeIcon = (VectorDrawable) resources.getDrawable(R.drawable.ic_status_downack, null);
                builder.setLargeIcon(ImageUtilities.getBitmap(sensorStateLargeIcon, resources.getColor(R.color.downack_icon_bg, null)));
                break;

            case 14: // partially down
                sensorStateLargeIcon = (VectorDrawable) resources.getDrawable(R.drawable.ic_status_partdown, null);
                builder.setLargeIcon(ImageUtilities.getBitmap(sensorStateLargeIcon, resources.getColor(R.color.downpartial_icon_bg, null)));
                break;

            case 7: // paused states
            case 8:
            case 9:
            case 11:
            case 12:
                sensorStateLargeIcon = (VectorDrawable) resources.getDrawable(R.drawable.ic_status_paused, null);
                builder.setLargeIcon(ImageUtilities.getBitmap(sensorStateLargeIcon, resources.getColor(R.color.paused_icon_bg, null)));
                break;
        }

        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        Intent intent = new Intent(this, PRTGDroidActivity.class);
        // The account id travels as a long extra; it is -1 when the prtghost value matched no
        // stored account.
        intent.putExtra("account_id", account);

        // open the sensor, the ticket or the alarm list
        if (sensorId >= 1) {
            // Ids below 1, including the -1 left by a missing or unparsable id, count as absent
            // and fall through to the next branch.
            intent.putExtra("command", 3);
            intent.putExtra("sensor_id", sensorId);
        } else if (ticketId >= 1) {
            intent.putExtra("command", 8);
            intent.putExtra("ticket_id", ticketId);
        } else {
            intent.putExtra("command", 1);
        }

        // CLEAR_TOP closes any activities above an existing PRTGDroidActivity in the task instead
        // of stacking them under the new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Distinct data per sensor or ticket keeps each notification's PendingIntent separate
        intent.setData(Uri.fromParts("prtgdroid", account + "/" + sensorId + "/" + ticketId, null));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(PRTGDroidActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        // The request code is the account id and the data names the sensor or ticket, so
        // FLAG_UPDATE_CURRENT only refreshes the extras of the same target. FLAG_IMMUTABLE is
        // required from API 31.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int)account, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);
        // Each notify for the same key sounds and vibrates again instead of updating silently.
        builder.setOnlyAlertOnce(false);
        SharedPreferences sharedPreferences = SettingsWrapper.getSharedPrefs(getApplicationContext());

        // From API 26 lights, vibration and sound belong to the notification channel, so these
        // preferences are applied only on older versions.
        if (sdkVersion < 26) {
            // the lights color setting is ignored, the light always blinks green
            boolean blink = sharedPreferences.getBoolean("cloud_notifications_blink", false);

            if (blink) {
                // setDefaults(0) drops the default light so the custom one below applies: green,
                // on for 500 ms and off for 500 ms.
                builder.setDefaults(0);
                builder.setLights(0xFF00FF00, 500, 500);
            }

            boolean vibrate = sharedPreferences.getBoolean("cloud_notifications_vibrate", false);

            if (vibrate) {
                // Platform pattern format: wait 0 ms, vibrate 500 ms, pause 300 ms, vibrate 500
                // ms.
                long[] vibrations = {0, 500, 300, 500};
                builder.setVibrate(vibrations);
            }

            // An empty stored URI means no custom sound is set.
            String soundUri = sharedPreferences.getString("cloud_notifications_ringtone_uri", "");

            if (!soundUri.isEmpty()) {
                builder.setSound(Uri.parse(soundUri));
            }
        }

        Notification notification = builder.build();
        // FLAG_INSISTENT is set on the built Notification rather than through the builder; it
        // makes the sound repeat until the notification is cancelled or the notification window is
        // opened.
        boolean repeat = sharedPreferences.getBoolean("cloud_notifications_insistent", false);

        if (repeat) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        // Strategy 1 with a sensor id posts one notification per message; any other value, or a
        // message without a sensor, uses one notification per account.
        int displayStrategy = sharedPreferences.getInt("cloud_notification_display_strategy", 0);

        if (sensorId >= 1 && displayStrategy == 1) { // if in "sensor" strategy, break up keys by sensor ID
            int notificationKey = new Random().nextInt(); // we don't care if there are collisions, return a random integer
            notificationManager.notify(String.valueOf(sensorId), notificationKey, notification);
        } else {
            // With the account id as notification id, a later message for the same account
            // replaces the earlier one, and all messages with account -1 share a single slot.
            notificationManager.notify((int)account, notification); // everything in one notification
        }
    }

    /**
     * Returns the _id from the first accounts row whose guid equals the given value, or -1 when no
     * row matches or the query returns no cursor.
     */
    private long getAccount(String guid) {
        int account = -1;
        String projection[] = { "_id, guid" };
        String args[] = { guid };
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(PRTGContentProvider.ACCOUNTS_URI, projection, "guid = ?", args, null /*sortOrder*/);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                account = cursor.getInt(0);
            }
            cursor.close();
        }

        return account;
    }

    /**
     * Called when a message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Patterns are compiled on each message. The state pattern is tried before the plain
        // sensor pattern because a state payload also matches the plain one, with the [state:...]
        // tag swallowed into the message text by the leading (.*).
        Pattern regularMessage = Pattern.compile("(.*)\\[sensorid:(.*)\\]\\[prtghost:([A-Za-z0-9]+)\\]");
        Pattern newStateMessage = Pattern.compile("(.*)\\[state:(.*)\\]\\[sensorid:(.*)\\]\\[prtghost:([A-Za-z0-9]+)\\]");
        Pattern ticketDetailsMessage = Pattern.compile("(.*)\\[ticketid:(.*)\\]\\[prtghost:([A-Za-z0-9]+)\\]");
        Pattern justHosts = Pattern.compile("(.*)\\[prtghost:([A-Za-z0-9]+)\\]");
        // Only the "default" data entry is read; a message without it posts nothing.
        String payload = message.getData().get("default");
        String pushMessage = null;
        String guid = null;
        // -1 marks each value as absent; buildNotification treats ids below 1 as missing and a
        // state of -1 as having no icon.
        int newState = -1;
        int sensorId = -1;
        int ticketId = -1;
        long account = -1;

        if (payload != null && !Utilities.isEmpty(payload)) {
            Matcher matcherNewState = newStateMessage.matcher(payload);
            Matcher matcherNoState = regularMessage.matcher(payload);

            // Example: "Disk full[state:5][sensorid:1234][prtghost:abc1]" gives message "Disk
            // full", state 5, sensor 1234 and guid "abc1", which is then looked up as the account.
            if (matcherNewState.matches()) {
                try {
                    pushMessage = matcherNewState.group(1);
                } catch (Exception ex) {
                    pushMessage = null;
                }

                // A non-numeric state or id leaves the -1 default, and the message is still shown.
                try {
                    newState = Integer.parseInt(matcherNewState.group(2));
                } catch (Exception ignored) {
                }

                try {
                    sensorId = Integer.parseInt(matcherNewState.group(3));
                } catch (Exception ignored) {
                }

                // If the lookup throws, the account falls back to -1 and the notification is still
                // posted.
                try {
                    guid = matcherNewState.group(4);
                    account = getAccount(guid);
                } catch (Exception ex) {
                    account = -1;
                }
            } else if (matcherNoState.matches()) {
                pushMessage = matcherNoState.group(1);

                try {
                    sensorId = Integer.parseInt(matcherNoState.group(2));
                } catch (Exception ignored) {
                }

                try {
                    guid = matcherNoState.group(3);
                    account = getAccount(guid);
                } catch (Exception ex) {
                    account = -1;
                }
            } else {
                // A ticket payload would also match justHosts, with the ticket tag kept in the
                // text, so the ticket pattern is checked first.
                Matcher matcherJustHosts = ticketDetailsMessage.matcher(payload);

                if (matcherJustHosts.matches()) {
                    pushMessage = matcherJustHosts.group(1);

                    try {
                        ticketId = Integer.parseInt(matcherJustHosts.group(2));
                    } catch (Exception ignored) {
                    }

                    try {
                        guid = matcherJustHosts.group(3);
                        account = getAccount(guid);
                    } catch (Exception ignored) {
                    }
                } else {
                    // A host-only payload leaves both ids at -1, so the notification intent takes
                    // the last branch and carries command 1.
                    matcherJustHosts = justHosts.matcher(payload);

                    if (matcherJustHosts.matches()) {
                        pushMessage = matcherJustHosts.group(1);
                        guid = matcherJustHosts.group(2);
                        account = getAccount(guid);
                    }
                }
            }
        }

        // A payload matching none of the patterns leaves pushMessage null and shows nothing; a
        // matched host with no stored account still posts, with account -1.
        if (pushMessage != null) {
            this.buildNotification(account, newState, sensorId, ticketId, pushMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The new token is registered for every account, since ACCOUNT -1 equals
        // ACCOUNT_COMMAND_PARAMETER_ALL; the registration service saves it as the stored token
        // only after all its server calls succeed.
        Intent tokenUpdateIntent = new Intent(this,
                FirebaseRegistrationService.class);

        tokenUpdateIntent.putExtra(FirebaseRegistrationService.COMMAND,
                FirebaseRegistrationService.COMMAND_REGISTER);

        tokenUpdateIntent.putExtra(FirebaseRegistrationService.ACCOUNT, -1);
        tokenUpdateIntent.putExtra(FirebaseRegistrationService.TOKEN, token);

        // enqueueWork runs the registration on the JobIntentService's background thread rather
        // than in this callback.
        JobIntentService.enqueueWork(getApplicationContext(), FirebaseRegistrationService.class, FirebaseRegistrationService.JOB_ID, tokenUpdateIntent);
    }
}
