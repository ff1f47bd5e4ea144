/*
 * Shows one level of a library tree as a list and slides between levels. Two RecyclerViews with
 * their own adapters take turns: setItems fills the hidden one and slides it in while the visible
 * one slides out, and an empty view stands in when a level has no children. The presenter supplies
 * items and the title, and the fragment forwards clicks, back presses, menu events and saved state
 * to it. The host activity must implement ContainerListener, which sets the action bar title.
 * mActiveAdapter records which adapter holds the items currently shown, so click positions resolve
 * against the right list.
 */
package com.telnedor.prtgandroid.fragments.library;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.easyandroidanimations.library.SlideInAnimation;
import com.easyandroidanimations.library.SlideOutAnimation;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.fragments.library.di.DaggerLibraryComponent;
import com.telnedor.prtgandroid.fragments.library.di.LibraryComponent;
import com.telnedor.prtgandroid.framework.BaseFragmentImpl;
import com.telnedor.prtgandroid.interfaces.BackPressedListener;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.LibraryNode;
import com.telnedor.prtgandroid.recyclerview.adapter.LibraryAdapter;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.utility.ViewUtilities;

import java.util.List;

public class LibraryFragmentImpl extends BaseFragmentImpl<LibraryComponent, LibraryPresenter> implements LibraryFragment, BackPressedListener, OnItemClickListener {
	private RecyclerView mRecyclerView;
	private RecyclerView mRecyclerView2;
	private View mEmptyView;
	private ProgressBar mProgressBar;
	private LibraryAdapter mLibraryAdapter;
	private LibraryAdapter mLibraryAdapter2;
	private LibraryAdapter mActiveAdapter;
	private String mTitle;
	private ContainerListener mCallback;

	@Override
	public View createContentView(final LayoutInflater inflater, final Bundle savedInstanceState) {
		// After recreation, the presenter's own saved bundle (id, name and current position)
		// replaces the launch arguments, so the same level reopens.
		final Bundle arguments = (savedInstanceState != null) ? savedInstanceState.getBundle("state") : getArguments();

		View rootView = inflater.inflate(R.layout.library, null, false);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView1);
		mRecyclerView2 = (RecyclerView) rootView.findViewById(R.id.recyclerView2);
		mEmptyView = rootView.findViewById(R.id.emptyRecyclerView);

		mLibraryAdapter = new LibraryAdapter(getActivity(), this);
		mRecyclerView.setAdapter(mLibraryAdapter);

