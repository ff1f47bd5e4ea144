/*
 * Receives the periodic widget broadcast and decides whether widget updates should continue. When
 * no AppWidgetManager is available, or none of the five widget types has an instance, it cancels
 * the repeating alarm and stops. Otherwise it re-arms the alarm with the user's update interval
 * and enqueues WidgetService as JobIntentService work.
 */
package com.telnedor.prtgandroid.services;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.widget.AlarmListWidget;
import com.telnedor.prtgandroid.widget.AlertWidget;
import com.telnedor.prtgandroid.widget.ChannelValueWidget;
import com.telnedor.prtgandroid.widget.GaugeWidget;
import com.telnedor.prtgandroid.widget.GraphWidget;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

public class WidgetReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, AlertWidget.class);

        if (manager == null)
        {
            // widget functionality is not available
            WidgetAlarm.cancelAlarm(context, true);
            return;
        }

        // Each getAppWidgetIds call returns the ids of the placed instances of one provider; an
        // empty array means that widget type is not placed anywhere.
        int[] alertWidgetIds = manager.getAppWidgetIds(component);
        int[] gaugeWidgetIds = manager.getAppWidgetIds(new ComponentName(context, GaugeWidget.class));
        int[] alarmListWidgetIds = manager.getAppWidgetIds(new ComponentName(context, AlarmListWidget.class));
        int[] channelValueWidgetIds = manager.getAppWidgetIds(new ComponentName(context, ChannelValueWidget.class));
        int[] graphWidgetIds = manager.getAppWidgetIds(new ComponentName(context, GraphWidget.class));

        if (alertWidgetIds.length == 0 && gaugeWidgetIds.length == 0 && alarmListWidgetIds.length == 0 && channelValueWidgetIds.length == 0 &&
                graphWidgetIds.length == 0)
        {
            // no widgets to be fed with these,
            // save bandwidth
            WidgetAlarm.cancelAlarm(context, true);
            return;
        }

        // intent for the widget update service
        Intent serviceIntent = new Intent(context, WidgetService.class);

        // schedule the next update
        long interval = SettingsWrapper.getWidgetUpdateMillis(context);

        // The same interval value is passed for both alarm arguments, and it is read from settings
        // on every broadcast, so a changed setting takes effect at the next one.
        WidgetAlarm.setAlarm(context, interval, interval);

        // This job id must match every other enqueue of WidgetService, because JobIntentService
        // requires one id per service class.
        JobIntentService.enqueueWork(context, WidgetService.class, 199392, serviceIntent);
    }
}
