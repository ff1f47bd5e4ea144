/*
 * List-based BackstackFragment that supplies a ListView as its content and forwards item clicks to
 * onListItemClick. setListAdapter and getListAdapter mimic ListFragment's accessors. After the
 * activity is created, an empty view inflated from mEmptyViewId is added beside the list, so the
 * list shows it whenever the adapter has no rows.
 */
package com.telnedor.prtgandroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telnedor.prtgandroid.R;

public class BackstackListFragment extends BackstackFragment {
	protected ListView mListView;
	/**
	 * Subclasses can change this layout before onActivityCreated runs, where it is inflated.
	 */
	protected int mEmptyViewId = R.layout.empty_view;
	private ListAdapter mListAdapter;

    @Override
    public Bundle getState() {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.backstack_list_fragment, null );
        mListView = (ListView) v.findViewById( R.id.listView );
        // Forwards clicks to the overridable onListItemClick with the ListFragment argument order.
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick( (ListView)parent, view, position, id );
            }
        });

        return v;
    }

    /**
     * Needs mListView, so call it only after createContentView has run.
     */
    protected void setListAdapter(ListAdapter adapter) {
        mListAdapter = adapter;
        mListView.setAdapter(adapter);
    }

    protected ListAdapter getListAdapter() {
        return mListAdapter;
    }

    protected ListView getListView() {
        return mListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Added to the list's parent with full-size layout params so it can fill the space when
        // the list is empty.
        View emptyView = getActivity().getLayoutInflater().inflate(mEmptyViewId, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT );
        ((ViewGroup) getListView().getParent()).addView(emptyView, lp);
        getListView().setEmptyView(emptyView);
    }

    /**
     * Does nothing by default; subclasses override it to handle taps.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {}
}
