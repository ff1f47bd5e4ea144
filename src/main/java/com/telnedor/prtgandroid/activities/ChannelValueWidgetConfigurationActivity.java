/*
 * Value-type variant of the channel widget configuration. The constructor switches the widget type
 * to value. onClick replaces the base save and copies the full chosen choice row into the widget
 * row: account, sensor and channel ids, update time, json and channel name. It otherwise follows
 * the base flow of update or insert, loading layout, alarm and OK result.
 */
package com.telnedor.prtgandroid.activities;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.RemoteViews;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

/**
 * Configuration activity for channel value widgets.
 */
public class ChannelValueWidgetConfigurationActivity extends BaseChannelWidgetConfigurationActivity {

    @SuppressWarnings("unused")
    private static final String TAG = "ChannelValueWidgetConfigurationActivity";

    public ChannelValueWidgetConfigurationActivity() {
        super();
        // Set here so that every save from this screen writes the value type instead of the gauge
        // default.
        mWidgetType = CHANNEL_WIDGET_TYPE_VALUE;
    }

    @Override
    public void onClick(View view) {
        if (view == mSaveButton) {
            if (mChannelListView.getCheckedItemPosition() >= 0) { // channel selected?

                Cursor cursor = (Cursor) mAdapter.getItem(mChannelListView.getCheckedItemPosition());
                int choiceId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

                // Re-queries the chosen choice row by its _ID to read all of its columns. The _ID
                // selection matches at most one row, so the loop below copies at most one row's
                // columns.
                Cursor choiceCursor = getContentResolver().query(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, null, BaseColumns._ID + " = ?", new String[]{String.valueOf(choiceId)}, null);

                ContentValues values = new ContentValues();
                values.put("widget_id", mAppWidgetId);

                // If the query yields no cursor or no row, only the widget id, type and alias are
                // written.
                if (choiceCursor != null) {
                    while (choiceCursor.moveToNext()) {
                        values.put("account_id", choiceCursor.getInt(choiceCursor.getColumnIndex("account_id")));
                        values.put("widget_updated_at", choiceCursor.getString(choiceCursor.getColumnIndex("widget_updated_at")));
                        values.put("sensor_id", choiceCursor.getInt(choiceCursor.getColumnIndex("sensor_id")));
                        values.put("channel_id", choiceCursor.getInt(choiceCursor.getColumnIndex("channel_id")));
                        values.put("json", choiceCursor.getString(choiceCursor.getColumnIndex("json")));
                        values.put("channel_name", choiceCursor.getString(choiceCursor.getColumnIndex("channel_name")));
                    }

                    choiceCursor.close();
                }

                // Unlike the base save, no channel_widget_choice_id is written; the copied ids
                // identify the channel instead.
                values.put("channel_widget_type", mWidgetType);

                // save alias
                if (mAlias != null && !Utilities.isEmpty(mAlias.getText().toString())) {
                    values.put("channel_widget_alias", mAlias.getText().toString());
                }

                long time = SettingsWrapper.getWidgetUpdateMillis(this) ;
                if (mUpdateConfig) {
                    getContentResolver().update(Uri.withAppendedPath(WidgetContentProvider.CHANNEL_WIDGET_URI,
                            String.valueOf(mAppWidgetId)), values, null, null);
                    // As in the base class, choosing a different channel than before shows the
                    // loading layout until fresh data arrives.
                    if (mChannelListView.getCheckedItemPosition() != mChoicePosition) {
                        // update widget to reflect loading state
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
                                R.layout.gauge_widget_loading);
                        appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews);
                    }
                } else {
                    getContentResolver().insert(WidgetContentProvider.CHANNEL_WIDGET_URI, values);
                }

                WidgetAlarm.setAlarm(this, time);

                // make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
            }

            // Finishes in every case; without a checked channel the canceled result set in
            // onCreate stays.
            finish();
        }
    }

}
