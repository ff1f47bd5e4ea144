/*
 * Drives the watch's SensorListActivity and SensorDetailsActivity against a MonitoringServer, with
 * the phone's side run by Harness.runServices inside settle. Each test stores an account (or none)
 * and starts the list. It opens a row by tapping it, taking the intent that the tap started from
 * the application's record and building SensorDetailsActivity from it. It then checks the screen
 * text, the ConfirmationActivity or phone intent that was started, and the server's object state.
 * These activities are built one by one, so results reach them only through receiveResult.
 */
package com.telnedor.prtgandroid;

import static com.telnedor.prtgandroid.Harness.screenText;
import static com.telnedor.prtgandroid.Harness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WearableListView;
import android.view.View;

import com.telnedor.prtgandroid.activities.PRTGDroidActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.MonitoringServer;

/** The watch's alarm list, an alarm's details, acknowledging it and opening it on the phone, through the phone's WatchService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class SensorListActivityTest {
    /**
     * Created fresh for each test and stopped in tearDown before the singletons are cleared.
     */
    private MonitoringServer server;
    /**
     * Set by start and read by shown, so start must run before shown or open.
     */
    private SensorListActivity list;

    @Before
    public void setUp() {
        server = Harness.server();
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /** The watch's list started, once it shows what the phone answered. */
    private WearableListView start() {
        list = Robolectric.buildActivity(SensorListActivity.class).setup().get();
        WearableListView rows = list.findViewById(R.id.alarmList);
        // Waits for either the rows or the error view, because a test without any account ends on
        // the error.
        settle(() -> rows.isShown() || list.findViewById(R.id.errorView).isShown());
        return rows;
    }

    /** The texts on screen, the list laid out tall enough to show every row (as scrolling through it would). */
    private String shown() {
        WearableListView rows = list.findViewById(R.id.alarmList);
        // A height of 4000 pixels binds every row at once, so screenText sees all of them and not
        // only the rows a real watch screen would fit.
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 320, 4000);
        return screenText(list);
    }

    /** The next activity either screen started (they share the app's record), once there is one. */
    private static Intent next(Class<?> type) {
        // peek leaves the intent in the record, so getNextStartedActivity below takes the same
        // one.
        settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails when some other activity was started first, so callers must ask for started
        // activities in the order they were started.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Taps the row and starts the screen it asks for. */
    private SensorDetailsActivity open(WearableListView rows, int row) {
        // Lays the list out first; without that, the row's view holder may not exist yet and the
        // click would hit null.
        shown();
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        return Robolectric.buildActivity(SensorDetailsActivity.class, next(SensorDetailsActivity.class)).setup().get();
    }

    @Test
    public void listsOpensAndAcknowledgesAnAlarm() {
        Harness.addAccount(server, "admin");
        WearableListView rows = start();
        // With the account line at position 0, position 5 is HTTP and position 6 is CPU Load,
        // which are the rows the tests open.
        assertEquals("admin@stand-in\nRoot\nLocal Probe\nServers\nweb01\nHTTP\nCPU Load\n", shown());
        SensorDetailsActivity details = open(rows, 5);
        assertEquals("HTTP\nConnection refused (port 80)\n", screenText(details));
        details.findViewById(R.id.acknowledgeConfirmationView).performClick();
        Intent confirm = next(ConfirmationActivity.class);
        assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, confirm.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        // The acknowledgement reached the server: object 31, HTTP's object, changed from status 5
        // (see the next test) to 13.
        assertEquals(13, Harness.object(server, 31).get("status").getAsInt());
        // the confirmation closes: the details close and the list loads again
        shadowOf(details).receiveResult(confirm, 0, null);
        assertTrue(details.isFinishing());
        // The list receives the details' own result code, as the system would pass it on when the
        // details finish, and that makes the list load again.
        shadowOf(list).receiveResult(new Intent(list, SensorDetailsActivity.class), shadowOf(details).getResultCode(), null);
        // After the acknowledgement only the account line and CPU Load remain.
        settle(() -> shown().equals("admin@stand-in\nCPU Load\n"));
    }

    @Test
    public void aSecondTapCancelsAndARefusalShowsTheError() {
        Harness.addAccount(server, "admin");
        SensorDetailsActivity details = open(start(), 5);
        View acknowledge = details.findViewById(R.id.acknowledgeConfirmationView);
        acknowledge.performClick();
        // A second tap during the confirmation's countdown cancels it; the six seconds that pass
        // and the service run below show that nothing was sent, because the status stays 5.
        acknowledge.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Harness.runServices();
        assertEquals(5, Harness.object(server, 31).get("status").getAsInt());
        // The world is changed under its own lock, the same object the running server answers
        // from; status 3 makes the server refuse the next acknowledgement.
        synchronized (server.world()) {
            Harness.object(server, 31).addProperty("status", 3);
        }
        acknowledge.performClick();
        Intent failed = next(ConfirmationActivity.class);
        assertEquals(ConfirmationActivity.FAILURE_ANIMATION, failed.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        // A refusal uses the failure animation, and its message is the HTTP status line the phone
        // received.
        assertEquals("400 Bad Request", failed.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
    }

    @Test
    public void aWarningCannotBeAcknowledgedButOpensOnThePhone() {
        Harness.addAccount(server, "admin");
        SensorDetailsActivity details = open(start(), 6);
        // Row 6 offers no acknowledge control, so only opening the alarm on the phone is tried.
        assertFalse(details.findViewById(R.id.acknowledgeConfirmationView).isShown());
        details.findViewById(R.id.viewOnPhoneConfirmationView).performClick();
        // Both activities come from the same record: first the phone screen with sensor_id 32,
        // then the confirmation; calling next in the other order would fail its type check.
        Intent phone = next(PRTGDroidActivity.class);
        assertEquals(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, next(ConfirmationActivity.class).getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        assertEquals(32, phone.getIntExtra("sensor_id", 0));
    }

    @Test
    public void withoutAccountsShowsThePhonesErrorUntilARefreshFindsOne() {
        start();
        // With no stored account the watch shows the error text the phone answered with.
        assertEquals("There are no accounts\n", screenText(list));
        Harness.addAccount(server, "admin");
        // The refresh asks the phone again; the account now exists, so the full list replaces the
        // error.
        list.onRefresh();
        settle(() -> shown().equals("admin@stand-in\nRoot\nLocal Probe\nServers\nweb01\nHTTP\nCPU Load\n"));
    }
}
