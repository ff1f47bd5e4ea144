/*
 * Handles an incoming cloud message as a wakeful background job. It takes the "default" text from
 * the GCM extras and splits it, using one of two bracket-suffix patterns, into display text, an
 * optional sensor id and a PRTG host guid. The guid is mapped to a local account id, and a
 * notification is posted. Tapping the notification opens PRTGDroidActivity on the sensor or, when
 * no sensor id is known, on the account. Its lights, vibration, sound and replacement behaviour
 * follow the cloud_notifications preferences.
 */
package com.telnedor.prtgandroid.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GCMReceiverService extends WakefulIntentService {
    public GCMReceiverService() {
        super("GCMReceiverService");
	}

    public GCMReceiverService(String name) {
        super(name);
    }

	@Override
    protected void doWakefulWork(Intent intent) {
		// For example, "Disk full[sensorid:1234][prtghost:abc123]" gives text "Disk full", sensor
		// "1234" and host "abc123". This pattern is tried first because the summary pattern would
		// also match and keep "[sensorid:1234]" in the text.
		Pattern prtgalertpattern = Pattern.compile("(.*)\\[sensorid:(.*)\\]\\[prtghost:([A-Za-z0-9]+)\\]");
        // For example, "3 sensors down[prtghost:abc123]" gives text "3 sensors down" and host
        // "abc123", with no sensor id.
        Pattern prtgsummarypattern = Pattern.compile("(.*)\\[prtghost:([A-Za-z0-9]+)\\]");


		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
		String notificationtext = null;
        String prtghost = null;
        // The -1 values mean unknown and survive when parsing or the account lookup fails.
        long accountid = -1;
        int sensorid = -1;

		if (extras != null && !extras.isEmpty()) {
            // Any other message type posts nothing.
            if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
                String message = extras.getString("default", null);

                if (!Utilities.isEmpty(message)) {
                    Matcher matcher = prtgalertpattern.matcher(message);
                    if (matcher.matches()) {
                        notificationtext = matcher.group(1);
                        try {
                            // A non-numeric sensor id keeps -1, which later selects the
                            // account-level notification.
                            sensorid = Integer.valueOf(matcher.group(2));
                        } catch (Exception e) { /* NOP */ }
                        try {
                            prtghost = matcher.group(3);
                            accountid = getAccount(prtghost);
                        } catch (Exception e) { /* NOP */ }
                    } else {
                        matcher = prtgsummarypattern.matcher(message);
                        if (matcher.matches()) {
                            notificationtext = matcher.group(1);
                            prtghost = matcher.group(2);
                            accountid = getAccount(prtghost);
                        }
                    }
                }
            }
		}

        if (notificationtext != null)
            buildNotification(accountid, sensorid, notificationtext);

		// Closed whether or not a notification was posted.
		gcm.close();
	}

    /**
     * Returns the _id of the first account whose guid matches, or -1 when no account matches.
     */
    private long getAccount(String guid) {
        long ret = -1;

        String[] projection = new String[]{
                "_id, guid"
        };

        String selection = "guid = ?";
        String[] selectionargs = new String[]{guid};

        Cursor data = getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, projection, selection, selectionargs, null);

        if (data.moveToNext())
            ret = data.getInt(0);

        data.close();

        return ret;
    }

	private void buildNotification(long accountid, int sensorid, String message) {
		// This is the notification header. If you want, use a variable
		// containing some meaningful text,
		// so that users are not confused about its relevance.
        Notification.Builder mBuilder = new Notification.Builder(
				getApplicationContext())
				.setContentTitle(
						getString(R.string.push_notification_content_title))
				.setContentText(message);

		// A small icon is required for the notification to be shown.
		mBuilder.setSmallIcon(R.drawable.notification_icon);

		// The notification disappears when it's tapped
		mBuilder.setAutoCancel(true);

		// Opens the given sensor when a sensor id is known, otherwise the account's root
		Intent resultIntent = new Intent(this, PRTGDroidActivity.class);

        resultIntent.putExtra("account_id", accountid);
        // Ids below 1, including the -1 default, take the account branch.
        if (sensorid >= 1) {
            resultIntent.putExtra("command", 3);
            resultIntent.putExtra("sensor_id", sensorid);
        } else {
            resultIntent.putExtra("command", 1);
        }
        // An existing PRTGDroidActivity is brought to the top, and the activities above it are
        // cleared instead of a new one being stacked.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Distinct data per account and sensor keeps each notification's PendingIntent separate
        resultIntent.setData(Uri.fromParts("prtgdroid", accountid + "/" + sensorid, null));

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
		// The parent stack declared for PRTGDroidActivity is placed under the result intent, so
		// Back from it walks those parents.
		stackBuilder.addParentStack(PRTGDroidActivity.class);
		stackBuilder.addNextIntent(resultIntent);

		// The account id is the request code. An existing PendingIntent for the same account and
		// sensor has its extras replaced by these.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent((int) accountid, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setOnlyAlertOnce(false);

		SharedPreferences prefs = SettingsWrapper.getSharedPrefs(getApplicationContext());
		boolean blinking = prefs.getBoolean("cloud_notifications_blink", false);

		if (blinking) {
			// Defaults are cleared so the explicit light pattern, 500 ms on and 500 ms off, is not
			// replaced by the default lights.
			mBuilder.setDefaults(0);
			mBuilder.setLights(0xFF00FF00, 500, 500);
		}

		boolean vibrate = prefs.getBoolean("cloud_notifications_vibrate", false);

		if (vibrate)
			mBuilder.setVibrate(new long[]{0, 500, 300, 500});

		String ringtone = prefs.getString("cloud_notifications_ringtone_uri", "");

		// An empty preference sets no sound.
		if (!ringtone.isEmpty()) {
			Uri ringtoneuri = Uri.parse(ringtone);
			mBuilder.setSound(ringtoneuri);
		}

        // Strategy 0, the default, posts without a tag.
        int displaystrat = prefs.getInt("cloud_notification_display_strategy", 0);

		Notification notification;
		// API 16 and above gets high priority and an expandable big-text style showing the full
		// message; older versions use the plain builder output.
		if (Build.VERSION.SDK_INT >= 16) {
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            notification = new Notification.BigTextStyle(mBuilder)
                    .bigText(message)
                    .build();
        } else {
			notification = mBuilder.getNotification();
		}

		// Notifications are keyed by tag plus account id. Without a tag, every message for one
		// account shares the id accountid and so replaces that account's previous notification.
		// The sensor-id tag gives each sensor its own slot.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With display strategy 1, a new notification for a sensor replaces the previous one
        // for the same sensor instead of being added to the notification bar.
        if (sensorid >= 1 && displaystrat == 1)
            mNotificationManager.notify(String.valueOf(sensorid), (int) accountid, notification);
        else
		    mNotificationManager.notify((int) accountid, notification);
	}
}
