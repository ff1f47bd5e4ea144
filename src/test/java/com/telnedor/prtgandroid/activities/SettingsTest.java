/*
 * Robolectric tests for the settings screens. Each test drives the list rows and dialogs with tap,
 * dialog, click and type, then checks three things: the preferences stored through
 * SettingsWrapper, the alarms held by the shadow AlarmManager, and the rows the screen shows.
 * setUp starts a local monitoring server through Harness, and open() adds an account on it before
 * building the screen under test. tearDown stops the server and resets Harness, so stored settings
 * and accounts do not leak into the next test. The helpers that act on the UI idle the main looper
 * afterwards, so posted work such as showing a dialog or refreshing the list has run before the
 * next assertion.
 */
package com.telnedor.prtgandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.Screens;
import com.telnedor.prtgandroid.activities.settings.AlarmNotifications;
import com.telnedor.prtgandroid.activities.settings.Dashboard;
import com.telnedor.prtgandroid.activities.settings.NetworkAndPower;
import com.telnedor.prtgandroid.activities.settings.PushNotifications;
import com.telnedor.prtgandroid.activities.settings.TicketNotifications;
import com.telnedor.prtgandroid.activities.settings.Widgets;
import com.telnedor.prtgandroid.gcm.FirebaseReceiverService;
import com.telnedor.prtgandroid.gcm.FirebaseReceiverServiceTest;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.services.AlertReceiver;
import com.telnedor.prtgandroid.services.BatteryChangeReceiver;
import com.telnedor.prtgandroid.services.WidgetReceiver;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.MonitoringServer;

