/*
 * Lists the server's reports by name in a RecyclerView and opens a StoredReportFragment for the
 * report tapped. createContentView finds the recycler and empty views. onActivityCreated then
 * calls loadData, which requests the "reports" table columns objid and name and installs an
 * EndlessAdapter over a SingleLineListAdapter that reports clicks back to this fragment. Data
 * comes from cache only when the fragment is being restored from saved state; the refresh menu
 * item reloads from the network and posts a ResetAlarmEvent. No list state is saved beyond an
 * empty bundle.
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
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.Report;
import com.telnedor.prtgandroid.recyclerview.adapter.EndlessAdapter;
import com.telnedor.prtgandroid.recyclerview.adapter.SingleLineListAdapter;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.ViewUtilities;

import de.greenrobot.event.EventBus;

import java.util.Collection;

public class ReportsListFragment extends BackstackFragment implements OnItemClickListener {

    // region Members

    protected ContainerListener mCallback;
    /**
     * Set to true only in onActivityCreated when restoring, and set back to false by refresh.
     */
    private boolean mLoadFromCache = false;
    private EndlessAdapter mAdapter;
    private SingleLineListAdapter<Report> mBackingAdapter;

    private RecyclerView mRecyclerView;
    private View mEmptyView;

    // regionend

    // region Methods

    // region loadData()

    private void loadData() {
        final String[] neededParams = new String[]{"objid", "name"};
        // The request is not scoped to an object id (-1) and carries no extra parameters (null).
        final String urlString = mCoreAPI.getTable("reports", neededParams, -1, null);
        mBackingAdapter = new SingleLineListAdapter<Report>(R.layout.json_list_item, R.id.textView, this);
        final SingleLineListAdapter<Report> singleLineListAdapter = mBackingAdapter;
        // A new adapter pair is built on each call, so refresh replaces the previous list; the
        // TypeToken supplies Gson the generic Collection<Report> type.
        mAdapter = new EndlessAdapter<Report>(singleLineListAdapter, urlString, "reports", (PRTGDroid)getActivity().getApplication(), mLoadFromCache, new TypeToken<Collection<Report>>(){}.getType() );

        mRecyclerView.setAdapter(mAdapter);

        // Runs after the adapter is set, with mEmptyView passed alongside the recycler.
        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, mEmptyView);
    }
    // endregion

    // endregion

    // region Fragment Override

    // region createContentView()

    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.list_or_grid_layout, null);

        mRecyclerView = (RecyclerView)content.findViewById(R.id.recyclerView);
        mEmptyView = content.findViewById(R.id.emptyRecyclerView);

        return content;
    }

    // endregion

    // region getState()

    @Override
    public Bundle getState() {
        // Nothing is stored; restoring only changes whether the first load uses the cache.
        Bundle frozen = new Bundle();

        return frozen;
    }

    // endregion

    // region onActivityCreated()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mLoadFromCache = true;
        }

        setHasOptionsMenu(true);
        loadData();
    }
    // endregion

    // region onAttach()
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (activity instanceof ContainerListener) {
            mCallback = (ContainerListener)activity;
        } else {
            // interface must be implemented by the calling activity
            throw new RuntimeException(this.getClass().getSimpleName() + " must be attached to an Activity that implements "
                    + ContainerListener.class.getSimpleName());
        }
    }
    // endregion

    // region onCreateOptionsMenu()

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // endregion

    // region onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh_button) {
            EventBus.getDefault().post(new ResetAlarmEvent());
            mLoadFromCache = false;
            loadData();
        }

        return super.onOptionsItemSelected(item);
    }
    // endregion

    // region onResume()
    @Override
    public void onResume() {
        super.onResume();

        mCallback.setActionBarTitle(getString(R.string.reports), null);
    }
    // endregion

    // region onSaveInstanceState()

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle("state", getState());
    }
    // endregion

    // region OnItemClickListener

    @Override
    public void onClick(int index) {
        // The name falls back to "Unknown" when null or empty. The id is added only when the name
        // is non-null. For example, a name "" yields "Unknown" with the id, while a null name
        // yields "Unknown" and no id.
        final Report adapterItem = mBackingAdapter.getItem(index);
        String name = adapterItem.name;
        if (name == null || name.isEmpty()) {
            name = "Unknown";
        } else if (adapterItem.name != null) {
            name = adapterItem.name;
        }

        final StoredReportFragment.Bundler bundler = new StoredReportFragment.Bundler();
        if (adapterItem.name != null) {
            bundler.withId(adapterItem.objid);
        }

        bundler.withName(name);
        // 2 selects the main content area as navigation target
        PRTGDroid.getInstance().getNavigationService().navigateWithDelay(2, bundler.bundle());
    }

    @Override
    public void onLongClick(int index) {
        // just ignore this
    }

    // endregion

    // endregion
}
