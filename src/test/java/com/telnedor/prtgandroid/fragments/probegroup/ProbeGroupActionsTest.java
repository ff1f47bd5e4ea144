/*
 * Tests the actions offered on the probe, group and device list: the long-press menu of a row and
 * the options menu. open() creates the server and account on the first call in each test, launches
 * the app, waits for the root list and taps down the given path of row names one level at a time.
 * count() reads a row's status badge, and lastAction() reads the newest action the server
 * recorded. The cases cover pausing and resuming a group, opening a ticket on a row, scan now and
 * auto-discovery, a read-only account and a stopped server.
 */
package com.telnedor.prtgandroid.fragments.probegroup;

import static com.telnedor.prtgandroid.Harness.answer;
import static com.telnedor.prtgandroid.Harness.object;
import static com.telnedor.prtgandroid.Harness.pick;
import static com.telnedor.prtgandroid.Harness.row;
import static com.telnedor.prtgandroid.Harness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.wizards.AddTicketWizard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import standin.MonitoringServer;

/** The probe/group/device list's actions: its rows' long-press menu and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class ProbeGroupActionsTest {
    /**
     * Null until the first open() in a test; later open() calls reuse it with the same world and
     * account.
     */
    private MonitoringServer server;
    private PRTGDroidActivity activity;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        Harness.reset();
    }

    /** Starts the app at its home (the root list, after the first sync) and opens the rows named, one level each. */
    private ActivityController<PRTGDroidActivity> open(String user, String... path) {
        if (server == null) {
            server = Harness.server();
            Harness.addAccount(server, user);
        }
        ActivityController<PRTGDroidActivity> controller = Robolectric.buildActivity(PRTGDroidActivity.class).setup();
        activity = controller.get();
        // The Local Probe row marks the home list after the first sync.
        settle(() -> row(activity, "Local Probe") != null);
        for (String name : path) {
            // Each level's rows load after the previous tap, so every row is waited for before it
            // is clicked.
            settle(() -> row(activity, name) != null);
            row(activity, name).performClick();
        }
        return controller;
    }

    private String count(String name, int id) {
        View count = row(activity, name).findViewById(id);
        // A hidden badge counts as an empty string, so an empty string means no count is shown.
        return count.getVisibility() == View.VISIBLE ? ((TextView) count).getText().toString() : "";
    }

    private String lastAction() {
        JsonArray actions = server.world().getAsJsonArray("actions");
        // Formats the newest entry of the world's actions as its action and object id, such as
        // "scannow 10"; an empty actions array would throw.
        return actions.get(actions.size() - 1).getAsJsonObject().get("action").getAsString() + " "
                + actions.get(actions.size() - 1).getAsJsonObject().get("id").getAsInt();
    }

    @Test
    public void rowMenuPausesAGroupForAnHourWithAMessageAndResumesIt() {
        open("admin", "Local Probe");
        settle(() -> row(activity, "Servers") != null);
        // No paused badge before the pause.
        assertEquals("", count("Servers", R.id.pausedTextView));
        row(activity, "Servers").performLongClick();
        pick("Pause all sensors");
        pick("For 1 hour");
        answer("patching");
        // A one-hour pause gives object 10 status 12 with an until time of 13:00:00 and a message
        // prefixed "Paused by user: ", and the pause carries down to sensor 30.
        settle(() -> count("Servers", R.id.pausedTextView).equals("5"));
        assertEquals(12, object(server, 10).get("status").getAsInt());
        assertEquals("2024-05-01 13:00:00", object(server, 10).get("until").getAsString());
        assertEquals("Paused by user: patching", object(server, 10).get("message").getAsString());
        assertEquals(12, object(server, 30).get("status").getAsInt());
        // The up count disappears while the group's sensors are paused.
        assertEquals("", count("Servers", R.id.upTextView));

        row(activity, "Servers").performLongClick();
        pick("Resume paused sensors");
        settle(() -> count("Servers", R.id.pausedTextView).isEmpty());
        // Resume puts sensor 30 back to status 3 and brings the up count back to 2.
        assertEquals(3, object(server, 30).get("status").getAsInt());
        assertEquals("2", count("Servers", R.id.upTextView));

        // indefinitely: a pause with no end
        row(activity, "Servers").performLongClick();
        pick("Pause all sensors");
        pick("Indefinitely");
        answer("rebuild");
        settle(() -> count("Servers", R.id.pausedTextView).equals("5"));
        // The indefinite pause uses status 7 and leaves no until property.
        assertEquals(7, object(server, 10).get("status").getAsInt());
        assertFalse(object(server, 10).has("until"));
        assertEquals("Paused by user: rebuild", object(server, 10).get("message").getAsString());
    }

    @Test
    public void aRowsOpenTicketIsOnTheRowsObject() {
        open("admin", "Local Probe", "Servers");
        settle(() -> row(activity, "db01") != null);
        row(activity, "db01").performLongClick();
        pick("Open ticket");
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        // The wizard gets the row's own object, db01 with id 21, not the group being shown.
        assertEquals(21, wizard.getIntExtra(AddTicketWizard.OBJECT_ID_KEY, -1));
        assertEquals("db01", wizard.getStringExtra(AddTicketWizard.OBJECT_NAME_KEY));
        // The users URL of the wizard is scoped to the same object id.
        assertTrue(wizard.getStringExtra("users_url").contains("&objectid=21&"));
    }

    @Test
    public void scanNowAndAutoDiscoveryFromTheOptionsMenuAndARow() {
        open("admin", "Local Probe", "Servers");
        settle(() -> row(activity, "web01") != null);
        // Options-menu actions apply to the group being shown, which the server records as id 10.
        shadowOf(activity).clickMenuItem(R.id.menu_scan_now);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog closes when the request is done, so the server's record is complete
        // by then.
        settle(() -> !progress.isShowing());
        assertEquals("scannow 10", lastAction());
        assertEquals("2024-05-01 12:00:00", object(server, 39).get("lastcheck").getAsString());

        shadowOf(activity).clickMenuItem(R.id.menu_auto_discover);
        settle(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("discovernow 10", lastAction());

        row(activity, "db01").performLongClick();
        // The row's menu runs auto-discovery on the row's object, id 21.
        pick("Run auto-discovery");
        settle(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("discovernow 21", lastAction());
        // The db01 row is still listed after the action.
        assertNotNull(row(activity, "db01"));
    }

    @Test
    public void aReadOnlyAccountIsNotOfferedTheActions() {
        // The first launch only runs the first sync, which stores the viewer's rights; the
        // activity is then torn down so that the second open(), reusing the server, starts fresh.
        open("viewer").pause().stop().destroy(); // the first sync stores the account's rights
        open("viewer", "Local Probe");
        settle(() -> row(activity, "Servers") != null);
        Dialog before = ShadowDialog.getLatestDialog();
        row(activity, "Servers").performLongClick();
        // The latest dialog is unchanged, which proves the long-press opened no menu.
        assertSame(before, ShadowDialog.getLatestDialog());
        RoboMenu menu = Harness.menu(activity);
        assertNull(menu.findItem(R.id.menu_scan_now));
        assertNull(menu.findItem(R.id.menu_auto_discover));
        assertNull(menu.findItem(R.id.menu_object_settings));
    }

    @Test
    public void aStoppedServerShowsTheAppsError() {
        open("admin", "Local Probe");
        settle(() -> row(activity, "log-collector") != null);
        // Stopping the server after the list has loaded makes the next request fail to connect.
        server.stop();
        row(activity, "log-collector").performLongClick();
        pick("Run auto-discovery");
        settle(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        String error = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The dialog shows the connection failure message for the local server address.
        assertTrue(error, error.startsWith("Failed to connect to /127.0.0.1"));
    }
}