/** Settings from the drawer: the accounts and entries, each sub-screen's choices stored and acted on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application serves as the Context for SettingsWrapper reads and writes, the
     * content resolver and the AlarmManager whose shadow alarm() inspects.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server is started in setUp and stopped in tearDown; accounts added by open() point at
     * its port.
     */
    private MonitoringServer server;
    /**
     * Set by open() and by the widget test, which needs its mId to tie a channel choice to that
     * account.
     */
    private Account account;

    @Before
    public void setUp() {
        // Permits exact alarms in the shadow alarm manager before each test, so the alarm checks
        // below do not depend on that permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        server = Harness.server();
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /**
     * Returns one string per row of the screen's listView. populateItems makes the shadow list
     * create its child views, because no layout pass runs in the test, and Screens.text joins each
     * row's texts, which the expected lists write as "Language|English".
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(Screens.text(list.getChildAt(i)));
        return rows;
    }

    /** Taps the list row whose texts start with the given one. */
    private static void tap(Activity activity, String row) {
        ListView list = activity.findViewById(R.id.listView);
        // Finds the first row that starts with the text, then its position by looking the whole
        // string up in a fresh rows() call. orElseThrow fails the test when no row matches.
        // Matching by prefix lets a test name a row by its title alone, for example "Language" for
        // "Language|English".
        int i = rows(activity).stream().filter(r -> r.startsWith(row)).findFirst().map(rows(activity)::indexOf).orElseThrow();
        // performItemClick runs the list's item click listener as a real tap would. Idling
        // afterwards lets the dialog or the next screen that the click opens exist before the
        // caller looks for it.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds the admin account before the activity is built, so the screen sees it when it loads.
     * setup() then creates, starts and resumes the activity.
     */
    private <T extends Activity> T open(Class<T> type) {
        account = Harness.addAccount(server, "admin");
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Idles first so a dialog shown by posted work has been created. getLatestDialog returns the
     * most recent dialog, which is cast to the AppCompat AlertDialog.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The button argument is one of the DialogInterface.BUTTON_* constants; idling lets the
     * click's handler finish before the test reads what it stored.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into DayHourMinuteChooser's keypad: "h" or "m" picks the field, digits press keys. */
    private static void type(String keys) {
        // Each digit character indexes the digits array by c - '0', so keys may only hold h, m and
        // 0-9. For example, "h01m30" selects hours, presses 0 and 1, selects minutes, presses 3
        // and 0, and then confirms with the positive button.
        AlertDialog dialog = dialog();
        int[] digits = {R.id.zeroButton, R.id.oneButton, R.id.twoButton, R.id.threeButton, R.id.fourButton,
                R.id.fiveButton, R.id.sixButton, R.id.sevenButton, R.id.eightButton, R.id.nineButton};
        for (char c : keys.toCharArray())
            dialog.findViewById(c == 'h' ? R.id.hoursTextView : c == 'm' ? R.id.minutesTextView : digits[c - '0']).performClick();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given receiver class,
     * compared by the saved intent's component class name. It returns null when none matches, so
     * assertNull on it means the alarm was cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
        return null;
    }

    /**
     * Reads with false as the default, so a key that was never written reads as false.
     */
    private static boolean stored(String key) {
        return SettingsWrapper.getBoolean(RuntimeEnvironment.getApplication(), key, false);
    }

    @Test
    public void theDrawerOpensSettingsWhoseChoiceReachesTheApp() {
        PRTGDroidActivity main = Screens.start(server, "admin");
        // The drawer entry starts SettingsActivity. Robolectric only records the intent, so the
        // test builds the activity from it by hand.
        Harness.drawer(main, R.id.navdrawer_settings);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = Screens.started(main, SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Waits until the list has loaded past its first rows before it compares the whole list.
        Harness.waitFor(() -> rows(settings).size() > 3);
        // Header rows hold a single text. Entry rows read title|summary, and the account row reads
        // name|address with the server's port.
        assertEquals(List.of("Accounts", "admin@stand-in|127.0.0.1:" + server.port(), "Add account",
                "Settings", "Network and power|Update every 30 minutes", "Alarm notifications|Alarm notifications disabled",
                "Ticket notifications|Ticket notifications disabled", "Widgets|Update widgets every 30 minutes", "Language|English"), rows(settings));

        tap(settings, "Network and power");
        // Advances the main looper's clock by 200 ms, so work posted with a delay after the tap
        // runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        NetworkAndPower power = Robolectric.buildActivity(NetworkAndPower.class, Screens.started(settings, NetworkAndPower.class)).setup().get();
        tap(power, "Keep the screen on");
        assertTrue(stored("prevent_phone_from_sleeping"));
        settings.onBackPressed();
        // The settings result is handed back to main by hand with receiveResult. After that,
        // main's window carries FLAG_KEEP_SCREEN_ON for the choice stored just before.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, shadowOf(settings).getResultIntent());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void theLanguageChosenIsStoredAppliedAndReported() {
        SettingsActivity settings = open(SettingsActivity.class);
        Harness.waitFor(() -> rows(settings).size() > 3);
        tap(settings, "Language");
        AlertDialog dialog = dialog();
        // Picks the second entry of the dialog's list; the assertion below shows that this stores
        // "de".
        dialog.getListView().performItemClick(null, 1, 1);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("de", SettingsWrapper.getString(app, "display_language", ""));
        Harness.waitFor(() -> rows(settings).contains("Sprache|Deutsch")); // the list's texts in German
        assertEquals("Einstellungen", settings.getSupportActionBar().getTitle().toString());
        // Going back sets the result intent, and its language_changed extra is read next.
        settings.onBackPressed();
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("language_changed", false));
    }

    @Test
    public void theUpdateIntervalIsTypedStoredShownAndRearmsTheAlarm() {
        // With notify on, storing a new interval is expected to arm the AlertReceiver alarm that
        // is checked below.
        SettingsWrapper.Editor.newEditor(app).writeBoolean("notify", true).commit();
        NetworkAndPower power = open(NetworkAndPower.class);
        tap(power, "Update interval");
        type("h01m30");
        // "h01m30" means 1 h 30 min, that is (60 + 30) × 60 000 ms = 5 400 000 ms.
        assertEquals(5400000L, SettingsWrapper.getUpdateMillis(app));
        assertEquals("Update interval|1 hour, 30 minutes", rows(power).get(0));
        // The alarm is due one interval from now. The 1000 ms delta allows for the time between
        // arming it and this check.
        assertEquals(System.currentTimeMillis() + 5400000L, alarm(AlertReceiver.class).triggerAtTime, 1000);

        // an interval below a minute is stored as one minute
        tap(power, "Update interval");
        type("h00m00");
        assertEquals(60000L, SettingsWrapper.getUpdateMillis(app));
        assertEquals("Update interval|1 minute", rows(power).get(0));
    }

    @Test
    public void pausingOnALowBatterySwitchesItsReceiverAndTheAlarm() {
        SettingsWrapper.Editor.newEditor(app).writeBoolean("notify", true).commit();
        // A sticky ACTION_BATTERY_CHANGED broadcast at level 20 of 100, discharging, is in place
        // before the screen opens, so any read of the current battery state finds 20 % and
        // discharging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        NetworkAndPower power = open(NetworkAndPower.class);
        ComponentName receiver = new ComponentName(app, BatteryChangeReceiver.class);
        // The option starts on, so the first tap switches it off: the receiver is disabled and the
        // update alarm stays.
        tap(power, "Pause when the battery is low");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        assertNotNull(alarm(AlertReceiver.class));
        // The second tap switches it back on, which stores true and enables the receiver. With the
        // battery at 20 % and discharging, no update alarm remains.
        tap(power, "Pause when the battery is low");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        assertNull(alarm(AlertReceiver.class));
        assertTrue(stored("disable_when_battery_low"));

        tap(power, "Do not load graphs");
        // The default of true in this read makes the assertion fail if the tap wrote nothing.
        assertFalse(SettingsWrapper.getBoolean(app, "automatically_load_graphs", true));
    }

    @Test
    public void alarmNotificationChoicesAreStoredAndTheSwitchOffCancelsTheAlarm() {
        AlarmNotifications alarms = open(AlarmNotifications.class);
        // Switching on shows a dialog. Its positive button leads to the system's battery
        // optimization settings, which are checked through the next started intent.
        alarms.findViewById(R.id.enableSwitch).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(alarms).getNextStartedActivity().getAction());
        assertEquals(List.of("Notify me when", "Any change of the alarm count", "Include warnings", "Include unusuals",
                "Only sensors with a high priority|Priority 3 and higher", "When I notify you",
                "Repeat until read|The sound repeats until the notification is opened or dismissed.",
                "Notification settings|Sound, vibration and light are set in the system settings of the notification channel."), rows(alarms));

        tap(alarms, "Any change");
        AlertDialog threshold = dialog();
        // The new-alarm radio button stores threshold 1 and changes the row's title to "New alarms
        // only".
        threshold.findViewById(R.id.newAlarmRadioButton).performClick();
        click(threshold, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, SettingsWrapper.getInt(app, "notification_threshold", 0));
        tap(alarms, "Only sensors");
        // List position 3 stores threshold 4, and the summary then reads "Priority 4 and higher".
        dialog().getListView().performItemClick(null, 3, 3);
        assertEquals(4, SettingsWrapper.getInt(app, "notification_priority_threshold", 0));
        assertTrue(stored("notification_priority_enabled"));
        tap(alarms, "Include warnings");
        tap(alarms, "Repeat until read");
        // Each tapped row toggles its key to true, and include_unusuals stays false because it was
        // not tapped.
        assertTrue(stored("include_warnings") && stored("insistent") && !stored("include_unusuals"));
        assertEquals(List.of("New alarms only", "Only sensors with a high priority|Priority 4 and higher"), List.of(rows(alarms).get(1), rows(alarms).get(4)));

        tap(alarms, "Notification settings");
        Intent channel = shadowOf(alarms).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // The channel settings intent names the alarm channel id from resources.
        assertEquals(app.getString(R.string.notification_channel_alarms), channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // The alarm is armed while alarm notifications are on. Switching off cancels it and leaves
        // the list empty.
        assertNotNull(alarm(AlertReceiver.class));
        alarms.findViewById(R.id.enableSwitch).performClick();
        assertNull(alarm(AlertReceiver.class));
        assertEquals(List.of(), rows(alarms));
    }

    @Test
    public void ticketChoicesAreStoredAndTheAlarmStaysWhileAlarmsAreNotified() {
        // Both notify and ticket_notifications are on. Switching tickets off stores false but
        // leaves the AlertReceiver alarm in place, because alarm notifications are still on.
        SettingsWrapper.Editor.newEditor(app).writeBoolean("notify", true).writeBoolean("ticket_notifications", true).commit();
        TicketNotifications tickets = open(TicketNotifications.class);
        // Each row is tapped once to turn it on. ticket_notification_status_open is not tapped and
        // stays false.
        for (String row : new String[]{"Only tickets assigned to me", "To-dos", "Resolved"}) tap(tickets, row);
        assertTrue(stored("ticket_notifications_only_assigned_to_me") && stored("ticket_notification_todo_tickets")
                && stored("ticket_notification_status_resolved") && !stored("ticket_notification_status_open"));
        tap(tickets, "Notification settings");
        assertEquals(app.getString(R.string.notification_channel_tickets), shadowOf(tickets).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));

        tickets.findViewById(R.id.enableSwitch).performClick();
        assertFalse(stored("ticket_notifications"));
        assertNotNull(alarm(AlertReceiver.class));
    }

    @Test
    @Config(shadows = FirebaseReceiverServiceTest.PlayServicesPresent.class)
    public void pushChoicesAreStoredAndTheSwitchOffDropsTheToken() {
        PushNotifications push = open(PushNotifications.class);
        assertEquals(View.VISIBLE, push.findViewById(R.id.helpTextView).getVisibility());
        push.findViewById(R.id.enableSwitch).performClick();
        // Delivers a new token as the messaging service would. Running the queued services then
        // sends it to the server, where it appears in the pushtokens list.
        Robolectric.buildService(FirebaseReceiverService.class).create().get().onNewToken("token-1");
        Harness.runServices();
        assertTrue(String.valueOf(server.world().get("pushtokens")).contains("token-1"));

        tap(push, "One notification per account");
        // The per-account choice stores display strategy 1.
        assertEquals(1, SettingsWrapper.getInt(app, "cloud_notification_display_strategy", 0));
        tap(push, "Repeat until read");
        assertTrue(stored("cloud_notifications_insistent"));
        assertEquals(List.of("Show", "One notification per sensor", "Each sensor gets its own notification."), rows(push).subList(0, 3));
        tap(push, "Notification settings");
        assertEquals(app.getString(R.string.notification_channel_push), shadowOf(push).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));

        push.findViewById(R.id.enableSwitch).performClick();
        // Running the services after the switch-off removes the token from the server, so its list
        // prints as "[]".
        Harness.runServices();
        assertEquals("[]", String.valueOf(server.world().get("pushtokens")));
        assertFalse(stored("cloud_notifications"));
    }

    @Test
    public void dashboardChoicesAreStored() {
        Dashboard dashboard = open(Dashboard.class);
        assertEquals(List.of("Include warnings", "Include unusuals", "The dashboard shows these states besides the alarms.", "Full screen",
                "The dashboard fills the whole screen."), rows(dashboard));
        // The last prefix, "The dashboard", matches the first description row, the one under the
        // include rows, and not the full-screen text. The three toggles flip their stored values,
        // as the reads with inverted defaults show.
        for (String row : new String[]{"Include warnings", "Include unusuals", "Full screen", "The dashboard"}) tap(dashboard, row);
        assertFalse(SettingsWrapper.getBoolean(app, "dashboard_include_warnings", true));
        assertFalse(SettingsWrapper.getBoolean(app, "dashboard_use_full_screen", true));
        assertTrue(stored("dashboard_include_unusuals"));
    }

    @Test
    public void widgetChoicesAreListedTheOpacityStoredAndTheIntervalArmsTheWidgetAlarm() {
        account = Harness.addAccount(server, "admin");
        ContentValues choice = new ContentValues();
        // One channel choice for the account's sensor 30, together with one widget row that shows
        // every state, gives the Widgets screen a channel entry to list as "Ping Time".
        choice.put("account_id", account.mId);
        choice.put("sensor_id", 30);
        choice.put("channel_name", "Ping Time");
        choice.put("recent_suggestion", 0);
        app.getContentResolver().insert(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, choice);
        ContentValues widget = new ContentValues();
        widget.put("widget_id", 7);
        for (String state : "down warn downpart downack paused unknown unusual up".split(" ")) widget.put("show_" + state, 1);
        app.getContentResolver().insert(WidgetContentProvider.WIDGET_URI, widget);

        Widgets widgets = Robolectric.buildActivity(Widgets.class).setup().get();
        assertEquals(List.of("Widgets are updated in the background at this interval.", "Update frequency|30 minutes",
                "Background opacity|Opacity of the widget background", "Channel widgets", "Ping Time"), rows(widgets));
        // Row 2 is the opacity row, and its slider starts at 80.
        Slider slider = ((ListView) widgets.findViewById(R.id.listView)).getChildAt(2).findViewById(R.id.slider);
        assertEquals(80f, slider.getValue(), 0);
        slider.setValue(30f);
        // Moving the slider to 30 stores the matching colour resource id, not the number 30.
        assertEquals(R.color.widget_bg_opacity30, SettingsWrapper.getSharedPrefs(app).getInt("widget_opacity_colorid", 0));

        tap(widgets, "Update frequency");
        type("h00m45");
        // "h00m45" means 45 × 60 000 ms = 2 700 000 ms.
        assertEquals(2700000L, SettingsWrapper.getWidgetUpdateMillis(app));
        assertEquals("Update frequency|45 minutes", rows(widgets).get(1));
        // The widget alarm may be armed after a delay, so the test waits for it to be scheduled.
        Harness.waitFor(() -> alarm(WidgetReceiver.class) != null);

        // the settings list words the widget's interval by its own count, not the main interval's
        tap(widgets, "Update frequency");
        type("h01m00");
        // A new SettingsActivity reads the stored 3 600 000 ms and words the widget row as "every
        // 1 hour".
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Harness.waitFor(() -> rows(settings).contains("Widgets|Update widgets every 1 hour"));
    }
}
