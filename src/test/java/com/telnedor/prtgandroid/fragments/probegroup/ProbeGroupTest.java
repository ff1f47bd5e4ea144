/*
 * Drives the app against a monitoring server created for each test. It taps down the probe and
 * group tree to one device's sensor list, opens the favourite-devices list from the drawer, and
 * checks the three graphs on an object's page. Expected list rows are computed from the server's
 * world, not written out: row walks an object's subtree with count, so the assertions follow
 * whatever statuses the world holds.
 */
package com.telnedor.prtgandroid.fragments.probegroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.Screens;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MonitoringServer;

/** Probes, groups and devices from the tree the status sync stores, their favourites and their graphs. */
@RunWith(RobolectricTestRunner.class)
public class ProbeGroupTest {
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

    /** The row the app shows for an object of the world: its name, then its sensors counted down, partial, ack, warning, unusual, up, paused, unknown. */
    private String row(int id) {
        // One counter per status bucket, in the order of Screens.STATUSES. A sensor adds one to
        // every bucket whose set holds its status.
        int[] counts = new int[8];
        count(id, counts);
        StringBuilder out = new StringBuilder(Harness.object(server, id).get("name").getAsString());
        // Empty buckets are left out, not printed as zero. A device with one sensor in the first
        // bucket and two in the sixth reads name|1|2.
        for (int c : counts) if (c > 0) out.append('|').append(c);
        return out.toString();
    }

    /**
     * Adds up the sensors below id at any depth. Each object whose parent is id is either a
     * sensor, counted here, or another kind, whose own children are counted by recursing. The
     * whole objects array is scanned once per visited object.
     */
    private void count(int id, int[] counts) {
        for (JsonElement e : server.world().getAsJsonArray("objects")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("parent").getAsInt() != id) continue;
            if (!o.get("kind").getAsString().equals("sensor")) count(o.get("id").getAsInt(), counts);
            else for (int i = 0; i < counts.length; i++) if (Screens.STATUSES.get(i).contains(o.get("status").getAsInt())) counts[i]++;
        }
    }

    private List<String> rows(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(row(id));
        return out;
    }

    @Test
    public void browsingDescendsThroughProbeAndGroupToADevicesSensors() {
        PRTGDroidActivity activity = Screens.start(server, "admin");
        Screens.shows(rows(1));
        Screens.tap("Local Probe");
        // Each tap goes down one level, and the list then shows the tapped object's children as
        // rows computed from the world.
        Screens.shows(rows(10, 11, 23));
        Screens.tap("Servers");
        Screens.shows(rows(20, 21));
        Screens.tap("web01");
        // Tapping a device leaves the tree. The active fragment becomes the sensor list, whose
        // rows give name, last value and message in place of status counts.
        assertEquals(SensorsListFragment.class, Screens.active().getClass());
        Screens.shows(List.of("Ping|13 msec|OK", "HTTP|0 msec|Connection refused (port 80)"));
        assertEquals("web01", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theDevicesStarListsTheFavouriteDevices() {
        // Favourites are marked in the world before the app starts, so the first sync already
        // carries them.
        Harness.object(server, 21).addProperty("favorite", true);
        Harness.object(server, 22).addProperty("favorite", true);
        PRTGDroidActivity activity = Screens.start(server, "admin");
        Screens.drawer(activity, "Devices", true);
        Screens.shows(rows(21, 22));
        assertEquals("Favorite devices", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theGraphPageShowsTheObjectsChartsFromTheServer() {
        PRTGDroidActivity activity = Screens.start(server, "admin");
        Screens.tap("Local Probe");
        // The item with id menu_geomap is the one that opens the page holding the three graph
        // image views.
        shadowOf(activity).clickMenuItem(R.id.menu_geomap);
        View page = Screens.active().getView();
        for (int id : new int[]{R.id.twoDayGraphImageView, R.id.thirtyDayGraphImageView, R.id.yearGraphImageView}) {
            ImageView graph = page.findViewById(id);
            // Each chart arrives later, so the test waits until it holds a decoded bitmap and is
            // visible before measuring its width.
            Screens.until(() -> graph.getDrawable() instanceof BitmapDrawable && graph.getVisibility() == View.VISIBLE);
            // the chart the server drew at the size the screen asked for (its width less 5 dp on each side)
            assertEquals(activity.getResources().getDisplayMetrics().widthPixels - 10, ((BitmapDrawable) graph.getDrawable()).getBitmap().getWidth());
        }
    }
}
