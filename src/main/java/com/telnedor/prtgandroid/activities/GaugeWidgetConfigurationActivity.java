/*
 * Saves the channel chosen in the gauge widget setup screen as the widget's configuration. When
 * the save button is pressed with a row checked, the channel's stored row is looked up by _id. Its
 * fields are copied into a new record keyed by the widget id, together with the widget type and an
 * optional alias, and that record is updated or inserted through the content provider. The
 * periodic widget update alarm is then scheduled and the widget id returned as the result before
 * the activity closes.
 */
package com.telnedor.prtgandroid.activities;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

/**
 * {@link BaseChannelWidgetConfigurationActivity} for the gauge widget.
 */
public class GaugeWidgetConfigurationActivity extends BaseChannelWidgetConfigurationActivity {

	private static final String TAG = "GaugeWidgetConfigurationActivity";

	public GaugeWidgetConfigurationActivity() {
		// Every widget saved by this screen stores this value as channel_widget_type.
		mWidgetType = 0;
	}

	@Override
	public void onClick(View v) {
		if (v == mSaveButton) {
			// A negative position means no row is checked; then nothing is saved and the activity
			// just finishes.
			if (mChannelListView.getCheckedItemPosition() >= 0) {

				final Cursor selectedItem = (Cursor) mAdapter.getItem(mChannelListView.getCheckedItemPosition());
				final String[] selectedChoiceIds = new String[] { String.valueOf(selectedItem.getInt(selectedItem
						.getColumnIndex("_id"))) };

				// Copy the selected channel's data into the widget configuration
				final Cursor allItems = this.getContentResolver().query(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, null,
						"_id = ?", selectedChoiceIds, null, null);
				ContentValues values = new ContentValues();

				values.put("widget_id", mAppWidgetId);
				if (allItems != null) {
					// Each matching row overwrites the same keys, so if several rows matched, the
					// last one wins. With no match, only widget_id, the type and the alias are
					// written.
					while (allItems.moveToNext()) {
						values.put("account_id",
								allItems.getInt(allItems.getColumnIndex("account_id")));

						values.put("widget_updated_at",
								allItems.getString(allItems.getColumnIndex("widget_updated_at")));

						values.put("sensor_id",
								allItems.getInt(allItems.getColumnIndex("sensor_id")));

						values.put("channel_id",
								allItems.getInt(allItems.getColumnIndex("channel_id")));

						values.put("json", allItems.getString(allItems.getColumnIndex("json")));

						values.put("channel_name",
								allItems.getString(allItems.getColumnIndex("channel_name")));
					}
					allItems.close();
				}

				values.put("channel_widget_type", mWidgetType);

				EditText alias = this.mAlias;
				// The alias is stored only when the field exists and is not empty, so an empty
				// field leaves the column out of the written values.
				if (alias != null && !Utilities.isEmpty(alias.getText().toString())) {
					values.put("channel_widget_alias", this.mAlias.getText().toString());
				}

				final long updateIntervalInMilliseconds = SettingsWrapper.getWidgetUpdateMillis(this);
				if (mUpdateConfig) {
					// Our instance already has a configuration, update it.
					this.getContentResolver().update(
							Uri.withAppendedPath(WidgetContentProvider.CHANNEL_WIDGET_URI, String.valueOf(mAppWidgetId)), values, null, null);
					// The loading layout is pushed to the widget right away only when a different
					// channel than the previously configured one was picked.
					if (mChannelListView.getCheckedItemPosition() != mChoicePosition) {
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

						// show update message
						RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(),
								R.layout.gauge_widget_loading);
						appWidgetManager.updateAppWidget(mAppWidgetId, updateViews);
					}
				} else {
					// Activity created for adding a new instance.
					this.getContentResolver().insert(WidgetContentProvider.CHANNEL_WIDGET_URI, values);
				}
				// The alarm is scheduled for both new and updated widgets, using the interval read
				// from settings above.
				WidgetAlarm.setAlarm(this, updateIntervalInMilliseconds);
				// Return intent value to ensure the widget knows what to do with the intent
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_OK, resultValue);
			}
			finish();
		}
	}
}
