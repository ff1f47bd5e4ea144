/*
 * Tests the log screens through the Screens helper, with rows matched as their cell texts joined
 * by "|". logs() opens the Logs drawer entry and taps the given menu entries in order. The
 * server's world supplies the messages, and the second test appends three more before start so
 * they appear under Auto-discovery. Where a tapped row leads is checked through Screens.active()
 * and its "id" argument.
 */
package com.telnedor.prtgandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.Screens;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MonitoringServer;

/** The log menu and the log list it opens with a status filter; a row opens its object. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private MonitoringServer server;
    private PRTGDroidActivity activity;

    @Before
    public void setUp() {
        server = Harness.server();
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /**
     * With no entries only the top log menu opens; entries must be given in the order the menus
     * nest.
     */
    private void logs(String... menu) {
        Screens.drawer(activity, "Logs", false);
        for (String entry : menu) Screens.tap(entry);
    }

    @Test
    public void theLogMenuFiltersByStatusAndASensorsRowOpensIt() {
        activity = Screens.start(server, "admin");
        logs();
        Screens.shows(List.of("All", "By group", "Status changes", "System events"));
        Screens.tap("Status changes");
        Screens.shows(List.of("Up", "Down", "Up and down", "Warning", "Unusual", "Paused and resumed", "Acknowledged alarms"));
        Screens.tap("Down");
        // the world's messages with the down status (608), at the time of the user's zone (UTC+1)
        Screens.shows(List.of("May|1|2024|12:30 PM|HTTP (HTTP)|Down|web01|Connection refused (port 80)",
                "May|1|2024|10:00 AM|Disk Free (Disk Free)|Down|db01|Below error limit"));
        // The subtitle names the chosen status filter.
        assertEquals("Down", activity.getSupportActionBar().getSubtitle());
        // Tapping the HTTP row must open the sensor screen for object 31.
        Screens.tap("May|1|2024|12:30 PM|HTTP");
        assertEquals(SensorFragmentImpl.class, Screens.active().getClass());
        assertEquals(31, Screens.active().getArguments().getInt("id"));
    }

    @Test
    public void aDevicesRowOpensItsSensorsAGroupsItsMembersAndANotificationNothing() {
        // Three messages on objects 20, 10 and -1000, each with its own message text, so
        // Auto-discovery lists three rows.
        for (int id : new int[]{20, 10, -1000}) {
            JsonObject message = new JsonObject();
            message.addProperty("objid", id);
            message.addProperty("name", "Mail to admin");
            // Stored as 08:00 and shown in the user's zone, this appears as 9:00 AM in the rows
            // tapped below.
            message.addProperty("datetime", "2024-05-01 08:00:00");
            message.addProperty("status", 801);
            message.addProperty("message", "Discovery " + id);
            server.world().getAsJsonArray("messages").add(message);
        }
        activity = Screens.start(server, "admin");
        logs("System events", "Auto-discovery");
        // Exactly the three added messages; the world holds no other message under this filter.
        assertEquals(3, Screens.rows().size());
        Screens.tap("May|1|2024|9:00 AM|web01 (Device)");
        assertEquals(SensorsListFragment.class, Screens.active().getClass());
        Screens.shows(List.of("Local Probe|Servers|web01|Ping|13 msec|OK", "Local Probe|Servers|web01|HTTP|0 msec|Connection refused (port 80)"));

        // Opened again because the previous tap replaced the log list with the device's sensors.
        logs("System events", "Auto-discovery");
        Screens.tap("May|1|2024|9:00 AM|Servers (Group)");
        assertEquals(ProbeGroupFragmentImpl.class, Screens.active().getClass());
        // The group's members load after the fragment opens, so the test waits for both rows
        // before reading the first.
        Screens.until(() -> Screens.rows().size() == 2);
        assertEquals("web01", Screens.rows().get(0).split("\\|")[0]);

        logs("System events", "Auto-discovery");
        Fragment logs = Screens.active();
        // The third row is clicked by adapter position; after a second of idling the same fragment
        // instance must still be active, so the click opened nothing.
        Screens.list().findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(logs, Screens.active());
    }
}
