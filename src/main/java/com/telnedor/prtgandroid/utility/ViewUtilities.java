/*
 * Holds view helpers. One cross-fades two views with property animations, and another converts dip
 * to pixels. A third hands out view ids from a shared atomic counter that can be called from any
 * thread. Another sets up a RecyclerView as a grid or a divided list, with an optional empty view
 * swapped in when the adapter has no items. The last one decides whether graphs should auto-load
 * based on network metering and a user setting.
 */
package com.telnedor.prtgandroid.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.recyclerview.decorator.DividerDecoration;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtilities {
    /**
     * Shared by every caller of generateViewId. The next id handed out starts at 1.
     */
    private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static void crossFadeViews(final View existing, View current) {
        // The default listener hides the old view once its fade-out ends, so it no longer takes
        // layout space.
        crossFadeViews(existing, current, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                existing.setVisibility(View.GONE);
            }
        });
    }

    public static void crossFadeViews(final View existing, View current, AnimatorListenerAdapter listener) {
        // With either view missing the call does nothing, and no listener fires.
        if (existing == null || current == null) return;

        // Cancelling running animations first stops an earlier fade from fighting the new alpha
        // values.
        current.clearAnimation();
        current.animate().cancel();
        existing.clearAnimation();
        existing.animate().cancel();

        // The incoming view is made visible at zero alpha so it can fade in from fully transparent
        // over 300 ms while the old view fades out.
        current.setAlpha(0.0f);
        current.setVisibility(View.VISIBLE);

        try {
            current.animate()
                    .alpha(1.0f)
                    .setDuration(300)
                    .setListener(null);

            existing.animate()
                    .alpha(0.0f)
                    .setDuration(300)
                    .setListener(listener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Returns the current counter value and advances it, wrapping to 1 after 0x00FFFFFF. If
     * another thread changes the counter between the read and compareAndSet, the loop retries with
     * the fresh value.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static void setupRecyclerView(FragmentActivity activity, RecyclerView recyclerView, View emptyView) {
        // Tablets, going by the is_a_tablet resource, get a grid.
        setupRecyclerView(activity, recyclerView, emptyView, activity.getResources().getBoolean(R.bool.is_a_tablet));
    }

    public static void setupRecyclerView(FragmentActivity activity, RecyclerView recyclerView, View emptyView, boolean grid) {
        if (grid) {
            // The column count comes from a resource, so it can vary by screen configuration.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, activity.getResources().getInteger(R.integer.grid_columns), RecyclerView.VERTICAL, false));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.addItemDecoration(new DividerDecoration(activity));
        }

        recyclerView.setHasFixedSize(true);

        if (emptyView != null) {
            // The adapter must already be set, because the observer is attached to it here.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                throw new UnsupportedOperationException("You need to call this after assigning an adapter");
            }

            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // Only onChanged is overridden, so the swap happens on full data-set change
                    // notifications. Until the first such notification, both views keep their
                    // current visibility.
                    if (adapter.getItemCount() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Returns true if the connection is on a non metered network and the default behaviour of the application
     * is to always load graphs.
     */
    public static boolean shouldLoadGraphs(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean meteredConnection = connMgr.isActiveNetworkMetered();

        // Graphs load automatically only on unmetered networks, and only if the setting is on; it
        // defaults to on.
        return !meteredConnection && SettingsWrapper.getBoolean(context, "automatically_load_graphs", true);
    }
}
