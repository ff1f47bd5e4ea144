/*
 * Renders a channel gauge widget. setView sizes a GaugeWidgetView from the widget's maximum size
 * in grid cells and draws it to a bitmap. It then sends a RemoteViews with that image and the
 * server, channel, value, probe, sensor, status and update time, plus a tap that opens
 * PRTGDroidActivity on the sensor. If the bitmap cannot be made, the unavailable layout is used
 * and gets no background color. Deleted instances have their rows removed under
 * CHANNEL_WIDGET_URI, the same URI the channel value widget uses. The update, enable and options
 * callbacks do nothing.
 */
package com.telnedor.prtgandroid.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.adapters.SettingsAdapter;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.views.GaugeWidgetView;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

@SuppressLint("NewApi")
public class GaugeWidget extends PRTGWidget {

    private static final String TAG = "GaugeWidget";


    /**
     * Converts a size in dp to a cell count by integer division: 300 gives 4, and anything below
     * 74 gives 0.
     */
    public static int getCell(int i) {

        return (i / 74);

    }

    @SuppressLint("NewApi")
	public static void setView(Context context, AppWidgetManager appWidgetManager, int appWidgetId, long accountId, int sensorId, String channelName, String updateDateString, JsonObject data, String serverName, String probeName, int statusRaw, String sensorName) {

        // The maximum width and height options are in dp; a missing option reads as 0, which gives
        // 0 cells.
        Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int newWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int newHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // The gauge is laid out for the cell counts, so a 300 by 150 dp widget gets a view built
        // for 4 by 2 cells.
        GaugeWidgetView view = new GaugeWidgetView(context, getCell(newWidth), getCell(newHeight));
        view.setGaugeData(data, updateDateString);
        view.setAlias(channelName);


        Bitmap bitmap = null;
        // Any exception while drawing is printed and leaves bitmap null, which selects the
        // fallback layout below.
        try{
            bitmap = view.getWidgetBitmap(appWidgetManager, appWidgetId);
        } catch (Exception e) {
            e.printStackTrace();
        }


        RemoteViews views;

        // The fallback layout still receives every image, text and click call below, on the same
        // view ids.
        if (bitmap == null) {
            views = new RemoteViews(context.getPackageName(), R.layout.gauge_widget_unavailable);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.gauge_widget);

            SharedPreferences prefs = SettingsWrapper.getSharedPrefs(context.getApplicationContext());
            // Reads the same stored opacity color resource as the channel value widget, with the
            // same default.
            int opacityColorId = prefs.getInt(SettingsAdapter.prefs_widget_opacity_colorid, R.color.widget_bg_opacity10);


            String TAG = "Updating ChannelGaugeWidget";
            TAG += " with Opacity: ";
            TAG += opacityColorId;

            // The background color is applied only to the normal gauge layout.
            views.setInt(R.id.gaugeWidgetLayout, "setBackgroundColor", context.getResources().getColor(opacityColorId, null));
        }


        //add intent

        Intent intent = new Intent(context, PRTGDroidActivity.class);
        intent.putExtra("account_id", accountId);
        intent.putExtra("command", 3);
        intent.putExtra("sensor_id", sensorId);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing PRTGDroidActivity
        // instead of starting another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the declared parent activities so that Back from the sensor screen goes up through
        // them.
        stackBuilder.addParentStack(PRTGDroidActivity.class);
        stackBuilder.addNextIntent(intent);

        // Uses the same request-code scheme as ChannelValueWidget: one PendingIntent per widget.
        PendingIntent pending = stackBuilder.getPendingIntent(appWidgetId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.gaugeWidgetLayout, pending);

        // Shown when the JSON has no "lastvalue".
        String channelValue = "Unknown";

        if (data.has("lastvalue")){
            channelValue = data.get("lastvalue").getAsString();
        }

        // Here the passed channelName is replaced by the JSON "name", after setAlias has already
        // received the passed one. Unlike "lastvalue", there is no has check, so data must contain
        // "name".
        channelName = data.get("name").getAsString();

        views.setImageViewBitmap(R.id.gaugeImageView, bitmap);
        views.setTextViewText(R.id.serverTextView, serverName);
        views.setTextViewText(R.id.channelNameTextView, channelName);
        views.setTextViewText(R.id.channelValueTextView, channelValue);
        views.setTextViewText(R.id.probeGroupTextView, probeName);
        views.setTextViewText(R.id.sensorTextView, sensorName);
        updateStatusIcon(context, views, R.id.sensorStatusImageView, statusRaw);
        views.setTextViewText(R.id.updatedAtTextView, updateDateString);

        // updateAppWidget replaces this instance's whole view with the one built above.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        ContentResolver resolver = context.getContentResolver();

        for(int i : ids){
            // This is the same URI as ChannelValueWidget, so a row is addressed only by widget id,
            // whichever of the two widget types owns it.
            Uri uri = Uri.withAppendedPath(WidgetContentProvider.CHANNEL_WIDGET_URI , String.valueOf(i));
            resolver.delete(uri, null, null);
            new StringBuilder().append("Deleted GaugeWidget ").append(i);
        }
    }


    @Override
    public void onDisabled(Context context) {
        // Runs when the last gauge widget instance is removed.
        WidgetAlarm.cancelAlarm(context);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    }

}
