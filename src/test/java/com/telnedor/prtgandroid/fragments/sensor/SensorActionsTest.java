/*
 * Opens the sensor screen straight from a launch intent and works each control that changes the
 * sensor on the server. After each action it checks both the screen and the server's world. open
 * creates the server lazily, so a test that opens the screen twice keeps one server and one
 * account, and tearDown stops it only if it was created. Waits go through settle with the
 * condition the screen reaches once an update has finished, mostly a view shown again at full
 * alpha.
 */
package com.telnedor.prtgandroid.fragments.sensor;

import static com.telnedor.prtgandroid.Harness.answer;
import static com.telnedor.prtgandroid.Harness.object;
import static com.telnedor.prtgandroid.Harness.pick;
import static com.telnedor.prtgandroid.Harness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import standin.MonitoringServer;

/** The sensor screen's actions: floating button, options menu, favourite star and rating bar. */
@RunWith(RobolectricTestRunner.class)
public class SensorActionsTest {
    /**
     * Null until the first open. Both open and tearDown test for that.
     */
    private MonitoringServer server;
    private PRTGDroidActivity activity;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        Harness.reset();
    }

    /** Opens the sensor screen as a notification does (command 3) and waits until it shows the sensor. */
    private ActivityController<PRTGDroidActivity> open(String user, int sensor) {
        // Only the first call creates the server and adds the account; a second call reuses both.
        if (server == null) {
            server = Harness.server();
            Harness.addAccount(server, user);
        }
        ActivityController<PRTGDroidActivity> controller = Robolectric.buildActivity(PRTGDroidActivity.class,
                new Intent().putExtra("command", 3).putExtra("sensor_id", sensor)).setup();
        activity = controller.get();
        // Waiting for full alpha as well as being shown waits out any fade of the layout, not just
        // its first appearance.
        settle(() -> activity.findViewById(R.id.sensorDetailsLayout).isShown() && activity.findViewById(R.id.sensorDetailsLayout).getAlpha() == 1);
        return controller;
    }

    /** The action the floating button offers on screen (its tag), or null. */
    private Object fab() {
        View fab = activity.findViewById(R.id.fab);
        // A hidden button counts as no action, so a wait for a new tag passes only once the button
        // is shown again.
        return fab.isShown() ? fab.getTag() : null;
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // Hidden text reads as empty, so the scan test can wait for the text to be visible and
        // non-empty.
        return view.isShown() ? view.getText().toString() : "";
    }

    @Test
    public void floatingButtonPausesIndefinitelyWithAMessageAndResumes() {
        open("admin", 30);
        // Sensor 30 starts with the button offering pause. The dialogs are answered in order:
        // first the duration choice, then the message.
        assertEquals("pause", fab());
        activity.findViewById(R.id.fab).performClick();
        pick("Indefinitely");
        answer("maintenance");
        settle(() -> "resume".equals(fab()));
        // After an indefinite pause the world holds status 7 and no until value. The shown message
        // joins a fixed prefix, a colon and the typed text.
        assertEquals(7, object(server, 30).get("status").getAsInt());
        assertFalse(object(server, 30).has("until"));
        assertEquals("Paused by user: maintenance", text(R.id.lastMessageTextView));

        // Pressing again resumes with no dialog. The status goes back to 3 and the message becomes
        // OK.
        activity.findViewById(R.id.fab).performClick();
        settle(() -> "pause".equals(fab()));
        assertEquals(3, object(server, 30).get("status").getAsInt());
        assertEquals("OK", text(R.id.lastMessageTextView));
    }

    @Test
    public void optionsMenuPausesADownSensorForADuration() {
        open("admin", 31);
        // Sensor 31 shows no acknowledge item in the menu before it is acknowledged, and here it
        // is paused from the menu.
        assertNull(Harness.menu(activity).findItem(R.id.menu_acknowledge));
        shadowOf(activity).clickMenuItem(R.id.menu_pause);
        pick("For 5 minutes");
        // An empty message is accepted, and the shown message is then the prefix alone, with no
        // colon.
        answer("");
        settle(() -> "resume".equals(fab()));
        // A timed pause stores status 12, not the 7 of an indefinite one. Its until time is five
        // minutes past the lastcheck time the scan test expects.
        assertEquals(12, object(server, 31).get("status").getAsInt());
        assertEquals("2024-05-01 12:05:00", object(server, 31).get("until").getAsString());
        assertEquals("Paused by user", text(R.id.lastMessageTextView));
    }

    @Test
    public void floatingButtonAcknowledgesAnAlarmForAnHourWithAMessage() {
        open("admin", 31);
        // For sensor 31 the button offers acknowledging. Once the acknowledgement is done, its tag
        // becomes pause.
        assertEquals("acknowledge", fab());
        activity.findViewById(R.id.fab).performClick();
        pick("For 1 hour");
        answer("on it");
        settle(() -> "pause".equals(fab()));
        assertEquals(13, object(server, 31).get("status").getAsInt());
        assertEquals("on it", object(server, 31).get("ackmessage").getAsString());
        // The until time is one hour past that same time, and the typed message is stored as
        // ackmessage.
        assertEquals("2024-05-01 13:00:00", object(server, 31).get("until").getAsString());
        // an acknowledged alarm is offered acknowledging again, and no longer pausing from the menu
        assertNotNull(Harness.menu(activity).findItem(R.id.menu_acknowledge));
        assertNull(Harness.menu(activity).findItem(R.id.menu_pause));
    }

    @Test
    public void scanNowFavouriteStarAndRatingBar() {
        open("admin", 30);
        // The scan time shown beforehand is kept so the wait can tell when a new one arrives.
        String lastScan = text(R.id.lastScanTextView);
        shadowOf(activity).clickMenuItem(R.id.menu_scan_now);
        settle(() -> !text(R.id.lastScanTextView).isEmpty() && !text(R.id.lastScanTextView).equals(lastScan));
        assertEquals("2024-05-01 12:00:00", object(server, 30).get("lastcheck").getAsString());
        // The server records actions in the world's actions list. The scan is the first entry
        // because nothing earlier in this test acted.
        JsonObject scan = server.world().getAsJsonArray("actions").get(0).getAsJsonObject();
        assertEquals("scannow", scan.get("action").getAsString());
        assertEquals(30, scan.get("id").getAsInt());

        View star = activity.findViewById(R.id.favoriteView);
        star.performClick();
        settle(() -> star.getVisibility() == View.VISIBLE && star.getAlpha() == 1);
        // The first tap leaves favourite false and shows flag_off; the second sets it back to true
        // with flag_on. Each tap waits out the star's update before the world is read.
        assertFalse(object(server, 30).get("favorite").getAsBoolean());
        assertEquals(R.drawable.flag_off, shadowOf(((ImageButton) star).getDrawable()).getCreatedFromResId());
        star.performClick();
        settle(() -> star.getVisibility() == View.VISIBLE && star.getAlpha() == 1);
        assertTrue(object(server, 30).get("favorite").getAsBoolean());
        assertEquals(R.drawable.flag_on, shadowOf(((ImageButton) star).getDrawable()).getCreatedFromResId());

        RatingBar rating = activity.findViewById(R.id.priorityRatingBar);
        assertEquals(3f, rating.getRating(), 0);
        // One step right raises the rating by one, from 3 to 4, and the same number is stored as
        // the sensor's priority.
        rating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle(() -> rating.getVisibility() == View.VISIBLE && rating.getAlpha() == 1);
        assertEquals(4, object(server, 30).get("priority").getAsInt());
        assertEquals(4f, rating.getRating(), 0);
    }

    @Test
    public void aReadOnlyAccountIsOfferedOnlyAcknowledging() {
        open("viewer", 31).pause().stop().destroy(); // the first sync stores the account's rights
        open("viewer", 31);
        // With the rights stored, the button still acknowledges. Scan, pause and settings are gone
        // from the menu, the star takes no clicks, and the rating bar only displays.
        assertEquals("acknowledge", fab());
        RoboMenu menu = Harness.menu(activity);
        assertNull(menu.findItem(R.id.menu_scan_now));
        assertNull(menu.findItem(R.id.menu_pause));
        assertNull(menu.findItem(R.id.menu_object_settings));
        assertFalse(activity.findViewById(R.id.favoriteView).isClickable());
        assertTrue(((RatingBar) activity.findViewById(R.id.priorityRatingBar)).isIndicator());
    }

    @Test
    public void aServerErrorShowsTheAppsError() {
        open("admin", 30);
        // The world is changed under its own lock, as the other tests do. Removing the sensor
        // makes the next request about it fail.
        synchronized (server.world()) {
            server.world().getAsJsonArray("objects").remove(object(server, 30));
        }
        shadowOf(activity).clickMenuItem(R.id.menu_scan_now);
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is the status code and reason the server answered with.
        assertEquals("400 Bad Request", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }
}
