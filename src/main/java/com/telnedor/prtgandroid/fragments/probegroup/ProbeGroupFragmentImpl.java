/*
 * Shows the devices (or favourites) below one probe or group, and, when an account is present and
 * favourites are off, wraps that list in a ViewPager whose other page holds a static map and graph
 * images for the same object. Id, name, list type and favourites flag come from the arguments or
 * from the "state" bundle saved earlier. createContentView builds the views, then
 * onActivityCreated hands these values to the injected presenter and asks it to load data. The
 * presenter answers through the ProbeGroupFragment methods: setListCursor fills the list, doAction
 * and the dialog methods run actions, showGraphs turns the pager. Clicks, long presses and menus
 * go to the presenter, and MessageEvents arrive only between onResume and onPause.
 */
package com.telnedor.prtgandroid.fragments.probegroup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.adapters.MapAndGraphsPagerAdapter;
import com.telnedor.prtgandroid.events.MessageEvent;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.fragments.PickerMode;
import com.telnedor.prtgandroid.fragments.dialog.CommentDialogFragment;
import com.telnedor.prtgandroid.fragments.probegroup.di.DaggerProbeGroupComponent;
import com.telnedor.prtgandroid.fragments.probegroup.di.ProbeGroupComponent;
import com.telnedor.prtgandroid.framework.BaseFragmentImpl;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.interfaces.UpdateIntervalInterface;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.listeners.PGDGraphPageChangeListener;
import com.telnedor.prtgandroid.recyclerview.adapter.ProbeGroupDeviceAdapter;
import com.telnedor.prtgandroid.recyclerview.contextmenu.RecyclerViewContextMenu;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.services.ActionService;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.utility.ViewUtilities;
import com.telnedor.prtgandroid.wizards.AddTicketWizard;
import com.telnedor.prtgandroid.wrappers.StaticMapView;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class ProbeGroupFragmentImpl extends BaseFragmentImpl<ProbeGroupComponent, ProbeGroupPresenter> implements ProbeGroupFragment, ShareableFragmentInterface, OnItemClickListener, RecyclerViewContextMenu.ItemSelected, UpdateIntervalInterface {
    public static final String TAG = "ProbeGroupFragmentImpl";

    /**
     * Filled by getComponent().inject(this) at the start of createContentView, so no method may
     * use it before that call.
     */
    @Inject
    ProbeGroupPresenter mPresenter;

    private View mMainView;
    /**
     * Stays -1 until an "id" entry is read from the arguments or saved state; graph URLs, comments
     * and the presenter all use this value.
     */
    private int mObjId = -1;
    private String mName = "";
    /**
     * Overwritten by "pgdtype" when present; passed to the presenter both at init and when the
     * options menu is built.
     */
    private int mListType = 1;

    private RecyclerView mRecyclerView;

    private ProbeGroupDeviceAdapter mAdapter;
    /**
     * Row kept from the last long press; contextMenuItemSelected reads it once and then clears it.
     */
    private Cursor mCurrentItemContextCursor;

    private boolean mShowingFavorites = false;

    /**
     * Set in onAttach; onActivityCreated also casts it to PRTGDroidActivity to fetch the active
     * account.
     */
    ContainerListener mCallback;

    private boolean mDarkTheme;
    /**
     * -1 means no graph menu is open; onCreateContextMenu stores the tapped graph's type here and
     * onContextItemSelected resets it after use.
     */
    private int mContextMenuGraphType = -1;

    private ViewPager mViewPager;
    /**
     * Stays null when createContentView returns early, which is why reloadGraphs checks it.
     */
    private PGDGraphPageChangeListener mMapsAndGraphsListener;

    @Override
    public void actionFinished(String message) {
        // The message text is not shown here; only a ResetAlarmEvent is posted for other EventBus
        // subscribers.
        EventBus.getDefault().post(new ResetAlarmEvent());
    }

    @Override
    public void contextMenuItemSelected(int itemId) {
        // The row may already be gone: no long press yet, already used, or its cursor closed.
        if (mCurrentItemContextCursor == null) {
            return;
        } else if (mCurrentItemContextCursor.isClosed()) {
            return;
        }
        // Reads the row the cursor was left on by getItemAtPosition in onLongClick.
        int id = mCurrentItemContextCursor.getInt(mCurrentItemContextCursor.getColumnIndex("obj_id"));
        String name = mCurrentItemContextCursor.getString(mCurrentItemContextCursor.getColumnIndex("name"));
        mPresenter.onRecyclerViewContextMenuItemSelected(itemId, id, name);

        // Cleared so a second selection without a new long press does nothing.
        mCurrentItemContextCursor = null;
    }

    @Override
    public View createContentView(final LayoutInflater inflater, Bundle savedInstanceState) {
        getComponent().inject(this);
        // The resource holds a percentage, e.g. 90 gives 0.9 of the screen width.
        float widthMultiplier = getResources().getInteger(R.integer.device_maps_width_multiplier) / 100F;

        mMainView = inflater.inflate(R.layout.list_or_grid_layout, null);
        // After a restart, values come from the bundle that onSaveInstanceState stored under
        // "state"; otherwise from the arguments.
        Bundle bundle = null;
        if (savedInstanceState == null) {
            bundle = getArguments();
        } else {
            bundle = savedInstanceState.getBundle("state");
        }
        if (bundle != null) {
            if (bundle.containsKey("id")) {
                mObjId = bundle.getInt("id");
            }
            if (bundle.containsKey("show_favorites")) {
                mShowingFavorites = bundle.getBoolean("show_favorites", false);
            }
        }

        // Without an account, or in favourites mode, only the plain list is returned; the pager,
        // graph listener and graph context menus are never created.
        if (mGlobalAccount == null || mShowingFavorites) {
            return mMainView;
        }
        // The dark flag is passed into the graph URLs so the server renders images matching night
        // mode.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            mDarkTheme = true;
        }
        View rootView = (View) inflater.inflate(R.layout.static_map_and_graph, null);

        if (rootView == null) {
            return mMainView;
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        // Example: a 1080 px wide screen at 0.9 gives 972 px, and 972 × 0.66 = 641.52 is truncated
        // to 641 px high.
        int mapGraphWidth = (int) ((float) (p.x * widthMultiplier));
        int mapGraphHeight = (int) ((float) (mapGraphWidth * 0.66F));

        // The small map and graph lose this margin on both sides of the width and once from the
        // height; at 3x density 5 dp is 15 px, so 972 × 641 becomes 942 × 626.
        int margin = (int) ViewUtilities.dipToPixels(getActivity(), 5);

        int guideMapWidth = mapGraphWidth - margin - margin;
        int guideMapHeight = mapGraphHeight - margin;
        // The map and two-day graph use the inset size, while the full-screen SVG graph uses the
        // uncut size.
        String staticMapUrl = mCoreAPI.getStaticGeoMap(this.mObjId, guideMapWidth, guideMapHeight);

        String twoDayGraphUrl = mCoreAPI.getGraph(this.mObjId, guideMapWidth, guideMapHeight, false, mDarkTheme);

        // full-screen image url
        String fullGraphImageUrl = mCoreAPI.getGraphSvg(this.mObjId, mapGraphWidth, mapGraphHeight, true, mDarkTheme);

        // The pager, not mMainView, becomes the fragment's root view in this branch.
        mViewPager = new ViewPager(getActivity());
        View tempView = (View) new StaticMapView.Builder(getFragmentManager())
                .attachedTo(rootView)
                .fullGraphSize(p.x, p.y)
                .smallGraphSize(guideMapWidth, guideMapHeight)
                .usingSvg(true)
                .withBaseFullscreenGraphUrl(fullGraphImageUrl)
                .build();
        // Each graph image found is registered so a long press reaches onCreateContextMenu; ids
        // missing from the layout are skipped.
        View twoDayGraphView = tempView.findViewById(R.id.twoDayGraphImageView);
        if (twoDayGraphView != null) {
            registerForContextMenu(twoDayGraphView);
        }
        View thirtyDayGraphView = tempView.findViewById(R.id.thirtyDayGraphImageView);
        if (thirtyDayGraphView != null) {
            registerForContextMenu(thirtyDayGraphView);
        }
        View yearGraphView = tempView.findViewById(R.id.yearGraphImageView);
        if (yearGraphView != null) {
            registerForContextMenu(yearGraphView);
        }

        MapAndGraphsPagerAdapter mapAndGraphsPagerAdapter = new MapAndGraphsPagerAdapter(mMainView, tempView, widthMultiplier);
        mViewPager.setAdapter(mapAndGraphsPagerAdapter);

        // The listener holds the map and two-day graph URLs; reloadGraphs later asks it to load
        // the graphs again.
        mMapsAndGraphsListener = new PGDGraphPageChangeListener(getActivity().getApplicationContext(), tempView, staticMapUrl, twoDayGraphUrl);
        mViewPager.addOnPageChangeListener(mMapsAndGraphsListener);

        return mViewPager;
    }

    /**
     * All extras are set before any dialog appears, so the positive button only adds
     * "user_message". A duration of 0 is sent as it is (the indefinite pause); any other duration
     * below 1 triggers a toast and is then sent as 1.
     */
    @Override
    public void doAction(final Intent intent, int objectId, int actionType, final int duration, int messageDialogTextId, int progressMessageId, boolean askForMessage) {
        intent.setClass(getActivity(), ActionService.class);
        intent.putExtra("action", actionType);
        intent.putExtra("duration", duration == 0 ? 0 : Math.max(duration, 1));
        intent.putExtra("account", mGlobalAccount);
        intent.putExtra("objid", objectId);
        final String messageDialogText = getString(messageDialogTextId);
        final String progressMessage = getString(progressMessageId);

        // With a message dialog, the service starts only from the positive button; cancelling
        // starts nothing.
        if (askForMessage) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edittext_component, null, false);
            final EditText editText = (EditText) view.findViewById(R.id.editText);
            editText.setSingleLine();
            editText.setInputType(InputType.TYPE_CLASS_TEXT);

            Dialog theDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.action_message_dialog)
                    .setView(view)
                    .setPositiveButton(messageDialogText, (dialogInterface, i) -> {
                        // The toast is shown only on this dialog path; the direct branch sends the
                        // already adjusted duration with no notice.
                        if (duration < 0) {
                            Toast.makeText(getContext(), R.string.custom_minimum_time, Toast.LENGTH_LONG).show();
                        }
                        intent.putExtra("user_message", editText.getText().toString());
                        showProgressDialog(progressMessage);
                        getActivity().startService(intent);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            // Clearing these flags lets the soft keyboard open for the text field; any failure is
            // ignored and the dialog is still shown.
            try {
                theDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                theDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                editText.requestFocus();
            } catch (Exception e) {
            }
            theDialog.show();
        } else {
            // No message asked: progress appears and the service starts at once.
            showProgressDialog(progressMessage);
            getActivity().startService(intent);
        }
    }

    @Override
    public Bundle getState() {
        // Restoring reads id, name, pgdtype and show_favorites back from this bundle, so what the
        // presenter writes here decides what survives a restart; with no presenter it stays empty.
        Bundle bundle = new Bundle();
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(bundle);
        }
        return bundle;
    }

    @Override
    public String getSubject() {
        // Returns an empty subject when no account is set.
        return (mGlobalAccount != null) ?
                getString(R.string.share_subject_pgd, mName, mGlobalAccount.mName) :
                "";
    }

    @Override
    public String getUrl() {
        return (mPresenter.getUrl());
    }

    @Override
    public void loadCommentDialog() {
        Utilities.sendAnalyticScreen("Comments dialog");
        CommentDialogFragment.newInstance(mGlobalAccount, mObjId).show(getFragmentManager(), "commentDialogFragment");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Parses the same source as createContentView and also picks up name and list type, which
        // the list needs.
        Bundle bundle = null;
        if (savedInstanceState == null) {
            bundle = getArguments();
        } else {
            bundle = savedInstanceState.getBundle("state");
        }
        if (bundle != null) {
            if (bundle.containsKey("id")) {
                mObjId = bundle.getInt("id");
            }

            if (bundle.containsKey("name")) {
                mName = bundle.getString("name");
            }

            if (bundle.containsKey("pgdtype")) {
                mListType = bundle.getInt("pgdtype");
            }

            if (bundle.containsKey("show_favorites")) {
                mShowingFavorites = bundle.getBoolean("show_favorites", false);
            }
        }

        setHasOptionsMenu(true);
        //find views
        mRecyclerView = (RecyclerView) mMainView.findViewById(R.id.recyclerView);
        // The adapter reports taps and long presses back through onClick and onLongClick of this
        // fragment.
        mAdapter = new ProbeGroupDeviceAdapter(getActivity(), R.layout.group_list_item, this);

        //add adapters
        mRecyclerView.setAdapter(mAdapter);

        View emptyView = mMainView.findViewById(R.id.emptyRecyclerView);
        ViewUtilities.setupRecyclerView(getActivity(), mRecyclerView, emptyView);

        // The activity must also be a PRTGDroidActivity; onAttach checks only ContainerListener,
        // so another activity would fail this cast.
        PRTGDroidActivity baseActivity = (PRTGDroidActivity) mCallback;
        mGlobalAccount = baseActivity.getActiveAccount();

        // init must come before loadData, since loading needs the account, object id and content
        // resolver.
        mPresenter.init(mCallback, mGlobalAccount, mObjId, getActivity().getContentResolver(), mName, mListType, mShowingFavorites);
        mPresenter.loadData();

        // Show error message if there is a global error already
        if (getActivity() != null && getActivity() instanceof PRTGDroidActivity) {
            PRTGDroidActivity activity = (PRTGDroidActivity) getActivity();

            // Replays an error the activity already holds, because this fragment missed the event
            // that reported it.
            if (activity.isGlobalStatusInErrorState()) {
                showError(activity.getLastStatusErrorMessage());
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than later when mCallback is first used.
        if (context instanceof ContainerListener) {
            mCallback = (ContainerListener) context;
        } else {
            throw new RuntimeException(this.getClass().getSimpleName() + " must be attached to an Activity that implements " + ContainerListener.class.getSimpleName());
        }
    }

    @Override
    public void onClick(int adapterPosition) {
        // Hands the presenter the cursor positioned at the tapped row.
        mPresenter.itemClicked(mAdapter.getItemAtPosition(adapterPosition));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means the menu was not built from a graph image, so normal handling applies.
        if (mContextMenuGraphType == -1) {
            return (super.onContextItemSelected(item));
        }

        mPresenter.onContextItemSelected(mContextMenuGraphType, item.getItemId());
        // Reset so a later, unrelated context menu is not taken for a graph menu.
        mContextMenuGraphType = -1;
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (!(v instanceof ImageView)) {
            return;
        }

        // Only image views tagged with a graph type get the widget item; untagged views add
        // nothing.
        Integer graphType = (Integer) v.getTag(R.id.static_map_view_frame_type_id);

        if (graphType == null) {
            return;
        }

        mContextMenuGraphType = graphType;

        String menuText;
        int assignedGroupID;
        // Works as a toggle: if the presenter says this graph is shown as a widget the item offers
        // to stop, otherwise to start; the chosen id tells the presenter which.
        if (mPresenter.shouldIShowGraphAsWidget(String.valueOf(graphType))) {
            menuText = getString(R.string.menu_do_not_use_graph_as_widget);
            assignedGroupID = R.id.menu_do_not_use_channel_as_widget;
        } else {
            menuText = getString(R.string.menu_use_graph_as_widget);
            assignedGroupID = R.id.menu_use_channel_as_widget;
        }

        // The chosen id is what onContextItemSelected later passes on, with order 2 inside the
        // menu.
        MenuItem item = menu.add(Menu.CATEGORY_SYSTEM, assignedGroupID, 2, menuText);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public ProbeGroupComponent onCreateNonConfigurationComponent() {
        return DaggerProbeGroupComponent.builder().build();
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
        // The presenter fills the menu, using list type and favourites mode to decide which items
        // apply.
        mPresenter.onCreateOptionsMenu(menu, inflater, mListType, mShowingFavorites);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * EventBus calls this on the main thread, matched by its method name, only while registered in
     * onResume.
     */
    public void onEventMainThread(MessageEvent messageEvent) {
        MessageEvent.MessageType syncUpdateType = messageEvent.syncUpdateType;
        // Errors switch to the error view; a finished sync hides it only if it is the view
        // currently shown.
        if (syncUpdateType == MessageEvent.MessageType.ERROR) {
            showError(messageEvent.message);
        } else if (syncUpdateType == MessageEvent.MessageType.SYNC_FINISHED) {
            // child 1 of the view switcher is the error view
            if (mViewSwitcher.getDisplayedChild() == 1) {
                hideError();
            }
        }
    }

    @Override
    public void onLongClick(int adapterPosition) {
        // Stores the row for contextMenuItemSelected; the presenter builds the menu and shows it
        // through showRecyclerViewContextMenu.
        mCurrentItemContextCursor = mAdapter.getItemAtPosition(adapterPosition);
        mPresenter.onCreateRecyclerViewContextMenu(getActivity(), mCurrentItemContextCursor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The presenter handles every item, yet the result still comes from the base
        // implementation.
        mPresenter.onOptionsItemSelected(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume so no events reach a paused fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title is set on each resume so it returns after another screen changed it.
        mCallback.setActionBarTitle(getString(R.string.devices), mName);
        EventBus.getDefault().register(this, MessageEvent.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "state", the key both createContentView and onActivityCreated read back.
        outState.putBundle("state", getState());
    }

    @Override
    public void reloadGraphs() {
        // Reloads only graphs that were loaded once; before that nothing happens.
        if ((mMapsAndGraphsListener != null) && mMapsAndGraphsListener.loadedGraphs()) {
            mMapsAndGraphsListener.loadGraphs(false);
        }
    }

    @Override
    public void retryClicked(boolean retryingAll) {
        mPresenter.retryClicked();
    }

    @Override
    public void setListCursor(Cursor cursor) {
        // Before onActivityCreated the adapter is null and the cursor is not used.
        if (mAdapter != null) {
            mAdapter.changeCursor(cursor);
        }
    }

    @Override
    public void showGraphs() {
        if (mViewPager != null) {
            // Page 1 is the map and graph page; without a pager this does nothing.
            mViewPager.setCurrentItem(1, true);
        }
    }

    @Override
    public void showOpenTicketDialog(int objId, String name) {
        String ticketUrl = mCoreAPI.getAllowedTicketUsers(objId, null);
        Intent i = new AddTicketWizard.Builder(getActivity())
                .setAttachedObject(objId, name)
                .setUserUrl(ticketUrl)
                .build();
        // The wizard activity receives the account through this extra.
        i.putExtra("account", mGlobalAccount);
        startActivity(i);
    }

    @Override
    public void showRecyclerViewContextMenu(RecyclerViewContextMenu menu) {
        menu.show(getActivity());
    }

    @Override
    public void showUntilDialog(int objId, PickerMode pickerMode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Any other mode leaves the dialog without a title.
        if (pickerMode == PickerMode.PAUSE) {
            builder.setTitle("Pause until...");
        } else if (pickerMode == PickerMode.ACKNOWLEDGE) {
            builder.setTitle("Acknowledge until...");
        }
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.tabbed_datetimepicker_dialog, null);
        final TabLayout tabLayout = (TabLayout) dialogView.findViewById(R.id.tabLayout);
        // Tab 0 shows the date picker and tab 1 the time picker; the listener only switches their
        // visibility.
        tabLayout.addTab(tabLayout.newTab(), 0, true);
        tabLayout.addTab(tabLayout.newTab(), 1);
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_calendar);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_clock);

        TabLayout.OnTabSelectedListener l = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        dialogView.findViewById(R.id.tabbedDatePicker).setVisibility(View.VISIBLE);
                        dialogView.findViewById(R.id.tabbedTimePicker).setVisibility(View.GONE);
                        break;
                    case 1:
                        dialogView.findViewById(R.id.tabbedDatePicker).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.tabbedTimePicker).setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        tabLayout.addOnTabSelectedListener(l);

        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.tabbedDatePicker);
        // Days before today cannot be picked, but the time picker has no lower bound, so the
        // chosen moment can still lie in the past.
        datePicker.setMinDate(System.currentTimeMillis());
        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.tabbedTimePicker);

        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            final int day = datePicker.getDayOfMonth();
            final int month = datePicker.getMonth();
            final int year = datePicker.getYear();
            final int hour = timePicker.getHour();
            final int minute = timePicker.getMinute();
            Log.d(TAG, String.format("Pausing/Acknowleding until Day: %d, Month: %d, Year: %d, Hour: %d, Minute: %d", day, month, year, hour, minute));

            Calendar cal = Calendar.getInstance();
            final long nowMillis = cal.getTimeInMillis();
            cal.set(year, month, day, hour, minute);

            final long differenceInMilis = cal.getTimeInMillis() - nowMillis;
            // The difference is a whole number of minutes, because now and the target share
            // seconds and milliseconds. Picking the current minute gives 0.
            final long minutes = TimeUnit.MINUTES.convert(differenceInMilis, TimeUnit.MILLISECONDS);
            Log.d(TAG, String.format("Pausing/Acknowledging for %d minutes", minutes));

            // Example: at 14:20:37 picking 15:05 the same day gives 45 minutes; a past or current
            // time gives 0 or less and only shows the toast.
            if (minutes > 0) {
                switch (pickerMode) {
                    case PAUSE:
                        // PAUSE passes interval type 0, ACKNOWLEDGE passes 3.
                        updateIntervalChosen(minutes, 0, objId);
                        break;
                    case ACKNOWLEDGE:
                        updateIntervalChosen(minutes, 3, objId);
                        break;
                }
            } else {
                Toast.makeText(getContext(), R.string.custom_invalid_time, Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
        });
        builder.create().show();
    }

    /**
     * Builds the arguments bundle with the keys createContentView and onActivityCreated read, e.g.
     * new Bundler().withId(42).withType(1).bundle().
     */
    public static class Bundler {
        private final Bundle mBundle;

        public Bundler() {
            mBundle = new Bundle();
        }

        public Bundle bundle() {
            return (mBundle);
        }

        public Bundler showFavorites(boolean showFavorites) {
            mBundle.putBoolean("show_favorites", showFavorites);
            return (this);
        }

        public Bundler withId(int id) {
            mBundle.putInt("id", id);
            return (this);
        }

        public Bundler withName(String name) {
            mBundle.putString("name", name);
            return (this);
        }

        public Bundler withType(int type) {
            mBundle.putInt("pgdtype", type);
            return (this);
        }
    }

    @Override
    public void updateIntervalChosen(long timeLapsed, int intervalType, int objId) {
        // Only the object id and the minute count reach the presenter; the long is narrowed to
        // int.
        mPresenter.updateIntervalChosen(objId, (int) timeLapsed);
    }
}
