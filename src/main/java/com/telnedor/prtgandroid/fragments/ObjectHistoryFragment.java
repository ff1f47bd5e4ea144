/*
 * Shows the change history of one monitored object as a list, and lets the user re-sort it or
 * refresh it. The object id, its display name and the chosen sort are read in onActivityCreated,
 * either from the saved "state" bundle or from the arguments built with Bundler. loadData turns
 * them into a "history" table request and installs a fresh EndlessAdapter over an
 * ObjectHistoryAdapter as the list adapter. The first load may come from cache. Refresh, retry and
 * a confirmed sort dialog reload from the network. getState writes the same keys back so the
 * fragment can be rebuilt after recreation.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.framework.BackstackListFragment;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.ObjectHistoryEntry;
import com.telnedor.prtgandroid.recyclerview.adapter.EndlessAdapter;
import com.telnedor.prtgandroid.recyclerview.adapter.ObjectHistoryAdapter;

import de.greenrobot.event.EventBus;

import java.util.Collection;

public class ObjectHistoryFragment extends BackstackListFragment {

    // region Inner Types

    public static class Bundler {
        // <editor-fold desc="Members">

        private final Bundle mBundle;

        // </editor-fold>

        // <editor-fold desc="Constructor">

        public Bundler() {
            // The keys written here, "id" and "name", are the ones onActivityCreated looks for, so
            // renaming one side means the fragment silently keeps its defaults.
            mBundle = new Bundle();
        }

        // </editor-fold>

        // <editor-fold desc="bundle()">

        public Bundle bundle() { return mBundle; }

        // </editor-fold>

        // <editor-fold desc="withId()">

        public Bundler withId(int value) {
            mBundle.putInt("id", value);
            return this;
        }

        // </editor-fold>

        // <editor-fold desc="withName()">

        public Bundler withName(String value) {
            mBundle.putString("name", value);
            return this;
        }

        // </editor-fold>
    }

    // regionend

    // region Members

    private EndlessAdapter mAdapter;
    /**
     * Replaced on every loadData call together with mAdapter, so it always belongs to the adapter
     * currently shown.
     */
    private ObjectHistoryAdapter mBackingAdapter;
    /**
     * Defaults that stay in effect when the incoming bundle lacks the matching key.
     */
    private int mId = 0;
    private String mObjectName = "";

    private ContainerListener mCallback = null;
    /**
     * Holds an ordinal of SortItems, not a position in some other list; it is saved as
     * "sort_order" and used both to build the request and to preselect the dialog entry.
     */
    private int mSortItemIndex = SortItems.DATE_UP.ordinal();

    // regionend

    // region Methods

    // region loadData()

    private void loadData(boolean loadFromCache) {
        // For example, the default index 1 (DATE_UP) gives "&sortby=-datetime".
        final String sortParameter = "&sortby=" + String.valueOf(SortItems.values()[mSortItemIndex].getFilter());
        final String[] neededParams = new String[]{"datetime", "user", "message"};
        final String urlString = mCoreAPI.getTable("history", neededParams, mId, sortParameter);
        mBackingAdapter = new ObjectHistoryAdapter();
        final ObjectHistoryAdapter objectHistoryAdapter = mBackingAdapter;
        // Each call builds a new adapter pair, so rows loaded earlier are dropped rather than
        // merged. loadFromCache picks cached or fresh data, and the TypeToken gives Gson the
        // generic Collection<ObjectHistoryEntry> type, which a plain class literal cannot express.
        mAdapter = new EndlessAdapter<ObjectHistoryEntry>(objectHistoryAdapter, urlString, "history", (PRTGDroid)getActivity().getApplication(), loadFromCache, new TypeToken<Collection<ObjectHistoryEntry>>(){}.getType() );
        setListAdapter(mAdapter);
    }

    // </editor-fold>

    // <editor-fold desc="showSortDialog()">

    private void showSortDialog() {
        // Entries are placed by ordinal, so a dialog position equals a SortItems ordinal, which is
        // what mSortItemIndex stores.
        final CharSequence[] items = new CharSequence[SortItems.size];

        for (SortItems item : SortItems.values()) {
            items[item.ordinal()] = getString(item.getStringResourceId());
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.menu_sort);
        // Tapping an entry only moves the radio selection; nothing is applied until the positive
        // button is pressed.
        builder.setSingleChoiceItems(items, mSortItemIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.menu_sort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog dialog = (AlertDialog)dialogInterface;
                if (dialog != null) {
                    // The checked position is taken as the new ordinal, and the list is reloaded
                    // from the network with the new sort.
                    mSortItemIndex = dialog.getListView().getCheckedItemPosition();
                    loadData(false);
                }
            }
        });
        builder.show();
    }

    // </editor-fold>

    // endregion

    // region Fragment Override

    // <editor-fold desc="onAttach()">
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Once this passes, mCallback is set, which onResume depends on when it sets the title.
        if (activity instanceof ContainerListener) {
            mCallback = (ContainerListener)activity;
        } else {
            // interface must be implemented by the calling activity
            throw new RuntimeException(this.getClass().getSimpleName() + " must be attached to an Activity that implements "
                    + ContainerListener.class.getSimpleName());
        }
    }

    // </editor-fold>

    // <editor-fold desc="getState()">

    @Override
    public Bundle getState() {
        // Uses the same "id" and "name" keys as Bundler, plus "sort_order", so one reader in
        // onActivityCreated handles both saved state and arguments.
        Bundle frozen = new Bundle();
        frozen.putInt("id", mId);
        frozen.putString("name", mObjectName);
        frozen.putInt("sort_order", mSortItemIndex);

        return frozen;
    }

    // </editor-fold>

    // <editor-fold desc="onActivityCreated()">

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle bundle;

        // onSaveInstanceState nests getState under "state"; on first creation the Bundler
        // arguments are used instead.
        if (savedInstanceState != null) {
            bundle = savedInstanceState.getBundle("state");
        } else {
            bundle = getArguments();
        }

        if (bundle != null) {
            if (bundle.containsKey("id")) {
                mId = bundle.getInt("id");
            }
            if (bundle.containsKey("name")) {
                mObjectName = bundle.getString("name");
            }
            if (bundle.containsKey("sort_order")) {
                mSortItemIndex = bundle.getInt("sort_order");
            }
        }

        setHasOptionsMenu(true);

        // Only this initial load may be served from cache; every later reload passes false.
        loadData(true);

        super.onActivityCreated(savedInstanceState);
    }

    // </editor-fold>

    // <editor-fold desc="onCreateOptionsMenu()">

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
        inflater.inflate(R.menu.sort_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // </editor-fold>

    // <editor-fold desc="onOptionsItemSelected()">

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A manual refresh skips the cache and also posts a ResetAlarmEvent on the default
        // EventBus.
        if (item.getItemId() == R.id.menu_refresh_button) {
            loadData(false);
            EventBus.getDefault().post(new ResetAlarmEvent());
        } else if (item.getItemId() == R.id.menu_sort) {
            showSortDialog();
        }

        // The superclass result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }
    // </editor-fold>

    // <editor-fold desc="onResume()">

    @Override
    public void onResume() {
        super.onResume();

        mCallback.setActionBarTitle(getString(R.string.history), mObjectName);
    }

    // </editor-fold>

    // <editor-fold desc="onSaveInstanceState()">

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle("state", getState());
    }

    // </editor-fold>

    // endregion

    // region AdapterViewInterface

    @Override
    public void onClick(int index) {
        // history can't click anything
    }

    @Override
    public void onLongClick(int index) {
        // history can't click anything
    }

    // endregion

    // region BackstackFragment Override

    @Override
    public void retryClicked(boolean firstRetryEver) {
        // After the base retry handling, the list is rebuilt from the network.
        super.retryClicked(firstRetryEver);

        loadData(false);
    }

    // endregion

    // endregion

    // <editor-fold desc="SortItems">

    public enum SortItems {
        /**
         * Each constant pairs a dialog label with a sortby value. Ordinals double as dialog
         * positions and saved "sort_order" values, so reordering or inserting constants changes
         * what stored indexes select.
         */
        DATE_DOWN(R.string.sort_history_datetime_down, "datetime"),
        DATE_UP(R.string.sort_history_datetime_up, "-datetime"),
        USER_DOWN(R.string.sort_history_user_down, "user"),
        USER_UP(R.string.sort_history_user_up, "-user");

        /**
         * Computed once from values(), giving 4 for the current constants; it sizes the dialog
         * item array.
         */
        public static final int size = values().length;

        private int mStringResourceId;
        private String mFilter;

        SortItems(int stringResourceId, String filter) {
            mStringResourceId = stringResourceId;
            mFilter = filter;
        }

        public String getFilter() {
            return mFilter;
        }

        public int getStringResourceId() { return mStringResourceId; }
    }

    // </editor-fold>
}
