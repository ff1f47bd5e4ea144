/*
 * Supplies the rows of the alarm list widget, one row per sensor Bundle. The first list comes from
 * the SENSOR_LIST extra of the intent that created the factory. After onCreate registers it on the
 * EventBus, an AlarmListWidgetEvent carrying the same widget id replaces the list on the main
 * thread. getViewAt copies the name, message, account name and device into the row layout and
 * attaches a fill-in intent with the account and sensor ids.
 */
package com.telnedor.prtgandroid.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.AlarmListWidgetEvent;
import com.telnedor.prtgandroid.wrappers.RawStatusWrapper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class AlarmListWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    public static final String SENSOR_LIST = "com.telnedor.prtgandroid.alarmwidget.sensors";
    private final Context mContext;
    private final int mWidgetId;
    /**
     * volatile, so a list swapped in by onEventMainThread is seen by whichever thread reads it
     * next. The list is always replaced as a whole, never edited in place.
     */
    private volatile ArrayList<Bundle> mSensors;

    public AlarmListWidgetViewsFactory(Context context, Intent intent) {
        mContext = context;
        if (intent.hasExtra(SENSOR_LIST)) {
            mSensors = intent.getParcelableArrayListExtra(SENSOR_LIST);
        } else {
            mSensors = new ArrayList<>();
        }

        // This is -1 when the intent carries no widget id; such a factory then matches only events
        // whose widgetId is -1.
        mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    @Override
    public int getCount() {
        return mSensors.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so the same sensor can get a different id after the list
        // changes.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @SuppressLint("NewApi")

    @Override
    public RemoteViews getViewAt(int position) {
        // The field is read once, so the size check and the get below use the same list even if an
        // event swaps mSensors in between.
        ArrayList<Bundle> sensors = mSensors;
        if (position >= sensors.size()) {
            // Positions past the end return null instead of throwing.
            return null;
        }

        RemoteViews item = new RemoteViews(mContext.getPackageName(), R.layout.widget_alarm_list_item);

        Bundle sensor = sensors.get(position);
        item.setTextViewText(R.id.nameTextView, sensor.getString("name", "No name"));
        item.setTextViewText(R.id.messageTextView, sensor.getString("message_raw", ""));
        item.setTextViewText(R.id.serverTextView, sensor.getString("account_name", ""));
        item.setTextViewText(R.id.deviceTextView, sensor.getString("device", ""));

        Bundle extras = new Bundle();
        // Missing keys give -1 for both ids. setOnClickFillInIntent merges these extras into the
        // list's pending-intent template, so tapping a row passes that row's ids.
        extras.putLong("account_id", sensor.getLong("account_id", -1));
        extras.putInt("sensor_id", sensor.getInt("objid", -1));

        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        item.setOnClickFillInIntent(R.id.widgetAlarmListItem, fillInIntent);

        // A sensor with no status_raw is treated as raw status 1 before it is mapped to an icon.
        int statusIcon = RawStatusWrapper.getListViewIcon(sensor.getInt("status_raw", 1));

        // Puts the status icon on the left of the name text; 0 means no drawable on the other
        // three sides.
        item.setTextViewCompoundDrawables(R.id.nameTextView, statusIcon, 0, 0, 0);

        return item;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() {
        // Registers only for AlarmListWidgetEvent; onDestroy unregisters to drop the bus's
        // reference to this factory.
        EventBus.getDefault().register(this, AlarmListWidgetEvent.class);
    }

    @Override
    public void onDataSetChanged() {
        new StringBuilder().append("onDatasetChanged: WidgetId: ").append(mWidgetId);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(AlarmListWidgetEvent event) {
        // Events for other widget ids are ignored.
        if (event.widgetId == mWidgetId) {
            mSensors = event.sensors;
        }
    }

}
