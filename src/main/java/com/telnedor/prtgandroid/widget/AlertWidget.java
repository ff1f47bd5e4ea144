/*
 * Widget provider whose update, enable and options callbacks do nothing. When instances are
 * deleted, it removes their stored rows by id under WIDGET_URI. It cancels the update alarm when
 * the last instance is disabled. getCorrectLayout returns R.layout.widget for every grid size
 * passed in.
 */
package com.telnedor.prtgandroid.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

public class AlertWidget extends AppWidgetProvider {

    private static String TAG = "AlertWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        ContentResolver resolver = context.getContentResolver();

        for (int i : ids) {
            // Widget id 7 addresses WIDGET_URI followed by "/7".
            Uri uri = Uri.withAppendedPath(WidgetContentProvider.WIDGET_URI, String.valueOf(i));
            resolver.delete(uri, null, null);
            new StringBuilder().append("Deleted AlertWidget ").append(i);
        }

    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        // cancelAlarm takes only the context, so it is not tied to this widget type or to any one
        // instance.
        WidgetAlarm.cancelAlarm(context);
    }

    @TargetApi(16)
    @Override
    public void onAppWidgetOptionsChanged(Context context,AppWidgetManager appWidgetManager,int appWidgetId,Bundle newOptions) {
    }

    private static int getCell(int dp) {
        // This is integer division, so 150 gives 2 and anything under 74 gives 0.
        int ret = dp / 74;
        return ret;
    }

    public static int getCorrectLayout(int widthInGrid, int heightInGrid) {
        int newWidgetLayoutId = R.layout.widget;

        getCell(widthInGrid);
        getCell(heightInGrid);

        return newWidgetLayoutId;
    }

}
