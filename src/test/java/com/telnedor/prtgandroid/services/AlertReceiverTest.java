/*
 * Tests polling notifications end to end. Each test gets a server and an "admin" account, set up
 * in setUp; tearDown stops the server and resets Harness. A settings switch or a direct onReceive
 * call arms or triggers AlertReceiver. The fire helper then plays the part of the system: it sends
 * the scheduled PendingIntent, lets the main looper deliver the broadcast and runs the queued
 * services. Server state changes by editing server.world() JSON while holding its lock. Results
 * are read from the NotificationManager shadow, under three ids: the account id for alarms, 90441
 * plus it for tickets, and 34444 plus it for login or connection failures.
 */
package com.telnedor.prtgandroid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.activities.settings.AlarmNotifications;
import com.telnedor.prtgandroid.activities.settings.TicketNotifications;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.MonitoringServer;

/** Alarm and ticket notifications by polling: the alarm the settings arm, its receiver and the services it runs. */
@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitoringServer server;
    private Account account;

    @Before
    public void setUp() {
        // Lets AlarmManager report that exact alarms may be scheduled, for every test in this
        // class.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        server = Harness.server();
        account = Harness.addAccount(server, "admin");
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Finds the alarm by the receiver class its PendingIntent names, skipping alarms with no
     * operation. It returns null when none is scheduled, which the rearm test reads as
     * "cancelled".
     */
    private ShadowAlarmManager.ScheduledAlarm alertAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(AlertReceiver.class.getName())) return a;
        }
        return null;
    }

    /** The system fires the scheduled alarm: its broadcast reaches AlertReceiver, then the enqueued jobs run. */
    private void fire() throws Exception {
        // The order matters: sending only queues the broadcast, idling runs onReceive, and only
        // then does runServices find the enqueued work. If no alarm is armed, this line throws.
        alertAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Harness.runServices();
    }

    private static Intent opened(Notification n) {
        // A content PendingIntent can carry several saved intents; the last one is the activity
        // that opens.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void theAlarmTheSettingsArmNotifiesNewAlarmsOnce() throws Exception {
        SettingsWrapper.Editor.newEditor(app).writeInt("notification_threshold", 1).commit();
        // Unlike the other tests, this one arms the alarm through the settings screen's switch
        // rather than by writing "notify".
        AlarmNotifications settings = Robolectric.buildActivity(AlarmNotifications.class).setup().get();
        settings.findViewById(R.id.enableSwitch).performClick();
        fire();
        // Alarm notifications are posted under the account id itself.
        Notification n = notifications().getNotification((int) account.mId);
        assertEquals("Alarms on admin@stand-in", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 new errors", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = opened(n);
        assertEquals(PRTGDroidActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("command", 0));
        assertEquals(account.mId, open.getLongExtra("account_id", 0));
        // The intent is only proven right by starting the activity with it and finding "All
        // alarms" on screen.
        assertTrue(Harness.screenText(Robolectric.buildActivity(PRTGDroidActivity.class, open).setup().get()).contains("All alarms"));

        // Clearing first lets the zero count below prove that the second poll posted nothing:
        // alarms already reported are not reported again.
        app.getSystemService(NotificationManager.class).cancelAll();
        fire();
        assertEquals(0, notifications().size());
        // a poll the server refuses keeps what the last one saw: the next finds nothing new
        var admin = server.world().getAsJsonArray("users").get(0).getAsJsonObject();
        // world() is shared with the server, so edits hold its lock. A wrong passhash makes the
        // server reject the login, as the login-failure test shows.
        synchronized (server.world()) {
            admin.addProperty("passhash", "1");
        }
        fire();
        synchronized (server.world()) {
            admin.remove("passhash");
        }
        // With the login restored, this poll sees the same alarms as before the refused one, so
        // still nothing is new.
        fire();
        assertEquals(0, notifications().size());

        synchronized (server.world()) {
            for (var o : server.world().getAsJsonArray("objects")) {
                // Changing the status of object 30 makes exactly one new error, and it appears as
                // the first text line.
                if (o.getAsJsonObject().get("id").getAsInt() == 30) o.getAsJsonObject().addProperty("status", 5);
            }
        }
        fire();
        n = notifications().getNotification((int) account.mId);
        assertEquals("1 new errors", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Down: Ping (web01)", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
    }

    @Test
    public void warningsUnusualsAndThePriorityAreAskedForAsSet() {
        SettingsWrapper.Editor.newEditor(app).writeBoolean("notify", true).writeBoolean("include_warnings", true)
                .writeBoolean("include_unusuals", true).writeBoolean("notification_priority_enabled", true).commit();
        // Threshold 3 reports errors, warnings and unusuals; threshold 4 reports only the error.
        // Each pass calls onReceive directly, so no alarm has to be armed.
        for (int priority = 3; priority <= 4; priority++) {
            SettingsWrapper.Editor.newEditor(app).writeInt("notification_priority_threshold", priority).commit();
            new AlertReceiver().onReceive(app, new Intent(app, AlertReceiver.class));
            Harness.runServices();
            assertEquals(priority == 3 ? "1 errors, 1 warnings, 1 unusuals" : "1 errors",
                    notifications().getNotification((int) account.mId).extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void newTicketsOfTheUserAreNotifiedFromTheSecondCheckOn() throws Exception {
        TicketNotifications settings = Robolectric.buildActivity(TicketNotifications.class).setup().get();
        settings.findViewById(R.id.enableSwitch).performClick();
        // The first check only records mTicketNotificationsLastChecked and posts nothing.
        fire();
        assertEquals(0, notifications().size());
        // The history time is put one minute after the recorded check, in UTC and the server's
        // date format, so both tickets count as new. The account is reloaded so the stored value
        // is read, not the one in the object from setUp.
        String after = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(new Account(app, account.mId).mTicketNotificationsLastChecked + 60000));
        synchronized (server.world()) {
            for (int user : new int[]{100, 101}) {
                // Ticket ids 10 and 11 go to users 100 and 101. Only one is counted below, so the
                // other user's ticket is left out.
                server.world().getAsJsonArray("tickets").add(JsonParser.parseString("{'id':" + (user - 90) + ",'subject':'Fan','tickettype':3,"
                        + "'status':1,'user':" + user + ",'objid':21,'history':[{'datetime':'" + after + "','action':0}]}"));
            }
        }
        fire();
        Notification n = notifications().getNotification(90441 + (int) account.mId);
        assertEquals("Tickets on admin@stand-in", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 opened", n.extras.getString(Notification.EXTRA_TEXT));
        // Ticket notifications open the activity with command 4; alarm notifications use 1.
        assertEquals(4, opened(n).getIntExtra("command", 0));
    }

    @Test
    public void aRejectedLoginOrAnUnreachableServerIsNotifiedInstead() throws Exception {
        SettingsWrapper.Editor.newEditor(app).writeBoolean("notify", true).commit();
        synchronized (server.world()) {
            server.world().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("passhash", "1");
        }
        new AlertReceiver().onReceive(app, new Intent(app, AlertReceiver.class));
        Harness.runServices();
        // Failures use the id 34444 plus the account id, separate from the alarm notification.
        Notification n = notifications().getNotification(34444 + (int) account.mId);
        assertEquals("Login failed for admin@stand-in", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, opened(n).getIntExtra("command", 0));

        server.stop();
        fire();
        // The same id is reused, so the connection failure replaces the login-failure
        // notification.
        n = notifications().getNotification(34444 + (int) account.mId);
        assertEquals("Connection failed", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Could not reach the server: admin@stand-in", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void bootBatteryAndUpdateReceiversRearmOrCancelTheAlarm() {
        SettingsWrapper.Editor.newEditor(app).writeBoolean("notify", true).commit();
        // With "notify" on, boot arms the alarm, a low battery cancels it and an okay battery
        // rearms it.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alertAlarm());
        new BatteryChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
        assertNull(alertAlarm());
        new BatteryChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_OKAY));
        assertNotNull(alertAlarm());

        // Ticket notifications alone keep the alarm going. Boot and battery okay rearm it even
        // after a low battery, and so does an app update.
        SettingsWrapper.Editor.newEditor(app).writeBoolean("notify", false).writeBoolean("ticket_notifications", true).commit();
        new BatteryChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alertAlarm());
        new BatteryChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
        new BatteryChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_OKAY));
        assertNotNull(alertAlarm());
        new BatteryChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
        new AppUpdatedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(alertAlarm());
        SettingsWrapper.Editor.newEditor(app).writeBoolean("ticket_notifications", false).commit();
        // With both kinds off, an update cancels the alarm instead of rearming it.
        new AppUpdatedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(alertAlarm());
    }
}
