/*
 * Shows the widget settings screen: a help row, a refresh interval row, a background opacity
 * slider, and then the stored channel and graph widget choices and recent suggestions from
 * WidgetContentProvider, each group under a subheader. Tapping the interval row opens a reused
 * DayHourMinuteChooser. When it reports a choice, updateIntervalChosen rebuilds the row summary
 * from the stored interval and posts a SettingsChangedEvent. It then re-arms WidgetAlarm on a
 * background thread if any widget exists.
 */
package com.telnedor.prtgandroid.activities.settings;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.SettingsAdapter;
import com.telnedor.prtgandroid.database.contentvalues.WidgetContentValues;
import com.telnedor.prtgandroid.events.SettingsChangedEvent;
import com.telnedor.prtgandroid.interfaces.UpdateIntervalInterface;
import com.telnedor.prtgandroid.preferences.DayHourMinuteChooser;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lets the user set the widget refresh interval and lists the widget choices and suggestions
 */
public class Widgets extends BaseSettingsSubActivity implements AdapterView.OnItemClickListener, UpdateIntervalInterface {
  /**
   * Ordinals serve as item ids. The help row also carries FREQUENCY's id, but onItemClick returns
   * on HELP before it checks the id.
   */
  public enum Items {
    FREQUENCY, OPACITY
  }

  private DayHourMinuteChooser mDayHourMinuteChooser;

  private ListView mListView;
  private SettingsAdapter mAdapter;

