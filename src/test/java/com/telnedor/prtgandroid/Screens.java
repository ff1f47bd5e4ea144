package com.telnedor.prtgandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telnedor.prtgandroid.activities.PRTGDroidActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.MonitoringServer;

/** A user's steps through the app's screens: its start, letting time pass, the shown list rows, taps, the drawer. */
public final class Screens {
    private Screens() {}

    /** The sensor statuses counted together, in the order the status bar and the tree rows show them. */
    public static final List<List<Integer>> STATUSES = List.of(List.of(5), List.of(14), List.of(13), List.of(4), List.of(10),
            List.of(3), List.of(7, 8, 9, 11, 12), List.of(0, 1, 2, 6));

    /** The launcher started with an account of the user, its first sync run and its home list shown. */
    public static PRTGDroidActivity start(MonitoringServer server, String user) {
        Harness.addAccount(server, user);
        PRTGDroidActivity activity = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        Harness.runServices();
        until(() -> rows() != null && !rows().isEmpty());
        return activity;
    }

    /** Lets time pass on the main looper (animations, delayed navigation) while background work runs, until the condition holds. */
    public static void until(BooleanSupplier condition) {
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    public static Fragment active() {
        return PRTGDroid.getInstance().getNavigationService().getActiveFragment();
    }

    /** The active screen's list, laid out tall enough to bind every row (as scrolling through it would). */
    public static RecyclerView list() {
        Fragment f = active();
        RecyclerView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recyclerView);
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 20000);
        }
        return list;
    }

    /** The texts of each shown row of the active list ("|" between a row's texts); null while a page is loading. */
    public static List<String> rows() {
        RecyclerView list = list();
        if (list == null || list.getAdapter() == null) return null;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == R.id.endless_adapter_placeholder) return null;
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) return null;
            rows.add(text(holder.itemView));
        }
        return rows;
    }

    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText());
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) out.append(out.length() > 0 ? "|" : "").append(t);
            }
        return out.toString();
    }

    /** Waits until the active list shows these rows. */
    public static void shows(List<String> rows) {
        try {
            until(() -> rows.equals(rows()));
        } catch (AssertionError e) {
            assertEquals(rows, rows());
            throw e;
        }
    }

    /** Taps the row whose text starts with the given one, and waits until another screen is active and has loaded its list, if it has one. */
    public static void tap(String row) {
        List<String> rows = rows();
        Fragment before = active();
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(row)) {
                list().findViewHolderForAdapterPosition(i).itemView.performClick();
                until(() -> active() != before && (list() == null || rows() != null));
                return;
            }
        throw new AssertionError(row + " not in " + rows);
    }

    /** Opens the drawer and taps its entry (or, with star, the entry's star), then waits for the screen it opens. */
    public static void drawer(PRTGDroidActivity activity, String entry, boolean star) {
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ListView items = activity.findViewById(R.id.left_drawer);
        drawer.openDrawer(items);
        // the drawer slides as it is drawn, and nothing draws here: its frames are run
        until(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(items);
        });
        Fragment before = active();
        for (int i = 0; i < items.getChildCount(); i++)
            if (text(items.getChildAt(i)).equals(entry)) {
                if (star) items.getChildAt(i).findViewById(R.id.flagLayout).performClick();
                else items.performItemClick(items.getChildAt(i), i, i);
                until(() -> {
                    drawer.computeScroll();
                    return active() != before && (list() == null || rows() != null);
                });
                return;
            }
        throw new AssertionError(entry + " not in the drawer");
    }

    /** The next activity this one started of the type, others (a permission request) passed over. */
    public static Intent started(Activity activity, Class<?> type) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }
}
