/*
 * Shows sensors, or library objects, in a paged list. An EndlessAdapter fetches a table URL built
 * by the CoreAPI and parses rows with SensorJsonDeserializer. Settings come from a Bundler-built
 * arguments Bundle or, after recreation, from the "state" Bundle that onSaveInstanceState stores
 * from getState; both use the same keys. onActivityCreated applies them and loads with the cache
 * allowed. Refresh and retry load again without it, each time building a new pair of adapters. A
 * tap hands the sensor to the navigation service.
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
import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;
import com.telnedor.prtgandroid.framework.BackstackListFragment;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.recyclerview.adapter.EndlessAdapter;
import com.telnedor.prtgandroid.recyclerview.adapter.RecyclerSensorListAdapter;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.SensorJsonDeserializer;

import de.greenrobot.event.EventBus;

import java.util.Collection;

/**
 * Lists the sensors below one object (or below all, with id -1) that match the filter, page by
 * page. A tap opens the sensor.
 */
public class SensorsListFragment extends BackstackListFragment {

    /**
     * Argument builder; the keys match getState and onActivityCreated.
     */
    public static class Bundler {
        /**
         * Each Bundler holds one Bundle, and bundle() returns that same object. Later calls
         * therefore still change a bundle already returned.
         */
        private final Bundle mBundle = new Bundle();

        public Bundle bundle() {
            return mBundle;
        }

        public Bundler withFilter(String filter) {
            mBundle.putString("filter", filter);
            return this;
        }

        public Bundler withId(int id) {
            mBundle.putInt("id", id);
            return this;
        }

        public Bundler withName(String name) {
            mBundle.putString("name", name);
            return this;
        }

        /**
         * If the key is absent, the field default false applies.
         */
        public Bundler showHeader(boolean showHeader) {
            mBundle.putBoolean("show_header", showHeader);
            return this;
        }

        /**
         * Takes an ordinal of SortItems.
         */
        public Bundler withSortOrder(int sortOrder) {
            mBundle.putInt("sort_order", sortOrder);
            return this;
        }

        /**
         * Only ever stores true; without this call the key is absent and loadData requests the
         * sensors table.
         */
        public Bundler useLibobjects() {
            mBundle.putBoolean("libobjects", true);
            return this;
        }
    }

    /**
     * -1 is passed unchanged to getTable as the parent id.
     */
    private int mId = -1;
    /**
     * Used only as the action bar subtitle in onResume.
     */
    private String mName = "";
    private String mFilter = "";
    private boolean mShowHeader = false;
    private boolean mUseLibobjects = false;
    /**
     * An index into SortItems.values(), or -1 for the table's default order.
     */
    private int mSortItemIndex = -1;

    private RecyclerSensorListAdapter mBackingAdapter;
    private ContainerListener mCallback;

    private void loadData(boolean loadFromCache) {
        // The same name picks the table in the URL and is handed to EndlessAdapter as its content
        // key.
        final String content = mUseLibobjects ? "libobjects" : "sensors";
        final String[] columns = {"objid", "name", "probe", "group", "device", "sensor", "status",
                "message", "lastvalue", "probegroupdevice=treejson"};
        // With mSortItemIndex 0 the URL is built with STATUS_UP's "-status" as the sort argument.
        // With -1 the overload without sorting is used.
        final String url = mSortItemIndex < 0 ? mCoreAPI.getTable(content, columns, mId, mFilter)
                : mCoreAPI.getTable(content, columns, mId, mFilter, SortItems.values()[mSortItemIndex].getFilter());

        // With a header the list belongs to one object, so the rows leave out probe, group and
        // device.
        mBackingAdapter = new RecyclerSensorListAdapter(getActivity(),
                Utilities.getIconDirectory(getActivity(), mGlobalAccount.mId).getAbsolutePath(), this, mShowHeader);
        // The endless adapter wraps mBackingAdapter. onClick reads sensors from the backing
        // adapter by position, so the two are always replaced together.
        EndlessAdapter<Sensor> adapter = new EndlessAdapter<>(mBackingAdapter, url, content,
                (PRTGDroid) getActivity().getApplication(), loadFromCache,
                new TypeToken<Collection<Sensor>>() {
                }.getType());
        // The TypeToken above gives Gson the collection type to parse, and this deserializer
        // builds each Sensor in it.
        adapter.setDeserializer(Sensor.class, new SensorJsonDeserializer());
        // Each call installs a fresh pair of adapters, replacing the list shown before.
        setListAdapter(adapter);
    }

