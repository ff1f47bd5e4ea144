/*
 * Removes each deleted widget's row from the content provider, addressing it by appending the
 * widget id to GRAPH_WIDGET_URI. It also cancels the shared WidgetAlarm when the last instance of
 * this provider is disabled.
 */
package com.telnedor.prtgandroid.widget;

import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

public class GraphWidget extends AppWidgetProvider {
    
    private static final String TAG = "GraphWidget";
    public static final int GRAPH_WIDGET_TYPE_SENSOR = 0;
    public static final int GRAPH_WIDGET_TYPE_PROBE_OR_GROUP = 1;
    public static final int GRAPH_WIDGET_TYPE_DEVICE = 2;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        ContentResolver resolver = context.getContentResolver();
        for (int appWidgetId : appWidgetIds){
            resolver.delete(Uri.withAppendedPath(WidgetContentProvider.GRAPH_WIDGET_URI,
                    String.valueOf(appWidgetId)), null, null);
        }
    }
    @Override
    public void onDisabled(Context context) {
        // onDisabled runs only once no instance of this widget remains, so the alarm keeps running
        // while any graph widget exists.
        WidgetAlarm.cancelAlarm(context);
    }
}
