/*
 * Shows one level of a multilevel sensor menu in a RecyclerView and, when an item is tapped, opens
 * either a deeper level of the same menu or a filtered sensor list. The level, group id and title
 * live in mMenuPosition, mId and mName. onActivityCreated reads them from the saved "state" bundle
 * or from the arguments, and getState and Bundler write them under the same "submenu", "groupid"
 * and "name" keys. The level decides where items come from: SensorMenuItems constants filtered by
 * level, groups read from the content provider, the fixed TopTenMenuItems list, or tags and sensor
 * types fetched by a JSONLoader and parsed in onLoadFinished. onClick then packs the next screen's
 * arguments and passes them to the navigation service with a navLevels value of 3 for a sensor
 * list or 5 for another menu level.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.loaders.JSONLoader;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.recyclerview.adapter.RecyclerArrayAdapter;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.ViewUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a view to list available sensor groupings to the user
 */
public class SensorMenuListFragment extends BackstackFragment
        implements LoaderManager.LoaderCallbacks<JSONLoader.JSONLoaderResponse>, OnItemClickListener {
    // Fragment levels
    private static final int LEVEL_TOP = 0;
    /**
     * LEVEL_JSON is used only as a transition target. An item whose transition is LEVEL_JSON opens
     * the sensor list with its filter. No SensorMenuItems constant has it as its own level, so a
     * fragment opened at this level would show an empty static menu.
     */
    private static final int LEVEL_JSON = 1;
    /**
     * LEVEL_TOP and levels 2 to 8 reach the default case in onActivityCreated and are listed by
     * buildStaticMenu from the constants whose level matches.
     */
    private static final int LEVEL_UPTIME_DOWNTIME = 2;
    private static final int LEVEL_CURRENT_STATUS = 3;
    private static final int LEVEL_CURRENT_VALUE = 4;
    private static final int LEVEL_VALUE_FASTEST = 5;
    private static final int LEVEL_VALUE_SLOWEST = 6;
    private static final int LEVEL_VALUE_MOST_USED = 7;
    private static final int LEVEL_VALUE_LEAST_USED = 8;
    /**
     * LEVEL_TAGS and LEVEL_TYPES are the only levels whose items come from the server through the
     * JSON loader rather than from local data.
     */
    private static final int LEVEL_TAGS = 9;
    /**
     * LEVEL_GROUPS can repeat for nested groups, each time with mId set to the group being
     * browsed.
     */
    private static final int LEVEL_GROUPS = 10;
    /**
     * LEVEL_TOP_10 is a group picker. LEVEL_TOP_10_SUBMENU then lists the TopTenMenuItems for the
     * group chosen there.
     */
    private static final int LEVEL_TOP_10 = 11;
    private static final int LEVEL_TOP_10_SUBMENU = 12;
    /**
     * buildStaticMenu hides the only entry leading to LEVEL_TYPES when the account's server fails
     * the version check.
     */
    private static final int LEVEL_TYPES = 13;
    // Activity callback handler
    private ContainerListener mCallback;
    /**
     * Used as the action bar subtitle in onResume. It stays null if the fragment gets neither
     * saved state nor arguments; otherwise it defaults to an empty string.
     */
    private String mName = null;
    // Current fragment levels
    private int mMenuPosition = 0;
    /**
     * Group ID to filter for if we need to create another level of groups
     */
    private int mId = 0;
    /**
     * Both views are set in createContentView and used by every menu builder and loader callback,
     * so none of those may run before it.
     */
    private RecyclerView mRecyclerView;
    private View mEmptyView;

    /**
     * List the stored child groups of the current group.
     */
    private void buildGroupsMenu() {
        // The list holds an optional 'All' entry carrying the current group's own id, followed by
        // the child groups in name order. Each child is read from columns 1 (obj_id) and 2 (name)
        // of the projection in getGroups.
        List<RecyclerArrayAdapter.Item> values = new ArrayList<RecyclerArrayAdapter.Item>();

        // Below the top level (ID 0) offer an 'All' entry for the current group
        if (mId != 0) {
            // onClick recognises this entry because its id equals mId, and opens the sensor list
            // for the whole current group instead of descending further.
            values.add(new SensorMenuJsonItem(mId, "All"));
        }

        // The cursor is read to the end and closed before the adapter is built. A group with no
        // children leaves only 'All', or an empty list at the top level.
        Cursor c = getGroups(mId);

        // Add groups
        while (c.moveToNext()) {
            values.add(new SensorMenuJsonItem(c.getInt(1), c.getString(2)));
        }

        c.close();
        // Passing this as the listener routes taps to onClick, which casts the items back to
        // SensorMenuJsonItem for this level.
        final RecyclerArrayAdapter adapter = new RecyclerArrayAdapter(getActivity(),
                R.layout.json_list_item, R.id.textView, values, this);
        mRecyclerView.setAdapter(adapter);
        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, mEmptyView);
    }

    /**
     * Generate and display static menu for custom queries against the API.
     * Checks the mode to make sure this is a menu item that will be displayed here and then
     * initializes the List Adapter with the data set.
     */
    private void buildStaticMenu() {
        // Get resources for translated strings
        Resources r = getResources();
        // Every constant is translated, not only those shown. Because enum constants are single
        // shared objects, the new label is seen everywhere, and onClick relies on this when it
        // reads getLabel from a tapped item.
        final List<RecyclerArrayAdapter.Item> values = new ArrayList<RecyclerArrayAdapter.Item>();

        // Loop through enum values and build menu
        for (SensorMenuItems item : SensorMenuItems.values()) {
            // Set the translated strings
            item.setTranslation(r);

            // Only show the items that represent what we need to display on this fragment
            if (item.getLevel() == mMenuPosition) {
                // Only show the type menu for servers that are new enough
                if (item.getTransition() == LEVEL_TYPES && !mGlobalAccount.isVersionHighEnough("14.2.12.2097")) {
                    // Skipping the item here keeps the 'by type' entry off the top menu when the
                    // version check fails, so LEVEL_TYPES and its sensor-type query cannot be
                    // reached from this menu.
                    continue;
                }

                // Items keep enum declaration order. For example, at LEVEL_CURRENT_VALUE the list
                // is VALUE_FASTEST, VALUE_SLOWEST, VALUE_MOST_USED, VALUE_LEAST_USED.
                values.add(item);
            }
        }

        final RecyclerArrayAdapter adapter = new RecyclerArrayAdapter(getActivity(),
                R.layout.json_list_item, R.id.textView, values, this);
        mRecyclerView.setAdapter(adapter);
        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, mEmptyView);
    }

    /**
     * Builds the same list as buildGroupsMenu, except that 'All' is added even at the top level
     * (mId 0). In onClick, tapping it there gives item.mObjId == mId (0 == 0), which goes to the
     * Top 10 submenu for group 0.
     */
    private void buildTopTenMenu() {
        List<RecyclerArrayAdapter.Item> values = new ArrayList<RecyclerArrayAdapter.Item>();

        // Add all
        values.add(new SensorMenuJsonItem(mId, "All"));

        // Child groups follow 'All' sorted by name; a group with no children shows only 'All'.
        Cursor c = getGroups(mId);

        // Add groups
        while (c.moveToNext()) {
            values.add(new SensorMenuJsonItem(c.getInt(1), c.getString(2)));
        }

        c.close();
        final RecyclerArrayAdapter adapter = new RecyclerArrayAdapter(getActivity(),
                R.layout.json_list_item, R.id.textView, values, this);
        mRecyclerView.setAdapter(adapter);
        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, mEmptyView);
    }

    /**
     * Returns an open cursor over the children of the object with the given id, limited to the
     * current account, excluding rows whose basetype is 2, and sorted by name. Callers must close
     * it. The columns are _id, obj_id and name in that order, which callers read by index 1 and 2.
     */
    private Cursor getGroups(final int id) {
        String[] projection = {"_id", "obj_id", "name"};
        String selection = "account_id = ? AND basetype != ?";
        String[] selectionArgs = {String.valueOf(mGlobalAccount.mId),
                String.valueOf(2)};
        String sortOrder = "name ASC";

        // The parent id goes into the URI path rather than the selection, so appending 5 asks the
        // provider for the children of object 5.
        return getActivity().getContentResolver().query(
                ContentUris.withAppendedId(PRTGContentProvider.PGD_PARENT_OBJECT_URI, id),
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * Inflates the list layout without a parent and keeps the RecyclerView and its empty-state
     * view for the builders to fill later. No data is loaded here.
     */
    @Override
    public View createContentView(LayoutInflater inflater, Bundle bundle) {
        View root = inflater.inflate(R.layout.list_or_grid_layout, null);
        mRecyclerView = root.findViewById(R.id.recyclerView);
        mEmptyView = root.findViewById(R.id.emptyRecyclerView);

        return root;
    }

    /**
     * Packs the three fields under the keys that Bundler writes and onActivityCreated reads, so a
     * restored fragment rebuilds the same level for the same group.
     */
    @Override
    public Bundle getState() {
        Bundle saveState = new Bundle();
        saveState.putInt("submenu", mMenuPosition);
        saveState.putInt("groupid", mId);
        saveState.putString("name", mName);
        return saveState;
    }

    /**
     * Restores the level, group and name, then picks the builder for that level. Saved state takes
     * precedence over the arguments.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b;
        // Restore last state for checked position and filter
        if (savedInstanceState != null) {
            // Reads the bundle that onSaveInstanceState stored under "state". If that key is
            // absent, b is null and the field defaults are kept.
            b = savedInstanceState.getBundle("state");
        } else {
            // Or take the arguments passed
            b = getArguments();
        }

        if (b != null) {
            // Missing keys fall back to the top menu, group 0 and an empty name. For example,
            // arguments from a static transition carry no groupid, so mId becomes 0.
            mMenuPosition = b.getInt("submenu", LEVEL_TOP);
            mId = b.getInt("groupid", 0);
            mName = b.getString("name", "");
        }

        // Menu creation, as this fragment can be used to build a multilevel menu
        // Need to decide on the right menu for the information the user has passed to the fragment.
        switch (mMenuPosition) {
            // restartLoader discards any earlier loader with id 0 and starts a new one, so tags
            // and types are fetched again each time. onCreateLoader reads mMenuPosition to pick
            // the query, which is why the field is set above first.
            case LEVEL_TYPES:
            case LEVEL_TAGS:
                // Have to fetch JSON from API, init loader, and send to loader for processing
                getLoaderManager().restartLoader(0, null, this);
                break;
            case LEVEL_GROUPS:
                // Use saved sensor groups to build menu
                buildGroupsMenu();
                break;
            case LEVEL_TOP_10:
                // Choose the group for the top ten lists
                buildTopTenMenu();
                break;
            case LEVEL_TOP_10_SUBMENU:
                // The Top 10 list is fixed and needs neither the database nor the server. mId, the
                // group chosen one level up, is applied only when an entry is tapped.
                List<RecyclerArrayAdapter.Item> values = new ArrayList<>();
                Collections.addAll(values, TopTenMenuItems.values());
                RecyclerArrayAdapter adapter = new RecyclerArrayAdapter(getActivity(),
                        R.layout.json_list_item, R.id.textView, values, this);
                mRecyclerView.setAdapter(adapter);
                ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, mEmptyView);
                break;
            // Every other level, LEVEL_TOP included, is built from SensorMenuItems.
            default:
                buildStaticMenu();
                break;
        }
    }

    /**
     * The host activity must implement ContainerListener. Otherwise attaching fails at once with a
     * RuntimeException, rather than later in onResume where mCallback sets the title.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ContainerListener) {
            mCallback = (ContainerListener) context;
        } else {
            throw new RuntimeException(getClass().getSimpleName()
                    + " must be attached to an Activity that implements "
                    + ContainerListener.class.getSimpleName());
        }
    }

    /**
     * Builds the arguments for the next screen from the tapped item and the current level, then
     * navigates. Each cast depends on which builder filled the adapter at that level.
     */
    @Override
    public void onClick(int position) {
        Bundle b;

        RecyclerArrayAdapter adapter = (RecyclerArrayAdapter) mRecyclerView.getAdapter();
        // 3 is kept whenever the target is a sensor list built by SensorsListFragment.Bundler.
        // Every branch that opens another level of this menu through Bundler sets 5.
        int navLevels = 3;

        if(mMenuPosition == LEVEL_TAGS || mMenuPosition == LEVEL_TYPES) {
            // Display group of filtered sensors
            String filter = null;
            // For tags the item's name is the tag itself, so tag pingsensor gives
            // "&filter_tags=@tag(pingsensor)". For types the filter uses the JSON key saved by
            // onLoadFinished, and the name serves only as the title.
            SensorMenuJsonItem item = (SensorMenuJsonItem) adapter.getItem(position);

            switch (mMenuPosition) {
                case LEVEL_TAGS:
                    // Display sensors filtered by tag
                    filter = String.format("&filter_tags=@tag(%s)", item.mName);
                    break;
                case LEVEL_TYPES:
                    // Display sensors filtered by type
                    filter = String.format("&filter_type=%s", item.mFilter);
                    break;
            }

            // Tag and type lists are not tied to a group, so the id is -1, the same value that
            // static sensor-list items pass.
            b = new SensorsListFragment.Bundler().withId(-1)
                    .withFilter(filter)
                    .withName(item.mName).bundle();
        } else if(mMenuPosition == LEVEL_GROUPS) {
            // Open the sensor list for 'All' or a group without sub groups, otherwise show its sub groups
            SensorMenuJsonItem item = (SensorMenuJsonItem) adapter.getItem(position);

            // Counts the tapped group's children to decide whether another level exists. The
            // cursor is closed right away because only the count is needed.
            Cursor c = getGroups(item.mObjId);
            int count = c.getCount();
            c.close();

            // Example: in group 5, 'All' has id 5 == mId and opens the sensors of group 5. A child
            // group 8 with no children opens the sensors of group 8. A child with children reopens
            // this fragment at LEVEL_GROUPS for group 8, whose list then starts with an 'All' for
            // 8.
            if(item.mObjId == mId || count == 0) {
                // The user selected all, or they have selected an actual group
                b = new SensorsListFragment.Bundler().withName(item.mName)
                        .withId(item.mObjId).bundle();
            } else {
                // Need to display groups so build menu
                b = new Bundler().withName(item.mName).withMenuPosition(LEVEL_GROUPS)
                        .withGroupId(item.mObjId).bundle();
                navLevels = 5;
            }
        } else if(mMenuPosition == LEVEL_TOP_10) {
            // Go deeper while the group has sub groups, otherwise show the top ten lists for it
            SensorMenuJsonItem item = (SensorMenuJsonItem) adapter.getItem(position);

            Cursor c = getGroups(item.mObjId);
            int count = c.getCount();
            c.close();

            // Both outcomes carry the group's id and name and differ only in the next level, so
            // the Top 10 lists are scoped to the group chosen last.
            Bundler bundler = new Bundler().withName(item.mName).withGroupId(item.mObjId);
            if (item.mObjId == mId || count == 0) {
                // User intentionally selected all, or was a group with no sub groups
                bundler.withMenuPosition(LEVEL_TOP_10_SUBMENU);
            } else {
                // Display sub groups
                bundler.withMenuPosition(LEVEL_TOP_10);
            }
            b = bundler.bundle();
            // Both branches reopen this fragment, hence 5.
            navLevels = 5;
        } else if(mMenuPosition == LEVEL_TOP_10_SUBMENU) {
            // Can do this without calling JSON, ID selectable, filter = enum
            TopTenMenuItems item = (TopTenMenuItems) adapter.getItem(position);

            // mId is the group chosen in the Top 10 group menu, or 0 when 'All' was picked at the
            // top level. The title is the entry's literal label.
            b = new SensorsListFragment.Bundler().withId(mId).withName(item.toString())
                    .withFilter(item.getFilter()).bundle();
        } else {
            // Static menu item
            SensorMenuItems i = (SensorMenuItems) adapter.getItem(position);

            // Static items lead either to another static level, with no group id, or, when the
            // transition is LEVEL_JSON, straight to a sensor list with the item's filter. For
            // example, TOP_FAVES opens the list with "&filter_favorite=1", and TOP_BY_STATUS opens
            // the status menu at level 3.
            if (i.getTransition() != LEVEL_JSON) {
                // Dealing with static menu
                b = new Bundler().withName(i.getLabel())
                        .withMenuPosition(i.getTransition()).bundle();
                navLevels = 5;
            } else {
                // Otherwise go to sensor list
                b = new SensorsListFragment.Bundler().withName(i.getLabel())
                        .withId(-1).withFilter(i.getFilter()).bundle();
            }
        }

        PRTGDroid.getInstance().getNavigationService().navigateWithDelay(navLevels, b);
    }

    /**
     * Hides the list while the request runs; onLoadFinished shows it again only on success. The
     * loader id and args are ignored. The query comes from the inherited core API object for the
     * current level and stays empty for any other level.
     */
    @Override
    public Loader<JSONLoader.JSONLoaderResponse> onCreateLoader(int id, Bundle args) {
        mRecyclerView.setVisibility(View.GONE);
        String query = "";

        switch (mMenuPosition) {
            case LEVEL_TYPES:
                query = mCoreAPI.getSensorTypes();
                break;
            case LEVEL_TAGS:
                query = mCoreAPI.getUsertags();
                break;
            default:
                // Default just return empty query
                break;
        }

        // The application object is cast to PRTGDroid, so this cast fails unless the app's
        // Application class is PRTGDroid.
        return new JSONLoader(getActivity(), (PRTGDroid) getActivity().getApplication(), query);
    }

    /**
     * Turns the first result of the response into menu items for the current level and replaces
     * the adapter. A null response, or one flagged with an exception, only shows a toast, and the
     * list stays hidden from onCreateLoader.
     */
    @Override
    public void onLoadFinished(Loader<JSONLoader.JSONLoaderResponse> loader,
                               JSONLoader.JSONLoaderResponse data) {
        // Ensure that the JSON is not null and has not thrown an exception.
        if (data != null && !data.hasException) {
            List<RecyclerArrayAdapter.Item> values = new ArrayList<RecyclerArrayAdapter.Item>();
            JsonArray array ;

            // Parse result
            switch (mMenuPosition) {
                case LEVEL_TAGS:
                    // Tags arrive as an array of strings under "tags", and each string becomes the
                    // label and the tag. The id slot holds the LEVEL_TAGS constant rather than an
                    // object id, and onClick never reads it for tags.
                    array = data.results.get(0).getAsJsonArray("tags");

                    for (int i = 0; i < array.size(); i++) {
                        values.add(new SensorMenuJsonItem(LEVEL_TAGS, array.get(i).getAsString()));
                    }
                    break;
                case LEVEL_TYPES:
                    // Each element of "types" is an object whose entries map a type key to a
                    // display name. For example, {"ping":"Ping"} yields the label Ping with filter
                    // key ping, and one object can add several items.
                    array = data.results.get(0).getAsJsonArray("types");

                    for (int i = 0; i < array.size(); i++) {
                        Set<Map.Entry<String, JsonElement>> type = array.get(i).getAsJsonObject().entrySet();

                        for (Map.Entry<String, JsonElement> entry : type) {
                            values.add(new SensorMenuJsonItem(LEVEL_TYPES, entry.getValue().getAsString(), entry.getKey()));
                        }
                    }
                    break;
                default:
                    // Default just return empty values
                    break;
            }

            // An empty array yields an empty adapter, which is still set and made visible.
            RecyclerArrayAdapter adapter = new RecyclerArrayAdapter(getActivity(),
                    R.layout.json_list_item, R.id.textView, values, this);

            // Update the list view
            mRecyclerView.setAdapter(adapter);
            ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, mEmptyView);
            // Undoes the GONE set in onCreateLoader.
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getActivity(), "Something has gone horribly wrong!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The built items keep no reference to the loader's data beyond the strings already copied
     * out, so nothing is cleared here.
     */
    @Override
    public void onLoaderReset(Loader<JSONLoader.JSONLoaderResponse> loader) {

    }

    /**
     * Long presses have no action in this menu.
     */
    @Override
    public void onLongClick(int position) {

    }

    /**
     * Sets the title on every resume, so returning from a deeper level restores this level's
     * subtitle. mName may be empty or null depending on how the fragment was started.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set title
        mCallback.setActionBarTitle(getString(R.string.sensors), mName);
    }

    /**
     * Nests getState under "state", the key onActivityCreated looks for.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save this fragment's state back to the outState Bundle
        outState.putBundle("state", getState());
    }

    /**
     * The Top 10 lists, each mapping a label to a sensor list filter.
     */
    public enum TopTenMenuItems implements RecyclerArrayAdapter.Item {
        /**
         * Each entry pairs a fixed English label with a sensor list filter. Every filter sorts by
         * one field, repeats the same status filters and ends with count=10, and paired entries
         * differ mainly in a '-' prefix on the sort field.
         */
        BEST_UPTIME("Best Uptime (% Availability)", "&sortby=uptime&filter_uptime=@above(0)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        WORST_DOWNTIME("Worst Downtime (% Availability)", "&sortby=downtime&filter_downtime=@above(0)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        FASTEST_PING("Fastest Ping", "&sortby=lastvalue&filter_tags=@tag(pingsensor)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        SLOWEST_PING("Slowest Ping", "&sortby=-lastvalue&filter_tags=@tag(pingsensor)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        LOWEST_BANDWIDTH("Lowest Bandwidth Usage", "&sortby=lastvalue&filter_tags=@tag(bandwidthsensor)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        HIGHEST_BANDWIDTH("Highest Bandwidth Usage", "&sortby=-lastvalue&filter_tags=@tag(bandwidthsensor)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        FASTEST_WEBSITE("Fastest Website", "&sortby=lastvalue&filter_tags=@tag(httpsensor)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        SLOWEST_WEBSITE("Slowest Website", "&sortby=-lastvalue&filter_tags=@tag(httpsensor)&filter_status=3&filter_lastvalue=@above(0)&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        LEAST_USED_CPU("Least Used CPU", "&sortby=lastvalue&filter_tags=@tag(cpuloadsensor)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        MOST_USED_CPU("Most Used CPU", "&sortby=-lastvalue&filter_tags=@tag(cpuloadsensor)&filter_status=3&filter_lastvalue=@above(0)&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        MOST_DISK_SPACE("Most Available Disk Space", "&sortby=-lastvalue&filter_tags=@tag(diskspacesensor)&filter_status=3&filter_lastvalue=@below(10100)&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        LEAST_DISK_SPACE("Least Available Disk Space", "&sortby=lastvalue&filter_tags=@tag(diskspacesensor)&filter_status=3&filter_lastvalue=@below(10100)&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        MOST_MEMORY("Most Available Memory", "&sortby=-lastvalue&filter_tags=@tag(memorysensor)&filter_status=3&filter_lastvalue=@below(10100)&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        LEAST_MEMORY("Least Available Memory", "&sortby=lastvalue&filter_tags=@tag(memorysensor)&filter_status=3&filter_lastvalue=@below(10100)&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        LONGEST_UPTIME("Longest System Uptime", "&sortby=-lastvalue&filter_type=snmpuptime&filter_type=wmiuptime&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10"),
        SHORTEST_UPTIME("Shortest System Uptime", "&sortby=lastvalue&filter_type=snmpuptime&filter_type=wmiuptime&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=5&filter_status=10&count=10");

        /**
         * mLabel is both the displayed text and, through toString, the sensor list title set in
         * onClick.
         */
        private final String mLabel;
        private final String mFilter;

        TopTenMenuItems(String defString, String filter) {
            mLabel = defString;
            mFilter = filter;
        }

        public String getFilter() {
            return mFilter;
        }

        @Override
        public String getString() {
            return mLabel;
        }

        /**
         * Returns -1 because the labels are literal strings with no resource id.
         */
        @Override
        public int getStringRes() {
            return -1;
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    /**
     * Used as an item for groups as the values have to be queried from the DB
     */
    public static class SensorMenuJsonItem implements RecyclerArrayAdapter.Item {
        /**
         * Holds a group's object id in the group menus, but the LEVEL_TAGS or LEVEL_TYPES constant
         * for items built from JSON, so its meaning depends on the level that built the item.
         */
        private int mObjId;
        /**
         * mFilter is set only by the three-argument constructor, which is used for sensor types;
         * it is null otherwise.
         */
        private String mName, mFilter;

        public SensorMenuJsonItem(int id, String name) {
            mObjId = id;
            mName = name;
        }

        public SensorMenuJsonItem(int id, String name, String filter) {
            mObjId = id;
            mName = name;
            mFilter = filter;
        }

        public String getFilter() {
            return mFilter;
        }

        @Override
        public String getString() {
            return mName;
        }

        @Override
        public int getStringRes() {
            return -1;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * How the sensors will be grouped in the various menus
     */
    public enum SensorMenuItems implements RecyclerArrayAdapter.Item {
        /**
         * Each constant names its label resource, the level whose menu lists it, the level a tap
         * leads to, and a filter read only when that target is LEVEL_JSON. For example,
         * TOP_BY_VALUE (0 to 4) opens VALUE_FASTEST and its siblings, VALUE_FASTEST (4 to 5) opens
         * the VALUE_FASTEST_* items, and those (5 to LEVEL_JSON) open a sorted sensor list.
         * TOP_ALL passes an empty filter.
         */
        TOP_ALL(R.string.menu_item_all, LEVEL_TOP, LEVEL_JSON, ""),
        TOP_FAVES(R.string.sensor_menu_item_favorite_sensors, LEVEL_TOP, LEVEL_JSON, "&filter_favorite=1"),
        /**
         * Entries whose transition is not LEVEL_JSON keep an empty filter, since onClick reads the
         * filter only for LEVEL_JSON transitions.
         */
        TOP_10(R.string.sensor_menu_item_top_ten_lists, LEVEL_TOP, LEVEL_TOP_10, ""),
        TOP_BY_VALUE(R.string.sensor_menu_item_by_current_value, LEVEL_TOP, LEVEL_CURRENT_VALUE, ""),
        TOP_BY_STATUS(R.string.sensor_menu_item_by_current_status, LEVEL_TOP, LEVEL_CURRENT_STATUS, ""),
        TOP_BY_UPTIME(R.string.sensor_menu_item_by_uptime_downtime, LEVEL_TOP, LEVEL_UPTIME_DOWNTIME, ""),
        TOP_GROUPS(R.string.sensor_menu_item_by_group, LEVEL_TOP, LEVEL_GROUPS, ""),
        TOP_BY_TYPE(R.string.sensor_menu_item_by_type, LEVEL_TOP, LEVEL_TYPES, ""),
        TOP_BY_TAG(R.string.sensor_menu_item_by_tag, LEVEL_TOP, LEVEL_TAGS, ""),
        /**
         * 2nd level menu items below
         */
        // Top value fastest
        VALUE_FASTEST(R.string.sensor_menu_current_value_fastest, LEVEL_CURRENT_VALUE, LEVEL_VALUE_FASTEST, ""),
        // Top value slowest
        VALUE_SLOWEST(R.string.sensor_menu_current_value_slowest, LEVEL_CURRENT_VALUE, LEVEL_VALUE_SLOWEST, ""),
        // Top value most used
        VALUE_MOST_USED(R.string.sensor_menu_current_value_most_used, LEVEL_CURRENT_VALUE, LEVEL_VALUE_MOST_USED, ""),
        // Top value least used
        VALUE_LEAST_USED(R.string.sensor_menu_current_value_least_used, LEVEL_CURRENT_VALUE, LEVEL_VALUE_LEAST_USED, ""),
        /**
         * 3rd level menu items below
         */
        // Value fastest ping
        VALUE_FASTEST_PING(R.string.sensor_menu_value_ping, LEVEL_VALUE_FASTEST, LEVEL_JSON, "&sortby=lastvalue&filter_type=ping&display=101&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Value fastest port
        VALUE_FASTEST_PORT(R.string.sensor_menu_value_port, LEVEL_VALUE_FASTEST, LEVEL_JSON, "&sortby=lastvalue&filter_type=port&display=102&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Value fastest webpage
        VALUE_FASTEST_WEBPAGE(R.string.sensor_menu_value_webpages, LEVEL_VALUE_FASTEST, LEVEL_JSON, "&sortby=lastvalue&filter_tags=@tag(httpsensor)&display=103&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Value fastest mail
        VALUE_FASTEST_MAIL(R.string.sensor_menu_value_mail, LEVEL_VALUE_FASTEST, LEVEL_JSON, "&sortby=lastvalue&filter_type=pop3&filter_type=imap&filter_type=smtp&display=104&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Value fastest FTP
        VALUE_FASTEST_FTP(R.string.sensor_menu_value_ftp, LEVEL_VALUE_FASTEST, LEVEL_JSON, "&sortby=lastvalue&filter_type=ftp&display=105&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Value slowest ping
        VALUE_SLOWEST_PING(R.string.sensor_menu_value_ping, LEVEL_VALUE_SLOWEST, LEVEL_JSON, "&sortby=-lastvalue&filter_type=ping&display=101&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Value slowest port
        VALUE_SLOWEST_PORT(R.string.sensor_menu_value_port, LEVEL_VALUE_SLOWEST, LEVEL_JSON, "&sortby=-lastvalue&filter_type=port&display=102&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Value slowest webpage
        VALUE_SLOWEST_WEBPAGE(R.string.sensor_menu_value_webpages, LEVEL_VALUE_SLOWEST, LEVEL_JSON, "&sortby=-lastvalue&filter_tags=@tag(httpsensor)&display=103&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Value slowest mail
        VALUE_SLOWEST_MAIL(R.string.sensor_menu_value_mail, LEVEL_VALUE_SLOWEST, LEVEL_JSON, "&sortby=-lastvalue&filter_type=pop3&filter_type=imap&filter_type=smtp&display=104&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Value slowest FTP
        VALUE_SLOWEST_FTP(R.string.sensor_menu_value_ftp, LEVEL_VALUE_SLOWEST, LEVEL_JSON, "&sortby=-lastvalue&filter_type=ftp&display=105&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Most bandwidth
        VALUE_MOST_BANDWIDTH(R.string.sensor_menu_value_bandwidth_sensors, LEVEL_VALUE_MOST_USED, LEVEL_JSON, "&sortby=-lastvalue&filter_tags=@tag(bandwidthsensor)&display=306&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Most CPU
        VALUE_MOST_CPU(R.string.sensor_menu_value_cpus, LEVEL_VALUE_MOST_USED, LEVEL_JSON, "&sortby=-lastvalue&filter_tags=@tag(cpuloadsensor)&display=307&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Most disk
        VALUE_MOST_DISKS(R.string.sensor_menu_value_disks, LEVEL_VALUE_MOST_USED, LEVEL_JSON, "&sortby=lastvalue&filter_tags=@tag(diskspacesensor)&display=308&filter_lastvalue=@below(10100)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Most memory
        VALUE_MOST_MEMORY(R.string.sensor_menu_value_memory, LEVEL_VALUE_MOST_USED, LEVEL_JSON, "&sortby=lastvalue&filter_tags=@tag(memorysensor)&display=309&filter_lastvalue=@below(10100)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Least bandwidth
        VALUE_LEAST_BANDWIDTH(R.string.sensor_menu_value_bandwidth_sensors, LEVEL_VALUE_LEAST_USED, LEVEL_JSON, "&sortby=lastvalue&filter_tags=@tag(bandwidthsensor)&display=406&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Least CPU
        VALUE_LEAST_CPU(R.string.sensor_menu_value_cpus, LEVEL_VALUE_LEAST_USED, LEVEL_JSON, "&sortby=lastvalue&filter_tags=@tag(cpuloadsensor)&display=307&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Least disks
        VALUE_LEAST_DISKS(R.string.sensor_menu_value_disks, LEVEL_VALUE_LEAST_USED, LEVEL_JSON, "&sortby=-lastvalue&filter_tags=@tag(diskspacesensor)&display=308&filter_lastvalue=@below(10100)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        // Least memory
        VALUE_LEAST_MEMORY(R.string.sensor_menu_value_memory, LEVEL_VALUE_LEAST_USED, LEVEL_JSON, "&sortby=-lastvalue&filter_tags=@tag(memorysensor)&display=309&filter_lastvalue=@below(10100)&filter_status=3&filter_status=13&filter_status=14&filter_status=4&filter_status=10"),
        /**
         * 2nd level menu continued..
         */
        // By status up
        STATUS_UP(R.string.sensor_list_title_up, LEVEL_CURRENT_STATUS, LEVEL_JSON, "&filter_status=3"),
        // By status warning
        STATUS_WARNING(R.string.sensor_list_title_warning, LEVEL_CURRENT_STATUS, LEVEL_JSON, "&filter_status=4"),
        // By status down
        STATUS_DOWN(R.string.sensor_list_title_down, LEVEL_CURRENT_STATUS, LEVEL_JSON, "&filter_status=5"),
        // By status partial down
        STATUS_DOWN_PARTIAL(R.string.sensor_list_title_down_partial, LEVEL_CURRENT_STATUS, LEVEL_JSON, "&filter_status=14"),
        // By status down acknowledged
        STATUS_DOWN_ACK(R.string.sensor_list_title_down_ack, LEVEL_CURRENT_STATUS, LEVEL_JSON, "&filter_status=13"),
        // By status unusual
        STATUS_UNUSUAL(R.string.sensor_list_title_unusual, LEVEL_CURRENT_STATUS, LEVEL_JSON, "&filter_status=10"),
        // By status paused
        STATUS_PAUSED(R.string.sensor_list_title_paused, LEVEL_CURRENT_STATUS, LEVEL_JSON, "&filter_status=7&filter_status=9&filter_status=8&filter_status=12&filter_status=11"),
        // By status unknown
        STATUS_UNKNOWN(R.string.sensor_list_title_unknown, LEVEL_CURRENT_STATUS, LEVEL_JSON, "&filter_status=1&filter_status=2&filter_status=0"),
        /**
         * 2nd level Uptime/downtime items
         */
        BEST_UPTIME(R.string.sensor_menu_best_uptime, LEVEL_UPTIME_DOWNTIME, LEVEL_JSON, "&sortby=uptime"),
        /**
         * The uptime and downtime entries set only a sort order, with no status filter.
         */
        HIGHEST_UPTIME(R.string.sensor_menu_highest_uptime, LEVEL_UPTIME_DOWNTIME, LEVEL_JSON, "&sortby=uptimetime"),
        WORST_DOWNTIME(R.string.sensor_menu_worst_downtime, LEVEL_UPTIME_DOWNTIME, LEVEL_JSON, "&sortby=downtime"),
        HIGHEST_DOWNTIME(R.string.sensor_menu_highest_downtime, LEVEL_UPTIME_DOWNTIME, LEVEL_JSON, "&sortby=downtimetime");

        /**
         * mLabel stays empty until setTranslation runs, which buildStaticMenu does for every
         * constant before any label is shown or read.
         */
        private final int mStringResource;
        private String mLabel;
        private final int mLevel;
        private final int mTransition;
        private String mFilter;

        SensorMenuItems(int stringResource, int level, int transition, String filter) {
            mStringResource = stringResource;
            mLabel = "";

            mLevel = level;
            mTransition = transition;
            mFilter = filter;
        }

        public String getFilter() {
            return mFilter;
        }

        public String getLabel() {
            return mLabel;
        }

        public int getLevel() {
            return mLevel;
        }

        @Override
        public String getString() {
            return mLabel;
        }

        @Override
        public int getStringRes() {
            return mStringResource;
        }

        public int getTransition() {
            return mTransition;
        }

        /**
         * Writes the resolved string into the shared constant, so the most recent Resources passed
         * decides the label seen everywhere.
         */
        public void setTranslation(Resources resource) {
            mLabel = resource.getString(mStringResource);
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    /**
     * Builds arguments for a new instance of this fragment using the keys onActivityCreated reads.
     * Omitted values fall back there to LEVEL_TOP, group 0 and an empty name.
     */
    public static class Bundler {
        private final Bundle mBundle = new Bundle();

        /**
         * Returns the builder's own Bundle rather than a copy, so later with calls on the same
         * Bundler change it too.
         */
        public Bundle bundle() {
            return mBundle;
        }

        public Bundler withGroupId(int groupId) {
            mBundle.putInt("groupid", groupId);
            return this;
        }

        public Bundler withMenuPosition(int position) {
            mBundle.putInt("submenu", position);
            return this;
        }

        public Bundler withName(String name) {
            mBundle.putString("name", name);
            return this;
        }
    }
}
