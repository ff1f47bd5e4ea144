package com.telnedor.prtgandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Pair;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.app.JobIntentService;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.adapters.NavigationDrawerAdapter;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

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

    /** The server's live state of the object with this id. */
    public static JsonObject object(MonitoringServer server, int id) {
        for (var o : server.world().getAsJsonArray("objects"))
            if (o.getAsJsonObject().get("id").getAsInt() == id) return o.getAsJsonObject();
        throw new AssertionError("no object " + id);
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
        JsonObject found = user(server, user);
        account.mUserId = found == null ? -1 : found.get("id").getAsInt();
        JsonObject status = server.world().getAsJsonObject("server");
        account.mPrtgGuid = status.has("hostid") ? status.get("hostid").getAsString() : "";
        account.mIsAdmin = flag(found, "admin");
        account.mReadOnly = flag(found, "readonly");
        account.mReadOnlyAllowAcknowledge = flag(found, "ackallowed");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PRTGContentProvider.ACCOUNTS_URI, account.getContentValues());
        account.mId = ContentUris.parseId(uri);
        SettingsWrapper.Editor.newEditor(RuntimeEnvironment.getApplication()).writeLong("active_account", account.mId).commit();
        return account;
    }

    private static JsonObject user(MonitoringServer server, String user) {
        for (var u : server.world().getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("name").getAsString().equals(user)) return u.getAsJsonObject();
        }
        return null;
    }

    /** The user's flag as the server reports it (absent is false). */
    private static boolean flag(JsonObject user, String name) {
        return user != null && user.has(name) && user.get(name).getAsBoolean();
    }

    /** Runs the main looper until the condition holds, letting the app's background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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
     * Like waitFor, but also runs the started services and lets the main looper's clock move on, so
     * the app's animations and delayed posts (navigateWithDelay, the drawer's close) run.
     */
    public static void settle(BooleanSupplier condition) {
        waitFor(() -> {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Acts as the system for the app's background work: runs every service started and every job
     * enqueued so far (and those they start), each through its own onHandleIntent / onHandleWork, and
     * hands each message the watch sent to the listener service whose filter takes its path.
     */
    public static void runServices() {
        while (true) {
            Pair<String, Intent> next = null;
            synchronized (RecordingJobScheduler.WORK) {
                if (!RecordingJobScheduler.WORK.isEmpty()) next = RecordingJobScheduler.WORK.remove(0);
            }
            MessageEvent message = next == null ? Wearable.TO_PHONE.poll() : null;
            if (message != null) {
                Intent intent = new Intent(MessageApi.ACTION_MESSAGE_RECEIVED, Uri.parse("wear://" + message.getSourceNodeId() + message.getPath()))
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                ResolveInfo listener = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
                if (listener == null) continue;
                next = Pair.create(listener.serviceInfo.name, intent);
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
                if (message != null) {
                    ((WearableListenerService) service).onMessageReceived(message);
                } else if (handle == null) {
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

    /**
     * Chooses the drawer's entry with this id as a user does. The drawer slides by a scroller that
     * moves as frames are drawn, and the host draws none, so this draws them until it has closed.
     */
    public static void drawer(Activity activity, long id) {
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        ListView list = activity.findViewById(R.id.left_drawer);
        Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        layout.openDrawer(Gravity.LEFT);
        settle(() -> { activity.getWindow().getDecorView().draw(frame); return layout.isDrawerOpen(Gravity.LEFT); });
        for (int i = 0; i < list.getCount(); i++)
            if (((NavigationDrawerAdapter.NavigationDrawerItem) list.getItemAtPosition(i)).id == id) list.performItemClick(null, i, i);
        settle(() -> { activity.getWindow().getDecorView().draw(frame); return !layout.isDrawerVisible(Gravity.LEFT); });
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the entry's action, posted on close (and navigation's 300 ms)
    }

    /** The row of the content frame's list (R.id.recyclerView) on screen that shows the text, or null. */
    public static View row(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.fragmentFrameA).findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        if (!list.isShown()) return null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            StringBuilder out = new StringBuilder("\n");
            collect(list.findViewHolderForAdapterPosition(i).itemView, out);
            if (out.indexOf("\n" + text + "\n") >= 0) return list.findViewHolderForAdapterPosition(i).itemView;
        }
        return null;
    }

    /** The options menu the screen in the content frame makes, as the action bar would show it. */
    public static RoboMenu menu(FragmentActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFrameA).onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    /** Chooses the entry with this label in the list dialog on screen. */
    public static void pick(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no entry " + label);
    }

    /** Types the text into the dialog's edit field (R.id.editText) and presses its positive button. */
    public static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        Wearable.TO_PHONE.clear();
        Wearable.LISTENERS.clear();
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
