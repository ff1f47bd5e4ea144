/*
 * Settings screen for alarm notifications. A master switch turns alerts on or off, and a list of
 * rows edits what triggers a notification and how it is delivered. onCreate reads the stored
 * values, builds the rows in a fixed order that depends on the Android version, and shows the list
 * only while the switch is on. Tapping a row toggles a boolean preference, opens a dialog or the
 * ringtone picker, or jumps to the channel settings. Each change is committed at once and the
 * affected row is redrawn in place. A preference listener picks up the ringtone that the base
 * class stores.
 */
package com.telnedor.prtgandroid.activities.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.SettingsAdapter;
import com.telnedor.prtgandroid.events.SettingsChangedEvent;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.PermissionsUtilities;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class AlarmNotifications
        extends BaseSettingsSubActivity
        implements CompoundButton.OnCheckedChangeListener,
                   AdapterView.OnItemClickListener,
                   SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Row identifiers: each ordinal is the id given to a row and matched in onItemClick. Subheader
     * rows also use id 0, the same as ALARM_COUNT, and are told apart only by their type.
     */
    public enum ItemIds {
        ALARM_COUNT,
        WARNINGS,
        UNUSUALS,
        PRIORITY,
        BLINK,
        VIBRATE,
        SOUND,
        INSISTENT,
        OPEN_SETTINGS,
    }

    private ListView mListView;
    private SwitchCompat mEnableSwitch;
    private SettingsAdapter mAdapter;
    /**
     * 0 means notify on the alarm count, and any other value means notify on new alarms;
     * buildThresholdSummary and the threshold dialog both read it this way.
     */
    private int mNotificationThreshold;
    private String mRingtoneTitle;
    /**
     * When empty, the ringtone picker opens with no sound preselected.
     */
    private String mRingtoneUri;

    // if not set otherwise, mPriorityThreshold is 3
    private int mPriorityThreshold = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        // Caps the font scale before setContentView so the inflated layout uses at most the
        // default text size.
        adjustFontScale(config);
        // Lets onSharedPreferenceChanged refresh the sound row when a picked ringtone is written;
        // it is removed again in onDestroy.
        SettingsWrapper.getSharedPrefs(this).registerOnSharedPreferenceChangeListener(this);

        setContentView(R.layout.settings_activity_with_switch);

        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        if (null != toolbar)
            this.setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults when nothing is stored: threshold 0 (alarm count), priority 3, the no-sound
        // title, and notifications off.
        SettingsWrapper settings = new SettingsWrapper(this);
        mNotificationThreshold = settings.getInt("notification_threshold", 0);
        mPriorityThreshold = settings.getInt("notification_priority_threshold", 3);
        mRingtoneTitle = settings.getString(
                "notification_ringtone_title", getString(R.string.settings_no_notification_sound));
        mRingtoneUri = settings.getString("notification_ringtone_uri");

        // The capacity is only a hint: the list holds 10 rows below Android O and 8 from O on.
        ArrayList<SettingsAdapter.SettingsAdapterItem> items = new ArrayList<SettingsAdapter.SettingsAdapterItem>(9);

        mListView = (ListView)findViewById(R.id.listView);

        mEnableSwitch = (SwitchCompat)findViewById(R.id.enableSwitch);
        // The state is set before the listener is attached, so restoring it does not run
        // onCheckedChanged and re-commit or reschedule anything.
        mEnableSwitch.setChecked(settings.getBoolean("notify", false));
        mEnableSwitch.setOnCheckedChangeListener(this);

        mEnableSwitch.setText(mEnableSwitch.isChecked() ?
                                      getString(R.string.settings_switch_enabled) :
                                      getString(R.string.settings_switch_disabled));

        // Row order matters because the summary updaters find rows by index: the threshold row is
        // at 1 and the priority row at 4.
        items.add(new SettingsAdapter.SettingsAdapterItem(0, 0, getString(R.string.settings_alert_notify_when), null, SettingsAdapter.SettingsAdapterItemType.SUBHEADER));
        items.add(new SettingsAdapter.SettingsAdapterItem(ItemIds.ALARM_COUNT.ordinal(), R.drawable.settings_icon_threshold, buildThresholdSummary(), null, SettingsAdapter.SettingsAdapterItemType.STANDARD));

        SettingsAdapter.SettingsAdapterItem item = new SettingsAdapter.SettingsAdapterItem(ItemIds.WARNINGS.ordinal(),
                                                                                           R.drawable.settings_icon_include_warning,
                                                                                           getString(R.string.notify_on_warning),
                                                                                           null,
                                                                                           SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
        items.add(item);
        // settingsName is the preference key that commitToggle writes when this row is tapped, and
        // the same key supplies its starting checked state.
        item.setSettingsName("include_warnings");
        item.isChecked = settings.getBoolean(item.settingsName, false);

        item = new SettingsAdapter.SettingsAdapterItem(ItemIds.UNUSUALS.ordinal(),
                                                       R.drawable.settings_icon_include_unusual,
                                                       getString(R.string.notify_on_unusuals),
                                                       null,
                                                       SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
        items.add(item);
        item.setSettingsName("include_unusuals");
        item.isChecked = settings.getBoolean(item.settingsName, false);

        item = new SettingsAdapter.SettingsAdapterItem(ItemIds.PRIORITY.ordinal(),
                                                       R.drawable.settings_icon_priority,
                                                       getString(R.string.notify_only_on_high_priority_sensors),
                                                       getPrioritySummary(),
                                                       SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
        items.add(item);
        item.setSettingsName("notification_priority_enabled");
        item.isChecked = settings.getBoolean(item.settingsName, false);

        // beep settings work only till prior Android 8 (SDK 26)
        items.add(new SettingsAdapter.SettingsAdapterItem(0, 0, getString(R.string.settings_alert_when_i_notify_you), null, SettingsAdapter.SettingsAdapterItemType.SUBHEADER));

        // Blink, vibrate and sound rows exist only below Android O; from O on, those behaviours
        // are set on the notification channel reached through the OPEN_SETTINGS row.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            item = new SettingsAdapter.SettingsAdapterItem(ItemIds.BLINK.ordinal(),
                                                           R.drawable.settings_icon_blink_led,
                                                           getString(R.string.settings_blink_title),
                                                           null,
                                                           SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
            items.add(item);

            item.setSettingsName("blink");
            item.isChecked = settings.getBoolean(item.settingsName, false);

            item = new SettingsAdapter.SettingsAdapterItem(ItemIds.VIBRATE.ordinal(),
                                                           R.drawable.settings_icon_vibrate,
                                                           getString(R.string.settings_vibrate_title),
                                                           null,
                                                           SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
            items.add(item);
            item.setSettingsName("vibrate");
            item.isChecked = settings.getBoolean(item.settingsName, false);

            // Sound is a standard row, not a checkbox: tapping it opens the ringtone picker, and
            // its message shows the current ringtone title.
            item = new SettingsAdapter.SettingsAdapterItem(ItemIds.SOUND.ordinal(),
                                                           R.drawable.settings_icon_ringtone,
                                                           getString(R.string.settings_notification_sound_title),
                                                           mRingtoneTitle,
                                                           SettingsAdapter.SettingsAdapterItemType.STANDARD);
            items.add(item);
        }

        item = new SettingsAdapter.SettingsAdapterItem(ItemIds.INSISTENT.ordinal(),
                R.drawable.settings_icon_insistent,
                getString(R.string.settings_notify_insistent),
                getString(R.string.settings_notify_insistent_help),
                SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
        items.add(item);
        item.setSettingsName("insistent");
        item.isChecked = settings.getBoolean(item.settingsName, false);

        // for oreo 8.0.+ add link to alarm notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            items.add(
                    new SettingsAdapter.SettingsAdapterItem(
                            ItemIds.OPEN_SETTINGS.ordinal(),
                            0,
                            getString(R.string.settings_notify_manage_behavior),
                            getString(R.string.settings_notify_manage_behavior_help),
                            SettingsAdapter.SettingsAdapterItemType.STANDARD)
            );
        }

        mAdapter = new SettingsAdapter(this, items);
        mListView.setOnItemClickListener(this);

        // With the switch off no adapter is attached, so the list is empty and no row can be
        // clicked until toggleOnOff attaches one.
        if (mEnableSwitch.isChecked())
            mListView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        SettingsWrapper.getSharedPrefs(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes the adapter's list directly, so it follows the row order built in
        // onCreate.
        SettingsAdapter.SettingsAdapterItem clickedItem = mAdapter.getItem(position);

        // Subheaders share id 0 with ALARM_COUNT, so this early return is what keeps a header tap
        // from opening the threshold dialog.
        if (clickedItem.type == SettingsAdapter.SettingsAdapterItemType.HELP || clickedItem.type == SettingsAdapter.SettingsAdapterItemType.SUBHEADER)
            return;

        if (clickedItem.id == ItemIds.ALARM_COUNT.ordinal()) {
            showNotificationThresholdDialog();
        } else if (clickedItem.id == ItemIds.SOUND.ordinal()) {
            showNotificationSoundDialog();
        } else if (clickedItem.id == ItemIds.OPEN_SETTINGS.ordinal() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (null != notificationManager) {
                // The channel is looked up by the id string from resources, and its id is passed
                // on, so the system opens that channel's own settings page.
                NotificationChannel channel = notificationManager.getNotificationChannel(getString(R.string.notification_channel_alarms));
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                startActivity(intent);
            }
        } else if (clickedItem.id == ItemIds.PRIORITY.ordinal()) {
            // The model, the visible checkbox and the stored preference are updated together, so
            // they stay in step without reloading the list.
            clickedItem.isChecked = !clickedItem.isChecked;

            CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);

            if (null != checkBox)
                checkBox.setChecked(clickedItem.isChecked);

            commitToggle(clickedItem.settingsName, clickedItem.isChecked);

            // show dialog for priority to choose from
            if (clickedItem.isChecked) {
                // Only switching the filter on asks for a threshold; switching it off keeps the
                // stored threshold for next time.
                showPriorityChoiceDialog();
            }
        } else {
            // The remaining rows are the plain checkboxes (warnings, unusuals, blink, vibrate,
            // insistent), and each flips the preference named by its settingsName.
            clickedItem.isChecked = !clickedItem.isChecked;

            CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);

            if (null != checkBox)
                checkBox.setChecked(clickedItem.isChecked);

            commitToggle(clickedItem.settingsName, clickedItem.isChecked);
        }
    }

    private void showNotificationThresholdDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.settings_notification_threshold_title);
        // Cancel has no listener, so dismissing the dialog leaves the stored threshold untouched.
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        LayoutInflater inflater = getLayoutInflater();
        final View inflatedView = inflater.inflate(R.layout.main_settings_notification_threshold, null);

        final RadioGroup radioGroup = (RadioGroup)inflatedView.findViewById(R.id.thresholdRadioGroup);
        // Any non-zero stored threshold preselects the new-alarms option.
        final int radioToCheck = mNotificationThreshold == 0 ? R.id.alarmCountRadioButton : R.id.newAlarmRadioButton;

        radioGroup.check(radioToCheck);

        dialogBuilder.setView(inflatedView);
        dialogBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            int checkedId = radioGroup.getCheckedRadioButtonId();
            // Choosing new alarms stores 1 and anything else stores 0; for example, picking the
            // alarm-count button writes 0 and the summary returns to the alarm-count text.
            int threshold = checkedId == R.id.newAlarmRadioButton ? 1 : 0;

            SettingsWrapper.Editor.newEditor(AlarmNotifications.this)
                                  .writeInt("notification_threshold", threshold)
                                  .commit();

            // The field must change before the summary is rebuilt, because buildThresholdSummary
            // reads it.
            mNotificationThreshold = threshold;
            setNotificationThresholdSummary();
        }).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The battery warning appears only when the switch is turned on, on API 23 or later, and
        // when PermissionsUtilities reports the app is not whitelisted.
        if (isChecked && Build.VERSION.SDK_INT >= 23 && !PermissionsUtilities.isWhitelisted(this)) {
            // Records that the warning was shown; this is written before the dialog appears,
            // whatever the user then picks.
            SettingsWrapper.Editor.newEditor(this).writeBoolean("shown_marshmallow_whitelist_warning", true).commit();

            new AlertDialog.Builder(this).setCancelable(false)
                                         .setMessage(R.string.marshmallow_pull_warning)
                    .setNegativeButton(R.string.marshmallow_pull_warning_deactivate, (dialog, which) -> {})
                    .setPositiveButton(R.string.marshmallow_pull_warning_whitelist, (dialog, which) -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                    } catch (ActivityNotFoundException ee) {
                        // If no battery-optimisation screen can be opened, the general settings
                        // screen opens instead and a long toast is shown.
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                        Toast.makeText(this, R.string.settings_battery_samsung_error, Toast.LENGTH_LONG).show();
                    }
                }
            }).show();
        }

        // The dialog does not block: notifications are switched on right away, and its negative
        // button only closes it.
        toggleOnOff(isChecked);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the URI key is watched. The base class writes the title and the URI in one commit,
        // so the title is already stored when this runs. When both keys are removed, the title
        // falls back to None and the URI to an empty string.
        if ("notification_ringtone_uri".equals(key)) {
            mRingtoneTitle = sharedPreferences.getString("notification_ringtone_title", "None");
            mRingtoneUri = sharedPreferences.getString("notification_ringtone_uri", "");

            setSoundSummary();
        }
    }

    private void toggleOnOff(boolean isChecked) {
        // Detaching the adapter hides every row while notifications are off.
        mListView.setAdapter(isChecked ? mAdapter : (SettingsAdapter)null);

        // Must be committed before setAlarmIfNecessary, which reads notify back from the settings
        // to decide whether to schedule or cancel.
        commitToggle("notify", isChecked);

        // set or update alarm
        setAlarmIfNecessary();

        // announce the settings change
        EventBus.getDefault().post(new SettingsChangedEvent());

        // Reads the switch rather than the argument; the two agree because this runs from the
        // switch's own change callback.
        mEnableSwitch.setText(mEnableSwitch.isChecked() ?
                                      getString(R.string.settings_switch_enabled) :
                                      getString(R.string.settings_switch_disabled));
    }

    private void showNotificationSoundDialog() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        // With an empty URI the picker opens with no sound preselected.
        if (!mRingtoneUri.isEmpty())
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtoneUri));

        // The result returns to BaseSettingsSubActivity.onActivityResult, which stores it, and the
        // preference listener then updates the sound row.
        startActivityForResult(intent, BaseSettingsSubActivity.ALARM_RINGTONE_REQUEST_CODE);
    }

    private void setNotificationThresholdSummary() {
        // Row 1 is the threshold row, and its title, not its message, carries the summary.
        mAdapter.getItem(1).title = buildThresholdSummary();

        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getLastVisiblePosition();

        SettingsAdapter.SettingsAdapterItem item = mAdapter.getItem(1);

        // Redraws only the on-screen row that holds this exact item. The loop scans the visible
        // positions and hands getView the existing child at i minus first, so the adapter can
        // rebind it in place. If the row is scrolled off, nothing is redrawn, and the new text
        // shows when the row is next bound.
        for (int i = first; i <= last; i++) {
            if (item == mListView.getItemAtPosition(i)) {
                View view = mListView.getChildAt(i - first);
                mListView.getAdapter().getView(i, view, mListView);

                break;
            }
        }
    }

    private void setPrioritySummary() {
        // Row 4 is the priority checkbox, and its message line shows the threshold.
        mAdapter.getItem(4).message = getPrioritySummary();

        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getLastVisiblePosition();

        SettingsAdapter.SettingsAdapterItem item = mAdapter.getItem(4);

        for (int i = first; i <= last; i++) {
            if (item == mListView.getItemAtPosition(i)) {
                View view = mListView.getChildAt(i - first);
                mListView.getAdapter().getView(i, view, mListView);

                break;
            }
        }
    }

    private void setSoundSummary() {
        // Index 8 is the sound row in the list built below Android O.
        mAdapter.getItem(8).message = mRingtoneTitle;

        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getLastVisiblePosition();

        SettingsAdapter.SettingsAdapterItem item = mAdapter.getItem(8);

        for (int i = first; i <= last; i++) {
            if (item == mListView.getItemAtPosition(i)) {
                View view = mListView.getChildAt(i - first);
                mListView.getAdapter().getView(i, view, mListView);

                break;
            }
        }
    }

    private String buildThresholdSummary() {
        // Picks the summary text from the same 0-or-not rule as the threshold dialog.
        return getString(mNotificationThreshold == 0
                         ? R.string.settings_notification_threshold_alarm_count
                         : R.string.settings_notification_threshold_new_alarms);
    }

    private String getPrioritySummary() {
        // Fills the stored threshold into the summary text; with the default of 3, the text shows
        // 3.
        return getString(R.string.notify_priority_threshold, mPriorityThreshold);
    }

    private void showPriorityChoiceDialog() {
        final String[] choices = new String[] {
            "1", "2", "3", "4", "5"
        };

        // Choosing an item commits it at once. Backing out keeps the previous threshold while the
        // priority checkbox stays on.
        new AlertDialog.Builder(this)
                .setTitle(R.string.notify_priority_threshold_dialog_title)
                .setItems(choices, (dialog, which) -> {
                    // which is zero-based, so tapping the fourth entry gives which 3 and stores
                    // threshold 4; stored values range from 1 to 5.
                    mPriorityThreshold = which + 1;
                    SettingsWrapper.Editor.newEditor(AlarmNotifications.this)
                            .writeInt("notification_priority_threshold", mPriorityThreshold)
                            .commit();

                    setPrioritySummary();
                })
                .show();
    }
}
