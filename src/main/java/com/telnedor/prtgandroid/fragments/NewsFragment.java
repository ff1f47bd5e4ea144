/*
 * Shows the news rows of NewsContentProvider in a RecyclerView. A CursorLoader started in
 * onActivityCreated queries the provider by ascending _id. Each finished or reset load swaps the
 * adapter's cursor. The adapter reports taps to onClick with the row view. The view's position
 * selects the cursor row, whose link column is opened with ACTION_VIEW. The hosting activity must
 * implement ContainerListener, which gets the action bar title on every resume.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.provider.NewsContentProvider;
import com.telnedor.prtgandroid.recyclerview.adapter.NewsAdapter;
import com.telnedor.prtgandroid.utility.ViewUtilities;

/**
 * Lists the stored news items in feed order. A tap opens the item's link in a browser.
 */
public class NewsFragment extends BackstackFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private ContainerListener mCallback;
    private NewsAdapter mAdapter;
    private RecyclerView mRecyclerView;

    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated with no parent; the view is returned to the caller of createContentView, which
        // attaches it.
        View v = inflater.inflate(R.layout.list_or_grid_layout, null);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // The fragment is passed in as the rows' View.OnClickListener, so row taps arrive in
        // onClick below.
        mAdapter = new NewsAdapter(getActivity(), R.layout.news_list_item, this);
        mRecyclerView.setAdapter(mAdapter);
        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, v.findViewById(R.id.emptyRecyclerView));
        return v;
    }

    @Override
    public Bundle getState() {
        // The rows are read from the provider again, so no state is kept.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader here. initLoader reuses an existing loader with that id,
        // for example after a configuration change, instead of starting a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing at attach means mCallback is set before onResume uses it.
        if (!(context instanceof ContainerListener)) {
            throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity that implements "
                    + ContainerListener.class.getSimpleName());
        }
        mCallback = (ContainerListener) context;
    }

    @Override
    public void onClick(View view) {
        // The tapped view's adapter position selects the cursor row.
        Cursor c = mAdapter.getItemAtPosition(mRecyclerView.getChildAdapterPosition(view));
        // link must stay in the projection of onCreateLoader; otherwise getColumnIndex returns -1
        // here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(c.getColumnIndex("link"))));
        // Checking for a handler first avoids starting an intent that no activity can handle.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
            startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is the whole projection; onClick reads link from it.
        String[] columns = {"_id", "title", "description", "link", "pub_date"};
        // No selection or arguments, so every stored item is returned, lowest _id first.
        return new CursorLoader(getActivity(), NewsContentProvider.NEWS_URI, columns, null, null, "_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each delivery from the loader, including a re-delivery after the provider's data
        // changes, replaces the rows shown.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops the loader's cursor before the loader closes it.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume, because another screen may have changed the title meanwhile.
        // The second argument, null here, is where SensorsListFragment passes an object name.
        mCallback.setActionBarTitle(getString(R.string.news), null);
    }
}
