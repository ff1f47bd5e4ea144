/*
 * Shows a fixed menu of alarm categories in a RecyclerView and forwards taps to an injected
 * presenter. createContentView injects the presenter through the Dagger component before inflating
 * the layout. onActivityCreated then calls the presenter's onCreate, which calls setItems back to
 * build the adapter. onClick reads from that adapter, so setItems must have run before any tap.
 */
package com.telnedor.prtgandroid.fragments.alarmlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.fragments.alarmlist.di.AlarmListComponent;
import com.telnedor.prtgandroid.fragments.alarmlist.di.DaggerAlarmListComponent;
import com.telnedor.prtgandroid.framework.BaseFragmentImpl;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.recyclerview.adapter.RecyclerArrayAdapter;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.ViewUtilities;

import java.util.List;

import javax.inject.Inject;

public class AlarmListFragmentImpl extends BaseFragmentImpl<AlarmListComponent, AlarmListPresenter> implements OnItemClickListener, AlarmListFragment {

    private RecyclerView mRecyclerView;
    private RecyclerArrayAdapter<AlarmListItem> mAdapter;
    private ContainerListener mCallback;

    @Inject AlarmListPresenter mPresenter;

    @Override
	public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {

        // Injection has to happen here, because mPresenter is used in onActivityCreated.
        getComponent().inject(this);

        View root = inflater.inflate(R.layout.list_or_grid_layout, null);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        return root;
	}

    @Override
    public Bundle getState() {
        // No state is saved for this screen; the items are rebuilt by the presenter.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Called after super so the view exists; the presenter fills the list at once through
        // setItems.
        mPresenter.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (!(context instanceof ContainerListener)) {
            throw new RuntimeException(
                    getClass().getSimpleName()
                            + " must be attached to an Activity that implements "
                            + ContainerListener.class.getSimpleName());
        }
        mCallback = (ContainerListener) context;
    }

    @Override
    public void onClick(int position) {

        final AlarmListItem item = mAdapter.getItem(position);
        // The activity is passed as the Context the presenter needs for string lookup.
        mPresenter.onClick(getActivity(), item);
    }

    @Override
    public AlarmListComponent onCreateNonConfigurationComponent() {
        // Builds the component with no modules set on the builder.
        return DaggerAlarmListComponent.builder().build();
    }

    @Override
	public void onLongClick(int position) {

	}

    @Override
    public void onResume() {

        super.onResume();

        // Set title
        mCallback.setActionBarTitle(getString(R.string.alarms), null);
    }

    @Override
    public void setItems(List<AlarmListItem> items) {

        // A new adapter is built on each call. Rows show the item text in R.id.textView, and taps
        // come back to onClick through this fragment.
        mAdapter = new RecyclerArrayAdapter<>(getActivity(), R.layout.json_list_item, R.id.textView, items, this);
        mRecyclerView.setAdapter(mAdapter);
        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, null);
    }

}
