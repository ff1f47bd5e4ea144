/*
 * Tests the sensor menu and the lists it opens through the Screens helper, comparing the sensor
 * names shown with those computed from the server's world JSON. world() walks the object tree
 * depth first from parent 0, so expected names come in tree order, and the tests assume the lists
 * show that order. sensors() takes the fourth cell of each row. Tests that add objects do so
 * before the app starts.
 */
package com.telnedor.prtgandroid.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.Screens;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MonitoringServer;

/** The sensor menu (filters, types in use, tags, groups) and the sensor list it opens: filtered, sorted, paged, or empty. */
@RunWith(RobolectricTestRunner.class)
public class SensorsListTest {
    private MonitoringServer server;

    @Before
    public void setUp() {
        server = Harness.server();
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /** The sensor names the list shows (each row: probe, group, device, sensor, value, message). */
    private static List<String> sensors() {
        List<String> out = new ArrayList<>();
        // Cell 3 is the sensor name; a row with fewer than four cells would throw
        // ArrayIndexOutOfBoundsException.
        for (String row : Screens.rows()) out.add(row.split("\\|")[3]);
        return out;
    }

    /** The world's sensors (in tree order) whose field holds the value. */
    private List<String> world(String field, String value) {
        List<String> out = new ArrayList<>();
        walk(0, field, value, out);
        return out;
    }

    /**
     * Scans the whole object array for children of parent, recursing into each non-sensor with its
     * own id, so sensors come out grouped under their probe, group and device.
     */
    private void walk(int parent, String field, String value, List<String> out) {
        for (JsonElement e : server.world().getAsJsonArray("objects")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("parent").getAsInt() != parent) continue;
            // The match uses the JSON text of the field, so strings keep their quotes and arrays
            // show their brackets: tags ["pingsensor"] contains "pingsensor", parent 22 would also
            // match 122 or 220, and an empty value matches every sensor that has the field.
            if (!o.get("kind").getAsString().equals("sensor")) walk(o.get("id").getAsInt(), field, value, out);
            else if (o.has(field) && o.get(field).toString().contains(value)) out.add(o.get("name").getAsString());
        }
    }

    /**
     * Opens the Sensors menu with false; the favourites test passes true and expects the favourite
     * sensors list straight away.
     */
    private PRTGDroidActivity menu() {
        PRTGDroidActivity activity = Screens.start(server, "admin");
        Screens.drawer(activity, "Sensors", false);
        return activity;
    }

    @Test
    public void theMenuFiltersByTheTypesAndTagsInUse() {
        PRTGDroidActivity activity = menu();
        Screens.shows(List.of("All", "Favorite sensors", "Top 10 lists", "By current value", "By current status", "By uptime/downtime",
                "By group", "By type", "By tag"));
        Screens.tap("By type");
        Screens.shows(List.of("Ping", "HTTP", "CPU Load", "Disk Free", "Service", "SNMP Traffic", "SNMP Uptime", "Syslog Receiver", "Trap Receiver"));
        Screens.tap("SNMP Traffic");
        assertEquals(SensorsListFragment.class, Screens.active().getClass());
        // The type filter must list exactly the sensors whose "type" holds "snmptraffic", in tree
        // order.
        assertEquals(world("type", "snmptraffic"), sensors());
        assertEquals("SNMP Traffic", activity.getSupportActionBar().getSubtitle());

        Screens.drawer(activity, "Sensors", false);
        Screens.tap("By tag");
        Screens.shows(List.of("bandwidthsensor", "cpuloadsensor", "diskspacesensor", "httpsensor", "pingsensor", "servers"));
        Screens.tap("pingsensor");
        assertEquals(world("tags", "pingsensor"), sensors());
    }

    @Test
    public void theGroupMenuComesFromTheStoredTreeAndARowOpensItsSensor() {
        menu();
        Screens.tap("By group");
        Screens.shows(List.of("Local Probe"));
        Screens.tap("Local Probe");
        Screens.shows(List.of("All", "Network", "Servers"));
        Screens.tap("Network");
        // Network's list must equal the sensors whose parent text contains 22.
        assertEquals(world("parent", "22"), sensors());
        Screens.tap("Local Probe|Network|core-switch|Traffic Port 1");
        assertEquals(SensorFragmentImpl.class, Screens.active().getClass());
        assertEquals(35, Screens.active().getArguments().getInt("id"));
    }

    @Test
    public void theFavouriteSensorsStarAndTheValueListsSortAsAsked() {
        PRTGDroidActivity activity = Screens.start(server, "admin");
        // The list must equal the sensors whose "favorite" field holds true.
        Screens.drawer(activity, "Sensors", true);
        assertEquals(world("favorite", "true"), sensors());
        Screens.drawer(activity, "Sensors", false);
        Screens.tap("By current value");
        // Fastest puts the 2 msec ping first and the 13 msec one second; Slowest reverses that
        // order.
        Screens.tap("Fastest");
        Screens.tap("Ping");
        Screens.shows(List.of("Local Probe|Network|core-switch|Ping|2 msec|OK", "Local Probe|Servers|web01|Ping|13 msec|OK"));
        Screens.drawer(activity, "Sensors", false);
        Screens.tap("By current value");
        Screens.tap("Slowest");
        Screens.tap("Ping");
        Screens.shows(List.of("Local Probe|Servers|web01|Ping|13 msec|OK", "Local Probe|Network|core-switch|Ping|2 msec|OK"));
    }

    @Test
    public void aLongListIsShownPageByPageAsItIsScrolled() {
        // Thirty sensors with ids 100 to 129 under parent 23, all at status 3, added before the
        // app starts.
        for (int i = 0; i < 30; i++) {
            JsonObject sensor = new JsonObject();
            sensor.addProperty("id", 100 + i);
            sensor.addProperty("parent", 23);
            sensor.addProperty("kind", "sensor");
            sensor.addProperty("name", "Port " + i);
            sensor.addProperty("status", 3);
            server.world().getAsJsonArray("objects").add(sensor);
        }
        menu();
        // Position 0 of the menu is "All".
        Screens.list().findViewHolderForAdapterPosition(0).itemView.performClick();
        // the first page, and a row that loads more at its end
        Screens.until(() -> Screens.active() instanceof SensorsListFragment
                && ((RecyclerView) Screens.active().getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 21);
        // 21 adapter items mean the first page of 20 rows plus the load-more row.
        Screens.until(() -> Screens.rows() != null);
        // An empty value matches every sensor with a status, so this compares against all sensors
        // in tree order.
        assertEquals(world("status", ""), sensors());
        // 40 rows are the world's ten sensors plus the thirty added, so the later pages must have
        // been loaded by the time the rows are read.
        assertEquals(40, sensors().size());
    }

    @Test
    public void anEmptyResultShowsTheEmptyState() {
        menu();
        Screens.tap("By current status");
        Screens.tap("Partially down");
        View empty = Screens.active().getView().findViewById(R.id.emptyRecyclerView);
        // The result arrives after the fragment opens, so the test waits for the empty view; the
        // list itself must then be GONE.
        Screens.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No entries", Screens.text(empty));
        assertEquals(View.GONE, Screens.list().getVisibility());
    }
}
