/*
 * Lists the server's maps by name and opens the one tapped. loadData asks mCoreAPI for a "maps"
 * table of objid and name sorted by name, and wraps a SingleLineListAdapter in an EndlessAdapter
 * that receives that table string. mLoadFromCache decides whether cached data may be used: it
 * becomes true when the fragment is recreated with saved state, and false on refresh or retry. A
 * tap turns the item into MapFragment arguments.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.MapItem;
import com.telnedor.prtgandroid.recyclerview.adapter.EndlessAdapter;
import com.telnedor.prtgandroid.recyclerview.adapter.SingleLineListAdapter;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.ViewUtilities;

import java.util.Collection;

public class MapsListFragment extends BackstackFragment implements OnItemClickListener {
    protected ContainerListener mCallback;

    /**
     * Passed to EndlessAdapter on each load; it is true only after recreation and until the next
     * refresh or retry.
     */
    private boolean mLoadFromCache = false;
    private EndlessAdapter mAdapter;
    private SingleLineListAdapter<MapItem> mBackingAdapter;

    RecyclerView mRecyclerView;
    View mEmptyView;

    private void loadData() {
        final String[] columns = {"objid", "name"};
        final String table = mCoreAPI.getTable("maps", columns, -1, null, "name");
        mBackingAdapter = new SingleLineListAdapter<>(R.layout.json_list_item, R.id.textView, this);
        // Each call replaces both adapters on the RecyclerView, so a refresh starts from a fresh
        // list instead of adding to the old one.
        mAdapter = new EndlessAdapter<>(mBackingAdapter, table, "maps", (PRTGDroid) getActivity().getApplication(), mLoadFromCache, new TypeToken<Collection<MapItem>>() {
        }.getType());
        mRecyclerView.setAdapter(mAdapter);

        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, mEmptyView);
    }

    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.list_or_grid_layout, null);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        mEmptyView = v.findViewById(R.id.emptyRecyclerView);

        return v;
    }

    @Override
    public Bundle getState() {
        final Bundle state = new Bundle();
        // Always true: once the fragment is restored, the list comes from cache. onActivityCreated
        // reacts only to a non-null savedInstanceState, not to this value.
        state.putBoolean("loadfromcache", true);
        return state;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // we set this boolean to load the list from the cache on reorientation
            mLoadFromCache = true;
        }

        // needed for the options menu
        setHasOptionsMenu(true);
        loadData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ContainerListener) {
            mCallback = (ContainerListener) context;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity that implements " + ContainerListener.class.getSimpleName());
        }
    }

    @Override
    public void onClick(int position) {
        final MapItem item = mBackingAdapter.getItem(position);
        // The name falls back to "Unknown" when the item is null or has an empty name. A null item
        // also leaves the id unset, so MapFragment ends up with id 0.
        String name = item != null && !item.name.isEmpty() ? item.name : "Unknown";

        final MapFragment.Bundler b = new MapFragment.Bundler();
        if (item != null) {
            b.withId(item.objid);
        }
        b.withTitle(getString(R.string.map));
        b.withSubtitle(name);

        PRTGDroid.getInstance().getNavigationService().navigateWithDelay(1, b.bundle());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The refresh action is inflated before the superclass adds its own items.
        inflater.inflate(R.menu.refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onLongClick(int position) {
        // overridden to comply with the interface, but not used here.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh_button:
                // Refresh turns off the cache and rebuilds the adapters, forcing a new fetch.
                mLoadFromCache = false;
                loadData();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallback.setActionBarTitle(getString(R.string.maps), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("state", getState());
    }

    @Override
    public void retryClicked(boolean isshowing) {
        super.retryClicked(isshowing);
        // Retry also bypasses the cache.
        mLoadFromCache = false;
        loadData();
    }
}
