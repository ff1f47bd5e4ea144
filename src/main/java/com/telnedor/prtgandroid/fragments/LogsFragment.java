/*
 * Lists log messages for one object or for a filter, paging through the server's "messages" table
 * with an EndlessAdapter that wraps a LogsAdapter. The id, filter and title come from the saved
 * "state" bundle or from arguments built with Bundler. loadData turns them into a table request
 * and replaces the list adapter; it runs on creation, refresh and retry. Clicking an entry
 * navigates to a page chosen by the entry's type, and getSubject and getUrl supply the text used
 * for sharing.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.framework.BackstackListFragment;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.LogEntry;
import com.telnedor.prtgandroid.recyclerview.adapter.EndlessAdapter;
import com.telnedor.prtgandroid.recyclerview.adapter.LogsAdapter;
import com.telnedor.prtgandroid.utility.Utilities;

import de.greenrobot.event.EventBus;

import java.util.Collection;

/**
 * Fragment for displaying log messages
 */
public class LogsFragment extends BackstackListFragment
    implements ShareableFragmentInterface
{
    public static class Bundler
    {
        private final Bundle mBundle = new Bundle();

        public Bundle bundle()
        {
            return mBundle;
        }

        public Bundler withFilter(String filter)
        {
            mBundle.putString("filter", filter);

            return this;
        }

        public Bundler withId(int id)
        {
            mBundle.putInt("id", id);

            return this;
        }

        public Bundler withName(String name)
        {
            mBundle.putString("name", name);

            return this;
        }
    }

    // data
    private int mId = 0;
    /**
     * Used only as the action bar subtitle and saved with the state; it is the name given by the
     * menu or the caller.
     */
    private String mDeviceName = "";
    private String mFilter = "";

    /**
     * mAdapter is the list adapter. mBackingAdapter is kept so that onClick can read the LogEntry
     * at a clicked position.
     */
    private EndlessAdapter mAdapter;
    private LogsAdapter mBackingAdapter;
    private ContainerListener mCallback;

    /**
     * Creates a new {@link EndlessAdapter} for the messages table and attaches it to the list.
     */
    private void loadData(boolean doInitial)
    {
        // These are the columns requested for each message. mId and mFilter narrow the rows that
        // the table request returns.
        String[] fields = { "objid", "datetime", "parent", "type",
            "name", "status", "message", "probegroupdevice=treejson",
            "usertime" };
        String table = mCoreAPI.getTable("messages", fields, mId, mFilter == null ? null : mFilter);

        // Every call creates new adapters, so pages loaded earlier are dropped. doInitial is true
        // only from onActivityCreated. The anonymous TypeToken subclass keeps the
        // Collection<LogEntry> type available at runtime for Gson.
        mAdapter = new EndlessAdapter<>(
            mBackingAdapter = new LogsAdapter(getActivity(), this),
            table,
            "messages",
            (PRTGDroid) getActivity().getApplication(),
            doInitial,
            new TypeToken<Collection<LogEntry>>()
            {
            }.getType());

        setListAdapter(mAdapter);
    }

    @Override
    public Bundle getState()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("id", mId);
        bundle.putString("filter", mFilter);
        bundle.putString("name", mDeviceName);

        return bundle;
    }

    @Override
    public String getSubject()
    {
        return getString(R.string.share_subject_logs, mGlobalAccount.mName);
    }

    @Override
    public String getUrl()
    {
        // For example, mId 42 with an empty filter gives the account URI plus "/log.htm?id=42".
        // The -1 sent by the static filter menus leaves the id out.
        String url = mGlobalAccount.getUri() + "/log.htm?";

        if (mId >= 0)
            url += "id=" + mId;

        if (!Utilities.isEmpty(mFilter))
            url += "&" + mFilter;

        return url;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Bundle bundle;

        // This follows the same restore order as LogMenuListFragment: the nested "state" bundle
        // first, then the arguments. Any missing key keeps its field default.
        if (savedInstanceState != null)
            bundle = savedInstanceState.getBundle("state");
        else
            bundle = getArguments();

        if (bundle != null)
        {
            if (bundle.containsKey("id"))
                mId = bundle.getInt("id");

            if (bundle.containsKey("filter"))
                mFilter = bundle.getString("filter");

            if (bundle.containsKey("name"))
                mDeviceName = bundle.getString("name");
        }

        setHasOptionsMenu(true);
        loadData(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (!(context instanceof ContainerListener))
            throw new RuntimeException(getClass().getSimpleName() +
                " must be attached to an Activity that implements " +
                ContainerListener.class.getSimpleName());

        mCallback = (ContainerListener) context;
    }

    @Override
    public void onClick(int position)
    {
        LogEntry entry = mBackingAdapter.getItem(position);

        // Entries with objid -1000 and entries of type "notification" do nothing when clicked.
        if (entry.objid != -1000 &&
            !"notification".equals(entry.type_raw))
        {
            Bundle arguments = new Bundle();
            arguments.putInt("id", entry.objid);
            int page;

            // "probenode" and "group" share page 0 and "device" uses page 3. Any other type,
            // including a null type, goes to page 4.
            if (entry.type_raw != null &&
                (entry.type_raw.equals("probenode") || entry.type_raw.equals("group")))
                page = 0;
            else if (entry.type_raw != null && entry.type_raw.equals("device"))
                page = 3;
            else
                page = 4;

            PRTGDroid.getInstance().getNavigationService().navigateWithDelay(page, arguments);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onLongClick(int position)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_refresh_button)
        {
            // A refresh rebuilds the adapters with doInitial false and posts a ResetAlarmEvent on
            // the default EventBus.
            loadData(false);
            EventBus.getDefault().post(new ResetAlarmEvent());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mCallback.setActionBarTitle(getString(R.string.logs), mDeviceName);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBundle("state", getState());
    }

    @Override
    public void retryClicked(boolean fullReload)
    {
        super.retryClicked(fullReload);
        // After the base class handles the retry, the data is reloaded from the first page by
        // building new adapters.
        loadData(false);
    }
}
