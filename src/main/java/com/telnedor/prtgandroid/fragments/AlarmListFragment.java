/*
 * Shows a fixed menu of four alarm lists: all, errors, warnings and unusual. Tapping one builds a
 * Bundle holding a name and a status filter query, then hands it to the hosting activity through
 * ContainerListener.objectSelected. The host activity must implement ContainerListener; onAttach
 * enforces this. The list view comes from createContentView and gets its adapter in
 * onActivityCreated.
 */
package com.telnedor.prtgandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.recyclerview.adapter.RecyclerArrayAdapter;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.wrappers.ViewUtilities;

import java.util.ArrayList;

public class AlarmListFragment extends BackstackFragment implements OnItemClickListener {
	/**
	 * Menu ids carried by each PRTGAlarm and matched in handleClick; they are not list positions.
	 */
	public static final int ALARM_LIST_ALL = 1;
	public static final int ALARM_LIST_ERRORS = 2;
	public static final int ALARM_LIST_WARNINGS = 3;
	public static final int ALARM_LIST_UNUSUALS = 4;
	private RecyclerArrayAdapter<PRTGAlarm> mAdapter;
	private ContainerListener mCallback;
	private RecyclerView mRecyclerView;

	/**
	 * One menu entry; toString returns the label, which the array adapter shows in each row.
	 */
	private static class PRTGAlarm {
		private int mId;
		private String mName;

		public PRTGAlarm( int Id, String Name ) {
			mId = Id;
			mName = Name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );

		try {
			// Fails fast if the host cannot receive the selection callbacks.
			mCallback = (ContainerListener)activity;
		}
		catch( ClassCastException e ) {
			throw new ClassCastException( activity.toString() + " must implement OnSelectedListener" );
		}
	}

    @Override
    public Bundle getState() {
        return null;
    }

    @Override
	public void onResume() {
		super.onResume();
		mCallback.setActionBarTitle( getString( R.string.alarms ), null );
	}

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle  savedInstanceState) {
        View v = inflater.inflate( R.layout.list_or_grid_layout, null );
        mRecyclerView = (RecyclerView) v.findViewById( R.id.recyclerView );

        return v;
    }

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		// Built in the same order as the ids, so position 0 is all alarms and position 3 is
		// unusual.
		final ArrayList<PRTGAlarm> items = new ArrayList<PRTGAlarm>();
		items.add( new PRTGAlarm( ALARM_LIST_ALL, getString( R.string.alarm_list_menu_all_alarms ) ) );
		items.add( new PRTGAlarm( ALARM_LIST_ERRORS, getString( R.string.alarm_list_menu_error_alarms ) ) );
		items.add( new PRTGAlarm( ALARM_LIST_WARNINGS, getString( R.string.alarm_list_menu_warning_alarms ) ) );
		items.add( new PRTGAlarm( ALARM_LIST_UNUSUALS, getString( R.string.alarm_list_menu_unusual_alarms ) ) );

		mAdapter = new RecyclerArrayAdapter<PRTGAlarm>( getActivity(), R.layout.json_list_item, R.id.textView, items, this );
		mRecyclerView.setAdapter( mAdapter );

		ViewUtilities.setupRecyclerView( getActivity(), mRecyclerView, null );
	}

	public void handleClick( PRTGAlarm item ) {
		Bundle data = new Bundle();
		// Every entry sends tag 4 and id -1 with its label as the name, so entries differ only in
		// their filter.
		data.putInt( "tag", 4 );
		data.putInt( "id", -1 );
		data.putString( "name", item.mName );

		// These indices specify exactly which types of alerts we want to show
		switch( item.mId ) {
			// The all-alarms query is the union of the status values used by the other three
			// entries.
			case ALARM_LIST_ALL:
				data.putString( "filter", "&filter_status=5&filter_status=4&filter_status=10&filter_status=13&filter_status=14" );
				break;
			case ALARM_LIST_ERRORS:
				data.putString( "filter", "&filter_status=5&filter_status=13&filter_status=14" );
				break;
			case ALARM_LIST_WARNINGS:
				data.putString( "filter", "&filter_status=4" );
				break;
			case ALARM_LIST_UNUSUALS:
				data.putString( "filter", "&filter_status=10" );
				break;
		}

		// An mId outside the four constants reaches here with no "filter" key.
		mCallback.objectSelected( data );

	}

	@Override
	public void onClick( int position ) {
		PRTGAlarm item = mAdapter.getItem( position );
		handleClick( item );
	}

	@Override
	public void onLongClick( int position ) {

	}
}
