/*
 * Tests the screensaver by driving the steps the system takes to start a dream. startDream
 * registers an IDreamManager proxy that records the intent passed to startDreamActivity, binds and
 * attaches the dream, then builds DreamActivity from that intent so the dream gets a window. The
 * tests then send a surface change to DaydreamStatusView and read its thread's private fields and
 * draw method through reflection. The expected tile counts come from each server's world, with
 * "admin" on the first server and "viewer" on the second.
 */
package com.telnedor.prtgandroid.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.MonitoringServer;

/** The screensaver: started as the system starts a dream, it shows each account's global status in turn. */
@RunWith(RobolectricTestRunner.class)
public class PRTGDreamTest {
    /**
     * Both are assigned inside each test, and tearDown stops both, so every test must start two
     * servers.
     */
    private MonitoringServer one, two;

    @After
    public void tearDown() {
        one.stop();
        two.stop();
        Harness.reset();
    }

    /** The system's dream manager binds and attaches the dream, then opens the DreamActivity whose window it fills. */
    private PRTGDream startDream() throws Exception {
        // A one-element array lets the proxy's lambda hand the captured intent back out.
        Intent[] activity = new Intent[1];
        ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class, (IDreamManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IDreamManager.class}, (proxy, method, args) -> {
                    // Every manager method returns null; only startDreamActivity has its intent
                    // argument kept.
                    if (method.getName().equals("startDreamActivity")) activity[0] = (Intent) args[0];
                    return null;
                }));
        PRTGDream dream = Robolectric.buildService(PRTGDream.class).create().get();
        // attach is given a new Binder as its token and a callback that ignores its result.
        IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE))).attach(new Binder(), false, false,
                new IRemoteCallback.Stub() {
                    @Override
                    public void sendResult(Bundle data) {
                    }
                });
        // Idling runs the attach work posted to the main looper up to startDreamActivity, which
        // fills activity[0]; without it the intent would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        // Building DreamActivity from the recorded intent gives the dream its window, so
        // findViewById below can find the views.
        Robolectric.buildActivity(DreamActivity.class, activity[0]).setup();
        return dream;
    }

    /** Once the canvas has shrunk away (a hundred frames), the thread shows the name and one tile per status the world counts. */
    private static void assertShows(DaydreamStatusThread thread, String name, MonitoringServer server) {
        // mNextTitle names the account whose data was fetched; waiting for it means the drawn
        // frames show that account and not the previous one.
        Harness.waitFor(() -> name.equals(ReflectionHelpers.getField(thread, "mNextTitle")));
        Canvas canvas = null;
        // 120 frames go past the hundred the shrink takes, so the last canvas shows the settled
        // screen; only that canvas is checked.
        for (int frame = 0; frame < 120; frame++) {
            canvas = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
            ReflectionHelpers.callInstanceMethod(thread, "draw", ClassParameter.from(Canvas.class, canvas));
        }
        assertEquals(name, shadowOf(canvas).getDrawnTextEvent(0).text);
        // Maps item texts to status codes; an item whose text is not here would make codes.get
        // return null and the comparison throw.
        Map<String, Integer> codes = Map.of("up", 3, "down", 5, "warning", 4, "paused", 7, "unusual", 10, "down_ack", 13, "part_down", 14);
        for (DaydreamStatusThread.Item item : (DaydreamStatusThread.Item[]) ReflectionHelpers.getField(thread, "items")) {
            int n = 0;
            for (var o : server.world().getAsJsonArray("objects")) {
                JsonObject object = o.getAsJsonObject();
                if (object.get("kind").getAsString().equals("sensor") && object.get("status").getAsInt() == codes.get(item.text)) n++;
            }
            // Each tile must carry its status's sensor count and be VISIBLE only when that count
            // is above zero; in the second world, where every up object became down, "up" counts 0
            // and is GONE.
            assertEquals(item.text, n, item.value);
            assertEquals(item.text, n > 0 ? DaydreamStatusThread.Item.State.VISIBLE : DaydreamStatusThread.Item.State.GONE, item.state);
        }
    }

    @Test
    public void theDreamShowsEachAccountsGlobalStatusInTurnEveryThirtySeconds() throws Exception {
        // The manifest must register the dream for the dream service action, guarded by
        // BIND_DREAM_SERVICE.
        List<ResolveInfo> dreams = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(DreamService.SERVICE_INTERFACE), 0);
        assertEquals(PRTGDream.class.getName(), dreams.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_DREAM_SERVICE, dreams.get(0).serviceInfo.permission);

        one = Harness.server();
        two = Harness.server();
        for (var o : two.world().getAsJsonArray("objects")) { // the second world: all that is up is down
            if (o.getAsJsonObject().has("status") && o.getAsJsonObject().get("status").getAsInt() == 3) o.getAsJsonObject().addProperty("status", 5);
        }
        Harness.addAccount(one, "admin");
        Harness.addAccount(two, "viewer");
        PRTGDream dream = startDream();
        DaydreamStatusView view = dream.findViewById(R.id.statusView);
        // Gives the view a 1280 by 720 surface, the size of the canvas assertShows draws into.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);
        DaydreamStatusThread thread = ReflectionHelpers.getField(view, "mThread");
        assertShows(thread, "admin@stand-in", one);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time, the 30 s countdown must show a value strictly between
        // 20 and 30.
        int left = Integer.parseInt(((TextView) dream.findViewById(R.id.countdown)).getText().toString());
        assertTrue(left > 20 && left < 30);
        // The dream counts the 30 s on the wall clock (java.util.Date), which Robolectric's clock does not move:
        // its next run is moved back by them instead.
        ReflectionHelpers.setField(dream, "mNextRun", (long) ReflectionHelpers.getField(dream, "mNextRun") - 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows(thread, "viewer@stand-in", two);
    }

    @Test
    public void anInvalidAccountIsSkippedAndTheNextOneShown() throws Exception {
        one = Harness.server();
        two = Harness.server();
        // Setting is_valid to 0 on the first account's row through the content provider leaves
        // "viewer" as the only account the dream should show.
        Account stale = Harness.addAccount(one, "admin");
        ContentValues invalid = new ContentValues();
        invalid.put("is_valid", 0);
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(ContentUris.withAppendedId(PRTGContentProvider.ACCOUNTS_URI, stale.mId), invalid, null, null);
        Harness.addAccount(two, "viewer");
        PRTGDream dream = startDream();
        DaydreamStatusView view = dream.findViewById(R.id.statusView);
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);
        // One second of idling lets the dream pick its first account and start fetching it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows(ReflectionHelpers.getField(view, "mThread"), "viewer@stand-in", two);
    }
}
