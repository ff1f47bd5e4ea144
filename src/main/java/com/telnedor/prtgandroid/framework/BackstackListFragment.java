/*
 * Supplies BackstackFragment's content as a RecyclerView list, with a frame that holds an
 * empty-state view. createContentView inflates the list layout. onActivityCreated then inflates
 * the empty view from mEmptyViewId unless setEmptyView already provided one, and places it in the
 * frame. setListAdapter attaches an adapter and passes the list and the empty view to
 * ViewUtilities. Subclasses handle item taps through onClick and onLongClick.
 */
package com.telnedor.prtgandroid.framework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.ViewUtilities;

public abstract class BackstackListFragment extends BackstackFragment implements OnItemClickListener
{
	private RecyclerView.Adapter mListAdapter;
	private FrameLayout mEmptyFrame;
	private View mEmptyView = null;

	/**
	 * Subclasses can change this layout id before onActivityCreated to choose a different empty
	 * view.
	 */
	protected int mEmptyViewId = R.layout.empty_view;
	protected RecyclerView mListView;

	public BackstackListFragment() {}

	@Override
	public View createContentView(LayoutInflater layoutInflater, Bundle savedInstanceState)
	{
		View fragment = layoutInflater.inflate(R.layout.backstack_list_fragment, null);
		mListView = (RecyclerView) fragment.findViewById(R.id.recyclerView);
		mEmptyFrame = (FrameLayout) fragment.findViewById(R.id.emptyRecyclerView);
		return fragment;
	}

	public View getEmptyView()
	{
		return mEmptyView;
	}

	public RecyclerView.Adapter getListAdapter()
	{
		return mListAdapter;
	}

	public RecyclerView getListView()
	{
		return mListView;
	}

	@Override
	public Bundle getState()
	{
		// List screens save no extra state, so this returns null.
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if(mEmptyView == null) mEmptyView = getActivity().getLayoutInflater()
				.inflate(mEmptyViewId, null);
		// A view can have only one parent, so an empty view kept from an earlier view tree is
		// detached before it is added to the new frame.
		if(mEmptyView.getParent() != null) ((ViewGroup) mEmptyView.getParent()).removeView(mEmptyView);
		mEmptyFrame.addView(mEmptyView);
	}

	public abstract void onClick(int position);
	public abstract void onLongClick(int position);

	public void setEmptyView(View emptyView)
	{
		mEmptyView = emptyView;
	}

	/**
	 * mListView is only set by createContentView, so this must not be called before the view
	 * exists. The empty view is passed as it stands, so it may still be null before
	 * onActivityCreated.
	 */
	public void setListAdapter(RecyclerView.Adapter adapter)
	{
		mListAdapter = adapter;
		mListView.setAdapter(mListAdapter);
		ViewUtilities.setupRecyclerView(getActivity(), mListView, mEmptyView, false);
	}

}
