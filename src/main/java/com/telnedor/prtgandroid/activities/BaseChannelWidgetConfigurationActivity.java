/*
 * Shared configuration screen for channel widgets. onCreate reads the widget id and an optional
 * "update_widget" flag and looks up any existing channel widget row for that id. From that row's
 * account, sensor and channel it finds the matching choice row's _ID, then starts a loader over
 * all choice rows shown in a single-choice list. onLoadFinished checks the previously chosen row,
 * or the first row when there is none. onClick saves the choice id, widget type and optional
 * alias, either updating the existing row or inserting a new one, then schedules the update alarm
 * and returns RESULT_OK. Subclasses change mWidgetType in their constructor and may replace
 * onClick.
 */
package com.telnedor.prtgandroid.activities;

import android.app.LoaderManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleCursorAdapter;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.database.contentvalues.WidgetContentValues;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

public abstract class BaseChannelWidgetConfigurationActivity extends BaseActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    @SuppressWarnings("unused")
    private static final String TAG = "BaseChannelWidgetConfigurationActivity";

    public static final int CHANNEL_WIDGET_TYPE_GAUGE = 0;
    public static final int CHANNEL_WIDGET_TYPE_VALUE = 1;

    protected Button mSaveButton;
    protected ListView mChannelListView;
    protected SimpleCursorAdapter mAdapter;
    protected int mAppWidgetId;
    protected EditText mAlias;
    protected View mAliasHelpMessage;
    /**
     * Gauge by default; subclasses overwrite this in their constructor before onCreate runs.
     */
    protected int mWidgetType = CHANNEL_WIDGET_TYPE_GAUGE;
    /**
     * The _ID of the choice row that matches the widget's stored configuration, or -1 when there
     * is no stored configuration or no matching choice row.
     */
    protected int mChoiceId = -1;
    /**
     * True when the caller passed "update_widget" or a channel widget row already exists for this
     * id. Saving then updates that row instead of inserting one.
     */
    protected boolean mUpdateConfig;
    /**
     * List position of the previously chosen row, found in onLoadFinished. It stays -1 if that row
     * is not among the loaded rows.
     */
    protected int mChoicePosition = -1;

    @Override
    public void onClick(View view) {
        if (view == mSaveButton) {
            // With nothing checked, the activity only finishes and keeps the canceled result.
            if (mChannelListView.getCheckedItemPosition() >= 0) {

                // The adapter returns its cursor already moved to the checked row.
                Cursor cursor = (Cursor) mAdapter.getItem(mChannelListView.getCheckedItemPosition());
                int choiceId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

                ContentValues values = new ContentValues();
                values.put("widget_id", mAppWidgetId);
                values.put("channel_widget_choice_id", choiceId);
                values.put("channel_widget_type", mWidgetType);
                // An empty alias is left out of the values, so no alias column is written.
                if (mAlias != null && !Utilities.isEmpty(mAlias.getText().toString())) {
                    values.put("channel_widget_alias", mAlias.getText().toString());
                }

                long time = SettingsWrapper.getWidgetUpdateMillis(this);
                if (mUpdateConfig) {
                    getContentResolver().update(Uri.withAppendedPath(WidgetContentProvider.CHANNEL_WIDGET_URI,
                            String.valueOf(mAppWidgetId)), values, null, null);
                    // A different channel than before switches the widget to the loading layout
                    // until its data is refreshed. If the old choice was never found (-1), any
                    // checked position counts as different.
                    if (mChannelListView.getCheckedItemPosition() != mChoicePosition) {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
                                R.layout.gauge_widget_loading);
                        appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews);
                    }
                } else {
                    getContentResolver().insert(WidgetContentProvider.CHANNEL_WIDGET_URI, values);
                }

                WidgetAlarm.setAlarm(this, time);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
            }

            // Finishes whether or not a channel was saved.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());
        setContentView(R.layout.gauge_widget_settings);

        mAliasHelpMessage = findViewById(R.id.aliasHelpMessage);
        mAlias = findViewById(R.id.channelAliasEditText);
        mChannelListView = findViewById(R.id.channelListView);
        mChannelListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // get the widget id
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            mUpdateConfig = extras.getBoolean("update_widget", false);
        }

        // set the result to canceled in case the user bails
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resultValue);

        // finish() does not end onCreate; the queries and loader below still run.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        Cursor cursor = getContentResolver().query(Uri.withAppendedPath(WidgetContentProvider.CHANNEL_WIDGET_URI, String.valueOf(mAppWidgetId)), null, null, null, null);
        if (cursor != null) {
            // Only the first row is used. The id of the choice row with its account, sensor and
            // channel is later compared with the _ID of the loaded choice rows.
            if (cursor.moveToNext()) {
                // The previously chosen channel is identified by matching account, sensor and
                // channel ids against the choice rows; the first match supplies mChoiceId.
                Cursor choice = getContentResolver().query(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, null,
                        "account_id = ? AND sensor_id = ? AND channel_id = ?", new String[] {
                                cursor.getString(cursor.getColumnIndex("account_id")),
                                cursor.getString(cursor.getColumnIndex("sensor_id")),
                                cursor.getString(cursor.getColumnIndex("channel_id"))}, null);
                if (choice != null) {
                    if (choice.moveToNext()) {
                        mChoiceId = choice.getInt(choice.getColumnIndex(BaseColumns._ID));
                    }
                    choice.close();
                }
                // An existing row switches to update mode even when the "update_widget" extra was
                // absent.
                mUpdateConfig = true;
            }
            cursor.close();
        }

        mSaveButton = findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(this);
        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(view -> finish());

        // Each list item shows the choice row's channel_name in text1.
        String[] fromColumns = {"channel_name"};
        int[] toViews = {android.R.id.text1};

        // create cursor adapter
        mAdapter = new SimpleCursorAdapter(
                this,
                R.layout.widget_config_list_item_single,
                null,
                fromColumns,
                toViews
                );

        // set adapter
        mChannelListView.setAdapter(mAdapter);

        // initialize loader
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Loads every channel widget choice row, with no selection or sort order.
        CursorLoader loader = new CursorLoader(
                this,
                WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI,
                WidgetContentValues.CHANNEL_WIDGET_CHOICE_PROJECTION,
                null,
                null,
                null
        );

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        // With no rows, the alias field and its help text are hidden.
        if (data.getCount() > 0) {
            // For example, a new widget has mChoiceId -1, so row 0 is checked and a save picks the
            // first channel.
            if (mChoiceId == -1) { // set the first channel as choice
                mChannelListView.setItemChecked(0, true);
            } else {
                // Scans every row for the one whose _ID equals mChoiceId. If none matches, nothing
                // is checked and mChoicePosition stays -1.
                while (data.moveToNext()) {
                    if (data.getInt(data.getColumnIndex(BaseColumns._ID)) == mChoiceId){
                        mChoicePosition = data.getPosition();
                        mChannelListView.setItemChecked(mChoicePosition, true);
                    }
                }
            }

            mSaveButton.setEnabled(true);
        } else {
            if (mAliasHelpMessage != null) {
                mAliasHelpMessage.setVisibility(View.GONE);
            }

            if (mAlias != null) {
                mAlias.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor when the loader resets.
        mAdapter.swapCursor(null);
    }
}
