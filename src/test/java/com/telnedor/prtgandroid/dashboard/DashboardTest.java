/*
 * Tests the tablet dashboard from its drawer entry through its alarm to the frames it draws.
 * open() picks the dashboard in the launcher's drawer and builds DashboardActivity from the intent
 * that started. It gives the view a surface whose lockCanvas blocks, stops the render thread and
 * sizes the surface, so the tests draw frames themselves through the thread's private draw. fire()
 * sends the scheduled alarm's PendingIntent, idles the main looper so the receiver runs, then runs
 * the queued services. Expected counts come from the server's world JSON, so tests that edit the
 * world before open() change what is expected.
 */
package com.telnedor.prtgandroid.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.DashboardActivity;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.adapters.NavigationDrawerAdapter;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.MonitoringServer;

/** The tablet dashboard: chosen in the drawer, refreshed by its alarm through DashboardIntentService, drawn by its threads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitoringServer server;
    private ActivityController<DashboardActivity> dashboard;

    @Before
    public void setUp() {
        server = Harness.server();
        Harness.addAccount(server, "admin");
        // Sensor 34 gets status 14, partially down in the strip's order, with a message, so every
        // test sees a partially down alarm.
        JsonObject ping = sensor(34);
        ping.addProperty("status", 14);
        ping.addProperty("message", "1 of 2 targets down");
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    private JsonObject sensor(int id) {
        // Linear scan of the world's objects; it returns null when no id matches, and setUp would
        // then fail on the addProperty call.
        for (var o : server.world().getAsJsonArray("objects")) if (o.getAsJsonObject().get("id").getAsInt() == id) return o.getAsJsonObject();
        return null;
    }

    /** A surface with no buffer free: its render thread waits in lockCanvas until stopped. */
    static class NoBuffer extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Sleeps until interrupted and then returns null, so a thread started on this holder never
         * draws; open() stops it by interrupting this sleep.
         */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
            }
            return null;
        }
    }

    private List<String> drawer(PRTGDroidActivity main) {
        ListView items = main.findViewById(R.id.left_drawer);
        Harness.waitFor(() -> items.getAdapter() != null);
        List<String> out = new ArrayList<>();
        // Only the item titles are kept, so tests can look entries up by their string resources.
        for (int i = 0; i < items.getAdapter().getCount(); i++) out.add(((NavigationDrawerAdapter.NavigationDrawerItem) items.getAdapter().getItem(i)).title);
        return out;
    }

    /** Dashboard chosen in the launcher's drawer; its surface made (the render loop stopped at once: the test draws the frames) and sized. */
    private DashboardThread open() throws Exception {
        PRTGDroidActivity main = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        int row = drawer(main).indexOf(main.getString(R.string.dashboard_title));
        // The drawer opens without animation before the row click; 200 ms of main looper time lets
        // the click's posted work start the dashboard, then the drawer closes and the looper
        // idles.
        drawer.openDrawer(Gravity.LEFT, false);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        drawer.closeDrawer(Gravity.LEFT, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is built from the intent the launcher actually started, so it gets the same
        // extras as a real launch.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DashboardView view = dashboard.get().findViewById(R.id.bigBoardView);
        // surfaceCreated starts the thread; setRunning(false) ends its loop, interrupt wakes it
        // from the blocked lockCanvas, and join waits for it to exit, so the test's own draw calls
        // never race it.
        view.surfaceCreated(new NoBuffer());
        DashboardThread thread = ReflectionHelpers.getField(view, "mThread");
        thread.setRunning(false);
        thread.interrupt();
        thread.join();
        // Sizes the surface 1280 by 800, the same size as the bitmap frame() draws into.
        view.surfaceChanged(view.getHolder(), 0, 1280, 800);
        return thread;
    }

    /**
     * Empty once the dashboard has cancelled its alarm, which the pause checks rely on.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** The system fires the dashboard's alarm: its broadcast reaches DashboardAlarmReceiver, then the enqueued work runs. */
    private void fire() throws Exception {
        // Needs the alarm at index 0; with none scheduled, get(0) throws
        // IndexOutOfBoundsException.
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast delivered by the idle only enqueues DashboardIntentService work;
        // runServices runs it, and that work fetches from the server and updates the thread.
        Harness.runServices();
    }

    /** The texts the thread draws in one frame. */
    private static List<String> frame(DashboardThread thread) {
        // The thread's draw is private, so it is called through reflection on an off-screen
        // bitmap; ShadowCanvas records each drawText, and the texts come back in drawing order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888));
        ReflectionHelpers.callInstanceMethod(thread, "draw", ClassParameter.from(Canvas.class, canvas));
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) out.add(drawn.getDrawnTextEvent(i).text);
        return out;
    }

    /** The status strip: down, down acknowledged, partially down, warning, up, paused, unusual, as counted in the world. */
    private void assertCounts(DashboardThread thread) {
        // Index i of codes must line up with index i of mStatusItems, in the order the comment
        // above lists.
        int[] codes = {5, 13, 14, 4, 3, 7, 10};
        for (int i = 0; i < codes.length; i++) {
            int n = 0;
            // Only objects of kind "sensor" count; with one sensor at status 5 and none at 13,
            // items 0 and 1 must read "1" and "0".
            for (var o : server.world().getAsJsonArray("objects")) {
                if (o.getAsJsonObject().get("kind").getAsString().equals("sensor") && o.getAsJsonObject().get("status").getAsInt() == codes[i]) n++;
            }
            assertEquals(String.valueOf(n), thread.mStatusItems.get(i).mCountString);
        }
    }

    @Test
    public void theDrawerOpensTheDashboardWhoseAlarmShowsTheCountsAndTheAlarmsTwoAtATime() throws Exception {
        PartialScreenDashboardThread thread = (PartialScreenDashboardThread) open();
        // The alarm targets DashboardAlarmReceiver, fires by wall-clock time with wake-up, and
        // repeats every 60000 ms, once a minute.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(DashboardAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(60000, alarm.interval);
        // For the partial-screen thread, the fetched data reaches the strip and the lists only
        // through the private loadData, called next by reflection.
        fire();
        // the data is taken in when the fade has covered the screen
        ReflectionHelpers.callInstanceMethod(thread, "loadData");
        assertCounts(thread);
        // The account label is drawn first, then two alarm names per page.
        assertEquals(Arrays.asList("admin@stand-in", "HTTP", "CPU Load"), frame(thread));
        // Each swapSensorList flips to the other pair, and a second swap returns to the first, so
        // the four alarms alternate two at a time.
        thread.swapSensorList();
        assertEquals(Arrays.asList("admin@stand-in", "Ping", "Traffic Port 1"), frame(thread));
        thread.swapSensorList();
        assertEquals(Arrays.asList("admin@stand-in", "HTTP", "CPU Load"), frame(thread));
        dashboard.pause();
        // Pausing the activity must cancel the repeating alarm.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void aServerWithoutAlarmsShowsItsNameAndNoSensorRows() throws Exception {
        // Every sensor is set to status 3, up in the strip's order, before open(), so there is no
        // alarm to list and only the account label is drawn.
        for (var o : server.world().getAsJsonArray("objects")) {
            if (o.getAsJsonObject().get("kind").getAsString().equals("sensor")) o.getAsJsonObject().addProperty("status", 3);
        }
        PartialScreenDashboardThread thread = (PartialScreenDashboardThread) open();
        fire();
        ReflectionHelpers.callInstanceMethod(thread, "loadData");
        assertCounts(thread);
        assertEquals(List.of("admin@stand-in"), frame(thread));
        dashboard.pause();
    }

    @Test
    public void fullScreenShowsEachAlarmOnACardWithItsMessageAndStatusColour() throws Exception {
        // Written before open(), which then yields a FullScreenDashboardThread; no loadData call
        // is made here, and the counts are checked straight after fire().
        SettingsWrapper.Editor.newEditor(app).writeBoolean("dashboard_use_full_screen", true).commit();
        FullScreenDashboardThread thread = (FullScreenDashboardThread) open();
        fire();
        assertCounts(thread);
        // Each card draws the alarm's name and then its message, in the order down, partially
        // down, warning, unusual, the same order as the colours checked below.
        assertEquals(Arrays.asList("admin@stand-in", "HTTP", "Connection refused (port 80)", "Ping", "1 of 2 targets down",
                "CPU Load", "Above warning limit", "Traffic Port 1", "Unusually high traffic"), frame(thread));
        List<?> cards = ReflectionHelpers.getField(thread, "mCards");
        int[] colours = {R.color.down_icon_bg, R.color.downpartial_icon_bg, R.color.warning_icon_bg, R.color.unusual_icon_bg};
        for (int i = 0; i < colours.length; i++) {
            assertEquals(app.getColor(colours[i]), ((Paint) ReflectionHelpers.getField(cards.get(i), "mTopPainter")).getColor());
        }
        assertEquals(app.getColor(R.color.down_icon_bg), ((Paint) ReflectionHelpers.getField(thread, "mTopBarPainter")).getColor());
    }

    @Test
    public void aServerThatCannotBeReachedShowsTheCantConnectGraphicUntilItAnswersAgain() throws Exception {
        // The same checks run once per thread type; each pass rewrites the setting and calls
        // open() again, so it gets a fresh activity and thread.
        for (boolean full : new boolean[]{false, true}) {
            SettingsWrapper.Editor.newEditor(app).writeBoolean("dashboard_use_full_screen", full).commit();
            DashboardThread thread = open();
            // With the server stopped, the refresh fails: the thread sets mIsError, holds the
            // error graphic with a non-empty centre rectangle, and draws no text.
            server.stop();
            fire();
            assertTrue(thread.mIsError);
            assertNotNull(thread.mErrorGraphic);
            assertFalse(thread.mCenterGraphicRect.isEmpty());
            assertEquals(List.of(), frame(thread));
            // A new server on the same port with the same world answers the account's address
            // again; it replaces the field so that tearDown stops the new one.
            server = MonitoringServer.start(server.port(), server.world());
            fire();
            assertFalse(thread.mIsError);
            dashboard.pause();
        }
    }

    @Test
    @Config(qualifiers = "sw360dp")
    public void aPhoneHasNoDashboardInTheDrawer() {
        PRTGDroidActivity main = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        List<String> items = drawer(main);
        assertTrue(items.contains(main.getString(R.string.news)));
        assertFalse(items.contains(main.getString(R.string.dashboard_title)));
    }
}
