/*
 * Robolectric tests of the launcher activity, PRTGDroidActivity. Without an account it starts
 * SettingsActivity and finishes itself. With an admin account on the test server it shows up, down
 * and warning sensor counts that match the server's world. For a viewer account its navigation
 * drawer offers no tickets entry. Tests that start a server keep it in a field so tearDown can
 * stop it before resetting Harness.
 */
package com.telnedor.prtgandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.NavigationDrawerAdapter;

import com.telnedor.prtgandroid.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Stays null in the test that never starts a server, which is why tearDown checks it before
     * stopping.
     */
    private MonitoringServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        Harness.reset();
    }

    @Test
    public void withoutAnAccountTheLauncherOpensSettings() {
        PRTGDroidActivity activity = Robolectric.buildActivity(PRTGDroidActivity.class).create().get();
        // Robolectric only records the launch, so the redirect is read as the next started intent
        // rather than a running SettingsActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withAnAccountTheLauncherShowsTheGlobalStatus() {
        server = Harness.server();
        Harness.addAccount(server, "admin");
        ActivityController<PRTGDroidActivity> controller = Robolectric.buildActivity(PRTGDroidActivity.class).setup();
        Harness.runServices();
        // The text "Local Probe" on screen is taken as the sign that data from the server has
        // reached the launcher's views.
        Harness.waitFor(() -> Harness.screenText(controller.get()).contains("Local Probe"));
        PRTGDroidActivity activity = controller.get();
        // Expected numbers are counted from the server's own world rather than fixed: sensors with
        // status 3 for the up view, 5 for down and 4 for warning.
        assertEquals(String.valueOf(sensors(3)), ((TextView) activity.findViewById(R.id.upTextView)).getText().toString());
        assertEquals(String.valueOf(sensors(5)), ((TextView) activity.findViewById(R.id.downTextView)).getText().toString());
        assertEquals(String.valueOf(sensors(4)), ((TextView) activity.findViewById(R.id.warningTextView)).getText().toString());
    }

    @Test
    public void theStartsReadOnlyUserIsOfferedNoTickets() {
        server = Harness.server();
        Harness.addAccount(server, "viewer");
        PRTGDroidActivity activity = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        Harness.waitFor(() -> drawer.getCount() > 0); // before any sync: the stored account's own flags
        // Every drawer item's id is checked, so a tickets entry at any position fails the test.
        for (int i = 0; i < drawer.getCount(); i++)
            assertNotEquals(R.id.navdrawer_tickets, ((NavigationDrawerAdapter.NavigationDrawerItem) drawer.getItemAtPosition(i)).id);
    }

    /**
     * Counts the world's objects whose kind is "sensor" and whose status equals the argument;
     * objects with no status are skipped. For example, a world with two status-3 sensors, one
     * status-5 sensor and a probe gives 2 for sensors(3).
     */
    private int sensors(int status) {
        int n = 0;
        for (var o : server.world().getAsJsonArray("objects")) {
            JsonObject object = o.getAsJsonObject();
            if (object.get("kind").getAsString().equals("sensor") && object.has("status") && object.get("status").getAsInt() == status) n++;
        }
        return n;
    }
}
