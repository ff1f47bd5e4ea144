/*
 * Keeps one wake-up broadcast to WidgetReceiver scheduled or cancelled. Both methods build the
 * PendingIntent from the same request code and receiver intent, so Android treats them as the same
 * pending intent. A new setAlarm therefore replaces any earlier alarm, and cancelAlarm removes it.
 * Before cancelling, cancelAlarm asks the widget content provider whether any widgets remain and
 * leaves the alarm in place if so.
 */
package com.telnedor.prtgandroid.wrappers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.services.WidgetReceiver;

/**
 * Schedules and cancels the alarm that triggers the widget update broadcast.
 */
public class WidgetAlarm {

    /**
     * Shared by the PendingIntents of both methods; it is part of what makes them match.
     */
    private static int ALERT_REQUEST_CODE = 80910;

    public static void cancelAlarm(Context context) {
    	cancelAlarm(context, false);
    }
    
    /**
     * With leaveAlone false, it checks the channel, regular, alarm and graph widget tables in that
     * order and returns at the first non-empty one. With leaveAlone true it cancels without
     * checking.
     */
    public static void cancelAlarm(Context context, boolean leaveAlone) {
    	
    	if (leaveAlone == false) {
    		// Each check returns as soon as this becomes non-zero, so it is still zero whenever
    		// the next query runs.
    		int totalWidgets = 0;
	    	 String[]  projection = {"_id"};
	    	 
		     Cursor cursor = context.getContentResolver().query(WidgetContentProvider.CHANNEL_WIDGET_URI, projection, null, null, null);
		     // A null cursor counts as zero widgets, so a query that returns nothing does not keep
		     // the alarm alive.
		     if (cursor != null) {
		    	totalWidgets += cursor.getCount();
		    	cursor.close();
		     }
		     if (totalWidgets > 0) {
		    	 // Don't cancel alarm			    	 
		    	 return;
		     }
		     
    		 cursor =  context.getContentResolver().query(WidgetContentProvider.WIDGET_URI, projection, null, null, null);
		     if (cursor != null) {
		    	totalWidgets += cursor.getCount();
		    	cursor.close();
		     }
		     if (totalWidgets > 0) {
		    	 // Don't cancel alarm			    	 
		    	 return;
		     }
		     
		     cursor =  context.getContentResolver().query(WidgetContentProvider.ALARM_WIDGET_URI, projection, null, null, null);
		     if (cursor != null) {
		    	totalWidgets += cursor.getCount();
		    	cursor.close();
		     }
		     if (totalWidgets > 0) {
		    	 // Don't cancel alarm			    	 
		    	 return;
		     }
		     
		     cursor =  context.getContentResolver().query(WidgetContentProvider.GRAPH_WIDGET_URI, projection, null, null, null);
		     if (cursor != null) {
		    	totalWidgets += cursor.getCount();
		    	cursor.close();
		     }
		     if (totalWidgets > 0) {
		    	 // Don't cancel alarm			    	 
		    	 return;
		     }
    	}
     
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WidgetReceiver.class);

        // Must equal the PendingIntent built in setAlarm in request code, target class and flags
        // for cancel to find the alarm; FLAG_IMMUTABLE is required when targeting API 31 and up.
        PendingIntent pending = PendingIntent.getBroadcast(context, ALERT_REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        manager.cancel(pending);
    }

    /**
     * Schedules the broadcast one second from now.
     */
    public static void setAlarm(Context context, long intervalInSeconds) {
        setAlarm(context, intervalInSeconds, 1000);
    }

    /**
     * Sets a one-shot alarm delayMillis after the current wall-clock time; RTC_WAKEUP wakes the
     * device if it is asleep.
     */
    public static void setAlarm(Context context, long intervalInSeconds, long delayMillis) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WidgetReceiver.class);

        PendingIntent pending = PendingIntent.getBroadcast(context, ALERT_REQUEST_CODE, intent,
        		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From API 31 on, exact alarms are only set when the app may schedule them
        AlarmManager alarmManager = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        // The short circuit keeps canScheduleExactAlarms, which exists only from API 31, from
        // being called on older devices. Without the permission, an inexact alarm is set instead.
        if (Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()) {
            manager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pending);
        } else {
            // An inexact alarm may fire later than requested because the system can batch it.
            manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pending);
        }
    }

}
