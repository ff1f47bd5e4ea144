package com.telnedor.prtgandroid.seriousbusiness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.Screens;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.fragments.NoInternetFragment;
import com.telnedor.prtgandroid.seriousbusiness.gameoflife.Board;
import com.telnedor.prtgandroid.seriousbusiness.gameoflife.GameOfLifeActivity;
import com.telnedor.prtgandroid.seriousbusiness.gameoflife.Sensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

import standin.MonitoringServer;

/** The games: the sweeper from the no-internet screen, ping and the game of life, played by their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Surfaces.class)
public class GamesTest {
    private MonitoringServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        Harness.reset();
    }

    // --- ping: the surface is 800 x 480; the drawn ball and paddles are its first rects, the scores its paths at x 200 and 600

    /** The ping view of a started activity, its surface given (800 x 480) as the system gives it. */
    public static PingView ping(PingActivity activity) {
        PingView view = activity.findViewById(R.id.view);
        ((Surfaces.Holder) view.getHolder()).emitSurfaceChanged(0, 800, 480);
        return view;
    }

    /** Runs the game's render loop on this thread, a frame every 20 ms, until the frame drawn meets the condition. */
    public static List<String> play(PingView view, Predicate<List<String>> until) {
        Surfaces.Holder surface = (Surfaces.Holder) view.getHolder();
        PingThread thread = view.getThread();
        int[] frames = {0};
        surface.posted = () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            if (until.test(surface.last()) || ++frames[0] > 5000) thread.setRunning(false);
        };
        thread.setRunning(true);
        thread.run();
        assertTrue("not reached in 5000 frames", frames[0] <= 5000);
        return surface.last();
    }

    /** The player drags a finger on the surface from one height to another. */
    public static void drag(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /** The ball's left and top in a frame, null while the countdown shows instead. */
    private static float[] ball(List<String> frame) {
        if (!frame.get(0).startsWith("rect")) return null;
        String[] r = frame.get(0).split(" ");
        return new float[]{Float.parseFloat(r[1]), Float.parseFloat(r[2])};
    }

    /** Plays until the ball's motion along an axis (0 across, 1 up and down) turns: the ball before and after. */
    private static float[][] turn(PingView view, int axis) {
        float[][] seen = new float[3][];
        play(view, f -> {
            if (ball(f) == null) return false;
            seen[0] = seen[1];
            seen[1] = seen[2];
            seen[2] = ball(f);
            return seen[0] != null && Math.signum(seen[1][axis] - seen[0][axis]) * Math.signum(seen[2][axis] - seen[1][axis]) < 0;
        });
        return new float[][]{seen[1], seen[2]};
    }

    @Test
    public void pingsBallBouncesOffThePaddlesAndTheWallsAndAMissScores() {
        PingView view = ping(Robolectric.buildActivity(PingActivity.class).setup().get());
        // the countdown first, then the ball is served from the centre to the player's side
        assertNull(ball(play(view, f -> true)));
        assertArrayEquals(new float[]{393, 233}, ball(play(view, f -> ball(f) != null)), 0);
        // it turns in front of the player's paddle (x 2 to 27), below its middle: back and down
        float[][] t = turn(view, 0);
        assertArrayEquals(new float[]{38, 233}, t[0], 0.01f);
        assertArrayEquals(new float[]{46.83f, 234.29f}, t[1], 0.01f);
        // the computer's paddle (from x 773) sends it back from just in front of it
        t = turn(view, 0);
        assertArrayEquals(new float[]{753.17f, 427.11f}, t[1], 0.01f);
        // the bottom wall (y 479) turns it up
        t = turn(view, 1);
        assertArrayEquals(new float[]{613.11f, 464.64f}, t[0], 0.01f);
        assertArrayEquals(new float[]{608.28f, 463.35f}, t[1], 0.01f);
        // it passes the player's paddle: the computer scores 1 and serves again from the centre
        List<String> f = play(view, g -> g.get(4).equals("path 600 40 600 80"));
        assertEquals(List.of("rect 393 233 408 248", "rect 2 197 27 282"), f.subList(0, 2));
        assertEquals("path 200 40 220 80", f.get(3));
    }

    @Test
    public void theTenthPointStartsANewGame() {
        PingView view = ping(Robolectric.buildActivity(PingActivity.class).setup().get());
        List<String> start = play(view, f -> true);
        drag(view, 300, 100);
        int[] points = {0};
        float[] x = {393};
        List<String> f = play(view, g -> {
            if (ball(g) != null && x[0] <= 15 && ball(g)[0] == 393 && ++points[0] == 10) return true;
            if (ball(g) != null) x[0] = ball(g)[0];
            return false;
        });
        // every serve passed the paddle dragged to the top; after the tenth the scores and paddles start anew
        assertEquals(start.subList(1, 6), f.subList(1, 6));
        assertEquals("rect 388 233 403 248", play(view, g -> ball(g)[0] < 393).get(0));
    }

    /** Waits (at most about 10 s) until the surface's thread has posted more than n frames. */
    private static void shown(Surfaces.Holder surface, int n) throws InterruptedException {
        for (int i = 0; surface.frames.size() <= n; i++) {
            assertTrue("no frame drawn", i < 2000);
            Thread.sleep(5);
        }
    }

    @Test
    public void eachNewSurfaceRunsAGameOnItsOwnThreadUntilTheSurfaceGoes() throws Exception {
        PingView view = ping(Robolectric.buildActivity(PingActivity.class).setup().get());
        Surfaces.Holder surface = (Surfaces.Holder) view.getHolder();
        surface.posted = () -> SystemClock.sleep(5);
        PingThread first = view.getThread();
        view.surfaceCreated(surface);
        shown(surface, 0);
        view.surfaceDestroyed(surface);
        assertFalse(first.isAlive());
        // a surface made again (the app back in front) gets a new thread and a new game on it
        view.surfaceCreated(surface);
        view.surfaceChanged(surface, 0, 800, 480);
        assertTrue(view.getThread() != first && view.getThread().isAlive());
        shown(surface, surface.frames.size());
        view.surfaceDestroyed(surface);
        assertFalse(view.getThread().isAlive());
        assertEquals(List.of("rect 2 197 27 282", "rect 773 197 798 282"), surface.last().subList(1, 3));
    }

    // --- the sweeper: a 10 x 10 field with 10 failures; the view measures 320 x 470, its squares 30 px with 2 between

    private static PRTGSweeperView sweeper(PRTGSweeperActivity activity) {
        return (PRTGSweeperView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The game's field as it keeps it, [column][row]. */
    private static PRTGSweeperView.Item[][] field(PRTGSweeperView view) throws ReflectiveOperationException {
        Field f = PRTGSweeperView.class.getDeclaredField("mItemList");
        f.setAccessible(true);
        return (PRTGSweeperView.Item[][]) f.get(view);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tap(View view, PRTGSweeperView.Item item) {
        tap(view, item.mDestination.centerX(), item.mDestination.centerY());
    }

    private static List<String> drawn(View view) {
        Surfaces.Drawing canvas = new Surfaces.Drawing();
        view.draw(canvas);
        return canvas.calls;
    }

    private static long count(List<String> drawn, String prefix) {
        return drawn.stream().filter(c -> c.startsWith(prefix)).count();
    }

    private static List<PRTGSweeperView.Item> around(PRTGSweeperView.Item[][] field, PRTGSweeperView.Item item) {
        List<PRTGSweeperView.Item> around = new ArrayList<>();
        for (int a = Math.max(0, item.x - 1); a <= Math.min(9, item.x + 1); a++)
            for (int b = Math.max(0, item.y - 1); b <= Math.min(9, item.y + 1); b++)
                if (a != item.x || b != item.y) around.add(field[a][b]);
        return around;
    }

    @Test
    public void offlineTheAppOffersTheSweeperWhereARevealedFailureLoses() throws Exception {
        server = Harness.server();
        PRTGDroidActivity main = Screens.start(server, "admin");
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback c : shadowOf(connectivity).getNetworkCallbacks()) c.onLost(ShadowNetwork.newInstance(1));
        Screens.until(() -> Screens.active() instanceof NoInternetFragment);
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());

        Screens.active().getView().findViewById(R.id.linearLayout).performClick();
        Intent game = shadowOf(main).getNextStartedActivity();
        PRTGSweeperView view = sweeper(Robolectric.buildActivity(PRTGSweeperActivity.class, game).setup().get());
        assertEquals(100, count(drawn(view), "listview_icon_unknown"));
        PRTGSweeperView.Item failure = Arrays.stream(field(view)).flatMap(Arrays::stream).filter(i -> i.mIsFailure).findFirst().orElseThrow();
        tap(view, failure);
        List<String> drawn = drawn(view);
        assertTrue(drawn.contains("text You lost 160 100"));
        assertTrue(drawn.contains("listview_icon_down " + (int) failure.mDestination.left + " " + (int) failure.mDestination.top));
        assertEquals(List.of(0L, 10L), List.of(count(drawn, "listview_icon_unknown"), count(drawn, "listview_icon_down")));

        // back online, the app's screens return
        for (ConnectivityManager.NetworkCallback c : shadowOf(connectivity).getNetworkCallbacks()) c.onAvailable(ShadowNetwork.newInstance(1));
        Screens.until(() -> !(Screens.active() instanceof NoInternetFragment));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void theSweeperCountsFailuresOpensAroundAnEmptySquareAndIsWonWhenAllOthersAreOpen() throws Exception {
        PRTGSweeperView view = sweeper(Robolectric.buildActivity(PRTGSweeperActivity.class).setup().get());
        PRTGSweeperView.Item[][] field = field(view);
        List<PRTGSweeperView.Item> all = Arrays.stream(field).flatMap(Arrays::stream).toList();
        assertEquals(10, all.stream().filter(i -> i.mIsFailure).count());
        for (PRTGSweeperView.Item item : all)
            if (!item.mIsFailure) assertEquals(around(field, item).stream().filter(i -> i.mIsFailure).count(), item.mFailureCount);

        // a square without failures around opens its neighbours (and only them)
        PRTGSweeperView.Item empty = all.stream().filter(i -> !i.mIsFailure && i.mFailureCount == 0).findFirst().orElseThrow();
        tap(view, empty);
        List<String> drawn = drawn(view);
        assertTrue(drawn.contains("listview_icon_up " + (int) empty.mDestination.left + " " + (int) empty.mDestination.top));
        assertEquals(100 - 1 - around(field, empty).size(), count(drawn, "listview_icon_unknown"));
        for (PRTGSweeperView.Item n : around(field, empty))
            assertFalse(drawn.contains("listview_icon_unknown " + (int) n.mDestination.left + " " + (int) n.mDestination.top));

        // opening every square without a failure wins
        List<PRTGSweeperView.Item> closed;
        while (!(closed = all.stream().filter(i -> !i.mIsFailure && !i.mIsOpen).toList()).isEmpty()) {
            assertEquals(0, count(drawn(view), "text You"));
            tap(view, closed.get(0));
        }
        assertTrue(drawn(view).contains("text You won! 160 100"));
        // a failure tapped after the win leaves it won
        tap(view, all.stream().filter(i -> i.mIsFailure).findFirst().orElseThrow());
        assertTrue(drawn(view).contains("text You won! 160 100"));

        // the refresh button at the top right starts a new field
        tap(view, 294, 26);
        drawn = drawn(view);
        assertEquals(100, count(drawn, "listview_icon_unknown"));
        assertEquals(0, count(drawn, "text You"));
    }

    // --- the game of life: sensors of 48 px on the 320 x 470 screen, 6 columns and 9 rows

    /** A frame's sensors, [column][row], true where drawn up. */
    private static boolean[][] grid(List<String> frame) {
        boolean[][] grid = new boolean[6][9];
        for (String call : frame) {
            String[] c = call.split(" ");
            grid[Integer.parseInt(c[1]) / 48][Integer.parseInt(c[2]) / 48] = c[0].equals("listview_icon_up");
        }
        return grid;
    }

    /** The next generation: a live sensor stays up with 2 or 3 live neighbours, a dead one comes up with 3. */
    private static boolean[][] next(boolean[][] grid) {
        boolean[][] next = new boolean[grid.length][grid[0].length];
        for (int c = 0; c < grid.length; c++)
            for (int r = 0; r < grid[0].length; r++) {
                int n = 0;
                for (int a = Math.max(0, c - 1); a <= Math.min(grid.length - 1, c + 1); a++)
                    for (int b = Math.max(0, r - 1); b <= Math.min(grid[0].length - 1, r + 1); b++)
                        if ((a != c || b != r) && grid[a][b]) n++;
                next[c][r] = n == 3 || grid[c][r] && n == 2;
            }
        return next;
    }

    @Test
    public void theGameOfLifeDrawsGenerationAfterGeneration() throws Exception {
        ActivityController<GameOfLifeActivity> game = Robolectric.buildActivity(GameOfLifeActivity.class).setup();
        Surfaces.Holder surface = (Surfaces.Holder) ((SurfaceView) game.get().findViewById(R.id.golView)).getHolder();
        try {
            shown(surface, 2);
        } finally {
            game.pause();
        }
        assertEquals(54, surface.frames.get(0).size());
        assertArrayEquals(next(grid(surface.frames.get(0))), grid(surface.frames.get(1)));
        assertArrayEquals(next(grid(surface.frames.get(1))), grid(surface.frames.get(2)));
    }

    @Test
    public void aBoardStepsByTheRulesWithoutWrappingAndIsReseededAfterTwelveStillGenerations() {
        Board board = new Board(10, 10, 48, 48);
        for (Sensor s : board.getSensors()) s.setUp(false);
        // a blinker against the left edge loses its outer half there
        board.setUp(0, 0);
        board.setUp(0, 1);
        board.setUp(0, 2);
        board.update();
        assertEquals(List.of("0,1", "1,1"), up(board));
        board.update();
        assertEquals(List.of(), up(board));
        // still generations: the twelfth reseeds the board at random
        for (int i = 0; i < 11; i++) board.update();
        assertEquals(List.of(), up(board));
        board.update();
        assertFalse(up(board).isEmpty());
    }

    private static List<String> up(Board board) {
        return Arrays.stream(board.getSensors()).filter(s -> s.isUp).map(s -> s.column + "," + s.row).toList();
    }
}
