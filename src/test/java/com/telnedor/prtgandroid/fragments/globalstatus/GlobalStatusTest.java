/*
 * Tests the status bar's per-status sensor counts against a count worked out from the server's
 * world. world() groups the names of every sensor object by the status lists in Screens.STATUSES,
 * expectedCounts() turns each group into its size or an empty string, and shownCounts() reads the
 * bar's eight counts the same way, so the two lists compare index by index. The tests check the
 * counts after a refresh, that each count opens its sensors, and that a refused refresh shows an
 * error until a retry succeeds.
 */
package com.telnedor.prtgandroid.fragments.globalstatus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.Screens;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MonitoringServer;

/** The status bar: the world's sensors counted by status, refreshed, and each count opening its sensors. */
@RunWith(RobolectricTestRunner.class)
public class GlobalStatusTest {
    /**
     * The order must match Screens.STATUSES, because count i is compared with status group i.
     */
    private static final int[] COUNTS = {R.id.downTextView, R.id.downPartialTextView, R.id.downAckTextView, R.id.warningTextView,
            R.id.unusualTextView, R.id.upTextView, R.id.pausedTextView, R.id.unknownTextView};
    private MonitoringServer server;
    private PRTGDroidActivity activity;

    @Before
    public void setUp() {
        server = Harness.server();
        activity = Screens.start(server, "admin");
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /** The sensors of the world per status group, as the bar shows them (a count of 0 is hidden). */
    private List<List<String>> world() {
        // Only objects of kind sensor count, and a sensor joins each group whose status list holds
        // its status.
        List<List<String>> out = new ArrayList<>();
        for (List<Integer> statuses : Screens.STATUSES) {
            List<String> names = new ArrayList<>();
            for (JsonElement o : server.world().getAsJsonArray("objects"))
                if (o.getAsJsonObject().get("kind").getAsString().equals("sensor") && statuses.contains(o.getAsJsonObject().get("status").getAsInt()))
                    names.add(o.getAsJsonObject().get("name").getAsString());
            out.add(names);
        }
        return out;
    }

    private List<String> expectedCounts() {
        List<String> out = new ArrayList<>();
        // An empty group becomes an empty string, matching a hidden count.
        for (List<String> names : world()) out.add(names.isEmpty() ? "" : String.valueOf(names.size()));
        return out;
    }

    private List<String> shownCounts() {
        List<String> out = new ArrayList<>();
        for (int id : COUNTS) {
            TextView count = activity.findViewById(id);
            // A hidden count is read as an empty string whatever its text is.
            out.add(count.getVisibility() == View.VISIBLE ? count.getText().toString() : "");
        }
        return out;
    }

    @Test
    public void theBarShowsTheWorldsCountsAndAChangeAfterARefresh() {
        assertEquals(expectedCounts(), shownCounts());
        synchronized (server.world()) {
            // Both edits are made under the world's lock before the refresh reads them.
            Harness.object(server, 30).addProperty("status", 5);
            Harness.object(server, 36).addProperty("status", 3);
        }
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_button);
        Harness.runServices();
        Screens.until(() -> expectedCounts().equals(shownCounts()));
        // Pins the actual numbers after the change, so a wrong world() could not pass just by
        // agreeing with the bar.
        assertEquals(Arrays.asList("2", "", "1", "1", "1", "4", "", "1"), shownCounts());
    }

    @Test
    public void eachCountOpensTheSensorsOfItsStatus() {
        List<List<String>> world = world();
        for (int i = 0; i < COUNTS.length; i++) {
            activity.findViewById(COUNTS[i]).performClick();
            Screens.until(() -> Screens.active() instanceof SensorsListFragment && Screens.rows() != null);
            List<String> shown = new ArrayList<>();
            // Rows are fields split by "|", with the sensor name at index 3.
            for (String row : Screens.rows()) shown.add(row.split("\\|")[3]);
            // Both lists are sorted because the screen order does not need to follow the world's
            // order.
            Collections.sort(shown);
            Collections.sort(world.get(i));
            assertEquals(world.get(i), shown);
        }
    }

    @Test
    public void aRefreshTheServerRefusesShowsItsErrorUntilARetrySucceeds() {
        JsonObject admin = server.world().getAsJsonArray("users").get(0).getAsJsonObject();
        synchronized (server.world()) {
            admin.addProperty("password", "changed");
        }
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_button);
        Harness.runServices();
        // Child 1 of the fragment's ViewSwitcher is the error view with its Retry button, and
        // child 0 is the content.
        ViewSwitcher screen = (ViewSwitcher) Screens.active().getView();
        Screens.until(() -> screen.getDisplayedChild() == 1);
        assertEquals("401 Unauthorized|Retry", Screens.text(screen.getCurrentView()));
        synchronized (server.world()) {
            // Restores the password before the retry, so the retried request is accepted.
            admin.addProperty("password", "admin-pass");
        }
        screen.getCurrentView().findViewById(R.id.button).performClick();
        Harness.runServices();
        Screens.until(() -> screen.getDisplayedChild() == 0);
        assertEquals("Local Probe", Screens.rows().get(0).split("\\|")[0]);
    }
}