  /**
   * Splits the stored interval into whole hours and the minutes left over, dropping seconds. For
   * example, 5,400,000 ms gives toHours 1 and toMinutes 90 − 60 = 30, so the result is "1 <hours
   * plural>, 30 <minutes plural>". The comma appears only when both parts are shown. Hours are not
   * folded into days, so 26 hours stays 26 hours, and any interval under one minute yields an
   * empty string.
   */
  private String buildUpdateSummary() {
    long currentWidgetUpdateInterval = SettingsWrapper.getWidgetUpdateMillis(this);
    long currentWidgetUpdateHours = TimeUnit.MILLISECONDS.toHours(currentWidgetUpdateInterval);
    long currentWidgetUpdateMinutes = TimeUnit.MILLISECONDS.toMinutes(currentWidgetUpdateInterval) - TimeUnit.HOURS.toMinutes(currentWidgetUpdateHours);

    String message = "";

    if (currentWidgetUpdateHours > 0) {
      message += currentWidgetUpdateHours + " " + getResources().getQuantityString(R.plurals.settings_hours, (int) currentWidgetUpdateHours) + (currentWidgetUpdateMinutes > 0 ? ", " : "");
    }

    if (currentWidgetUpdateMinutes > 0) {
      message += currentWidgetUpdateMinutes + " " + getResources().getQuantityString(R.plurals.settings_minutes, (int) currentWidgetUpdateMinutes);
    }

    return message;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adjustFontScale(getResources().getConfiguration());
    setContentView(R.layout.settings_activity_without_switch);
    Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
    if (mToolbar != null) setSupportActionBar(mToolbar);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mListView = (ListView) findViewById(R.id.listView);

    // The capacity is only a starting size; rows from the four queries below are appended after
    // it.
    ArrayList<SettingsAdapter.SettingsAdapterItem> settingsList = new ArrayList<>(4);
    settingsList.add(new SettingsAdapter.SettingsAdapterItem(Items.FREQUENCY.ordinal(), 0, getString(R.string.settings_widget_help), null, SettingsAdapter.SettingsAdapterItemType.HELP));
    settingsList.add(new SettingsAdapter.SettingsAdapterItem(Items.FREQUENCY.ordinal(), R.drawable.settings_icon_frequency, getString(R.string.settings_widgets_update_frequency_title), buildUpdateSummary(), SettingsAdapter.SettingsAdapterItemType.STANDARD));
    settingsList.add(new SettingsAdapter.SettingsAdapterItem(Items.OPACITY.ordinal(), R.drawable.baseline_opacity_24, getString(R.string.settings_widgets_bg_opacity_title), getString(R.string.settings_widgets_bg_opacity_message), SettingsAdapter.SettingsAdapterItemType.SLIDER));

    List<SettingsAdapter.SettingsAdapterItem> graphItems = new ArrayList<>();
    ContentResolver contentResolver = getContentResolver();
    Cursor cursor;

    // Four queries run in a fixed order: channel choices (recent_suggestion 0), channel
    // suggestions (1), graph choices, then graph suggestions. That order is the order of the
    // groups in the list.
    cursor = contentResolver.query(
        WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI,
        WidgetContentValues.CHANNEL_WIDGET_CHOICE_PROJECTION,
        "recent_suggestion = ?",
        new String[]{String.valueOf(0)},
        null
    );

    if (cursor != null) {
      while (cursor.moveToNext()) {
        // The subheader is added only before the first row, so a query that returns nothing adds
        // no header.
        if (cursor.getColumnCount() > 0 && cursor.isFirst()) {
          settingsList.add(new SettingsAdapter.SettingsAdapterItem(0, 0, getResources().getString(R.string.settings_widgets_channel_widgets_choices), null, SettingsAdapter.SettingsAdapterItemType.SUBHEADER));
        }

        // Indices 3 and 5 are positions within CHANNEL_WIDGET_CHOICE_PROJECTION; reordering that
        // projection means changing them here.
        int id = cursor.getInt(3);
        String name = cursor.getString(5);
        SettingsAdapter.SettingsAdapterItem item = new SettingsAdapter.SettingsAdapterItem(id, 0, name, null, SettingsAdapter.SettingsAdapterItemType.STANDARD);
        settingsList.add(item);
      }

      cursor.close();
    }

    cursor = contentResolver.query(
        WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI,
        WidgetContentValues.CHANNEL_WIDGET_CHOICE_PROJECTION,
        "recent_suggestion = ?",
        new String[]{String.valueOf(1)},
        null
    );

    if (cursor != null) {
      while (cursor.moveToNext()) {
        if (cursor.getColumnCount() > 0 && cursor.isFirst()) {
          settingsList.add(new SettingsAdapter.SettingsAdapterItem(0, 0, getResources().getString(R.string.settings_widgets_channel_widgets_suggestions), null, SettingsAdapter.SettingsAdapterItemType.SUBHEADER));
        }

        int id = cursor.getInt(3);
        String name = cursor.getString(5);
        SettingsAdapter.SettingsAdapterItem item = new SettingsAdapter.SettingsAdapterItem(id, 0, name, null, SettingsAdapter.SettingsAdapterItemType.STANDARD);
        settingsList.add(item);
      }

      cursor.close();
    }

    cursor = contentResolver.query(
        WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI,
        WidgetContentValues.GRAPH_WIDGET_CHOICE_PROJECTION,
        "recent_suggestion = ?",
        new String[]{String.valueOf(0)},
        null
    );

    if (cursor != null) {
      while (cursor.moveToNext()) {
        if (cursor.getColumnCount() > 0 && cursor.isFirst()) {
          settingsList.add(new SettingsAdapter.SettingsAdapterItem(0, 0, getResources().getString(R.string.settings_widgets_graph_widgets_choices), null, SettingsAdapter.SettingsAdapterItemType.SUBHEADER));
        }

        // The graph queries read positions 2 and 4 of GRAPH_WIDGET_CHOICE_PROJECTION, which differ
        // from the channel positions.
        int id = cursor.getInt(2);
        String name = cursor.getString(4);
        SettingsAdapter.SettingsAdapterItem item = new SettingsAdapter.SettingsAdapterItem(id, 0, name, null, SettingsAdapter.SettingsAdapterItemType.STANDARD);
        settingsList.add(item);
      }

      cursor.close();
    }

    cursor = contentResolver.query(
        WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI,
        WidgetContentValues.GRAPH_WIDGET_CHOICE_PROJECTION,
        "recent_suggestion = ?",
        new String[]{String.valueOf(1)},
        null
    );

    if (cursor != null) {
      while (cursor.moveToNext()) {
        if (cursor.getColumnCount() > 0 && cursor.isFirst()) {
          settingsList.add(new SettingsAdapter.SettingsAdapterItem(0, 0, getResources().getString(R.string.settings_widgets_graph_widgets_suggestions), null, SettingsAdapter.SettingsAdapterItemType.SUBHEADER));
        }

        int id = cursor.getInt(2);
        String name = cursor.getString(4);
        SettingsAdapter.SettingsAdapterItem item = new SettingsAdapter.SettingsAdapterItem(id, 0, name, null, SettingsAdapter.SettingsAdapterItemType.STANDARD);
        settingsList.add(item);
      }

      cursor.close();
    }

    // The adapter is attached at once because this screen has no enable switch.
    mAdapter = new SettingsAdapter(this, settingsList);

    mListView.setOnItemClickListener(this);
    mListView.setAdapter(mAdapter);
  }

