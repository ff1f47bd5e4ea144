/*
 * Exercises FirebaseReceiverService with Google Play services reported as available. setUp starts
 * a server, adds an admin account, turns push on through the PushNotifications switch, and then
 * creates the service. The token test calls onNewToken, lets Harness run the queued services, and
 * reads the pushtokens array from the server's world; deleting the account from settings empties
 * that array. The message test sends payloads through onMessageReceived, reads the notification
 * posted under the account's id, and checks the command and ids of the intent it opens.
 */
package com.telnedor.prtgandroid.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.activities.SettingsActivity;
import com.telnedor.prtgandroid.activities.settings.PushNotifications;
import com.telnedor.prtgandroid.adapters.SettingsAdapter;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.MonitoringServer;

/** Push: the token the system hands the app is registered with the server; a pushed message becomes a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirebaseReceiverServiceTest.PlayServicesPresent.class)
public class FirebaseReceiverServiceTest {
    /**
     * Sent as the prtghost tag in the payloads below; it is the host id of the example world the
     * server is seeded with.
     */
    private static final String HOST = "5b1e3c0a7d2f4e619a382c4f8d7e6b10"; // the example world's host id
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitoringServer server;
    private Account account;
    private FirebaseReceiverService service;

    /** The device has Google Play services, as a phone that receives push messages does. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        /**
         * Robolectric runs this in place of GooglePlayServicesUtil.isGooglePlayServicesAvailable,
         * so every availability check in the test reports SUCCESS.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Before
    public void setUp() {
        server = Harness.server();
        account = Harness.addAccount(server, "admin");
        // Push is switched on through its settings screen before the service is created, the way a
        // user turns it on.
        Robolectric.buildActivity(PushNotifications.class).setup().get().findViewById(R.id.enableSwitch).performClick();
        service = Robolectric.buildService(FirebaseReceiverService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /**
     * Reads under the world's lock. String.valueOf turns a missing key, which Gson returns as
     * null, into "null" rather than throwing.
     */
    private String tokens() {
        synchronized (server.world()) {
            return String.valueOf(server.world().get("pushtokens"));
        }
    }

    private static String token(String token) {
        // The single record expected in pushtokens: user 100, the device's Build.MODEL as name,
        // the given token, and mobile 2.
        return "[{\"user\":100,\"name\":\"" + Build.MODEL + "\",\"token\":\"" + token + "\",\"mobile\":2}]";
    }

    @Test
    public void theTokenIsRegisteredReplacedAndDroppedWithTheAccount() {
        service.onNewToken("token-1");
        // runServices runs the work that the token started, so the registration has reached the
        // server before the check.
        Harness.runServices();
        assertEquals(token("token-1"), tokens());
        service.onNewToken("token-2");
        Harness.runServices();
        // The second token replaces the first record instead of adding a second one.
        assertEquals(token("token-2"), tokens());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.listView);
        Harness.waitFor(() -> Harness.screenText(settings).contains("admin@stand-in"));
        for (int i = 0; i < list.getCount(); i++) {
            // A long click on the account's row opens its action dialog. getChildAt(i) matches
            // adapter position i only while every row is laid out from the top.
            if (((SettingsAdapter.SettingsAdapterItem) list.getItemAtPosition(i)).title.equals("admin@stand-in")) list.getChildAt(i).performLongClick();
        }
        // Item 0 of the dialog removes the account; the runServices call after it lets the token
        // be dropped on the server.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Harness.runServices();
        assertEquals("[]", tokens());
    }

    private Notification receive(String payload) {
        // The payload goes in the data key default, which carries the message text followed by its
        // bracketed tags.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").addData("default", payload).build());
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Reads the notification whose id is the account's id, and returns null when none was
        // posted.
        return notifications.getNotification((int) account.mId);
    }

    private static Intent opened(Notification n) {
        // getSavedIntents returns the PendingIntent's intents in order, and the last one is the
        // activity it opens.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void aPushedMessageOpensItsSensorOrTicket() {
        // A message with no tags names no sensor or host, and nothing is posted.
        assertNull(receive("Ping on web01 is down"));
        // With a state, a sensor and this host tagged, the text before the first bracket becomes
        // the notification text.
        Notification n = receive("Ping on web01 is down[state:5][sensorid:30][prtghost:" + HOST + "]");
        assertEquals("Sensor status changed", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ping on web01 is down", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = opened(n);
        // Command 3 with sensor_id is the same launch openSensor uses in the sensor screen test.
        assertEquals(3, open.getIntExtra("command", 0));
        assertEquals(30, open.getIntExtra("sensor_id", 0));
        assertEquals(account.mId, open.getLongExtra("account_id", 0));

        n = receive("New ticket[ticketid:2][prtghost:" + HOST + "]");
        assertEquals("New ticket", n.extras.getString(Notification.EXTRA_TEXT));
        // A ticket payload opens command 8 with ticket_id in place of a sensor.
        assertEquals(8, opened(n).getIntExtra("command", 0));
        assertEquals(2, opened(n).getIntExtra("ticket_id", 0));
        // it opens the ticket's details, the subject in the status area
        PRTGDroidActivity details = Robolectric.buildActivity(PRTGDroidActivity.class, opened(n)).setup().get();
        // Harness.settle runs pending work until the ticket's title view exists.
        Harness.settle(() -> details.findViewById(R.id.ticketTitleTextView) != null);
        assertEquals("Replace disk in db01", ((TextView) details.findViewById(R.id.ticketTitleTextView)).getText().toString());

        // one notification per sensor: each opens its own sensor
        SettingsWrapper.Editor.newEditor(app).writeInt("cloud_notification_display_strategy", 1).commit();
        // With display strategy 1, each sensor gets its own notification, so the Ping message
        // below does not take over the HTTP one.
        receive("HTTP on web01 is down[state:5][sensorid:31][prtghost:" + HOST + "]");
        receive("Ping on web01 is down[state:5][sensorid:30][prtghost:" + HOST + "]");
        for (Notification each : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Only the HTTP notification is checked: it must still open sensor 31 after the later
            // message for sensor 30.
            if (each.extras.getString(Notification.EXTRA_TEXT).startsWith("HTTP")) assertEquals(31, opened(each).getIntExtra("sensor_id", 0));
        }
    }
}
