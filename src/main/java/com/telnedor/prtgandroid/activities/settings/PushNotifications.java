package com.telnedor.prtgandroid.activities.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.SettingsAdapter;
import com.telnedor.prtgandroid.events.SettingsChangedEvent;
import com.telnedor.prtgandroid.gcm.GCMUtilities;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Each row's id is the ordinal of an ItemIds constant, and getItemById and onItemClick compare
 * against those ordinals, so reordering the constants changes every row id.
 */
public class PushNotifications extends BaseSettingsSubActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public enum ItemIds {
        DISPLAY_HEADER,
        DISPLAY_STRATEGY,
        DISPLAY_HELP,
        NOTIFICATIONS_SHOULD_HEADER,
        BLINK,
        VIBRATE,
        SOUND,
        INSISTENT,
        OPEN_SETTINGS,
    }

    private SwitchCompat mEnableSwitch;
    private ListView mListView;
    private SettingsAdapter mAdapter;
    private String mRingtoneTitle;
    private String mRingtoneUri;
    /**
     * Zero means one notification per account and any other value means one per sensor;
     * onItemClick flips it between 0 and 1.
     */
    private int mDisplayStrategy;

    /**
     * Picks the help text for the current strategy: 0 selects the per-account text, while 1 or any
     * other value selects the per-sensor text.
     */
    private String getDisplayHelp() {
        return getString(mDisplayStrategy == 0 ?
            R.string.settings_cloud_notifications_display_one_per_account_help :
            R.string.settings_cloud_notifications_display_one_per_sensor_help);
    }

    private String getDisplaySummary() {
        return getString(mDisplayStrategy == 0 ?
            R.string.settings_cloud_notifications_display_one_per_account :
            R.string.settings_cloud_notifications_display_one_per_sensor);
    }

    /**
     * Rewrites the titles of both the strategy row and its help row, then refreshes the list once.
     * If the strategy row is absent, it returns before touching anything.
     */
    private void setDisplaySummary() {
        SettingsAdapter.SettingsAdapterItem item = mAdapter.getItemById(ItemIds.DISPLAY_STRATEGY.ordinal());

        if (item == null)
            return;

        item.title = getDisplaySummary();

        item = mAdapter.getItemById(ItemIds.DISPLAY_HELP.ordinal());

        if (item != null) {
            item.title = getDisplayHelp();
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * The sound row is only added below Android O, so the null check lets this run safely on later
     * versions, where no such row exists.
     */
    private void setSoundSummary() {
        SettingsAdapter.SettingsAdapterItem item = mAdapter.getItemById(ItemIds.SOUND.ordinal());

        if (item == null)
            return;

        item.message = mRingtoneTitle;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the system picker for notification sounds and starts it with request code 6.
     */
    private void showNotificationSoundDialog() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // The current URI is passed only when it is non-empty, so the picker can preselect the
        // sound already chosen.
        if (!mRingtoneUri.isEmpty()) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtoneUri));
        }
        startActivityForResult(intent, 6);
    }

    /**
     * Turning the master switch off detaches the adapter, so the list shows its empty view, the
     * help text, instead of the options. It also deregisters everything through GCMUtilities.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mListView.setAdapter(isChecked ? mAdapter : null);

        if(!isChecked) {
            GCMUtilities.deregisterAll(this);
        }

        // The flag is stored and a SettingsChangedEvent is posted on the default EventBus, so
        // subscribers elsewhere can react to the change.
        commitToggle("cloud_notifications", isChecked);
        EventBus.getDefault().post(new SettingsChangedEvent());
        mEnableSwitch.setText(mEnableSwitch.isChecked() ? getString(R.string.settings_switch_enabled) : getString(R.string.settings_switch_disabled));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());

        // The listener is registered here and removed in onDestroy, so changes written while the
        // screen lives update the ringtone and strategy rows.
        SettingsWrapper.getSharedPrefs(this).registerOnSharedPreferenceChangeListener(this);

        setContentView(R.layout.settings_activity_with_switch);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (myToolbar != null) {
            setSupportActionBar(myToolbar);
        }
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SettingsWrapper settings = new SettingsWrapper(this);

        mRingtoneTitle = settings.getString("cloud_notifications_ringtone_title", getString(R.string.settings_no_notification_sound));
        mRingtoneUri = settings.getString("cloud_notifications_ringtone_uri");
        mDisplayStrategy = settings.getInt("cloud_notification_display_strategy", 0);

        mListView = ((ListView)findViewById(R.id.listView));

        mEnableSwitch = ((SwitchCompat)findViewById(R.id.enableSwitch));
        // The stored state is applied before the listener is attached, so restoring it does not
        // run onCheckedChanged, which would commit the flag again and deregister when the state is
        // off.
        mEnableSwitch.setChecked(settings.getBoolean("cloud_notifications", false));
        mEnableSwitch.setOnCheckedChangeListener(this);
        mEnableSwitch.setText(mEnableSwitch.isChecked() ? getString(R.string.settings_switch_enabled) : getString(R.string.settings_switch_disabled));

        // The capacity of 9 matches the number of ItemIds, but fewer rows are added: 8 below
        // Android O and 6 from O on.
        ArrayList<SettingsAdapter.SettingsAdapterItem> items = new ArrayList<>(9);

        items.add(new SettingsAdapter.SettingsAdapterItem(
            ItemIds.DISPLAY_HEADER.ordinal(),
            0,
            getString(R.string.settings_cloud_notifications_display_title),
            null,
            SettingsAdapter.SettingsAdapterItemType.SUBHEADER));

        items.add(new SettingsAdapter.SettingsAdapterItem(
            ItemIds.DISPLAY_STRATEGY.ordinal(),
            R.drawable.settings_icon_notification_overwrite,
            getDisplaySummary(),
            null,
            SettingsAdapter.SettingsAdapterItemType.STANDARD));

        items.add(new SettingsAdapter.SettingsAdapterItem(
            ItemIds.DISPLAY_HELP.ordinal(),
            0,
            getDisplayHelp(),
            null,
            SettingsAdapter.SettingsAdapterItemType.HELP));

        items.add(new SettingsAdapter.SettingsAdapterItem(
            ItemIds.NOTIFICATIONS_SHOULD_HEADER.ordinal(),
            0,
            getString(R.string.settings_cloud_notifications_should),
            null,
            SettingsAdapter.SettingsAdapterItemType.SUBHEADER));

        // Below Android O, blink, vibrate and sound are app settings. From O on, those behaviours
        // belong to the notification channel, so these rows are replaced by the OPEN_SETTINGS row
        // further down.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            SettingsAdapter.SettingsAdapterItem item = new SettingsAdapter.SettingsAdapterItem(
                ItemIds.BLINK.ordinal(),
                R.drawable.settings_icon_blink_led,
                getString(R.string.settings_blink_title),
                null,
                SettingsAdapter.SettingsAdapterItemType.CHECKBOX);

            items.add(item);
            // The settings name must be set before isChecked is read from it. onItemClick later
            // uses the same name to commit the toggled value.
            item.setSettingsName("cloud_notifications_blink");
            item.isChecked = settings.getBoolean(item.settingsName, false);


            item = new SettingsAdapter.SettingsAdapterItem(
                ItemIds.VIBRATE.ordinal(),
                R.drawable.settings_icon_vibrate,
                getString(R.string.settings_vibrate_title),
                null,
                SettingsAdapter.SettingsAdapterItemType.CHECKBOX);

            items.add(item);
            item.setSettingsName("cloud_notifications_vibrate");
            item.isChecked = settings.getBoolean(item.settingsName, false);


            // The current ringtone title is shown as the row message. setSoundSummary updates it
            // when the stored URI changes.
            items.add(new SettingsAdapter.SettingsAdapterItem(
                ItemIds.SOUND.ordinal(),
                R.drawable.settings_icon_ringtone,
                getString(R.string.settings_notification_sound_title),
                mRingtoneTitle,
                SettingsAdapter.SettingsAdapterItemType.STANDARD));
        }

        SettingsAdapter.SettingsAdapterItem item = new SettingsAdapter.SettingsAdapterItem(
            ItemIds.INSISTENT.ordinal(),
            R.drawable.settings_icon_insistent,
            getString(R.string.settings_notify_insistent),
            getString(R.string.settings_notify_insistent_help),
            SettingsAdapter.SettingsAdapterItemType.CHECKBOX);

        items.add(item);
        item.setSettingsName("cloud_notifications_insistent");
        item.isChecked = settings.getBoolean(item.settingsName, false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            items.add(new SettingsAdapter.SettingsAdapterItem(
                ItemIds.OPEN_SETTINGS.ordinal(),
                0,
                getString(R.string.settings_notify_manage_behavior),
                getString(R.string.settings_notify_manage_behavior_help),
                SettingsAdapter.SettingsAdapterItemType.STANDARD));
        }

        // The help text becomes the list's empty view, so it is visible only while no adapter is
        // attached, that is, while notifications are disabled. LinkMovementMethod makes the links
        // in its HTML clickable.
        final TextView helpTextView = (TextView) findViewById(R.id.helpTextView);
        helpTextView.setText(Utilities.fromHtml(getString(R.string.settings_cloud_help_text)));
        helpTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mAdapter = new SettingsAdapter(this, items);

        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(helpTextView);
        // The adapter is attached only when the switch is on, which matches what onCheckedChanged
        // does on later toggles.
        if(mEnableSwitch.isChecked()) {
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroy() {
        SettingsWrapper.getSharedPrefs(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Rows are dispatched by type first, then by id. Help and subheader rows do nothing, the sound
     * row opens the picker, and the manage row opens the system channel page. The strategy row
     * toggles and saves, and every remaining row is a checkbox.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingsAdapter.SettingsAdapterItem item = mAdapter.getItem(position);

        if(item.type == SettingsAdapter.SettingsAdapterItemType.HELP || item.type == SettingsAdapter.SettingsAdapterItemType.SUBHEADER) {
            // Help and header rows are not clickable
        } else if(item.id == ItemIds.SOUND.ordinal()) {
            showNotificationSoundDialog();
        } else if (item.id == ItemIds.OPEN_SETTINGS.ordinal() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                // The channel is looked up by the id held in a string resource. Its id is then
                // passed to the system screen for that channel's notification settings, along with
                // this package name.
                NotificationChannel channel = manager.getNotificationChannel(getString(R.string.notification_channel_push));
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                startActivity(intent);
            }
        } else if(item.id == ItemIds.DISPLAY_STRATEGY.ordinal()) {
            // Toggle example: a stored value of 0 becomes 1, and 1 or any other value becomes 0.
            // The new value is written, then both rows are retitled.
            if(mDisplayStrategy == 0)
                mDisplayStrategy = 1;
            else
                mDisplayStrategy = 0;

            SettingsWrapper.Editor.newEditor(this)
                .writeInt("cloud_notification_display_strategy", mDisplayStrategy)
                .commit();

            setDisplaySummary();
        } else {
            // The visible CheckBox is updated directly rather than through notifyDataSetChanged.
            // The null check covers a row view that has no checkBox child.
            item.isChecked = !item.isChecked;
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            if (checkBox != null) {
                checkBox.setChecked(item.isChecked);
            }
            // Only checkbox rows reach this branch, and each of them received a settings name in
            // onCreate.
            commitToggle(item.settingsName, item.isChecked);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The title and URI are both re-read when the URI key changes. The title falls back to
        // "None" here, whereas onCreate falls back to a string resource.
        if(key.equals("cloud_notifications_ringtone_uri")) {
            mRingtoneTitle = sharedPreferences.getString("cloud_notifications_ringtone_title", "None");
            mRingtoneUri = sharedPreferences.getString("cloud_notifications_ringtone_uri", "");

            setSoundSummary();
        } else if(key.equals("cloud_notification_display_strategy")) {
            // The value is re-read through SettingsWrapper rather than the passed preferences,
            // using the same key and default of 0 as onCreate.
            mDisplayStrategy = new SettingsWrapper(this).getInt("cloud_notification_display_strategy", 0);
            setDisplaySummary();
        }
    }
}
