/*
 * Lists libraries by name in a RecyclerView and navigates with a library's object id and name when
 * an entry is clicked. loadNode builds a table query for objects whose parent id is -6 and wraps a
 * single-line adapter in an EndlessAdapter that runs that query. It then attaches the result to
 * the list. The host activity must implement ContainerListener, which sets the action bar title on
 * resume. mLoadFromCache decides whether the EndlessAdapter is asked to use cached data; it is set
 * after a restore and cleared on retry.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.fragments.library.LibraryFragmentImpl;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.Library;
import com.telnedor.prtgandroid.recyclerview.adapter.EndlessAdapter;
import com.telnedor.prtgandroid.recyclerview.adapter.SingleLineListAdapter;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.ViewUtilities;

import java.util.Collection;

/**
 * A fragment that displays Libraries in the Libraries Menu Item.
 */
public class LibraryListFragment extends BackstackFragment implements OnItemClickListener {
    RecyclerView mRecyclerView;

    View mEmptyView;

    private ContainerListener mCallback;

    private SingleLineListAdapter<Library> mBackingAdapter;
    private EndlessAdapter mAdapter;

    private String mName = null;
    private boolean mLoadFromCache = false;

    /**
     * Creates new adapters on every call, so a retry replaces the previous list and runs the query
     * again. Needs the views from createContentView, which is why it runs from onActivityCreated.
     */
    private void loadNode() {
        String[] columns = new String[] {"objid", "name"};
        String sorting = "name";

        // -1 requests all results, -6 is the parent id of the libraries
        String sdbQuery = mCoreAPI.getTable("library",
                columns, -1, "filter_parentid=" + -6, sorting);

        this.mBackingAdapter = new SingleLineListAdapter(R.layout.json_list_item, R.id.textView, this);
        // The anonymous TypeToken keeps the generic Collection<Library> type at runtime, which
        // type erasure would otherwise remove, so rows can be deserialized into Library objects.
        this.mAdapter = new EndlessAdapter<Library>(this.mBackingAdapter, sdbQuery, "library", (PRTGDroid) getActivity().getApplication(), this.mLoadFromCache, new TypeToken<Collection<Library>>(){}.getType());
        this.mRecyclerView.setAdapter(this.mAdapter);

        ViewUtilities.setupRecyclerView(getActivity(), this.mRecyclerView, this.mEmptyView);
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.list_or_grid_layout, null);

        this.mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        this.mEmptyView = v.findViewById(R.id.emptyRecyclerView);

        return v;
    }

    @Override
    public Bundle getState() {
        Bundle state = new Bundle();
        // Always reports load_from_cache as true; onActivityCreated reads nothing from this bundle
        // and only checks whether any saved state exists.
        state.putBoolean("load_from_cache", true);

        return state;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the activity is being restored, load the cached data
        if (savedInstanceState != null) {
            this.mLoadFromCache = true;
        }

        loadNode();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        if (!(context instanceof ContainerListener)) {
            throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity that implements " + ContainerListener.class.getSimpleName());
        }
        // Kept for the title update in onResume; the check above guarantees the cast succeeds.
        this.mCallback = (ContainerListener) context;
    }

    @Override
    public void onClick(int position) {
        // Items are read from the backing adapter, not the EndlessAdapter wrapper, so
        // mBackingAdapter must stay the adapter that loadNode last created.
        Library library = this.mBackingAdapter.getItem(position);

        PRTGDroid.getInstance().getNavigationService()
                .navigateWithDelay(23,
                        new LibraryFragmentImpl.Bundler()
                                .withObjectId(library.objid)
                                .withName(library.name)
                                .bundle());
    }

    @Override
    public void onLongClick(int position) {
    }

    @Override
    public void onResume() {
        super.onResume();

        this.mCallback.setActionBarTitle(getString(R.string.libraries), this.mName);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle("state", getState());
    }

    @Override
    public void retryClicked(boolean markOld) {
        // markOld is only passed on to the superclass; this override just forces a fresh load.
        super.retryClicked(markOld);

        // Reload the data without using the cache
        this.mLoadFromCache = false;
        loadNode();
    }
}
