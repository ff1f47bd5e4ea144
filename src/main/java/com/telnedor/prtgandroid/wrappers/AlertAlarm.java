/*
 * Schedules and cancels a wake-up alarm that broadcasts to AlertReceiver, optionally posting a
 * low-priority ongoing notification that states the interval. setAlarm builds the notification
 * text from the interval and posts it, then arms an RTC wake-up alarm at now plus the interval.
 * cancelAlarm removes the notification and the alarm, and resets the accounts'
 * ticket_notifications_last_checked column to 0. Both sides build the broadcast PendingIntent from
 * the same component and request code, so cancel finds the armed alarm and a new setAlarm replaces
 * the old one.
 */
package com.telnedor.prtgandroid.wrappers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.services.AlertReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsoup.helper.StringUtil;

public class AlertAlarm {
	/**
	 * Used both as the ongoing notification's id and as the request code of its content
	 * PendingIntent.
	 */
	private static final int ALERT_ONGOING = 10002;
	/**
	 * Must stay identical in setAlarm and cancelAlarm, otherwise AlarmManager.cancel would not
	 * match the armed PendingIntent.
	 */
	private static final int ALERT_REQUEST_CODE = 90419;

	public static void cancelAlarm(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// When the notification service is unavailable, nothing is cancelled at all, including the
		// alarm and the column reset.
		if (notificationManager != null) {
			notificationManager.cancel(ALERT_ONGOING);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			Intent intent = new Intent(context, AlertReceiver.class);

			PendingIntent sender = PendingIntent.getBroadcast(context,
					ALERT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

			am.cancel(sender);

			ContentValues cv = new ContentValues();
			cv.put("ticket_notifications_last_checked", 0);
			// With no selection, the update targets every row the provider matches for the
			// accounts URI.
			context.getContentResolver().update(PRTGContentProvider.ACCOUNTS_URI, cv, null, null);
		}
	}

	public static void setAlarm(Context context, long ms) {
		setAlarm(context, ms, 0);
	}

	public static void setAlarm(Context context, long ms, long elapsedRealtime) {
		// Versions before Android O always show the ongoing notification.
		boolean alwaysShowForeground = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

		setAlarm(context, ms, elapsedRealtime, alwaysShowForeground);
	}

	public static void setAlarm(Context context, long ms, long elapsedRealtime, boolean showForegroundNotification) {

		if (showForegroundNotification) {
			// Splits the interval into whole hours and leftover minutes, dropping seconds:
			// 5,400,000 ms gives hours 1 and minutes 90 - 60 = 30, joined as "1 " plus the hours
			// plural, ", ", then "30 " plus the minutes plural.
			long hours = TimeUnit.MILLISECONDS.toHours(ms);
			long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) -
					TimeUnit.HOURS.toMinutes(hours);

			List<String> timeItems = new ArrayList<>(2);

			String hourString = context.getResources().getQuantityString(R.plurals.hours, (int) hours);
			String minuteString = context.getResources().getQuantityString(R.plurals.minutes, (int) minutes);

			// Zero parts are left out, so an interval under one minute leaves the list empty and
			// the subtitle is formatted with an empty string.
			if (hours > 0) {
				timeItems.add(hours + " " + hourString);
			}

			if (minutes > 0) {
				timeItems.add(minutes + " " + minuteString);
			}

			//Build notification text. We need the String.format in this because many languages have
			//a different order
			String contentText = String.format(
					context.getString(R.string.ongoing_notification_subtitle),
					StringUtil.join(
							timeItems,
							", "));

			//ONGOING NOTIFICATION

			String channel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					context.getString(R.string.notification_channel_app) : "";

			final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel)
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(context.getString(R.string.ongoing_notification))
					.setContentText(contentText);

			// Minimum priority together with ongoing keeps the entry quiet and not dismissible by
			// the user.
			mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
			mBuilder.setOngoing(true);

			Intent intent = new Intent(context, PRTGDroidActivity.class);
			intent.putExtra("command", 2);

			// The stack builder object will contain an artificial back stack for the
			// started Activity.
			// This ensures that navigating backward from the Activity leads out of
			// your app to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());

			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(PRTGDroidActivity.class);

			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(intent);

			mBuilder.setContentIntent(stackBuilder.getPendingIntent(ALERT_ONGOING, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));

			// Later setAlarm calls post under the same id, replacing this notification without
			// alerting again.
			mBuilder.setOnlyAlertOnce(true);

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(ALERT_ONGOING, mBuilder.build());
		}

		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, AlertReceiver.class);

		// FLAG_UPDATE_CURRENT with the shared request code reuses one PendingIntent, so scheduling
		// again replaces the pending alarm rather than adding another.
		PendingIntent sender = PendingIntent.getBroadcast(context,
				ALERT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The trigger time is wall-clock now plus ms. From Android S, exact alarms need
		// permission; without it, an inexact alarm that can still fire in idle mode is used, so
		// delivery may come late.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if (am.canScheduleExactAlarms()){
				manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, sender);
			} else {
				manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, sender);
			}
		} else {
			manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, sender);
		}


	}
}