  private void showUpdateFrequencyDialog() {
    // The chooser is created on first use and reused for later taps. Setting this activity as its
    // listener routes the choice to updateIntervalChosen.
    if (mDayHourMinuteChooser == null) {
      mDayHourMinuteChooser = new DayHourMinuteChooser(R.string.settings_update_every, "widget_update_interval_in_millis", SettingsWrapper.getWidgetUpdateMillis(this), false, this);
      mDayHourMinuteChooser.setListener(this);
    }

    // The preset is refreshed on each open, because the stored interval may have changed since the
    // chooser was built.
    mDayHourMinuteChooser.updateCurrentMillis(SettingsWrapper.getWidgetUpdateMillis(this));
    mDayHourMinuteChooser.show(getSupportFragmentManager(), "update_interval");
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    SettingsAdapter.SettingsAdapterItem item = mAdapter.getItem(position);
    if (item.type == SettingsAdapter.SettingsAdapterItemType.HELP || item.type == SettingsAdapter.SettingsAdapterItemType.SUBHEADER) {
      return;
    }

    if (item.id == Items.FREQUENCY.ordinal()) {
      showUpdateFrequencyDialog();
    }
  }

  @Override
  public void updateIntervalChosen(long millis, int hours, int minutes) {
    // the frequency item follows the help item in the list
    SettingsAdapter.SettingsAdapterItem frequencyItem = mAdapter.getItem(1);
    // The summary is rebuilt from the stored setting rather than from the millis argument, so the
    // new value must already be stored when this callback runs.
    frequencyItem.message = buildUpdateSummary();

    int first = mListView.getFirstVisiblePosition();

    // Only a visible frequency row is rebound in place; offscreen it takes the new message on its
    // next bind.
    for (int i = first, j = mListView.getLastVisiblePosition(); i <= j; ++i) {
      if (frequencyItem == mListView.getItemAtPosition(i)) {
        View view = mListView.getChildAt(i - first);
        mListView.getAdapter().getView(i, view, mListView);
        break;
      }
    }

    EventBus.getDefault().post(new SettingsChangedEvent());

    // set up new interval
    final long currentWidgetUpdateInterval = SettingsWrapper.getWidgetUpdateMillis(Widgets.this);

    // The provider queries run off the main thread. The interval was read on the main thread
    // beforehand and is captured here.
    new Thread(() -> {
      Cursor widgetCursor = getContentResolver().query(WidgetContentProvider.WIDGET_URI, new String[]{BaseColumns._ID}, null, null, null);
      Cursor channelWidgetCursor = getContentResolver().query(WidgetContentProvider.CHANNEL_WIDGET_URI, new String[]{BaseColumns._ID}, null, null, null);
      Cursor alarmWidgetCursor = getContentResolver().query(WidgetContentProvider.ALARM_WIDGET_URI, new String[]{BaseColumns._ID}, null, null, null);

      // The alarm is set only if at least one of the three widget tables has a row; with no
      // widgets it is left untouched.
      if ((widgetCursor.getCount() > 0 || channelWidgetCursor.getCount() > 0 || alarmWidgetCursor.getCount() > 0)) {
        WidgetAlarm.setAlarm(Widgets.this, currentWidgetUpdateInterval);
      }

      // All three cursors are closed after the count check, whichever branch ran.
      widgetCursor.close();
      channelWidgetCursor.close();
      alarmWidgetCursor.close();
    }).start();
  }

}
