package com.telnedor.prtgandroid.activities;

import android.app.LoaderManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.database.contentvalues.WidgetContentValues;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

/***********************************
 * The Activity responsible for showing the
 * configuration screen on placing the
 * graph widget
 **********************************/
public class GraphWidgetConfiguration extends BaseActivity implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /* The elements of the Activity */
    private int mAppWidgetId;
    private Button mSaveButton;
    private ListView mListView;
    private SimpleCursorAdapter mAdapter;

    private final static String TAG = GraphWidgetConfiguration.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());
        /* Report a cancelled result if the user hits the back key */
        setResult(RESULT_CANCELED);
        /* Display the view in xml */
        setContentView(R.layout.graph_widget_settings);
        /* The intent that started this activity */
        Intent intent = getIntent();
        /* The extras passed using intent from the widget */
        Bundle extras = intent.getExtras();
        if(extras != null) {
            // With no extras the field keeps its default 0, which equals INVALID_APPWIDGET_ID, so
            // the check below closes the screen.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        /* If no widget id is passed, then exit already */
        if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish only schedules closing; the rest of onCreate still runs before the activity
            // goes away.
            finish();
        }
        /* Get reference to the list view
         * on which the list of graphs will be displayed */
        mListView = findViewById(R.id.graphListView);
        /* Set the view to single choice mode */
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        /* Attach listener for save button click */
        mSaveButton = findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(this);
        /* Attach listener for cancel button click
         * when the cancel button is clicked, then
         * the configuration is exited
         */
        findViewById(R.id.cancelButton).setOnClickListener(click -> finish());
        /* What columns to load from the database */
        String[] columns = new String[] {
                "graph_widget_title"
        };
        /* Where the values loaded from database needs
         * to be placed as per the layout */
        int[] to = new int[] { android.R.id.text1 };
        /* Initially an empty adapter will be set */
        mAdapter = new SimpleCursorAdapter(
                this,
                R.layout.widget_config_list_item_single,
                null,
                columns,
                to
        );
        /* Set the adapter to the view */
        mListView.setAdapter(mAdapter);
        /* Start the loader */
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.saveButton) {
            int selectedCount = mListView.getCheckedItemCount();
            if(selectedCount > 0) {
                final int selectedListItemPosition = mListView.getCheckedItemPosition();
                // In single choice mode the adapter hands back its cursor moved to the checked
                // position.
                Cursor cursor = (Cursor) mAdapter.getItem(selectedListItemPosition);
                if(cursor != null) {
                    // The query below passes a null projection, so it returns every column of the
                    // chosen row, whatever the list projection holds.
                    final String SELECTION = "_id = ?";
                    final String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                    final String[] SELECTION_ARGS = {id};
                    Cursor selection = getContentResolver().query(
                            WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI,
                            null,
                            SELECTION,
                            SELECTION_ARGS,
                            null,
                            null
                    );
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("widget_id", mAppWidgetId);
                    if(selection != null) {
                        // Each row overwrites the same keys, so if several rows match, the last
                        // one is stored; with no rows only widget_id goes into the insert.
                        while(selection.moveToNext()) {
                            contentValues.put(
                                    "account_id",
                                    selection.getInt(selection.getColumnIndex("account_id"))
                            );
                            contentValues.put(
                                    "graph_widget_objid",
                                    selection.getInt(selection.getColumnIndex("graph_widget_objid"))
                            );
                            contentValues.put(
                                    "graph_widget_type",
                                    selection.getInt(selection.getColumnIndex("graph_widget_type"))
                            );
                            contentValues.put(
                                    "graph_widget_title",
                                    selection.getString(selection.getColumnIndex("graph_widget_title"))
                            );
                            contentValues.put(
                                    "graph_widget_graph_type",
                                    selection.getString(selection.getColumnIndex("graph_widget_graph_type"))
                            );
                        }
                        selection.close();
                    }

                    getContentResolver().insert(
                            WidgetContentProvider.GRAPH_WIDGET_URI,
                            contentValues
                    );
                    // The refresh alarm is set on every save, using the interval from settings in
                    // milliseconds.
                    WidgetAlarm.setAlarm(this, SettingsWrapper.getWidgetUpdateMillis(this));

                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    // The launcher keeps the widget only on RESULT_OK carrying the same widget id;
                    // any other exit leaves the RESULT_CANCELED set in onCreate, and the host
                    // drops the widget.
                    setResult(RESULT_OK, resultValue);
                }
            }
            // Finishing with nothing checked leaves the cancelled result in place.
            finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CursorLoader(
          this,
          WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI,
          WidgetContentValues.GRAPH_WIDGET_CHOICE_PROJECTION,
          null,
          null,
          null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        if(data.getCount() > 0) {
            // Checking the first row up front gives save a selection, and the button is enabled
            // here only once rows exist.
            mListView.setItemChecked(0, true);
            mSaveButton.setEnabled(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
