/*
 * Opens a channel's details by reusing SensorScreenTest.openSensor and tapping one of the sensor
 * screen's channel views, then checks the gauge, the subtitle and up to five last-value rows. Each
 * test gets a fresh server with an admin account, and tearDown stops the server and resets
 * Harness.
 */
package com.telnedor.prtgandroid.fragments.channeldetails;

import static com.telnedor.prtgandroid.fragments.sensor.SensorScreenTest.openSensor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.models.gauge.StandardGauge;
import com.telnedor.prtgandroid.views.GaugeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MonitoringServer;

/** A channel's details, opened by tapping its gauge on the sensor screen. */
@RunWith(RobolectricTestRunner.class)
public class ChannelDetailsTest {
    private MonitoringServer server;

    @Before
    public void setUp() {
        server = Harness.server();
        Harness.addAccount(server, "admin");
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /**
     * The channel number is the index of the child view inside channelLayout; the method waits
     * until the values table exists and the scroll view is shown.
     */
    private static PRTGDroidActivity openChannel(int sensor, int channel) {
        PRTGDroidActivity activity = openSensor(sensor);
        ((ViewGroup) activity.findViewById(R.id.channelLayout)).getChildAt(channel).performClick();
        Harness.waitFor(() -> activity.findViewById(R.id.lastValuesTable) != null && activity.findViewById(R.id.scrollView).isShown());
        return activity;
    }

    private static String text(PRTGDroidActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aChannelShowsItsGaugeAndItsLastFiveValuesNewestFirst() {
        PRTGDroidActivity activity = openChannel(30, 0);
        assertEquals("Ping Time", activity.getSupportActionBar().getSubtitle());
        GaugeView gauge = activity.findViewById(R.id.gaugeView);
        assertTrue(gauge.isShown());
        assertEquals("13 msec", ((StandardGauge) gauge.getGauge()).lastValueText);
        int[] dates = {R.id.date1, R.id.date2, R.id.date3, R.id.date4, R.id.date5};
        int[] values = {R.id.lastValue1, R.id.lastValue2, R.id.lastValue3, R.id.lastValue4, R.id.lastValue5};
        // Time and value pairs, newest first and 20 minutes apart: index 2i holds row i's time and
        // 2i + 1 its value, so row 1 is 12:40:00 PM with 13 msec.
        String[] expected = {"12:40:00 PM", "13 msec", "12:20:00 PM", "14 msec", "12:00:00 PM", "19 msec", "11:40:00 AM", "11 msec", "11:20:00 AM", "15 msec"};
        for (int i = 0; i < 5; i++) {
            // Each date cell carries the date as well, in front of the time.
            assertEquals("5/1/2024 " + expected[2 * i], text(activity, dates[i]));
            assertEquals(expected[2 * i + 1], text(activity, values[i]));
        }
    }

    @Test
    public void aChannelWithoutStoredValuesShowsNoValueRows() {
        PRTGDroidActivity activity = openChannel(31, 0);
        assertTrue(activity.findViewById(R.id.gaugeView).isShown());
        // Without stored values, the first and last value rows are hidden rather than left blank.
        for (int id : new int[]{R.id.date1, R.id.lastValue1, R.id.date5, R.id.lastValue5}) assertFalse(activity.findViewById(id).isShown());
    }
}
