/*
 * Configures a RecyclerView for the device class: a vertical grid with a resource-defined column
 * count on tablets, otherwise a single-column list with dividers. When an empty view is given, the
 * call must come after the adapter is set, and it then swaps the list and the empty view as the
 * item count changes.
 */
package com.telnedor.prtgandroid.wrappers;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.recyclerview.decorator.DividerDecoration;

/**
 * Wrapper class for some of our complex views
 *
 */
public class ViewUtilities {

	public static void setupRecyclerView(FragmentActivity activity, final RecyclerView recyclerView, final View emptyView) {

		Resources res = activity.getResources();

		if (res.getBoolean(R.bool.is_a_tablet)) {
			recyclerView.setLayoutManager(new GridLayoutManager(activity, res.getInteger(R.integer.grid_columns), GridLayoutManager.VERTICAL, false));
		}
		else {
			recyclerView.setLayoutManager(new LinearLayoutManager(activity));
			recyclerView.addItemDecoration(new DividerDecoration(activity));
		}

		recyclerView.setHasFixedSize(true);

		if (emptyView != null) {
			// Throws rather than silently skipping, because the observer has to be registered on
			// the adapter that reports the changes.
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter == null) {
				throw new UnsupportedOperationException(
						"You need to call this after assigning an adapter");
			}

			RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					super.onChanged();

					// Only onChanged is overridden, so visibility updates after
					// notifyDataSetChanged but not after item-range notifications. Until the first
					// change, neither view's visibility is touched.
					if (adapter.getItemCount() == 0) {
						recyclerView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						recyclerView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
				}
			};

			adapter.registerAdapterDataObserver(dataObserver);
		}

	}
}
