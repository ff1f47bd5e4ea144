/*
 * Shows the child objects of one parent object, or in favorites mode every favorite object of the
 * account, in a RecyclerView fed by a CursorLoader over the content provider, and lets the user
 * open, pause, resume, auto-discover or open tickets on them. createContentView chooses the root
 * view: the plain list, or a ViewPager paging between that list and a map and graphs view when the
 * account passes a server version check and favorites are not shown. The object id, name, account,
 * list type and favorites flag come from the arguments or the saved "state" bundle, and getState
 * writes them back under the same keys. Actions are sent as intents to ActionService. While the
 * fragment is resumed, EventBus MessageEvents show or hide the error view. Graph image views get a
 * system context menu that adds or removes a graph widget choice row.
 */
package com.telnedor.prtgandroid.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.adapters.MapAndGraphsPagerAdapter;
import com.telnedor.prtgandroid.events.MessageEvent;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.fragments.dialog.CommentDialogFragment;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.interfaces.UpdateIntervalInterface;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.listeners.PGDGraphPageChangeListener;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.preferences.DayHourMinuteChooser;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.recyclerview.adapter.ProbeGroupDeviceAdapter;
import com.telnedor.prtgandroid.recyclerview.contextmenu.RecyclerViewContextMenu;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.services.ActionService;
import com.telnedor.prtgandroid.wizards.AddTicketWizard;
import com.telnedor.prtgandroid.wrappers.JsonAPI;
import com.telnedor.prtgandroid.wrappers.StaticMapView;
import com.telnedor.prtgandroid.wrappers.Utilities;
import com.telnedor.prtgandroid.wrappers.ViewUtilities;

import de.greenrobot.event.EventBus;

/**
 * Acts as loader callback for the list cursor, share source through getUrl and getSubject,
 * receiver of the custom pause interval, handler of the item context menu built in
 * handleContextMenu, and click listener for the adapter's rows.
 */
public class PRTGListFragment extends ActionFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ShareableFragmentInterface, UpdateIntervalInterface, RecyclerViewContextMenu.ItemSelected, OnItemClickListener{

    private ProbeGroupDeviceAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Id of the parent object whose children are listed and on which the options menu actions run;
     * stays -1 until a bundle supplies "id", and getUrl only builds a link when it is 0 or more.
     */
    private int mObjId = -1;
    private int mPosition = -1;
    private String mName = "";
    private boolean mIsATablet = false;
    /**
     * Value of "pgdtype": 1 enables the auto-discovery option and the group link, 3 gives the
     * probe link, and 2 makes a graph widget row use object type 2.
     */
    private int mListType = 1;
    /**
     * In favorites mode the loader queries every favorite row of the account instead of the
     * children of mObjId, and neither the map and graph page nor its menu item is created.
     */
    private boolean mShowingFavorites =  false;

    private Account mActiveAccount;
    /**
     * Hosting activity, set in onAttach; receives the action bar title and the objectSelected
     * bundles that drive navigation.
     */
    ContainerListener mCallback;

    private View mMainView;

    /**
     * Only non-null when the map and graph pager was built, which is why menu_geomap checks it
     * before paging.
     */
    private ViewPager mViewPager;
    private PGDGraphPageChangeListener mMapsAndGraphsListener;
    /**
     * Graph type tag of the image view whose context menu is open; -1 means no graph menu is
     * pending, and onContextItemSelected then leaves the item to the superclass.
     */
    private int mContextMenuGraphType = -1;
    /**
     * Row cursor kept from a long click until contextMenuItemSelected reads obj_id and name from
     * it and clears it.
     */
    private Cursor mCurrentItemContextCursor;


    public PRTGListFragment() {
    }

    /**
     * Fills the fields from a settings bundle; createContentView and onActivityCreated later
     * overwrite them with any matching keys from the arguments or saved state.
     */
    public PRTGListFragment(Bundle settings) {
        mObjId = settings.getInt("id");
        mName = settings.getString("name");

        if (settings.containsKey("account")) {
            mActiveAccount = settings.getParcelable("account");
        }
    }

