package standin;

import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;

import android.os.SystemClock;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the stand-in server with a world file (-Dworld, default the example world),
 * an account on it stored through the app's own provider (-Duser, default admin), the news feed's
 * stand-in, then the app started in Robolectric as a launcher intent would, printing the texts its
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MonitoringServer server = MonitoringServer.start(0, Path.of(System.getProperty("world", "stubs/server/world.json")));
        FeedServer feed = FeedServer.start(Path.of("stubs/server/feed.json")).route();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock: now
        System.out.println("stand-in server: " + server.baseUrl());
        Harness.addAccount(server, System.getProperty("user", "admin"));
        PRTGDroidActivity activity = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        Harness.runServices();
        Harness.waitFor(() -> true);
        System.out.println("---- screen ----\n" + Harness.screenText(activity) + "----------------");
        server.stop();
        feed.stop();
    }
}
