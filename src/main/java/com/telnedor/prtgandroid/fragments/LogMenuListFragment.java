/*
 * Shows a hierarchy of log filter menus and, on each choice, opens either a deeper menu as a new
 * instance of this fragment or the log list. The level to show (mMenuPosition), the group id and
 * the title come from the saved "state" bundle or from arguments built with Bundler.
 * onActivityCreated then builds the menu either from LogMenuItems or from group rows read through
 * the content provider. Each static item has a level it is listed on and a transition: LEVEL_JSON
 * opens the log with the item's filter, and any other transition opens that menu level. getState
 * writes the same keys Bundler uses, so restored state and fresh arguments go through the same
 * reading code.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.recyclerview.adapter.RecyclerArrayAdapter;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.ViewUtilities;

import java.util.ArrayList;

/**
 * Fragment for choosing a log filter.
 */
public class LogMenuListFragment extends BackstackFragment
    implements OnItemClickListener
{
    /**
     * Builds the arguments that onActivityCreated reads; its keys match the ones getState writes,
     * so either source restores the same fields.
     */
    public static class Bundler
    {
        private final Bundle mBundle = new Bundle();

        public Bundle bundle()
        {
            return mBundle;
        }

        public Bundler withGroupId(int id)
        {
            mBundle.putInt("groupid", id);

            return this;
        }

        public Bundler withName(String name)
        {
            mBundle.putString("name", name);

            return this;
        }

        /**
         * The id should be one of the LEVEL_ constants; onActivityCreated uses it to choose
         * between the static menu and the group menu.
         */
        public Bundler withSubmenu(int id)
        {
            mBundle.putInt("submenu", id);

            return this;
        }
    }

    /**
     * Menu items presented to the user for choosing a log filter this enum represents the hierarchy, translation and id of the menu structure
     */
    public enum LogMenuItems implements RecyclerArrayAdapter.Item
    {
        /* String res ID, level, transition, filter */
        ALL(R.string.menu_item_all, LEVEL_TOP, LEVEL_JSON, ""),
        /**
         * BY_GROUP leads to LEVEL_GROUP, which no constant is listed on, so that level is built
         * from provider rows in buildGroupsMenu instead of from this enum.
         */
        BY_GROUP(R.string.logs_menu_item_by_group, LEVEL_TOP, LEVEL_GROUP, ""),
        STATUS_CHANGES(R.string.logs_menu_item_status_changes, LEVEL_TOP, LEVEL_STATUS_CHANGES, ""),
        SYSTEM_EVENTS(R.string.logs_menu_item_system_events, LEVEL_TOP, LEVEL_SYSTEM_EVENTS, ""),

        /**
         * Items from here to ACKNOWLEDGED are listed on the status-changes level, and each one
         * opens the log with its filter string, which LogsFragment receives through withFilter.
         */
        UP(R.string.logs_menu_status_changes_up, LEVEL_STATUS_CHANGES, LEVEL_JSON, "&filter_status=607"),
        DOWN(R.string.logs_menu_status_changes_down, LEVEL_STATUS_CHANGES, LEVEL_JSON, "&filter_status=608&filter_status=620"),
        UP_DOWN(R.string.logs_menu_status_changes_up_and_down, LEVEL_STATUS_CHANGES, LEVEL_JSON, "&filter_status=608&filter_status=607&filter_status=620"),
        WARNING(R.string.logs_menu_status_changes_warning, LEVEL_STATUS_CHANGES, LEVEL_JSON, "&filter_status=609"),
        UNUSUAL(R.string.logs_menu_status_changes_unusual, LEVEL_STATUS_CHANGES, LEVEL_JSON, "&filter_status=610"),
        PAUSED_RESUMED(R.string.logs_menu_status_changes_paused_resumed, LEVEL_STATUS_CHANGES, LEVEL_JSON, "&filter_status=602&filter_status=603&filter_status=604&filter_status=605&filter_status=606"),
        ACKNOWLEDGED(R.string.logs_menu_status_changes_acknowledged_alarms, LEVEL_STATUS_CHANGES, LEVEL_JSON, "&filter_status=619"),

        /**
         * The items from here to the end are listed on the system-events level, and like the
         * status items they lead straight to the log with their own filter string.
         */
        PROBE_RELATED(R.string.logs_menu_system_events_probe_related, LEVEL_SYSTEM_EVENTS, LEVEL_JSON, "&filter_status=701&filter_status=612&filter_status=613&filter_status=614&filter_status=4&filter_status=5&filter_status=12&filter_status=10"),
        CLUSTER_RELATED(R.string.logs_menu_system_events_cluster_related, LEVEL_SYSTEM_EVENTS, LEVEL_JSON, "&filter_status=851&filter_status=852&filter_status=853&filter_status=854&filter_status=855&filter_status=856&filter_status=857&filter_status=858&filter_status=859"),
        AUTO_DISCOVERY(R.string.logs_menu_system_events_auto_discovery, LEVEL_SYSTEM_EVENTS, LEVEL_JSON, "&filter_status=801&filter_status=802&filter_status=803&filter_status=804&filter_status=805"),
        NOTIFICATIONS(R.string.logs_menu_system_events_notifications, LEVEL_SYSTEM_EVENTS, LEVEL_JSON, "&filter_status=13&filter_status=14"),
        STATUS_MESSAGES(R.string.logs_menu_system_events_status_messages, LEVEL_SYSTEM_EVENTS, LEVEL_JSON, "&filter_status=1&filter_status=2&filter_status=3&filter_status=6&filter_status=7&filter_status=8&filter_status=9&filter_status=10&filter_status=11");

        private int mLevel;
        private int mStringResource;
        private int mTransition;
        private String mFilter;
        /**
         * Stays empty until setTranslatedString runs, and buildStaticMenu calls that only for the
         * items it lists. Enum constants are single instances, so a label set once is seen by
         * every later use of that constant, including getLabel in onClick.
         */
        private String mLabel = "";

        LogMenuItems(int resource, int level, int transition, String filter)
        {
            mStringResource = resource;
            mLevel = level;
            mTransition = transition;
            mFilter = filter;
        }

        public String getFilter()
        {
            return mFilter;
        }

        public String getLabel()
        {
            return mLabel;
        }

        public int getLevel()
        {
            return mLevel;
        }

        @Override
        public String getString()
        {
            return null;
        }

        @Override
        public int getStringRes()
        {
            return mStringResource;
        }

        public int getTransition()
        {
            return mTransition;
        }

        /**
         * Needs a Resources instance, so the label is filled in while the menu is built rather
         * than in the enum constructor.
         */
        public void setTranslatedString(Resources res)
        {
            mLabel = res.getString(mStringResource);
        }

        @Override
        public String toString()
        {
            return mLabel;
        }
    }

    /**
     * Group menu item presented to the user for choosing a log filter
     */
    public static class LogMenuJsonItem implements RecyclerArrayAdapter.Item
    {
        /**
         * The object id is used twice in onClick: to count the object's children and as the id
         * handed to the log or the next menu.
         */
        private String mNameString;
        private int mName = -1;
        private int mObjId;

        public LogMenuJsonItem(int id, String name)
        {
            mObjId = id;
            mNameString = name;
        }

        @Override
        public String getString()
        {
            return mNameString;
        }

        @Override
        public int getStringRes()
        {
            return mName;
        }
    }

    /**
     * No constant is listed on LEVEL_JSON. It only appears as a transition and means that a click
     * opens the log instead of another menu.
     */
    private static final int LEVEL_TOP = 0;
    private static final int LEVEL_JSON = 1;
    private static final int LEVEL_GROUP = 2;
    private static final int LEVEL_STATUS_CHANGES = 3;
    private static final int LEVEL_SYSTEM_EVENTS = 4;
    private ContainerListener mCallback;
    /**
     * The parent object whose children the group menu lists. It stays 0 unless a bundle supplies
     * "groupid", and the static path never sets it.
     */
    private int mId;
    private String mName;
    /**
     * Starts at LEVEL_TOP and is replaced by "submenu" from the state or the arguments;
     * onActivityCreated and onClick both branch on it.
     */
    private int mMenuPosition;
    private RecyclerView mRecyclerView;
    private View mEmptyView;

    public LogMenuListFragment()
    {
        mMenuPosition = LEVEL_TOP;
        mId = 0;
        mName = null;
    }

    /**
     * Lists the children of mId sorted by name. When mId is not 0, an "All" entry carrying mId
     * itself comes first; onClick recognises that entry because its id equals mId. The cursor is
     * closed once its rows are copied, so the adapter holds only the plain list.
     */
    private void buildGroupsMenu()
    {
        ArrayList<RecyclerArrayAdapter.Item> menuItems = new ArrayList<>();

        if (mId != 0)
            menuItems.add(new LogMenuJsonItem(mId, "All"));

        Cursor cursor = getGroups(mId);

        while (cursor.moveToNext())
            menuItems.add(new LogMenuJsonItem(cursor.getInt(1), cursor.getString(2)));

        cursor.close();

        RecyclerArrayAdapter adapter = new RecyclerArrayAdapter<>(
            getActivity(), R.layout.json_list_item, R.id.textView, menuItems, this);
        mRecyclerView.setAdapter(adapter);
        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, mEmptyView);
    }

    /**
     * Keeps, in declaration order, every constant whose level equals mMenuPosition. For example,
     * level 3 yields UP through ACKNOWLEDGED, seven items. A level that no constant uses gives an
     * empty list, which setupRecyclerView receives along with the empty view.
     */
    private void buildStaticMenu()
    {
        ArrayList<RecyclerArrayAdapter.Item> menuItems = new ArrayList<>();
        Resources res = getResources();

        for (LogMenuItems item : LogMenuItems.values())
            if (item.getLevel() == mMenuPosition)
            {
                item.setTranslatedString(res);
                menuItems.add(item);
            }

        RecyclerArrayAdapter adapter = new RecyclerArrayAdapter<>(
            getActivity(), R.layout.json_list_item, R.id.textView, menuItems, this);
        mRecyclerView.setAdapter(adapter);
        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, mEmptyView);
    }

    /**
     * Queries the children of id by appending it to the parent-object URI, limited to the current
     * account and excluding rows with basetype 2. Callers read column 1 as obj_id and column 2 as
     * name, and they must close the cursor.
     */
    private Cursor getGroups(int id)
    {
        String[] projection = { "_id", "obj_id", "name" };

        String[] selectionArgs =
        {
            String.valueOf(mGlobalAccount.mId),
            String.valueOf(2)
        };

        return getActivity().getContentResolver().query(
            ContentUris.withAppendedId(PRTGContentProvider.PGD_PARENT_OBJECT_URI, id), projection,
            "account_id = ? AND basetype != ?",
            selectionArgs, "name ASC");
    }

    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.list_or_grid_layout, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mEmptyView = view.findViewById(R.id.emptyRecyclerView);

        return view;
    }

    @Override
    public Bundle getState()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("submenu", mMenuPosition);
        bundle.putInt("groupid", mId);
        bundle.putString("name", mName);

        return bundle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle;

        // The nested "state" bundle is written by onSaveInstanceState. Keys missing from the
        // chosen bundle leave the constructor defaults in place.
        if (savedInstanceState != null)
            bundle = savedInstanceState.getBundle("state");
        else
            bundle = getArguments();

        if (bundle != null)
        {
            if (bundle.containsKey("submenu"))
                mMenuPosition = bundle.getInt("submenu");

            if (bundle.containsKey("groupid"))
                mId = bundle.getInt("groupid");

            if (bundle.containsKey("name"))
                mName = bundle.getString("name");
        }

        // Any level other than LEVEL_GROUP is built from the enum.
        if (mMenuPosition != LEVEL_GROUP)
            buildStaticMenu();
        else
            buildGroupsMenu();
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        if (!(activity instanceof ContainerListener))
            throw new RuntimeException(getClass().getSimpleName() +
                " must be attached to an Activity that implements " +
                ContainerListener.class.getSimpleName());

        mCallback = (ContainerListener) activity;
    }

    @Override
    public void onClick(int position)
    {
        RecyclerArrayAdapter adapter = (RecyclerArrayAdapter) mRecyclerView.getAdapter();
        int sub = mMenuPosition;
        RecyclerArrayAdapter.Item item = (RecyclerArrayAdapter.Item) adapter.getItem(position);
        // The adapter was filled by the builder that matches the current level, so on LEVEL_GROUP
        // every item is a LogMenuJsonItem and elsewhere every item is a LogMenuItems, which keeps
        // the casts below valid.
        boolean isGroup = (sub == LEVEL_GROUP);

        if (isGroup)
        {
            LogMenuJsonItem groupItem = (LogMenuJsonItem) item;
            // Uses the same query that would build the clicked group's own menu; only the row
            // count is needed to decide whether to descend.
            Cursor cursor = getGroups(groupItem.mObjId);
            int childCount = cursor.getCount();
            cursor.close();

            // groups without subgroups (or the "All" entry) open the log directly
            if (groupItem.mObjId == mId || childCount == 0)
            {
                Bundle arguments = new LogsFragment.Bundler()
                    .withId(groupItem.mObjId)
                    .withName(groupItem.getString()).bundle();
                arguments.putInt("id", groupItem.mObjId);
                PRTGDroid.getInstance().getNavigationService().navigateWithDelay(7, arguments);
            }
            else
            {
                // The 2 passed to withSubmenu equals LEVEL_GROUP, so the next instance builds the
                // group menu for the clicked object and shows its name as the subtitle.
                Bundle arguments = new LogMenuListFragment.Bundler()
                    .withName(groupItem.getString())
                    .withGroupId(groupItem.mObjId)
                    .withSubmenu(2).bundle();
                PRTGDroid.getInstance().getNavigationService().navigateWithDelay(6, arguments);
            }
        }
        else
        {
            LogMenuItems logItem = (LogMenuItems) item;

            if (logItem.getTransition() == LEVEL_JSON)
            {
                // The id is -1, and LogsFragment.getUrl adds an id only when it is 0 or more, so
                // the log is limited by the filter alone; ALL passes an empty filter.
                Bundle arguments = new LogsFragment.Bundler()
                    .withId(-1)
                    .withName(logItem.getLabel())
                    .withFilter(logItem.getFilter()).bundle();
                PRTGDroid.getInstance().getNavigationService().navigateWithDelay(7, arguments);
            }
            else
            {
                // No group id is passed, so the next instance keeps mId 0 and builds its static
                // level from the clicked item's transition.
                Bundle arguments = new LogMenuListFragment.Bundler()
                    .withName(logItem.getLabel())
                    .withSubmenu(logItem.getTransition()).bundle();
                arguments.putInt("submenu", logItem.getTransition());
                PRTGDroid.getInstance().getNavigationService().navigateWithDelay(6, arguments);
            }
        }
    }

    @Override
    public void onLongClick(int position)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The subtitle is the name passed down by the parent menu's click; at the top level it is
        // null.
        mCallback.setActionBarTitle(getString(R.string.logs), mName);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Nested under "state" so that onActivityCreated can tell restored state apart from the
        // arguments.
        outState.putBundle("state", getState());
    }
}
