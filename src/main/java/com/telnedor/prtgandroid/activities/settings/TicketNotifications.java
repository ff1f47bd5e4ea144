/*
 * Shows the ticket notification settings screen. It has a master switch and a list of checkbox
 * rows that choose which tickets notify and which statuses count. Below API 26 the list also has
 * blink, vibrate and sound rows; from API 26 it has one row that opens the system channel settings
 * instead. onCreate loads each stored flag into a SettingsAdapter item and attaches the adapter
 * only while the switch is on. A row tap flips the item and saves it through commitToggle. The
 * switch goes through toggleOnOff, and a preference listener refreshes the sound row when a new
 * ringtone is stored.
 */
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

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

/**
 * The activity itself is the listener for the switch, for list taps and for shared preference
 * changes, so the three callbacks below share its fields.
 */
public class TicketNotifications extends BaseSettingsSubActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
  private SwitchCompat mEnableSwitch;
  private ListView mListView;
  private SettingsAdapter mAdapter;
  /**
   * Cached copy of the stored ringtone title; it becomes the sound row's summary and is re-read in
   * onSharedPreferenceChanged.
   */
  private String mRingtoneTitle;
  /**
   * Cached stored ringtone URI, used to preselect the current sound when the picker opens.
   */
  private String mRingtoneUri;

  /**
   * Ordinals serve as adapter item ids. Subheaders use id 0, the same as ONLY_ME, which does no
   * harm because onItemClick returns on SUBHEADER before it compares ids.
   */
  public enum ItemIds {
    ONLY_ME, USER_TICKETS, PRTG_NOTIFICATIONS, PRTG_TODOS, STATUS_OPEN, STATUS_RESOLVED, STATUS_CLOSED, BLINK, VIBRATE, SOUND, OPEN_SETTINGS
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adjustFontScale(getResources().getConfiguration());
    // This registration is paired with the unregister call in onDestroy.
    SettingsWrapper.getSharedPrefs(this).registerOnSharedPreferenceChangeListener(this);
    setContentView(R.layout.settings_activity_with_switch);
    Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
    if (mToolbar != null) setSupportActionBar(mToolbar);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    SettingsWrapper widgetSettings = new SettingsWrapper(this);
    // When no title is stored, the summary falls back to the "no notification sound" string.
    mRingtoneTitle = widgetSettings.getString("ticket_notification_ringtone_title", getString(R.string.settings_no_notification_sound));
    mRingtoneUri = widgetSettings.getString("ticket_notification_ringtone_uri");

    mListView = (ListView) findViewById(R.id.listView);
    mEnableSwitch = (SwitchCompat) findViewById(R.id.enableSwitch);
    // The checked state is restored before the listener is attached, so opening the screen does
    // not fire onCheckedChanged, rewrite the flag or raise the battery dialog.
    mEnableSwitch.setChecked(widgetSettings.getBoolean("ticket_notifications", false));
    mEnableSwitch.setOnCheckedChangeListener(this);
    if (mEnableSwitch.isChecked()) {
      mEnableSwitch.setText(getString(R.string.settings_switch_enabled));
    } else {
      mEnableSwitch.setText(getString(R.string.settings_switch_disabled));
    }
    // The capacity is only a starting size; the list ends up with 13 rows below API 26 or 10 rows
    // from API 26.
    ArrayList<SettingsAdapter.SettingsAdapterItem> settingsList = new ArrayList<>(9);
    SettingsAdapter.SettingsAdapterItem onlyMeItem = new SettingsAdapter.SettingsAdapterItem(ItemIds.ONLY_ME.ordinal(), R.drawable.settings_icon_account_active, getString(R.string.settings_ticket_only_assigned_to_me), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
    settingsList.add(onlyMeItem);
    onlyMeItem.setSettingsName("ticket_notifications_only_assigned_to_me");
    // Each checkbox row is seeded from the stored value under its own settings name, defaulting to
    // unchecked.
    onlyMeItem.isChecked = widgetSettings.getBoolean(onlyMeItem.settingsName, false);

    // notification types
    settingsList.add(new SettingsAdapter.SettingsAdapterItem(0, 0, getString(R.string.settings_ticket_only_types), null, SettingsAdapter.SettingsAdapterItemType.SUBHEADER));

    SettingsAdapter.SettingsAdapterItem userTicketsItem = new SettingsAdapter.SettingsAdapterItem(ItemIds.USER_TICKETS.ordinal(), R.drawable.settings_icon_account_active, getString(R.string.settings_ticket_user), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
    settingsList.add(userTicketsItem);
    userTicketsItem.setSettingsName("ticket_notification_user_tickets");
    userTicketsItem.isChecked = widgetSettings.getBoolean(userTicketsItem.settingsName, false);

    SettingsAdapter.SettingsAdapterItem notificationsItem = new SettingsAdapter.SettingsAdapterItem(ItemIds.PRTG_NOTIFICATIONS.ordinal(), R.drawable.settings_icon_threshold, getString(R.string.settings_ticket_notifications), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
    settingsList.add(notificationsItem);
    notificationsItem.setSettingsName("ticket_notification_notification_tickets");
    notificationsItem.isChecked = widgetSettings.getBoolean(notificationsItem.settingsName, false);

    SettingsAdapter.SettingsAdapterItem todosItem = new SettingsAdapter.SettingsAdapterItem(ItemIds.PRTG_TODOS.ordinal(), R.drawable.settings_icon_ticket_todo, getString(R.string.settings_ticket_todos), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
    todosItem.setSettingsName("ticket_notification_todo_tickets");
    todosItem.isChecked = widgetSettings.getBoolean(todosItem.settingsName, false);
    settingsList.add(todosItem);

    // ticket status
    settingsList.add(new SettingsAdapter.SettingsAdapterItem(0, 0, getString(R.string.settings_tickets_status_types), null, SettingsAdapter.SettingsAdapterItemType.SUBHEADER));

    SettingsAdapter.SettingsAdapterItem openItem = new SettingsAdapter.SettingsAdapterItem(ItemIds.STATUS_OPEN.ordinal(), R.drawable.settings_icon_ticket_open, getString(R.string.filter_status_open), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
    openItem.setSettingsName("ticket_notification_status_open");
    openItem.isChecked = widgetSettings.getBoolean(openItem.settingsName, false);
    settingsList.add(openItem);

    SettingsAdapter.SettingsAdapterItem resolvedItem = new SettingsAdapter.SettingsAdapterItem(ItemIds.STATUS_RESOLVED.ordinal(), R.drawable.settings_icon_ticket_resolved, getString(R.string.filter_status_resolved), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
    resolvedItem.setSettingsName("ticket_notification_status_resolved");
    resolvedItem.isChecked = widgetSettings.getBoolean(resolvedItem.settingsName, false);
    settingsList.add(resolvedItem);

    SettingsAdapter.SettingsAdapterItem closedItem = new SettingsAdapter.SettingsAdapterItem(ItemIds.STATUS_CLOSED.ordinal(), R.drawable.settings_icon_ticket_closed, getString(R.string.filter_status_closed), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
    closedItem.setSettingsName("ticket_notification_status_closed");
    closedItem.isChecked = widgetSettings.getBoolean(closedItem.settingsName, false);
    settingsList.add(closedItem);

    // From API 26, light, vibration and sound belong to the notification channel, so one row links
    // to the channel's system settings in place of the three app-level rows.
    if (android.os.Build.VERSION.SDK_INT < 26) {
      // blink, vibrate and sound
      settingsList.add(new SettingsAdapter.SettingsAdapterItem(0, 0, getString(R.string.settings_ticket_notifications_should), null, SettingsAdapter.SettingsAdapterItemType.SUBHEADER));

      SettingsAdapter.SettingsAdapterItem blinkItem = new SettingsAdapter.SettingsAdapterItem(ItemIds.BLINK.ordinal(), R.drawable.settings_icon_blink_led, getString(R.string.settings_blink_title), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
      settingsList.add(blinkItem);
      blinkItem.setSettingsName("ticket_notification_blink");
      blinkItem.isChecked = widgetSettings.getBoolean(blinkItem.settingsName, false);

      SettingsAdapter.SettingsAdapterItem vibrateItem = new SettingsAdapter.SettingsAdapterItem(ItemIds.VIBRATE.ordinal(), R.drawable.settings_icon_vibrate, getString(R.string.settings_vibrate_title), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
      settingsList.add(vibrateItem);
      vibrateItem.setSettingsName("ticket_notification_vibrate");
      vibrateItem.isChecked = widgetSettings.getBoolean(vibrateItem.settingsName, false);

      // The sound row is STANDARD and gets no settings name; a tap on it opens the ringtone picker
      // instead of toggling.
      SettingsAdapter.SettingsAdapterItem soundItem = new SettingsAdapter.SettingsAdapterItem(ItemIds.SOUND.ordinal(), R.drawable.settings_icon_ringtone, getString(R.string.settings_notification_sound_title), mRingtoneTitle, SettingsAdapter.SettingsAdapterItemType.STANDARD);
      settingsList.add(soundItem);
    } else {
      SettingsAdapter.SettingsAdapterItem openSettings = new SettingsAdapter.SettingsAdapterItem(ItemIds.OPEN_SETTINGS.ordinal(), 0, getString(R.string.settings_notify_manage_behavior), getString(R.string.settings_notify_manage_behavior_help), SettingsAdapter.SettingsAdapterItemType.STANDARD);
      settingsList.add(openSettings);
    }

    mAdapter = new SettingsAdapter(this, settingsList);

    mListView.setOnItemClickListener(this);

    // The adapter is always built but attached only when notifications are on, so toggleOnOff can
    // attach it later without rebuilding it.
    if (mEnableSwitch.isChecked()) {
      mListView.setAdapter(mAdapter);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    SettingsAdapter.SettingsAdapterItem item = mAdapter.getItem(position);

    // Help and subheader rows are inert and are filtered out before any id comparison.
    if (item.type == SettingsAdapter.SettingsAdapterItemType.HELP || item.type == SettingsAdapter.SettingsAdapterItemType.SUBHEADER) {
      return;
    }

    if (item.id == ItemIds.SOUND.ordinal()) {
      showNotificationSoundDialog();
    } else if (item.id == ItemIds.OPEN_SETTINGS.ordinal() && android.os.Build.VERSION.SDK_INT >= 26) {
      //Open settings for that channel
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      if (notificationManager != null) {
        // The channel is looked up by the id string held in resources.
        NotificationChannel channel = notificationManager.getNotificationChannel(getString(R.string.notification_channel_tickets));

        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
        startActivity(intent);
      }
    } else {
      // The item is flipped in memory first, so the adapter shows the new state when the row is
      // next bound.
      item.isChecked = !item.isChecked;

      // Only the tapped row's checkbox is updated directly, which avoids rebinding the whole list.
      CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
      if (checkBox != null) checkBox.setChecked(item.isChecked);

      // The new state is saved under the row's own settings name.
      commitToggle(item.settingsName, item.isChecked);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The warning appears only when switching on, on API 23 or later, and only if the app is not
    // whitelisted. The shown flag is stored before the dialog opens.
    if (isChecked && Build.VERSION.SDK_INT >= 23 && !PermissionsUtilities.isWhitelisted(this)) {
      //Warn and offer battery optimization whitelisting if not whitelisted
      SettingsWrapper.Editor.newEditor(this).writeBoolean("shown_marshmallow_whitelist_warning", true).commit();

      new AlertDialog.Builder(this)
          .setCancelable(false)
          .setMessage(R.string.marshmallow_pull_warning)
          .setNegativeButton(R.string.marshmallow_pull_warning_deactivate, (dialog, which) -> {

          })
          .setPositiveButton(R.string.marshmallow_pull_warning_whitelist, (dialog, which) -> startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")))
          .show();
    }

    // This runs at once, whichever button the user later presses, because the dialog does not
    // block.
    toggleOnOff(isChecked);
  }

  private void showNotificationSoundDialog() {
    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

    // The current sound is preset only for a non-empty URI; otherwise the picker opens with no
    // selection.
    if (!mRingtoneUri.isEmpty()) {
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtoneUri));
    }

    // The picker's result returns with request code 5.
    startActivityForResult(intent, 5);
  }

  private void toggleOnOff(boolean toggle) {
    if (toggle) {
      // The list is emptied by detaching the adapter; mAdapter keeps every item's state for the
      // next time it is attached.
      mListView.setAdapter(mAdapter);
    } else {
      mListView.setAdapter(null);
    }

    // The master flag is stored before setAlarmIfNecessary runs and before the event is posted, so
    // both see the new value.
    commitToggle("ticket_notifications", toggle);

    setAlarmIfNecessary();
    EventBus.getDefault().post(new SettingsChangedEvent());

    // The label follows the switch state and matches the text chosen in onCreate.
    if (mEnableSwitch.isChecked()) {
      mEnableSwitch.setText(getString(R.string.settings_switch_enabled));
    } else {
      mEnableSwitch.setText(getString(R.string.settings_switch_disabled));
    }
  }

  private void setSoundSummary() {
    // 12 is the list position of the sound item
    mAdapter.getItem(12).message = mRingtoneTitle;

    int first = mListView.getFirstVisiblePosition();
    SettingsAdapter.SettingsAdapterItem item = mAdapter.getItem(12);

    // Only a visible row is rebound in place, by passing its existing child view to getView; an
    // offscreen row picks up the new message when it scrolls in.
    for (int i = first, j = mListView.getLastVisiblePosition(); i <= j; ++i) {
      if (item == mListView.getItemAtPosition(i)) {
        View view = mListView.getChildAt(i - first);
        mListView.getAdapter().getView(i, view, mListView);
        break;
      }
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the URI key triggers a refresh, and the title is re-read at that moment. A change to
    // the title alone therefore leaves the summary as it was.
    if (key.equals("ticket_notification_ringtone_uri")) {
      mRingtoneTitle = sharedPreferences.getString("ticket_notification_ringtone_title", "None");
      mRingtoneUri = sharedPreferences.getString("ticket_notification_ringtone_uri", "");

      setSoundSummary();
    }
  }

  @Override
  protected void onDestroy() {
    // Unregisters before teardown so the preference store holds no listener for a destroyed
    // activity.
    SettingsWrapper.getSharedPrefs(this).unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }


}
