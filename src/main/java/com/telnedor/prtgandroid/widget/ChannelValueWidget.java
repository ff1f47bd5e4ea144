/*
 * Builds the remote view for a channel value widget and pushes it to the widget manager. setView
 * fills the layout with the server, channel, value, probe, sensor, status icon and update time. It
 * takes the background from a stored opacity color resource. A tap opens PRTGDroidActivity on the
 * sensor through a task stack that includes the activity's parents. Deleting instances removes
 * their rows under CHANNEL_WIDGET_URI, and disabling the widget cancels the update alarm.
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
import android.net.Uri;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.adapters.SettingsAdapter;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

public class ChannelValueWidget extends PRTGWidget {

    private static final String TAG = "ChannelValueWidget";

    /**
     * Does one full refresh of one widget instance. data is the channel's JSON object and is read
     * only for "name" and "lastvalue".
     */
    @SuppressLint("NewApi")
	public static void setView(Context context, AppWidgetManager appWidgetManager, int appWidgetId, long accountId, int sensorId, String channelName, String updateDateString, JsonObject data, String serverName, String probeName, int statusRaw, String sensorName) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_channel_value);

        SharedPreferences prefs = SettingsWrapper.getSharedPrefs(context.getApplicationContext());
        // The preference stores a color resource id, not a color. Without a saved choice,
        // R.color.widget_bg_opacity10 is used, and getColor then resolves the id to an actual
        // color.
        int opacityColorId = prefs.getInt(SettingsAdapter.prefs_widget_opacity_colorid, R.color.widget_bg_opacity10);


        String TAG = "Updating "+ ChannelValueWidget.TAG;
        TAG += " with Opacity: ";
        TAG += opacityColorId;

        // RemoteViews cannot hold view objects, so setBackgroundColor is invoked on the root
        // layout by method name.
        views.setInt(R.id.channelValueWidgetLayout, "setBackgroundColor", context.getResources().getColor(opacityColorId, null));

        // An empty channel name falls back to the JSON "name". A non-empty name passed in wins,
        // and if both are missing the passed value is kept.
        if(Utilities.isEmpty(channelName) && data.has("name")){
            channelName = data.get("name").getAsString();
        }

        // Shown when the JSON has no "lastvalue".
        String channelValue = "Unknown";

        if (data.has("lastvalue")){
            channelValue = data.get("lastvalue").getAsString();
        }

        views.setTextViewText(R.id.serverTextView, serverName);
        views.setTextViewText(R.id.channelNameTextView, channelName);
        views.setTextViewText(R.id.channelValueTextView, channelValue);
        views.setTextViewText(R.id.probeGroupTextView, probeName);
        views.setTextViewText(R.id.sensorTextView, sensorName);
        updateStatusIcon(context, views, R.id.sensorStatusImageView, statusRaw);
        views.setTextViewText(R.id.updatedAtTextView, updateDateString);

        //add intent

        Intent intent = new Intent(context, PRTGDroidActivity.class);
        intent.putExtra("account_id", accountId);
        intent.putExtra("command", 3);
        intent.putExtra("sensor_id", sensorId);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing PRTGDroidActivity
        // instead of starting another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack adds the parent activities declared for PRTGDroidActivity, so Back from
        // the sensor screen goes up through them instead of leaving the app.
        stackBuilder.addParentStack(PRTGDroidActivity.class);
        stackBuilder.addNextIntent(intent);

        // appWidgetId is the request code, so each widget gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes that widget's extras on each update,
        // and FLAG_IMMUTABLE stops the sender from changing them.
        PendingIntent pending = stackBuilder.getPendingIntent(appWidgetId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.channelValueWidgetLayout, pending);


        // updateAppWidget replaces this instance's whole view with this RemoteViews, so every
        // field has to be set on each call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    @Override
    public void onDeleted(Context context, int[] ids) {
        ContentResolver resolver = context.getContentResolver();

        for(int i : ids){
            // The row is addressed by the widget id appended to CHANNEL_WIDGET_URI, so id 12
            // deletes CHANNEL_WIDGET_URI followed by "/12".
            Uri uri = Uri.withAppendedPath(WidgetContentProvider.CHANNEL_WIDGET_URI , String.valueOf(i));
            resolver.delete(uri, null, null);
            new StringBuilder().append("Deleted ChannelValueWidget ").append(i);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance of this widget type is removed.
        WidgetAlarm.cancelAlarm(context);
    }
}
