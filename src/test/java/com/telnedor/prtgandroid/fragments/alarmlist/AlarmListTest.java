/*
 * Checks the drawer's Alarms screen: for each entry, the sensor list it opens shows exactly the
 * sensors expected for that entry. The test waits for the first sync, opens Alarms, taps each
 * entry in turn, collects which of seven known sensor names appear, and goes back before the next
 * entry.
 */
package com.telnedor.prtgandroid.fragments.alarmlist;

import static com.telnedor.prtgandroid.Harness.row;
import static com.telnedor.prtgandroid.Harness.settle;
import static org.junit.Assert.assertEquals;

import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {
    private MonitoringServer server;

    @After
    public void tearDown() {
        // The server is still null when the test fails before creating it.
        if (server != null) server.stop();
        Harness.reset();
    }

    @Test
    public void eachAlarmsEntryListsTheSensorsInThoseStates() {
        server = Harness.server();
        Harness.addAccount(server, "admin");
        PRTGDroidActivity activity = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        // The Local Probe root row shows that the first sync has finished.
        settle(() -> row(activity, "Local Probe") != null);
        Harness.drawer(activity, R.id.navdrawer_alarms);
        settle(() -> row(activity, "Unusuals") != null);

        // Each row holds the entry name followed by its sensors in the order of the name array
        // below, because the comparison is order-sensitive.
        String[][] entries = {{"All alarms", "HTTP", "CPU Load", "Disk Free", "Traffic Port 1"},
                {"Errors", "HTTP", "Disk Free"}, {"Warnings", "CPU Load"}, {"Unusuals", "Traffic Port 1"}};
        for (String[] entry : entries) {
            row(activity, entry[0]).performClick();
            // The sensor list must have replaced fragment frame A and shown the first expected
            // sensor before the rows are read.
            settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFrameA) instanceof SensorsListFragment
                    && row(activity, entry[1]) != null);
            List<String> shown = new ArrayList<>();
            for (String sensor : new String[]{"Ping", "HTTP", "CPU Load", "Disk Free", "Uptime", "Traffic Port 1", "Trap Receiver"})
                if (row(activity, sensor) != null) shown.add(sensor);
            // Drops the entry name and compares the remaining expected sensors with the shown
            // ones.
            assertEquals(List.of(entry).subList(1, entry.length), shown);
            activity.onBackPressed();
            // Back must return to the Alarms list before the next entry is tapped.
            settle(() -> row(activity, "Unusuals") != null);
        }
    }
}
