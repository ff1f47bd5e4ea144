/*
 * Tests the graph screen by opening a sensor in the main activity, clicking its graph or live-data
 * button, and building GraphActivity from the intent that click started. Each test goes through
 * startGraph. It checks the intent's target and then waits until the legend has checkboxes and
 * loaded reports the picture sized with the spinner hidden, so titles and boxes are read only
 * after both are in place. Every test gets its own MonitoringServer with an admin account from
 * setUp, and tearDown stops it and resets the Harness.
 */
package com.telnedor.prtgandroid.activities.graph;

import static com.telnedor.prtgandroid.fragments.sensor.SensorScreenTest.openSensor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MonitoringServer;

/** The full-screen graph with its channel legend, opened from the sensor screen or a channel's details. */
@RunWith(RobolectricTestRunner.class)
public class GraphActivityTest {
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

    /** Starts the graph the screen asked for and waits for its legend and its picture. */
    private static GraphActivity startGraph(PRTGDroidActivity from) {
        // getNextStartedActivity takes the latest recorded start from the shadow's queue, so it
        // must run after the click and only once per click.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), intent.getComponent().getClassName());
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        // The legend and the picture fill in after setup returns, so reading them without this
        // wait would see an empty legend or an unsized view.
        Harness.waitFor(() -> legend(graph).getChildCount() > 0 && loaded(graph));
        return graph;
    }

    private static ViewGroup legend(GraphActivity graph) {
        return graph.findViewById(R.id.channelCheckboxesLayout);
    }

    /** The SVG picture is in place: the graph view takes the picture's size, 70 % of the area's height. */
    private static boolean loaded(GraphActivity graph) {
        // Measuring with UNSPECIFIED asks the view for its own preferred size, so the measured
        // size reflects the loaded picture rather than a parent's limit; an area 333 high expects
        // a height of (int) 233.1 = 233.
        View svg = graph.findViewById(R.id.graphView), area = graph.findViewById(R.id.centerLayout);
        svg.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return !graph.findViewById(R.id.progressBar).isShown() && svg.getMeasuredWidth() == area.getWidth()
                && svg.getMeasuredHeight() == (int) (area.getHeight() * 0.7);
    }

    /**
     * Legend children are taken to be CheckBoxes in channel order, so index 0 is the first channel
     * ("Traffic In kbit/s" for sensor 35).
     */
    private static CheckBox box(GraphActivity graph, int i) {
        return (CheckBox) legend(graph).getChildAt(i);
    }

    @Test
    public void aSensorGraphShowsEveryChannelInItsLegendAndHidesTheUnchecked() {
        PRTGDroidActivity activity = openSensor(35);
        activity.findViewById(R.id.graphOneButton).performClick();
        GraphActivity graph = startGraph(activity);
        assertEquals("2 days", graph.getSupportActionBar().getTitle());
        assertEquals("Traffic Port 1", graph.getSupportActionBar().getSubtitle());
        assertEquals(2, legend(graph).getChildCount());
        assertEquals("Traffic In kbit/s", box(graph, 0).getText().toString());
        assertEquals("Traffic Out kbit/s", box(graph, 1).getText().toString());
        assertTrue(box(graph, 0).isChecked() && box(graph, 1).isChecked());

        // Unchecking a channel loads the graph again without it; the legend waits meanwhile.
        box(graph, 0).setChecked(false);
        // Checked straight after setChecked, before any looper idling, so the disabled box and the
        // shown spinner must come from the change handling itself.
        assertFalse(box(graph, 1).isEnabled());
        assertTrue(graph.findViewById(R.id.progressBar).isShown());
        // Both conditions are needed: the spinner gone alone does not prove the legend was
        // re-enabled.
        Harness.waitFor(() -> !graph.findViewById(R.id.progressBar).isShown() && box(graph, 1).isEnabled());
        assertFalse(box(graph, 0).isChecked());
    }

    @Test
    public void aChannelsGraphShowsOnlyThatChannelChecked() {
        // Index 1 of the channel rows is the second channel, which the subtitle asserted below
        // names "Traffic Out".
        PRTGDroidActivity activity = openSensor(35);
        ((ViewGroup) activity.findViewById(R.id.channelLayout)).getChildAt(1).performClick();
        // The channel details view is inflated later, so it is null at first; the null check comes
        // before isShown.
        Harness.waitFor(() -> activity.findViewById(R.id.scrollView) != null && activity.findViewById(R.id.scrollView).isShown());
        activity.findViewById(R.id.liveDataButton).performClick();
        GraphActivity graph = startGraph(activity);
        assertEquals("Traffic Out", graph.getSupportActionBar().getSubtitle());
        // The legend still lists both channels, but only the one the graph was opened from starts
        // checked.
        assertFalse(box(graph, 0).isChecked());
        assertTrue(box(graph, 1).isChecked());
    }
}
