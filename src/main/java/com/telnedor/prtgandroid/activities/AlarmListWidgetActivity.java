/*
 * Builds the configuration screen for an alarm list widget. On creation it loads every stored
 * account into an expandable list with two groups: first the accounts, then eight sensor-status
 * filters. Each checkbox toggle updates the fields of this activity. On save it checks that at
 * least one account and one status are selected. It then inserts one widget-account row per
 * selected account and one row of status flags, schedules the widget update alarm and returns
 * RESULT_OK. The result is set to RESULT_CANCELED before anything else, so leaving by back or
 * cancel makes the host drop the widget.
 */
package com.telnedor.prtgandroid.activities;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.WidgetConfigExpandableListAdapter;
import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmListWidgetActivity extends BaseActivity {

    private ExpandableListView expandableListView;
    private ExpandableListAdapter expandableListAdapter;
    /**
     * Group title paired with its children. Index 0 holds the Account objects and index 1 holds
     * the status filter labels, matching the group positions used by the click listener.
     */
    private List<Pair<String, List<Object>>> expandableListDetail;
    private List<String> expandableListTitle;
    private int mAppWidgetId;
    /**
     * Children of the accounts group in cursor order. A child position in group 0 indexes directly
     * into this list.
     */
    private List<Object> accountsFilter;
    /**
     * The status flags start from the adapter's defaults and are changed only by clicks in the
     * status group.
     */
    private boolean filterDown = WidgetConfigExpandableListAdapter.filterDownDefault;
    private boolean filterDownPart = WidgetConfigExpandableListAdapter.filterDownPartDefault;
    private boolean filterDownAck = WidgetConfigExpandableListAdapter.filterDownAckDefault;
    private boolean filterWarning = WidgetConfigExpandableListAdapter.filterWarningDefault;
    private boolean filterUnusual = WidgetConfigExpandableListAdapter.filterUnusualDefault;
    private boolean filterUp = WidgetConfigExpandableListAdapter.filterUpDefault;
    private boolean filterPaused = WidgetConfigExpandableListAdapter.filterPausedDefault;
    private boolean filterUnknown = WidgetConfigExpandableListAdapter.filterUnknownDefault;
    /**
     * Ids of the selected accounts. It starts with every loaded account id, so all accounts count
     * as selected until one is unchecked.
     */
    private List<Long> accountIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());
        setContentView(R.layout.widget_alarm_list_settings);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra leaves the id at 0, which equals
            // AppWidgetManager.INVALID_APPWIDGET_ID, so the check below finishes the activity.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // With the canceled result already set, any exit other than a valid save tells the host
        // not to add the widget.
        setResult(RESULT_CANCELED, resultValue);

        // finish() does not return from onCreate, so the list below is still built before the
        // activity closes.
        if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
        expandableListView = findViewById(R.id.expandableListView);
        expandableListDetail = new ArrayList<>();
        expandableListTitle = new ArrayList<>();
        // A null cursor simply leaves the accounts group empty.
        Cursor cursor = getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION, null, null, null);
        accountsFilter = new ArrayList<>();
        accountIds = new ArrayList<>();
        if(cursor != null) {
            while(cursor.moveToNext()) {
                Account account = new Account(cursor);
                accountsFilter.add(account);
                accountIds.add(account.mId);
            }
            cursor.close();
        }
        expandableListDetail.add(Pair.create(WidgetConfigExpandableListAdapter.widgetSettingsCategories[0], accountsFilter));
        expandableListTitle.add(WidgetConfigExpandableListAdapter.widgetSettingsCategories[0]);
        List<Object> filtersList = new ArrayList<>();
        Resources res = getResources();
        // The order of these labels defines the child positions 0 to 7 used in the switch below:
        // down, down acknowledged, partially down, warning, unusual, up, paused, unknown.
        filtersList.add(res.getString(R.string.widget_alarm_list_settings_down_sensors));
        filtersList.add(res.getString(R.string.widget_alarm_list_settings_downack_sensors));
        filtersList.add(res.getString(R.string.widget_alarm_list_settings_downpart_sensors));
        filtersList.add(res.getString(R.string.widget_alarm_list_settings_warning_sensors));
        filtersList.add(res.getString(R.string.widget_alarm_list_settings_unusual_sensors));
        filtersList.add(res.getString(R.string.widget_alarm_list_settings_up_sensors));
        filtersList.add(res.getString(R.string.widget_alarm_list_settings_paused_sensors));
        filtersList.add(res.getString(R.string.widget_alarm_list_settings_unknown_sensors));
        expandableListDetail.add(Pair.create(WidgetConfigExpandableListAdapter.widgetSettingsCategories[1], filtersList));
        expandableListTitle.add(WidgetConfigExpandableListAdapter.widgetSettingsCategories[1]);
        expandableListAdapter = new WidgetConfigExpandableListAdapter(this, expandableListTitle, expandableListDetail);
        expandableListView.setAdapter(expandableListAdapter);
        // Accounts start expanded and status filters collapsed.
        expandableListView.expandGroup(0);
        expandableListView.collapseGroup(1);

        // The listener toggles the row's checkbox itself and then mirrors the new checked state
        // into the fields. It returns false so the list still does its default click handling.
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            CheckedTextView checkedTextView = v.findViewById(R.id.checkedTextView);
            checkedTextView.toggle();
            if (groupPosition == 0) { // account filter
                // An exact class comparison: any child that is not exactly an Account is ignored
                // after its checkbox has toggled.
                if(accountsFilter.get(childPosition).getClass() != Account.class)
                    return false;
                Account account = (Account) accountsFilter.get(childPosition);
                if (checkedTextView.isChecked()) {
                    // The contains check keeps ids unique, because accountIds already holds every
                    // id when the screen opens.
                    if (!accountIds.contains(account.mId))
                        accountIds.add(account.mId);
                } else accountIds.remove(account.mId);
            } else if (groupPosition == 1) { // status filter
                // For example, a click on the third label (partially down) arrives as
                // childPosition 2 and sets filterDownPart.
                switch (childPosition) {
                    case 0:
                        filterDown = checkedTextView.isChecked();
                        break;
                    case 1:
                        filterDownAck = checkedTextView.isChecked();
                        break;
                    case 2:
                        filterDownPart = checkedTextView.isChecked();
                        break;
                    case 3:
                        filterWarning = checkedTextView.isChecked();
                        break;
                    case 4:
                        filterUnusual = checkedTextView.isChecked();
                        break;
                    case 5:
                        filterUp = checkedTextView.isChecked();
                        break;
                    case 6:
                        filterPaused = checkedTextView.isChecked();
                        break;
                    case 7:
                        filterUnknown = checkedTextView.isChecked();
                        break;
                }
            }
            return false;
        });

        Button btnSave = findViewById(R.id.saveButton);
        Button btnCancel = findViewById(R.id.cancelButton);
        btnCancel.setOnClickListener(view -> finish());
        // The update interval is read once, when the screen is created, and then used by the save
        // handler.
        long time = SettingsWrapper.getWidgetUpdateMillis(this);
        btnSave.setOnClickListener(view -> {
            // Validation: an empty account selection is a server error, and all eight status flags
            // false is a sensor error.
            boolean serverError = accountIds.size() == 0;
            boolean sensorError =
                    !(filterDown || filterWarning || filterUnusual || filterDownAck || filterDownPart || filterUp || filterPaused || filterUnknown);
            String toastText = "";
            // Picks the toast text: the missing-server message, the missing-state message, or both
            // joined by a newline when both errors hold.
            if(serverError && !sensorError)
                toastText = getResources().getString(R.string.widget_toast_no_server_selected);
            else if(!serverError && sensorError)
                toastText = getResources().getString(R.string.widget_toast_no_sensor_state_selected);
            else if(serverError) // && sensorError
                toastText = getResources().getString(R.string.widget_toast_no_server_selected) +"\n"+ getResources().getString(R.string.widget_toast_no_sensor_state_selected);
            if(serverError || sensorError)
                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
            else {
                ContentValues values;
                // Inserts one widget_accounts row per selected account, each tied to this widget
                // id.
                for (Long id :
                     accountIds) {
                    values = new ContentValues();
                    values.put("widget_id", mAppWidgetId);
                    values.put("account_id", id);
                    getContentResolver().insert(WidgetContentProvider.WIDGET_ACCOUNTS_URI, values);
                }
                // A single alarm widget row stores each status flag as the string "1" or "0".
                values = new ContentValues();
                values.put("widget_id", mAppWidgetId);
                values.put("show_down", filterDown ? "1" : "0");
                values.put("show_warn", filterWarning ? "1" : "0");
                values.put("show_unusual", filterUnusual ? "1" : "0");
                values.put("show_downack", filterDownAck ? "1" : "0");
                values.put("show_downpart", filterDownPart ? "1" : "0");
                values.put("show_up", filterUp ? "1" : "0");
                values.put("show_paused", filterPaused ? "1" : "0");
                values.put("show_unknown", filterUnknown ? "1" : "0");
                getContentResolver().insert(WidgetContentProvider.ALARM_WIDGET_URI, values);
                // Schedules the periodic widget update with the interval read when the screen was
                // created.
                WidgetAlarm.setAlarm(getApplicationContext(), time);
                Intent intent = new Intent();
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // Replaces the earlier canceled result so the host keeps the widget.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
