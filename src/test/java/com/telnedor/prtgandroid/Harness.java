package com.telnedor.prtgandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.util.Pair;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;
import standin.MonitoringServer;

/**
 * What the tests share: the stand-in server with a world, an account stored through the app's own
 * provider, waiting for the app's background work, and the texts the screen shows.
 */
public final class Harness {
    private Harness() {}

    /** The example world of stubs/server (users admin/admin-pass, viewer/viewer-pass). */
    public static JsonObject world() {
        try {
            return JsonParser.parseString(Files.readString(Path.of("stubs/server/world.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MonitoringServer server() {
        return MonitoringServer.start(0, world());
    }

    /** Stores a valid account on the server through PRTGContentProvider and makes it the active one. */
    public static Account addAccount(MonitoringServer server, String user) {
        Account account = new Account();
        account.mName = user + "@stand-in";
        account.mServer = "127.0.0.1:" + server.port();
        account.mUsername = user;
        account.mPasshash = server.passhash(user);
        account.mIsValid = true;
        account.mVersion = server.world().getAsJsonObject("server").get("version").getAsString();
        account.mUserId = userId(server, user);
        JsonObject status = server.world().getAsJsonObject("server");
        account.mPrtgGuid = status.has("hostid") ? status.get("hostid").getAsString() : "";
        account.mIsAdmin = true;
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PRTGContentProvider.ACCOUNTS_URI, account.getContentValues());
        account.mId = ContentUris.parseId(uri);
        SettingsWrapper.Editor.newEditor(RuntimeEnvironment.getApplication()).writeLong("active_account", account.mId).commit();
        return account;
    }

    private static int userId(MonitoringServer server, String user) {
        for (var u : server.world().getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("name").getAsString().equals(user)) return u.getAsJsonObject().get("id").getAsInt();
        }
        return -1;
    }

    /** Runs the main looper until the condition holds, letting the app's background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Acts as the system for the app's background work: runs every service started and every job
     * enqueued so far (and those they start), each through its own onHandleIntent / onHandleWork.
     */
    public static void runServices() {
        while (true) {
            Pair<String, Intent> next = null;
            synchronized (RecordingJobScheduler.WORK) {
                if (!RecordingJobScheduler.WORK.isEmpty()) next = RecordingJobScheduler.WORK.remove(0);
            }
            if (next == null) {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (started == null) return;
                next = Pair.create(started.getComponent().getClassName(), started);
            }
            try {
                Class<?> type = Class.forName(next.first);
                Service service = Robolectric.buildService(type.asSubclass(Service.class), next.second).create().get();
                Method handle = JobIntentService.class.isAssignableFrom(type)
                        ? JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class)
                        : IntentService.class.isAssignableFrom(type)
                        ? IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class) : null;
                if (handle == null) {
                    service.onStartCommand(next.second, 0, 1);
                } else {
                    handle.setAccessible(true);
                    handle.invoke(service, next.second);
                }
                shadowOf(Looper.getMainLooper()).idle();
            } catch (InvocationTargetException e) {
                throw new AssertionError(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the TextViews on screen (buttons and edits included; not a closed drawer's), one per line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != 0
                && !((DrawerLayout) view.getParent()).isDrawerOpen(view)) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Clears the app's process-wide singletons that would otherwise outlive a test's Application. */
    public static void reset() {
        FirebaseApp.clearInstancesForTest();
        RecordingJobScheduler.WORK.clear();
        EventBus.clearCaches();
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(DatabaseHelper.class, "mInstance", null);
    }

    private static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
