/*
 * Shows the network and power settings: an update-interval row that opens a duration chooser, and
 * three checkbox rows, each followed by a help row. A checkbox tap flips the row's flag, refreshes
 * its checkbox and passes the setting to commitToggle. The low-battery row also enables or
 * disables BatteryChangeReceiver, then sets or cancels the alarm from the current battery state.
 * When the chooser reports a new interval through updateIntervalChosen, the interval row's summary
 * is rebuilt, its visible view is rebound, a SettingsChangedEvent is posted and
 * setAlarmIfNecessary is called.
 */
package com.telnedor.prtgandroid.activities.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.SettingsAdapter;
import com.telnedor.prtgandroid.events.SettingsChangedEvent;
import com.telnedor.prtgandroid.interfaces.UpdateIntervalInterface;
import com.telnedor.prtgandroid.preferences.DayHourMinuteChooser;
import com.telnedor.prtgandroid.services.BatteryChangeReceiver;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NetworkAndPower extends BaseSettingsSubActivity implements AdapterView.OnItemClickListener, UpdateIntervalInterface {

    private SettingsAdapter mAdapter;
    private ListView mListView;
    /**
     * Created on first use and kept for the activity's lifetime, so repeated taps reuse one
     * chooser.
     */
    private DayHourMinuteChooser mDayHourMinuteChooser;


    /**
     * Ordinals serve as row ids; every help row also reuses the BACKGROUND id, which onItemClick
     * tells apart only by row type.
     */
    public enum Items
    {
        BACKGROUND,
        BATTERY_LOW,
        PREVENT_SLEEP,
        AUTOLOAD
    }

    /**
     * Formats the stored update interval as whole hours plus leftover minutes, dropping seconds.
     * Example: 5,400,000 ms gives 1 hour and 90 - 60 = 30 minutes, so "1 " plus the hours plural,
     * ", ", then "30 " plus the minutes plural. Hours are never folded into days, and an interval
     * under one minute yields an empty string.
     */
    private String buildUpdateSummary()
    {
        final long millis = SettingsWrapper.getUpdateMillis(this);
        final long hours = TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
        // Subtracting the whole hours, converted back to minutes, leaves only the remainder from 0
        // to 59.
        final long minutes = TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS) - TimeUnit.MINUTES.convert(hours, TimeUnit.HOURS);

        boolean placedHours = false;
        String message = "";
        if (hours > 0)
        {
            message += hours + " " + getResources().getQuantityString(R.plurals.settings_hours, (int)hours);
            placedHours = true;
        }

        if (minutes > 0)
        {
            // The separator is needed only when both parts are present.
            if (placedHours)
            {
                message += ", ";
            }

            message += minutes + " " + getResources().getQuantityString(R.plurals.settings_minutes, (int)minutes);
        }

        return message;
    }


    /**
     * Builds the chooser once, bound to the update_interval_in_millis key, with this activity as
     * listener so that updateIntervalChosen is called back.
     */
    private void showUpdateFrequencyDialog()
    {
        if (mDayHourMinuteChooser == null)
        {
            mDayHourMinuteChooser = new DayHourMinuteChooser(R.string.settings_update_every,
                    "update_interval_in_millis",
                    SettingsWrapper.getUpdateMillis(this), false, this);

            mDayHourMinuteChooser.setListener(this);
        }

        // The cached chooser gets the currently stored value before every show, since the interval
        // may have changed after it was created.
        mDayHourMinuteChooser.updateCurrentMillis(SettingsWrapper.getUpdateMillis(this));
        mDayHourMinuteChooser.show(getSupportFragmentManager(), "update_interval");
    }

    /**
     * Enables or disables the BatteryChangeReceiver component so that it receives broadcasts only
     * while the low-battery option is on; DONT_KILL_APP keeps the app process alive across the
     * change.
     */
    private void toggleBatteryReceiver(final boolean turnOn) {

        ComponentName receiver = new ComponentName(this, BatteryChangeReceiver.class);
        PackageManager pm = getPackageManager();

        if (turnOn)
        {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
        else
        {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adjustFontScale(getResources().getConfiguration());

        setContentView(R.layout.settings_activity_without_switch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.listView);

        final SettingsWrapper wrapper = new SettingsWrapper(this);

        final List<SettingsAdapter.SettingsAdapterItem> items = new ArrayList<SettingsAdapter.SettingsAdapterItem>(4);
        SettingsAdapter.SettingsAdapterItem item;

        // The interval row is STANDARD with no settings name, and it must stay first in the list
        // because updateIntervalChosen fetches it at position 0.
        item = new SettingsAdapter.SettingsAdapterItem(Items.BACKGROUND.ordinal(), R.drawable.settings_icon_frequency, getString(R.string.settings_update_interval_title), buildUpdateSummary(), SettingsAdapter.SettingsAdapterItemType.STANDARD);
        items.add(item);

        items.add(new SettingsAdapter.SettingsAdapterItem(Items.BACKGROUND.ordinal(), 0, getString(R.string.settings_update_summary), null, SettingsAdapter.SettingsAdapterItemType.HELP));

        item = new SettingsAdapter.SettingsAdapterItem(Items.BATTERY_LOW.ordinal(), R.drawable.settings_icon_low_battery, getString(R.string.settings_disable_functionality_when_battery_is_low), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
        item.setSettingsName("disable_when_battery_low");
        item.isChecked = wrapper.getBoolean(item.settingsName, true);
        items.add(item);

        items.add(new SettingsAdapter.SettingsAdapterItem(Items.BACKGROUND.ordinal(), 0, getString(R.string.settings_disable_when_battery_low_help), null, SettingsAdapter.SettingsAdapterItemType.HELP    ));

        item = new SettingsAdapter.SettingsAdapterItem(Items.PREVENT_SLEEP.ordinal(), R.drawable.settings_icon_stay_awake, getString(R.string.settings_prevent_phone_from_sleeping), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
        item.setSettingsName("prevent_phone_from_sleeping");
        item.isChecked = wrapper.getBoolean(item.settingsName, false);
        items.add(item);

        items.add(new SettingsAdapter.SettingsAdapterItem(Items.BACKGROUND.ordinal(), 0, getString(R.string.settings_keep_phone_awake_help), null, SettingsAdapter.SettingsAdapterItemType.HELP    ));

        item = new SettingsAdapter.SettingsAdapterItem(Items.AUTOLOAD.ordinal(), R.drawable.settings_icon_no_graphs, getString(R.string.settings_no_graphs_title), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
        item.setSettingsName("automatically_load_graphs");
        item.isChecked = wrapper.getBoolean(item.settingsName, true);
        items.add(item);

        items.add(new SettingsAdapter.SettingsAdapterItem(Items.BACKGROUND.ordinal(), 0, getString(R.string.settings_no_graphs_help), null, SettingsAdapter.SettingsAdapterItemType.HELP    ));

        mAdapter = new SettingsAdapter(this, items);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final SettingsAdapter.SettingsAdapterItem item           = mAdapter.getItem(position);
        final SettingsAdapter.SettingsAdapterItemType itemType = item.type;

        // Help and subheader rows are text only, so a tap on them changes nothing.
        if (itemType == SettingsAdapter.SettingsAdapterItemType.HELP || itemType == SettingsAdapter.SettingsAdapterItemType.SUBHEADER) {
            return;
        }

        // Only the interval row can reach this check with the BACKGROUND id, because the help rows
        // that share it have already returned; it opens the chooser instead of toggling.
        if (item.id == Items.BACKGROUND.ordinal()) {
            showUpdateFrequencyDialog();
            return;
        }

        item.isChecked = !item.isChecked;

        CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
        if (cb != null) {
            cb.setChecked(item.isChecked);
        }

        commitToggle(item.settingsName, item.isChecked);

        // The receiver state follows the new flag, and the alarm is decided right away rather than
        // waiting for the next battery broadcast.
        if (item.id == Items.BATTERY_LOW.ordinal())
        {
            toggleBatteryReceiver(item.isChecked);

            boolean needToSetAlarm = true;
            if (item.isChecked)
            {
                // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
                // without registering anything, so nothing needs unregistering.
                Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // The cast avoids integer division; for example, level 20 on scale 100 gives 0.2.
                float batteryPct = (float)level / scale;

                // Battery is low (25% or less) and not charging: stop background updates
                if (!isCharging && !(batteryPct > 0.25f))
                {
                    // With 0.2 from the example above, 0.2 is not above 0.25, so when not charging
                    // the alarm is cancelled.
                    needToSetAlarm = false;
                }
            }

            // With the option off, or with the battery charging, full or above 25%,
            // setAlarmIfNecessary is called; otherwise the alarm is cancelled.
            if (needToSetAlarm)
            {
                setAlarmIfNecessary();
            }
            else
            {
                cancelAlarm();
            }
        }
    }

    @Override
    public void updateIntervalChosen(long newInterval, int promptMessage, int titleId)
    {
        // Position 0 is the interval row added first in onCreate; its summary is recomputed from
        // the stored millis through buildUpdateSummary.
        SettingsAdapter.SettingsAdapterItem updateInterval = mAdapter.getItem(0);
        updateInterval.message = buildUpdateSummary();

        final int start = mListView.getFirstVisiblePosition();

        SettingsAdapter.SettingsAdapterItem item = mAdapter.getItem(0);
        final int lastPos = mListView.getLastVisiblePosition();

        // Rebinds that row only if it is on screen. getChildAt takes an index relative to the
        // first visible position, and passing the existing child to getView redraws it in place.
        // If the row is scrolled off, the new message shows only when the row is next bound.
        for (int scan = start; scan <= lastPos; scan++)
        {
            if (item == mListView.getItemAtPosition(scan))
            {
                final View v = mListView.getChildAt(scan - start);
                mListView.getAdapter().getView(scan, v, mListView);

                break;
            }
        }

        // Posted on the default EventBus so subscribers learn that settings changed;
        // setAlarmIfNecessary then runs with the newly chosen interval stored.
        EventBus.getDefault().post(new SettingsChangedEvent());

        setAlarmIfNecessary();
    }
}
