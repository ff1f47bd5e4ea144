/*
 * Lets the user choose which accounts and which sensor states a home-screen widget shows, then
 * stores that choice through content providers and returns the widget id to the host. onCreate
 * loads every account and builds a two-group expandable list: accounts first, then eight
 * sensor-state filters. A child-click listener keeps accountIds and the filter flags in step with
 * the checkboxes. onClick validates the choice, writes the widget row and its account link rows,
 * schedules the update alarm and finishes with RESULT_OK; any other exit keeps the RESULT_CANCELED
 * set in onCreate.
 */
package com.telnedor.prtgandroid.activities;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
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

public class WidgetConfigurationActivity extends BaseActivity implements View.OnClickListener
{
	private Spinner mSpinner;
	private Button mSaveButton;
	/**
	 * Id of the widget being configured; it stays INVALID_APPWIDGET_ID when the intent carries
	 * none, and it is the key of every row written on save.
	 */
	private int mAppWidgetId;

	private ExpandableListView expandableListView;

	private ExpandableListAdapter expandableListAdapter;

	private List<String> expandableListTitle;

	/**
	 * Group contents, aligned by index with expandableListTitle: index 0 holds the Account objects
	 * and index 1 holds the sensor-state labels.
	 */
	private List<Pair<String, List<Object>>> expandableListDetail;

	/**
	 * Ids of the accounts currently ticked. onCreate fills it with every loaded account, so a new
	 * configuration starts with all accounts selected until the user unticks some.
	 */
	private List<Long> accountIds;
	private List<Object> accountsFilter;
	/**
	 * Sensor-state flags, one per label in group 1; they start from the adapter class's default
	 * constants and take the checkbox state on each click.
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
	 * True when the intent's update_widget extra asks to edit an existing widget; save then
	 * replaces the account links and updates the widget row instead of inserting one.
	 */
	private boolean mUpdateConfig = false;