    @Override
    public Bundle getState() {
        // The keys match Bundler's, so the same Bundle shape serves as arguments and as saved
        // state.
        Bundle bundle = new Bundle();
        bundle.putInt("id", mId);
        bundle.putString("name", mName);
        bundle.putString("filter", mFilter);
        bundle.putBoolean("show_header", mShowHeader);
        bundle.putBoolean("libobjects", mUseLibobjects);
        // The index is stored, not the enum, and -1 survives the round trip as the default order.
        bundle.putInt("sort_order", mSortItemIndex);
        return bundle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments. Keys that are absent keep the field
        // defaults.
        Bundle bundle = savedInstanceState != null ? savedInstanceState.getBundle("state") : getArguments();

        // With no saved state and no arguments, or saved state without a "state" entry, every
        // field keeps its default. The defaults are parent -1, an empty filter, no header, the
        // sensors table and the default order.
        if (bundle != null) {
            mId = bundle.getInt("id", mId);
            mName = bundle.getString("name", mName);
            mFilter = bundle.getString("filter", mFilter);
            mShowHeader = bundle.getBoolean("show_header", mShowHeader);
            mUseLibobjects = bundle.getBoolean("libobjects", mUseLibobjects);
            mSortItemIndex = bundle.getInt("sort_order", mSortItemIndex);
        }

        // Without this, onCreateOptionsMenu is not called and the refresh button never appears.
        setHasOptionsMenu(true);
        // The superclass adds the empty view first, so the list shows it when a load finds no rows.
        super.onActivityCreated(savedInstanceState);
        // Only this first load may use cached data; refresh and retry pass false.
        loadData(true);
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
    public void onClick(int position) {
        // Positions refer to the backing adapter, which holds the loaded sensors.
        Sensor sensor = mBackingAdapter.getItem(position);
        // Both the sensor id and the Sensor object go into the bundle built by
        // SensorFragmentImpl.Bundler.
        Bundle bundle = new SensorFragmentImpl.Bundler().withId(sensor.objid).withSensor(sensor).bundle();
        // Navigation goes through the app-wide navigation service with a delay, not through a
        // fragment transaction here.
        PRTGDroid.getInstance().getNavigationService().navigateWithDelay(4, bundle);
    }

    @Override
    public void onLongClick(int position) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the refresh button whose id onOptionsItemSelected checks.
        inflater.inflate(R.menu.refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh_button) {
            // A manual refresh skips the cache and posts a ResetAlarmEvent on the default EventBus
            // to any subscribers.
            loadData(false);
            EventBus.getDefault().post(new ResetAlarmEvent());
        }
        // The superclass still sees every item, including refresh, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mName, from arguments or saved state, becomes the subtitle; it is empty by default.
        mCallback.setActionBarTitle(getString(R.string.sensors), mName);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "state", the key onActivityCreated reads first.
        outState.putBundle("state", getState());
    }

    @Override
    public void retryClicked(boolean fullReload) {
        // The superclass handles its part of the retry first. The data is then fetched again
        // without the cache, whatever fullReload says.
        super.retryClicked(fullReload);
        loadData(false);
    }

    /**
     * withSortOrder and the sort_order key carry the constant's ordinal, so the order of constants
     * must stay fixed.
     */
    public enum SortItems {
        /**
         * The filter is appended after "&sortby=".
         */
        STATUS_UP("-status");

        private final String mFilter;

        SortItems(String filter) {
            mFilter = filter;
        }

        public String getFilter() {
            // The value is used as is, including its leading minus.
            return mFilter;
        }
    }
}