		mLibraryAdapter2 = new LibraryAdapter(getActivity(), this);
		mRecyclerView2.setAdapter(mLibraryAdapter2);

		ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, null, false);
		ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView2, null, false);

		// The presenter's onCreate throws if this bundle is null or lacks an id.
		mPresenter.onCreate(arguments);

		return rootView;
	}

	@Override
	public Bundle getState() {
		final Bundle state = new Bundle();
		// With no presenter, the saved bundle stays empty.
		if (mPresenter != null)
			mPresenter.onSaveInstanceState(state);
		return state;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		Utilities.sendAnalyticScreen("Library Details");
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching fails at once otherwise, because onResume needs mCallback to set the action
		// bar title.
		if (context instanceof ContainerListener) {
			mCallback = (ContainerListener) context;
		} else
			throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity that implements " + ContainerListener.class.getSimpleName());
	}

	@Override
	public boolean onBackPressed() {
		return mPresenter != null && mPresenter.onBackPressed();
	}

	@Override
	public void onClick(int position) {
		// The position indexes the adapter most recently filled by setItems, which is the list now
		// on screen.
		final LibraryNode node = mActiveAdapter.getItem(position);
		if (mPresenter != null)
			mPresenter.onClick(node);
	}

	@Override
	public LibraryComponent onCreateNonConfigurationComponent() {
		return DaggerLibraryComponent.builder().build();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		mPresenter.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onLongClick(int position) {
		// Inop
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The presenter handles refresh; super's result is returned whether or not the item
		// matched.
		mPresenter.onOptionsItemSelected(item);

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mTitle comes from the presenter through setTitle and is shown next to the library label.
		mCallback.setActionBarTitle(getString(R.string.library), mTitle);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "state", the key createContentView reads back on recreation.
		outState.putBundle("state", getState());
	}

	/**
	 * Replaces the contents of mActiveAdapter, so callers must pick the target adapter first; a
	 * null list leaves it empty.
	 */
	private void setupAdapter(final List<LibraryNode> items) {
		mActiveAdapter.clearItems();
		if (items != null) {
			mActiveAdapter.appendItems(items);
		}
		mActiveAdapter.notifyDataSetChanged();
	}

	@Override
	public void setItems(final List<LibraryNode> items, final int swapDirection) {
		// A null list and a zero-size list are both treated as empty.
		final boolean empty = items == null || items.size() == 0;
		// These directions apply to a RIGHT swap; a LEFT swap exchanges them below (in 2, out 1).
		int inDirection = 1;
		int outDirection = 2;

		// While loading, or when NONE is requested, the first list is always used and the second
		// is hidden, which resets the alternation between the two lists.
		if (mProgressBar.getVisibility() == View.VISIBLE || swapDirection == SWAP_DIRECTION_NONE) {
			// transition from loading state to either list in mRecyclerView or from "empty" to anything
			mActiveAdapter = mLibraryAdapter;
			setupAdapter(items);

			mProgressBar.setVisibility(View.GONE);
			if (empty) {
				mRecyclerView.setVisibility(View.INVISIBLE);
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mRecyclerView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
			}
			mRecyclerView2.setVisibility(View.INVISIBLE);
			return;
		}

		// during an actual animation we have THREE possible start states:
		// a) mRecyclerView is visible
		// b) mRecyclerView2 is visible
		// c) mEmptyView is visible

		View fadeOut;
		View fadeIn;
		// The hidden list gets the new items; if they are empty, the empty view slides in instead,
		// and the newly chosen adapter is simply cleared.
		if (mRecyclerView.getVisibility() == View.VISIBLE) {
			fadeOut = mRecyclerView;
			fadeIn = empty ? mEmptyView : mRecyclerView2;
			mActiveAdapter = mLibraryAdapter2;
		} else if (mRecyclerView2.getVisibility() == View.VISIBLE) {
			fadeOut = mRecyclerView2;
			fadeIn = empty ? mEmptyView : mRecyclerView;
			mActiveAdapter = mLibraryAdapter;
		} else if (mEmptyView.getVisibility() == View.VISIBLE) {
			// From the empty view only a non-empty list may follow; an empty one throws.
			if (empty)
				throw new RuntimeException("A library should not have successive empty views.");
			fadeOut = mEmptyView;
			fadeIn = mRecyclerView;
			// Keeps the second list hidden, so after the empty view the first list is the one that
			// alternates next.
			mRecyclerView2.setVisibility(View.INVISIBLE);
			mActiveAdapter = mLibraryAdapter;
		} else {
			// Having none of the three views visible is treated as an error.
			throw new RuntimeException("Invalid library state");
		}

		setupAdapter(items);

		if (swapDirection == SWAP_DIRECTION_LEFT) {
			inDirection = 2;
			outDirection = 1;
		}

		// Both animations start together and last 300 ms, the same as the presenter's click delay.
		new SlideInAnimation(fadeIn).setDirection(inDirection).setDuration(300).animate();
		new SlideOutAnimation(fadeOut).setDirection(outDirection).setDuration(300).animate();
	}

	@Override
	public void setTitle(String title) {
		mTitle = title;
	}

	@Override
	public void startLoading() {
		// Hiding everything but the progress bar makes the next setItems take the non-animated
		// path.
		mRecyclerView.setVisibility(View.INVISIBLE);
		mRecyclerView2.setVisibility(View.INVISIBLE);
		mEmptyView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds launch arguments: "id" is required by the presenter's onCreate, and "name" becomes
	 * the screen title.
	 */
	public static class Bundler {
		private final Bundle mBundle = new Bundle();

		public Bundle bundle() {
			return mBundle;
		}

		public Bundler withName(final String name) {
			mBundle.putString("name", name);
			return this;
		}

		public Bundler withObjectId(final int id) {
			mBundle.putInt("id", id);
			return this;
		}
	}
}