	@Override
	public void onClick(View v)
	{
		if (v == mSaveButton)
		{
			final long updateMillis = SettingsWrapper.getWidgetUpdateMillis(this);

			{
				boolean noAccountSelected = (accountIds.size() == 0);
				// True only when all eight state flags are false; the non-short-circuit & gives
				// the same result as && for booleans.
				boolean noSensorSelected = !filterDown &
						!filterWarning &
						!filterUnusual &
						!filterDownAck &
						!filterDownPart &
						!filterUp &
						!filterPaused &
						!filterUnknown;

				// There are four outcomes: accounts missing, states missing, both present (save),
				// or both missing, which falls through to the final branch.
				if (noAccountSelected && !noSensorSelected)
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.widget_toast_no_server_selected), Toast.LENGTH_SHORT).show();
				}
				else if (!noAccountSelected && noSensorSelected)
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.widget_toast_no_sensor_state_selected), Toast.LENGTH_SHORT).show();
				}
				else if (!noAccountSelected && !noSensorSelected)
				{
					//save the configuration
					ContentValues filterValues = new ContentValues();
					// Each flag is stored as the string "1" or "0"; for example, ticking only Down
					// and Warning gives show_down=1, show_warn=1 and 0 in the other six columns.
					filterValues.put("widget_id", mAppWidgetId);
					filterValues.put("show_down", filterDown ? "1" : "0");
					filterValues.put("show_warn", filterWarning ? "1" : "0");
					filterValues.put("show_unusual", filterUnusual ? "1" : "0");
					filterValues.put("show_downack", filterDownAck ? "1" : "0");
					filterValues.put("show_downpart", filterDownPart ? "1" : "0");
					filterValues.put("show_up", filterUp ? "1" : "0");
					filterValues.put("show_paused", filterPaused ? "1" : "0");
					filterValues.put("show_unknown", filterUnknown ? "1" : "0");

					// One link row per selected account. These are inserted in both the new and
					// the update mode; the update mode deletes the old links first.
					if (mUpdateConfig)
					{
						getContentResolver().delete(WidgetContentProvider.WIDGET_ACCOUNTS_URI, "widget_id = ?", new String[]{String.valueOf(mAppWidgetId)});
					}
					for (Long account_id : accountIds)
					{
						ContentValues widgetValues = new ContentValues();
						widgetValues.put("widget_id", mAppWidgetId);
						widgetValues.put("account_id", account_id);
						getContentResolver().insert(WidgetContentProvider.WIDGET_ACCOUNTS_URI, widgetValues);
					}

					if (mUpdateConfig)
					{
						getContentResolver().update(Uri.withAppendedPath(WidgetContentProvider.WIDGET_URI, String.valueOf(mAppWidgetId)), filterValues, null, null);
					}
					else
					{
						getContentResolver().insert(WidgetContentProvider.WIDGET_URI, filterValues);
					}

					//set the alarm to update the widget if needed
					WidgetAlarm.setAlarm(this, updateMillis);

					//return the appWidgetId the widget accepts updates for
					Intent resultValue = new Intent();
					// The host reads this id from the result to know which widget was configured.
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					setResult(RESULT_OK, resultValue);
					finish();
				}
				else
				{
					// Reached only when no account and no state is selected, so both messages are
					// joined with a line break.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.widget_toast_no_server_selected) + "\n"
							+ getResources().getString(R.string.widget_toast_no_sensor_state_selected), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adjustFontScale(this.getResources().getConfiguration());

		// Set the view layout resource to use.
		setContentView(R.layout.widget_settings);

		expandableListView = findViewById(R.id.expandableListView);
		expandableListDetail = new ArrayList<>();
		expandableListTitle = new ArrayList<>();

		final ContentResolver resolver = getContentResolver();
		// Loads every stored account. A null cursor leaves both account lists empty, so group 0
		// has no children and save reports that no server is selected.
		Cursor items = resolver.query(PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION, null, null, null);

		accountsFilter = new ArrayList<>();
		accountIds = new ArrayList<>();
		if (items != null)
		{
			while (items.moveToNext())
			{
				Account mValues = new Account(items);

				accountsFilter.add(mValues);
				accountIds.add(mValues.mId);
			}
			items.close();
		}

		// Group order matters: position 0 must be the accounts and position 1 the state filters,
		// because the click listener branches on groupPosition.
		expandableListDetail.add(new Pair<>(WidgetConfigExpandableListAdapter.widgetSettingsCategories[0], accountsFilter));
		expandableListTitle.add(WidgetConfigExpandableListAdapter.widgetSettingsCategories[0]);
		List<Object> alarmFilters = new ArrayList<>();
		Resources r = getResources();

		// This order fixes the child position that each case of the switch below handles; adding a
		// state means adding a label, a flag, a case and a saved column together.
		alarmFilters.add(r.getString(R.string.widget_alarm_list_settings_down_sensors));
		alarmFilters.add(r.getString(R.string.widget_alarm_list_settings_downack_sensors));
		alarmFilters.add(r.getString(R.string.widget_alarm_list_settings_downpart_sensors));
		alarmFilters.add(r.getString(R.string.widget_alarm_list_settings_warning_sensors));
		alarmFilters.add(r.getString(R.string.widget_alarm_list_settings_unusual_sensors));
		alarmFilters.add(r.getString(R.string.widget_alarm_list_settings_up_sensors));
		alarmFilters.add(r.getString(R.string.widget_alarm_list_settings_paused_sensors));
		alarmFilters.add(r.getString(R.string.widget_alarm_list_settings_unknown_sensors));

		expandableListDetail.add(new Pair<>(WidgetConfigExpandableListAdapter.widgetSettingsCategories[1], alarmFilters));
		expandableListTitle.add(WidgetConfigExpandableListAdapter.widgetSettingsCategories[1]);
		expandableListAdapter = new WidgetConfigExpandableListAdapter(this, expandableListTitle, expandableListDetail);
		expandableListView.setAdapter(expandableListAdapter);
		expandableListView.expandGroup(0);
		expandableListView.collapseGroup(1);
		expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {

			// The row's checkbox is toggled here by hand, and its new state is then copied into
			// this activity's fields.
			CheckedTextView check = v.findViewById(R.id.checkedTextView);
			check.toggle();
			if (groupPosition == 0)
			{
				// Only Account children change the selection; the class check skips any other
				// object in group 0.
				if (accountsFilter.get(childPosition).getClass() == Account.class)
				{
					Account account = (Account) accountsFilter.get(childPosition);
					if (check.isChecked())
					{
						// The contains check keeps ids unique, so ticking an account again after
						// unticking it does not add a duplicate link row.
						if (!accountIds.contains(account.mId))
						{
							accountIds.add(account.mId);
						}
					}
					else
					{
						// Removes the id by value, not by index, because the argument is boxed to
						// Long.
						accountIds.remove(account.mId);
					}
				}
			}
			else if (groupPosition == 1)
			{
				// positions follow the order of the alarm filter labels above
				switch (childPosition)
				{
					case 0:
						filterDown = check.isChecked();
						break;
					case 1:
						filterDownAck = check.isChecked();
						break;
					case 2:
						filterDownPart = check.isChecked();
						break;
					case 3:
						filterWarning = check.isChecked();
						break;
					case 4:
						filterUnusual = check.isChecked();
						break;
					case 5:
						filterUp = check.isChecked();
						break;
					case 6:
						filterPaused = check.isChecked();
						break;
					case 7:
						filterUnknown = check.isChecked();
						break;
				}
			}
			// Returning false leaves the click unconsumed, so the list's default child-click
			// handling still runs.
			return false;
		});

		mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// update_widget defaults to false, so a launch without it is treated as a new widget.
			mUpdateConfig = extras.getBoolean("update_widget", false);
		}

		// Sets the result as canceled. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			// With no valid id there is nothing to configure, and the canceled result is already
			// set.
			finish();
		}

		// Find the buttons
		mSaveButton = findViewById(R.id.saveButton);
		Button layoutCancelButton = findViewById(R.id.cancelButton);

		// Bind the action for the cancel button.
		layoutCancelButton.setOnClickListener(v -> finish());

		mSaveButton.setOnClickListener(this);
	}
}