    /**
     * Called when an ActionService action completes; posts the same ResetAlarmEvent that refresh
     * and retry post.
     */
    @Override
    protected void actionFinished(String result) {
        EventBus.getDefault().post(new ResetAlarmEvent());
    }

    /**
     * Fails at attach time when the activity does not implement ContainerListener, because
     * onResume and handleClick call mCallback without a null check.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ContainerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSelectedListener");
        }
    }

    /**
     * Called on the main thread by EventBus; an error message replaces the content with the error
     * view, and a finished sync hides the error only while the switcher shows its second child.
     */
    public void onEventMainThread(MessageEvent event) {
        if (event.syncUpdateType == MessageEvent.MessageType.ERROR) {
            showError(event.message);
        } else if (event.syncUpdateType == MessageEvent.MessageType.SYNC_FINISHED) {
            if (mViewSwitcher.getDisplayedChild() == 1) {
                hideError();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves under "state", the key that createContentView and onActivityCreated read back when
        // savedInstanceState is not null.
        outState.putBundle("state", getState());
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallback.setActionBarTitle(getString(R.string.devices), mName);
        // Registers only for MessageEvent and unregisters in onPause, so events posted while the
        // fragment is paused never reach it.
        EventBus.getDefault().register(this, MessageEvent.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // The integer resource is a percentage: a value of 80 gives a map width of 0.8 times the
        // screen width.
        float mMapWidthMultiplier = this.getResources().getInteger(R.integer.device_maps_width_multiplier)/100F;
        mMainView = inflater.inflate(R.layout.list_or_grid_layout, null);

        Bundle args;

        // Saved state takes priority over the arguments; both use the same keys that getState
        // writes.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState.getBundle("state");
        }

        if (args != null) {
            if (args.containsKey("id")) {
                mObjId = args.getInt("id");
            }
            if (args.containsKey("account")) {
                mActiveAccount = args.getParcelable("account");
            }
            if (args.containsKey("show_favorites")) {
                mShowingFavorites = args.getBoolean("show_favorites", false);
            }
        }

        View returnedView;
        // Builds the map and graph pager only for accounts passing the version check and outside
        // favorites mode; every other case returns the list layout directly.
        if (mActiveAccount != null && mActiveAccount.isVersionHighEnough("13.1.3.1374") && !mShowingFavorites) {
            View mapAndGraphView = inflater.inflate(R.layout.static_map_and_graph, null);
            if (mapAndGraphView == null) {
                returnedView = mMainView;
            } else {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Worked sizes: a 1080 px wide screen with multiplier 0.8 gives width 864 and
                // height (int)(864*0.66)=570; with 5 dp = 10 px the small graph is 864-20=844 by
                // 570-10=560.
                int width = (int) (size.x * mMapWidthMultiplier);
                int height = (int) (width * 0.66f);
                int fivePixels = (int) Utilities.dipToPixels(getActivity(), 5F);
                int graphWidth = width - fivePixels - fivePixels;
                int graphHeight = height - fivePixels;

                String geoMapUrl = JsonAPI.getStaticGeoMap(mActiveAccount, mObjId,  graphWidth, graphHeight);
                String liveGraphBaseUrl = JsonAPI.getGraph(mActiveAccount, mObjId, graphWidth, graphHeight, false);
                String fullScreenLiveGraphBaseUrl;
                boolean useSvg = false;

                // The SVG full-screen URL, and the useSvg flag passed to the builder, are chosen
                // only on API 16 or later; otherwise the full-screen URL comes from getGraph at
                // full width and height.
                if(mActiveAccount.isVersionHighEnough("13.1.3.1374") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    fullScreenLiveGraphBaseUrl = JsonAPI.getGraphSvg(mActiveAccount, mObjId, width, height, true);
                    useSvg = true;
                } else {
                    fullScreenLiveGraphBaseUrl = JsonAPI.getGraph(mActiveAccount, mObjId, width, height, true);
                }

                mViewPager = new ViewPager(getActivity());
                StaticMapView.Builder builder = new StaticMapView.Builder(getFragmentManager());
                builder.attachedTo(mapAndGraphView)
                        .fullGraphSize(size.x, size.y)
                        .smallGraphSize(graphWidth, graphHeight)
                        .usingSvg(useSvg)
                        .withBaseFullscreenGraphUrl(fullScreenLiveGraphBaseUrl);

                // build returns the configured view, which replaces mapAndGraphView, so the graph
                // image lookups below run against the built view.
                mapAndGraphView = builder.build();

                // Registering the graph images lets a long press reach onCreateContextMenu, which
                // offers adding or removing that graph as a widget; images absent from the layout
                // are skipped.
                View view = mapAndGraphView.findViewById(R.id.twoDayGraphImageView);
                if(view != null){
                    registerForContextMenu(view);
                }
                view = mapAndGraphView.findViewById(R.id.thirtyDayGraphImageView);
                if(view != null){
                    registerForContextMenu(view);
                }

                view = mapAndGraphView.findViewById(R.id.yearGraphImageView);
                if(view != null){
                    registerForContextMenu(view);
                }

                // The pager adapter hosts mMainView as one of its pages, which is why
                // onActivityCreated still finds the RecyclerView inside mMainView when the pager
                // is the returned root.
                MapAndGraphsPagerAdapter adapter = new MapAndGraphsPagerAdapter(mMainView, mapAndGraphView, mMapWidthMultiplier);

                mViewPager.setAdapter(adapter);
                // The listener receives the geo map and small live graph URLs; the refresh menu
                // item later asks it to reload the graphs.
                mMapsAndGraphsListener = new PGDGraphPageChangeListener(getActivity().getApplicationContext(), mapAndGraphView, geoMapUrl, liveGraphBaseUrl);
                mViewPager.setOnPageChangeListener(mMapsAndGraphsListener);
                returnedView = mViewPager;
            }
        } else {
            returnedView = mMainView;
        }
        return returnedView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void retryClicked(boolean refresh) {
        EventBus.getDefault().post(new ResetAlarmEvent());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args;

        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState.getBundle("state");
        }

        if (args != null) {
            if (args.containsKey("account")) {
                mActiveAccount = args.getParcelable("account");
            }

            if (args.containsKey("id")) {
                mObjId = args.getInt("id");
            }

            if (args.containsKey("name")) {
                mName = args.getString("name");
            }
            if (args.containsKey("pgdtype")) {
                mListType = args.getInt("pgdtype");
            }

            if (args.containsKey("show_favorites")) {
                mShowingFavorites = args.getBoolean("show_favorites", false);
            }
        }

        setHasOptionsMenu(true);

        // The loader bundle carries only the id, which onCreateLoader appends to the parent object
        // URI.
        Bundle b = new Bundle();
        b.putInt("id", mObjId);

        mRecyclerView = (RecyclerView) mMainView.findViewById(R.id.recyclerView);
        mAdapter = new ProbeGroupDeviceAdapter(getActivity(), R.layout.group_list_item, this);
        mRecyclerView.setAdapter(mAdapter);
        View emptyView = mMainView.findViewById(R.id.emptyRecyclerView);
        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, emptyView);

        // restartLoader rather than initLoader, so loader 0 is recreated with the current id each
        // time the activity is created.
        getLoaderManager().restartLoader(0, b, this);

        //find out if the start of the list fired a sensor update error.  If so, show that to the user.
        if (getActivity() != null  && getActivity() instanceof PRTGDroidActivity) {
            PRTGDroidActivity activity = (PRTGDroidActivity) getActivity();
            if (activity.isGlobalStatusInErrorState()) {
                showError(activity.getLastStatusErrorMessage());
            }
        }
    }

    /**
     * Refresh, logs and comments are always inflated; settings need a writable account on API 18+;
     * scan now and history need an account that is neither read-only nor
     * read-only-with-acknowledge; auto-discovery needs list type 1, a non-zero id and a writable
     * account; the geomap item uses the same condition as the pager in createContentView.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
        inflater.inflate(R.menu.object_logs, menu);
        if (mActiveAccount != null && !mActiveAccount.mReadOnly) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                inflater.inflate(R.menu.object_settings, menu);
            }
        }

        if (mActiveAccount != null && !mActiveAccount.mReadOnly && !mActiveAccount.mReadOnlyAllowAcknowledge) {
            inflater.inflate(R.menu.menu_scan_now_overflow, menu);
            inflater.inflate(R.menu.object_history, menu);
        }

        if (mObjId != 0 && mActiveAccount != null && mListType == 1 &&
                !mActiveAccount.mReadOnly) {
            inflater.inflate(R.menu.autodiscovery, menu);
        }

        if (mActiveAccount != null && mActiveAccount.isVersionHighEnough("13.1.3.1374")
                    && !mShowingFavorites) {
            inflater.inflate(R.menu.geomaps_and_graphs, menu);
        }

        inflater.inflate(R.menu.object_comments, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent i;
        switch (id) {
            case R.id.menu_refresh_button:
                // Graphs are reloaded only when the listener has already loaded them once; the
                // list refresh itself is triggered by the ResetAlarmEvent.
                if (mMapsAndGraphsListener != null && mMapsAndGraphsListener.loadedGraphs()) {
                    mMapsAndGraphsListener.loadGraphs(false);
                }
                EventBus.getDefault().post(new ResetAlarmEvent());
                break;
            case R.id.menu_scan_now:
                i = new Intent(getActivity(), ActionService.class);
                // Action code 2 with the object id and account; the progress dialog is shown
                // before the service starts and is expected to close through actionFinished.
                i.putExtra("action", 2);
                i.putExtra("objid", mObjId);
                i.putExtra("account", mActiveAccount);

                showProgressDialog(getString(R.string.message_triggering_scan_now));

                Utilities.sendAnalyticScreen("P/G scan now");

                this.getActivity().startService(i);
                break;
            case R.id.menu_auto_discover:
                i = new Intent(getActivity(), ActionService.class);
                i.putExtra("account", mActiveAccount);
                i.putExtra("objid", mObjId);
                // Action code 5 with duration 0, started without prompting for a message.
                doAction(i, 5, 0, getString(R.string.auto_discover), getString(R.string.auto_discovering), false);
                break;
            case R.id.menu_geomap:
                if (mViewPager != null) {
                    // Page 1 of the pager is the map and graph view; true makes the change scroll
                    // smoothly.
                    mViewPager.setCurrentItem(1, true);
                }
                break;
            case R.id.menu_object_comments:
                Utilities.sendAnalyticScreen("Comments dialog");
                CommentDialogFragment fragment = CommentDialogFragment.newInstance(mActiveAccount, mObjId);
                fragment.show(getFragmentManager(), "commentDialogFragment");
                break;
            case R.id.menu_object_history:
                if (mCallback != null) {
                    Utilities.sendAnalyticScreen("PGD object history");
                    Bundle b = new Bundle();
                    // The container picks the screen to open from "tag": 17 here, 8 for logs and
                    // 15 for the settings page with its edit URL.
                    b.putInt("tag", 17);
                    b.putInt("id", mObjId);
                    b.putString("name", mName);
                    mCallback.objectSelected(b);
                }
                break;
            case R.id.menu_object_logs:
                if (mCallback != null) {
                    Bundle b = new Bundle();
                    b.putInt("tag", 8);
                    b.putInt("id", mObjId);
                    mCallback.objectSelected(b);
                }
                break;
            case R.id.menu_object_settings:
                if (mCallback != null)  {
                    Bundle b = new Bundle();
                    b.putString("url", JsonAPI.getObjectEdit(mActiveAccount, mObjId));
                    b.putInt("tag", 15);
                    mCallback.objectSelected(b);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the long-press menu for one row from its sensor counts; e.g. paused 3 and up 2 give
     * total 5 > 3, so both the pause submenu and resume appear, while 3 paused of 3 total offers
     * only resume.
     */
    private void handleContextMenu(Cursor currentListItem) {
        try {
            int baseType = currentListItem.getInt(
                    currentListItem.getColumnIndex("basetype"));

            int paused_sens = currentListItem.getInt(
                    currentListItem.getColumnIndex("paused_sens"));

            int up_sens = currentListItem.getInt(
                    currentListItem.getColumnIndex("up_sens"));

            int down_sens = currentListItem.getInt(
                    currentListItem.getColumnIndex("down_sens"));

            int downAck_sens = currentListItem.getInt(
                    currentListItem.getColumnIndex("down_ack_sens"));

            int downPartial_sens = currentListItem.getInt(
                    currentListItem.getColumnIndex("down_partial_sens"));

            int warn_sens = currentListItem.getInt(
                    currentListItem.getColumnIndex("warn_sens"));

            int unusual_sens = currentListItem.getInt(
                    currentListItem.getColumnIndex("unusual_sens"));

            int undefined_sens = currentListItem.getInt(
                    currentListItem.getColumnIndex("undefined_sens"));

            int total = paused_sens + up_sens + down_sens + warn_sens + unusual_sens
                    + undefined_sens + downAck_sens + downPartial_sens;


            boolean canOpenTickets = true;

            RecyclerViewContextMenu.Builder menuBuilder = new RecyclerViewContextMenu.Builder(this);

            // The pause submenu is offered only when some sensor is not paused, and only for
            // writable accounts; each item id maps to a duration in contextMenuItemSelected.
            if (total > paused_sens) {
                if(!mActiveAccount.mReadOnly){
                    RecyclerViewContextMenu.Builder pauseBuilder = new RecyclerViewContextMenu.Builder(this);

                    pauseBuilder.setTitle(getString(R.string.menu_pause_sensor));
                    pauseBuilder.addItem(R.id.menu_pause_indefinitely, getString(R.string.menu_pause_indefinitely));
                    pauseBuilder.addItem(R.id.menu_pause_five_minutes, getString(R.string.menu_pause_five_minutes));
                    pauseBuilder.addItem(R.id.menu_pause_fifteen_minutes, getString(R.string.menu_pause_fifteen_minutes));
                    pauseBuilder.addItem(R.id.menu_pause_thirty_minutes, getString(R.string.menu_pause_thirty_minutes));
                    pauseBuilder.addItem(R.id.menu_pause_one_hour, getString(R.string.menu_pause_hour));
                    pauseBuilder.addItem(R.id.menu_pause_three_hours, getString(R.string.menu_pause_three_hours));
                    pauseBuilder.addItem(R.id.menu_pause_one_day, getString(R.string.menu_pause_day));
                    pauseBuilder.addItem(R.id.menu_pause_custom, getString(R.string.custom));


                    menuBuilder.addItem(getString(R.string.menu_pause_all_sensors), pauseBuilder.build());
                }
            }

            if (paused_sens > 0) {
                if(!mActiveAccount.mReadOnly){
                    menuBuilder.addItem(R.id.menu_resume, getString(R.string.menu_resume_paused_sensors));
                }
            }

            // Rows with basetype 0 or 3 never get auto-discovery.
            if (baseType != 0 && baseType != 3) {
                if(!mActiveAccount.mReadOnly){
                    menuBuilder.addItem(R.id.menu_auto_discover, getString(R.string.auto_discover));
                }
            }

            // Tickets need the account to pass the later version check and not be read-only.
            if (!mActiveAccount.isVersionHighEnough("13.4.8.3004") || mActiveAccount.mReadOnly) {
                canOpenTickets = false;
            }

            if (canOpenTickets) {
                menuBuilder.addItem(R.id.menu_open_ticket, getString(R.string.menu_open_ticket_title));
            }

            menuBuilder.show(getActivity());
        } catch (CursorIndexOutOfBoundsException e) {
            // no valid row under the cursor, so no menu is shown
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);


        if(v instanceof ImageView) {
            Integer value = (Integer) v.getTag(R.id.static_map_view_frame_type_id);
            if (value != null) {
                mContextMenuGraphType = value.intValue();

                String[] projection = new String[]{"_id"};
                String selection = "graph_widget_graph_type" + "= ? AND " +
                        "graph_widget_objid" + " = ? AND " +
                        "account_id" + " = ?";
                String[] selectionArgs = new String[]{String.valueOf(mContextMenuGraphType),
                        String.valueOf(mObjId), String.valueOf(mActiveAccount.mId)};

                Cursor c = getActivity().getContentResolver().query(
                        WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, projection, selection,
                        selectionArgs, null);
                if (c != null && c.getCount() > 0) {
                    menu.add(Menu.CATEGORY_SECONDARY, R.id.menu_do_not_use_channel_as_widget, 2,
                            getString(R.string.menu_do_not_use_graph_as_widget)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } else {
                    menu.add(Menu.CATEGORY_SECONDARY, R.id.menu_use_channel_as_widget, 2,
                            getString(R.string.menu_use_graph_as_widget)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }

                // The cursor is only used for its count, so it is closed as soon as the menu item
                // is chosen.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue;
        if (mContextMenuGraphType == -1) {
            returnValue = super.onContextItemSelected(item);
        } else {
            returnValue = true;
            if (item.getItemId() == R.id.menu_use_channel_as_widget) {
                ContentValues values = new ContentValues();
                String contextMenuTypeString = "";
                // Graph types 0 to 3 map to the live, two day, thirty day and year labels; any
                // other value leaves the label empty.
                if (mContextMenuGraphType == 0) {
                    contextMenuTypeString = "Live Graph";
                } else if (mContextMenuGraphType == 1) {
                    contextMenuTypeString = "Two Day Graph";
                } else if (mContextMenuGraphType == 2) {
                    contextMenuTypeString = "Thirty Day Graph";
                } else if (mContextMenuGraphType == 3) {
                    contextMenuTypeString = "Year Graph";
                }
                int objectType = 1;
                if (mListType == 2) {
                    objectType = 2;
                }
                // E.g. name "Core", graph type 1 and account "Main" give the title "Core Two Day
                // Graph (Main)".
                String title = String.format("%s %s (%s)", mName, contextMenuTypeString, mActiveAccount.getName());
                values.put("graph_widget_title", title);
                values.put("account_id", mActiveAccount.mId);
                values.put("graph_widget_objid", mObjId);
                values.put("graph_widget_type", objectType);
                values.put("graph_widget_graph_type", mContextMenuGraphType);
                getActivity().getContentResolver().insert(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, values);
            } else if (item.getItemId() == R.id.menu_do_not_use_channel_as_widget) {
                // Uses the same selection as the query in onCreateContextMenu, so it deletes
                // exactly the rows that made the remove item appear.
                String selection = "graph_widget_graph_type" + "= ? AND " +
                        "graph_widget_objid" + " = ? AND " +
                        "account_id" + " = ?";
                String[] selectionArgs = new String[]{String.valueOf(mContextMenuGraphType),
                        String.valueOf(mObjId), String.valueOf(mActiveAccount.mId)};
                getActivity().getContentResolver().delete(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI,
                        selection, selectionArgs);
            }
            mContextMenuGraphType = -1;
        }
        return returnValue;
    }

    /**
     * Pause is action 0; minutes of 0 is what the indefinite menu item passes, and the user is
     * asked for a message first.
     */
    private void pauseFor(Intent i, int minutes) {
        doAction(i, 0, minutes, getString(R.string.menu_pause_sensor), getString(R.string.message_pausing));
    }

    /**
     * Shorthand that always asks the user for a message before starting the action.
     */
    private void doAction(final Intent i, int action, int minutes, final String buttonText, final String loadingMessage) {
        doAction(i, action, minutes, buttonText, loadingMessage, true);
    }

    /**
     * Stores action and duration on the intent, then either starts the service at once or, when
     * askForMessage is set, waits for the dialog's positive button, which adds "user_message",
     * shows the progress dialog and starts the service.
     */
    private void doAction(final Intent i, int action, int minutes, final String buttonText, final String loadingMessage, boolean askForMessage) {
        i.putExtra("action", action);
        i.putExtra("duration", minutes);
        if (askForMessage) {

            //show the message alert dialog
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_edittext_component, null, false);
            final EditText messageEdit = (EditText) v.findViewById(R.id.editText);
            messageEdit.setSingleLine();
            messageEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(R.string.action_message_dialog);
            builder.customView(v);
            builder.positiveText(buttonText);
            builder.negativeText(R.string.cancel);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    i.putExtra("user_message", messageEdit.getText().toString());
                    showProgressDialog(loadingMessage);
                    getActivity().startService(i);
                }
                //No cancel behaviour as the Material Dialogs simply cancels the dialog on negative button presses.
            });

            MaterialDialog mDialog = builder.build();
            // The focus and soft keyboard changes sit in a try block so that an exception from
            // them still lets the dialog show.
            try {
                mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                messageEdit.requestFocus();
            } catch (Exception e) {

            }
            mDialog.show();
        } else {
            showProgressDialog(loadingMessage);
            getActivity().startService(i);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        if (mActiveAccount != null) {
            String[] projection = new String[] {
                    "_id",
                    "obj_id",
                    "name",
                    "basetype",
                    "icon",
                    "up_sens",
                    "down_sens",
                    "down_ack_sens",
                    "down_partial_sens",
                    "warn_sens",
                    "paused_sens",
                    "unusual_sens",
                    "undefined_sens",
                    "condition"

            };

            String selection = "account_id" + " = ?";

            Uri uri;

            if (!mShowingFavorites) {
                uri = Uri.parse(PRTGContentProvider.PGD_PARENT_OBJECT_URI + "/" + args.getInt("id"));
            } else {
                uri = PRTGContentProvider.PGD_PARENT_OBJECT_URI;
                selection = selection + " AND " + "is_favorite" + "=1";
            }

            String[] selectionArgs = new String[]{String.valueOf(mActiveAccount.mId)};
            loader = new CursorLoader(
                    getActivity(), uri,
                    projection, selection, selectionArgs, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter != null) {
            // Hands the new cursor to the adapter; onLoaderReset passes null so the adapter drops
            // its reference when the loader's data goes away.
            mAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(mAdapter != null){
            mAdapter.changeCursor(null);
        }
    }




    /**
     * Ignores null, closed or past-the-end cursors; a basetype 2 row opens tag 4 with a device
     * header, any other row tag 0, and the bundle carries the type as "pgdtype" plus id, name and
     * this fragment's tag.
     */
    public void handleClick(Cursor c) {
        if (c != null && !c.isClosed() && !c.isAfterLast()) {
            int type = c.getInt(c.getColumnIndex("basetype"));

            Bundle data = new Bundle();
            int tag = 0;

            if (type == 2) {
                tag = 4;
                data.putBoolean("show_device_header", true);
            }

            data.putInt("tag", tag);
            data.putInt("pgdtype", type);
            data.putString("fragment_tag", getTag());

            data.putInt("id",
                    c.getInt(c.getColumnIndex("obj_id")));

            data.putString("name",
                    c.getString(c.getColumnIndex("name")));

            mCallback.objectSelected(data);
        }
    }

    @Override
    public Bundle getState() {
        // Uses the keys that createContentView and onActivityCreated read back.
        Bundle outState = new Bundle();
        outState.putInt("id", mObjId);
        outState.putString("name", mName);
        outState.putParcelable("account", mActiveAccount);
        outState.putInt("pgdtype",mListType);
        outState.putBoolean("show_favorites", mShowingFavorites);
        return outState;
    }

    @Override
    public String getUrl() {
        String url = "";
        if (mObjId >= 0 && mActiveAccount != null && mListType != 0) {
            url = url + mActiveAccount.getUri();
            if (mListType == 1) {
                url = url + "/group.htm?id=" + mObjId;
            } else if (mListType == 3){
                url = url + "/probenode.htm?id=" + mObjId;
            }
        }
        return url;
    }

    @Override
    public String getSubject() {
        String subject = "";
        if (mActiveAccount != null) {
            subject = getString(R.string.share_subject_pgd, mName, mActiveAccount.mName);
        }
        return subject;
    }

    @Override
    public void onClick(int position) {
        // The adapter returns a cursor for the clicked row, which handleClick validates before
        // reading.
        Cursor c = mAdapter.getItemAtPosition(position);
        handleClick(c);
    }

    @Override
    public void onLongClick(int position) {
        // Keeps the row cursor so the action chosen later in the built menu can still read its id
        // and name.
        mCurrentItemContextCursor = mAdapter.getItemAtPosition(position);
        handleContextMenu(mCurrentItemContextCursor);
    }

    @Override
    public void contextMenuItemSelected(int itemClicked) {
        if(mCurrentItemContextCursor != null && !mCurrentItemContextCursor.isClosed()) {
            Intent i;
            int objid = mCurrentItemContextCursor.getInt(mCurrentItemContextCursor.getColumnIndex("obj_id"));
            String name = mCurrentItemContextCursor.getString(mCurrentItemContextCursor.getColumnIndex("name"));
            mCurrentItemContextCursor = null;
            Account account = new Account(getActivity(), mActiveAccount.mId);
            i = new Intent(getActivity(), ActionService.class);


            i.putExtra("server", account.getUri());
            i.putExtra("username", account.getUsername());
            i.putExtra("password", account.getPassword());
            i.putExtra("account", account);
            i.putExtra("objid", objid);

            switch (itemClicked) {
                case R.id.menu_pause_indefinitely:
                    pauseFor(i, 0);
                    break;
                case R.id.menu_pause_five_minutes:
                    pauseFor(i, 5);
                    break;
                case R.id.menu_pause_fifteen_minutes:
                    pauseFor(i, 15);
                    break;
                case R.id.menu_pause_thirty_minutes:
                    pauseFor(i, 30);
                    break;
                case R.id.menu_pause_one_hour:
                    pauseFor(i, 60);
                    break;
                case R.id.menu_pause_three_hours:
                    pauseFor(i, 180);
                    break;
                case R.id.menu_pause_one_day:
                    // 1440 minutes is one day; 60 and 180 above are one and three hours.
                    pauseFor(i, 1440);
                    break;
                case R.id.menu_resume:
                    // Resume is action 1 and starts without asking for a message.
                    i.putExtra("action", 1);
                    showProgressDialog(getString(R.string.message_resuming));
                    getActivity().startService(i);
                    break;
                case R.id.menu_auto_discover:
                    doAction(i, 5, 0, getString(R.string.auto_discover), getString(R.string.auto_discovering), false);
                    break;
                case R.id.menu_pause_custom:
                    // The chooser shown here reports back through updateIntervalChosen, which
                    // builds its own intent, so the one prepared above is unused in this case.
                    showCustomPauseDialog(objid);
                    break;
                case R.id.menu_open_ticket:
                    // Builds the ticket wizard with the allowed-users URL for the object and
                    // attaches the row's id and name.
                    String url = JsonAPI.getAllowedTicketUsers(mActiveAccount, objid, null);
                    AddTicketWizard.Builder builder = new AddTicketWizard.Builder(getActivity());
                    Intent openTicketIntent = builder.setAttachedObject(objid, name).setUserUrl(url).build();
                    openTicketIntent.putExtra("account", mActiveAccount);
                    startActivity(openTicketIntent);
                    break;
            }
        }
    }

    /**
     * Defaults the chooser to 60*60*1000 = 3,600,000 ms, one hour, and sets this fragment as
     * target with the object id so the result returns to updateIntervalChosen.
     */
    private void showCustomPauseDialog(int objId) {
        long defaultInterval = 60 * 60 * 1000;
        String defaultStringInterval = null;
        DayHourMinuteChooser pref = new DayHourMinuteChooser(R.string.menu_pause_sensor, defaultStringInterval, defaultInterval, true, null);
        pref.setObjectId(objId);
        pref.setTargetFragment(this, 0);
        pref.show(getActivity().getSupportFragmentManager(), "pause_for");
    }

    @Override
    public void updateIntervalChosen(long interval, int id, int objid) {
        // Milliseconds become whole minutes with truncation: 5,400,000 ms gives 5400 s and 90
        // minutes, while 90,500 ms gives 90 s and 1 minute.
        int time = (int) (interval / 1000L) / 60;
        Intent i = new Intent(getActivity(), ActionService.class);

        i.putExtra("server", mActiveAccount.getUri());
        i.putExtra("username", mActiveAccount.getUsername());
        i.putExtra("password", mActiveAccount.getPassword());
        i.putExtra("account", mActiveAccount);
        i.putExtra("objid", objid);

        // Passes through pauseFor, so the user is still asked for a message before the pause is
        // sent.
        pauseFor(i, time);
    }
}
