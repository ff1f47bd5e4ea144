/*
 * When widget instances are removed, deletes each one's stored row through the widget content
 * provider. Each row is addressed by the widget id appended to ALARM_WIDGET_URI, so id 42 gives
 * ALARM_WIDGET_URI followed by "/42". When the last instance goes, onDisabled cancels the update
 * alarm.
 */
package com.telnedor.prtgandroid.widget;

import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

public class AlarmListWidget extends AppWidgetProvider {

    private static String TAG = "AlarmListWidget";


    @Override
    public void onDeleted(Context context, int[] ids) {
        super.onDeleted(context, ids);
        ContentResolver resolver = context.getContentResolver();

        for (int i : ids) {
            Uri uri = Uri.withAppendedPath(WidgetContentProvider.ALARM_WIDGET_URI, String.valueOf(i));
            resolver.delete(uri, null, null);
            new StringBuilder().append("Deleted AlarmListWidget ").append(i);
        }

    }


    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        WidgetAlarm.cancelAlarm(context);
    }


}
