/*
 * Presenter behind a list of probes and groups for one account. loadData queries the content
 * provider for the children of one object, or for all favourites, off the main thread, keeps the
 * resulting cursor and hands it to the bound ProbeGroupFragment. The menu builders decide which
 * options and context items to show from the account's permission flags and the row's sensor
 * counts. The selection handlers turn choices into navigation, ActionService intents, pause
 * requests through mScreen.doAction, or rows in the graph-widget choice table. init must run
 * before loadData and the handlers, since they read mAccount and mObjId; unbindScreen cancels the
 * pending query and onDestroy closes the last cursor.
 */
package com.telnedor.prtgandroid.fragments.probegroup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.database.DatabaseContentResolver;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.fragments.LogsFragment;
import com.telnedor.prtgandroid.fragments.ObjectHistoryFragment;
import com.telnedor.prtgandroid.fragments.ObjectSettingsFragment;
import com.telnedor.prtgandroid.fragments.PickerMode;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;
import com.telnedor.prtgandroid.framework.BasePresenter;
import com.telnedor.prtgandroid.framework.NavigationService;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.recyclerview.contextmenu.RecyclerViewContextMenu;
import com.telnedor.prtgandroid.services.ActionService;
import com.telnedor.prtgandroid.utility.Utilities;

import de.greenrobot.event.EventBus;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The state is set by init and saved by onSaveInstanceState; loadData, the widget methods and the
 * context handlers dereference mAccount without a null check, so they depend on init having
 * supplied an account.
 */
public class ProbeGroupPresenterImpl extends BasePresenter<ProbeGroupFragment> implements ProbeGroupPresenter {

//region Private Properties

    private Subscription mSubscription = null;
    /**
     * Last cursor handed to the screen; onDestroy closes it if it is still open.
     */
    private Cursor mCurrentCursor = null;

    private String mName;
    private ContentResolver mContentResolver = null;
    private ContainerListener mContainer = null;
    private Account mAccount;
    private int mObjId;
    /**
     * Selects the URL path in getUrl (1 and 3) and the widget type stored by onContextItemSelected
     * (2 gives type 2, any other value 1); it is saved as "pgdtype".
     */
    private int mListType;
    /**
     * When true, loadData ignores mObjId and lists every favourite of the account instead of one
     * object's children.
     */
    private boolean mShowingFavorites;

//endregion

    private void pauseFor(Intent intent, int minutes, int objId) {
        mScreen.doAction(intent, objId, 0, minutes, R.string.menu_pause_sensor, R.string.message_pausing, true);
    }

    @Override
    public void bindScreen(ProbeGroupFragment screen) {
        super.bindScreen(screen);
    }

    /**
     * Returns an empty string unless the id is non-negative, an account is set and the list type
     * is non-zero; for a list type other than 1 or 3 it returns the bare account URI. Example:
     * account URI U, type 3, id 42 gives U + "/probenode.htm?id=42".
     */
    @Override
    public String getUrl() {
        String url = "";

        if (mObjId >= 0 && mAccount != null && mListType != 0) {
            url += mAccount.getUri();

            switch (mListType) {
                case 1:
                    url += "/group.htm?id=" + mObjId;
                    break;
                case 3:
                    url += "/probenode.htm?id=" + mObjId;
                    break;
                default:
                    break;
            }
        }

        return url;
    }

    /**
     * Copies the arguments into fields without checking them.
     */
    @Override
    public void init(ContainerListener container, Account account, int objid, ContentResolver contentResolver,
                     String name, int listType, boolean showingFavorites) {
        this.mShowingFavorites = showingFavorites;
        mContainer = container;
        mAccount = account;
        mObjId = objid;
        mContentResolver = contentResolver;
        mName = name;
        mListType = listType;
    }

    @Override
    public void itemClicked(Cursor item) {
        // A null, closed or past-the-end cursor is ignored; otherwise the row at the cursor's
        // current position is read, so the caller must have moved it to the clicked row.
        if (item != null && !item.isClosed() && !item.isAfterLast()) {
            int basetype = item.getInt(item.getColumnIndex("basetype"));
            int objid = item.getInt(item.getColumnIndex("obj_id"));
            String name = item.getString(item.getColumnIndex("name"));
            NavigationService navigation = PRTGDroid.getInstance().getNavigationService();

            // base type 2 is a sensor: open its sensor list instead of another probe/group level
            if (basetype == 2) {
                Bundle bundle = new SensorsListFragment.Bundler()
                        .withId(objid)
                        .withName(name)
                        .showHeader(true)
                        .bundle();

                navigation.navigateWithDelay(3, bundle);
            } else {
                // The probe/group branch also passes basetype, so the next level opens with the
                // type of the row that was clicked.
                Bundle bundle = new ProbeGroupFragmentImpl.Bundler()
                        .withId(objid)
                        .withName(name)
                        .withType(basetype)
                        .bundle();

                navigation.navigateWithDelay(0, bundle);
            }
        }
    }

    @Override
    public void loadData() {
        // Includes every column that itemClicked and onCreateRecyclerViewContextMenu read by name;
        // dropping one makes getColumnIndex return -1 there and the read fails.
        String[] projection = new String[]{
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

        Uri uri;
        // The single placeholder is bound to mAccount.mId below, so both query variants only
        // return rows of the current account.
        String where = "account_id = ?";

        // Children are selected by appending mObjId to the URI path, while favourites use the base
        // URI and an extra is_favorite filter on the where clause.
        if (mShowingFavorites == false) {
            uri = Uri.parse(PRTGContentProvider.PGD_PARENT_OBJECT_URI + "/" + mObjId);
        } else {
            uri = PRTGContentProvider.PGD_PARENT_OBJECT_URI;
            where += " AND is_favorite=1";
        }

        String[] whereParams = new String[]{String.valueOf(mAccount.mId)};

        // The query is subscribed on the io scheduler and its result is delivered on the main
        // thread, where the cursor reaches the screen; the subscription is stored so unbindScreen
        // can stop delivery.
        mSubscription = (new DatabaseContentResolver(mContentResolver)).query(uri, projection, where, whereParams, null, false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            })
            .subscribe(new Action1<DatabaseContentResolver.Query>() {
                @Override
                public void call(DatabaseContentResolver.Query query) {
                    final Cursor cursor = query.run();
                    // Stored before being handed to the screen so onDestroy can close it later.
                    mCurrentCursor = cursor;
                    mScreen.setListCursor(cursor);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // A failed query leaves the current list as it is instead of ending the app.
                }
            });
    }

    /**
     * Only the two widget menu ids do anything; any other id falls through without effect.
     */
    @Override
    public void onContextItemSelected(int mGraphType, int menuId) {

        // Add This channel As a widget
        if (menuId == R.id.menu_use_channel_as_widget) {
            ContentValues cv = new ContentValues();
            String graphTitle = "";
            // graph type has 1 of 4 values
            switch (mGraphType) {
                case 0:
                    graphTitle = "Live Graph";
                    break;
                case 1:
                    graphTitle = "Two Day Graph";
                    break;
                case 2:
                    graphTitle = "Thirty Day Graph";
                    break;
                case 3:
                    graphTitle = "Year Graph";
                    break;
            }
            int graphType = 1;
            if (mListType == 2) {
                graphType = 2;
            }
            cv.put("graph_widget_title", String.format("%s %s (%s)", mName, graphTitle, mAccount.getName()));
            cv.put("account_id", mAccount.mId);
            cv.put("graph_widget_objid", mObjId);
            cv.put("graph_widget_type", graphType);
            cv.put("graph_widget_graph_type", mGraphType);
            // insert the widget choice into the database
            mContentResolver.insert(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, cv);


        } else {
            // remove this channel as a widget
            if (menuId == R.id.menu_do_not_use_channel_as_widget) {
                // Matches on graph type, object and account, the same selection
                // shouldIShowGraphAsWidget uses, so the row inserted above is found by both.
                String[] selectionArgs = new String[]{
                        String.valueOf(mGraphType),
                        String.valueOf(mObjId),
                        String.valueOf(mAccount.mId)};
                mContentResolver.delete(
                        WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI,
                        "graph_widget_graph_type= ? AND graph_widget_objid = ? AND account_id = ?",
                        selectionArgs);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater, int objType, boolean isGeoMap) {
        if (mAccount == null)
            return;

        inflater.inflate(R.menu.refresh, menu);
        inflater.inflate(R.menu.object_logs, menu);

        if (!mAccount.mReadOnly)
            inflater.inflate(R.menu.object_settings, menu);

        // Scan now needs both flags false, so an account that is read-only except for
        // acknowledging still does not get it.
        if (!mAccount.mReadOnly && !mAccount.mReadOnlyAllowAcknowledge)
            inflater.inflate(R.menu.menu_scan_now_overflow, menu);

        // If user is admin, show the object history menu option
        if (mAccount.mIsAdmin) {
            inflater.inflate(R.menu.object_history, menu);
        }

        // Auto discovery is only allowed in group views below the root.
        if (mObjId != 0 && objType == 1 && !mAccount.mReadOnly) {
            inflater.inflate(R.menu.autodiscovery, menu);
        }

        // The geomaps_and_graphs entry is only added when the screen is not already showing a geo
        // map.
        if (!isGeoMap) {
            inflater.inflate(R.menu.geomaps_and_graphs, menu);
        }

        inflater.inflate(R.menu.object_comments, menu);
    }

    @Override
    public void onCreateRecyclerViewContextMenu(Context context, Cursor item) {
        RecyclerViewContextMenu.ItemSelected itemSelected;
        // Fails early with a message naming the screen, because the builders below need the screen
        // as their selection callback.
        try {
            itemSelected = (RecyclerViewContextMenu.ItemSelected) mScreen;
        } catch (ClassCastException e) {
            throw new ClassCastException(mScreen.toString() + " must implement RecyclerViewContextMenu.ItemSelected!");
        }

        RecyclerViewContextMenu.Builder builder = null;

        // Reads the long-pressed row's counts; if the cursor is not on a valid row,
        // CursorIndexOutOfBoundsException abandons the menu and nothing is shown.
        try {
            int basetype = item.getInt(item.getColumnIndex("basetype"));
            int pausedCount = item.getInt(item.getColumnIndex("paused_sens"));
            int upCount = item.getInt(item.getColumnIndex("up_sens"));
            int downCount = item.getInt(item.getColumnIndex("down_sens"));
            int downAckCount = item.getInt(item.getColumnIndex("down_ack_sens"));
            int downPartialCount = item.getInt(item.getColumnIndex("down_partial_sens"));
            int warnCount = item.getInt(item.getColumnIndex("warn_sens"));
            int unusualCount = item.getInt(item.getColumnIndex("unusual_sens"));
            int undefinedCount = item.getInt(item.getColumnIndex("undefined_sens"));
            builder = new RecyclerViewContextMenu.Builder(itemSelected);

            // The pause submenu appears only if at least one sensor is not paused. For example, up
            // 3 and paused 2 give a total of 5 > 2, so it is shown; 4 sensors all paused give 4,
            // not > 4, so it is hidden.
            int totalCount = upCount + pausedCount + downCount + warnCount + unusualCount + undefinedCount + downAckCount + downPartialCount;

            if (totalCount > pausedCount && !mAccount.mReadOnly) {
                RecyclerViewContextMenu.Builder pauseSubMenuBuilder = new RecyclerViewContextMenu.Builder(itemSelected);

                pauseSubMenuBuilder.setTitle(context.getString(R.string.menu_pause_sensor));
                pauseSubMenuBuilder.addItem(R.id.menu_pause_indefinitely, context.getString(R.string.menu_pause_indefinitely));
                pauseSubMenuBuilder.addItem(R.id.menu_pause_five_minutes, context.getString(R.string.menu_pause_five_minutes));
                pauseSubMenuBuilder.addItem(R.id.menu_pause_fifteen_minutes, context.getString(R.string.menu_pause_fifteen_minutes));
                pauseSubMenuBuilder.addItem(R.id.menu_pause_thirty_minutes, context.getString(R.string.menu_pause_thirty_minutes));
                pauseSubMenuBuilder.addItem(R.id.menu_pause_one_hour, context.getString(R.string.menu_pause_hour));
                pauseSubMenuBuilder.addItem(R.id.menu_pause_three_hours, context.getString(R.string.menu_pause_three_hours));
                pauseSubMenuBuilder.addItem(R.id.menu_pause_one_day, context.getString(R.string.menu_pause_day));
                pauseSubMenuBuilder.addItem(R.id.menu_pause_custom, context.getString(R.string.custom));

                builder.addItem(context.getString(R.string.menu_pause_all_sensors), pauseSubMenuBuilder.build());
            }

            // Resume is offered as soon as one sensor under the row is paused.
            if (pausedCount > 0 && !mAccount.mReadOnly) {
                builder.addItem(R.id.menu_resume, context.getString(R.string.menu_resume_paused_sensors));
            }

            if (basetype != 0 && basetype != 3 && !mAccount.mReadOnly) {
                builder.addItem(R.id.menu_auto_discover, context.getString(R.string.auto_discover));
            }

            if (!mAccount.mReadOnly) {
                builder.addItem(R.id.menu_open_ticket, context.getString(R.string.menu_open_ticket_title));
            }
        } catch (CursorIndexOutOfBoundsException e) {
            return;
        }

        // builder is never null here, because the only way to skip its assignment is the
        // exception, which returns.
        mScreen.showRecyclerViewContextMenu(builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the most recent cursor from loadData is tracked, so only that one is closed here.
        if (mCurrentCursor != null && !mCurrentCursor.isClosed()) {
            mCurrentCursor.close();
        }
    }

    /**
     * Ids not listed are ignored. The navigation targets are fixed ids, each paired with the
     * bundle its fragment's Bundler builds from this screen's object.
     */
    @Override
    public void onOptionsItemSelected(int menuId) {
        NavigationService navigation;
        int navigationId;
        Bundle bundle;

        switch (menuId) {
            case R.id.menu_geomap:
                mScreen.showGraphs();
                break;

            case R.id.menu_refresh_button: {
                // refresh the graphs
                mScreen.reloadGraphs();
                // Posts the same event as retryClicked after reloading the graphs.
                EventBus.getDefault().post(new ResetAlarmEvent());
                break;
            }
            case R.id.menu_object_history: {
                Utilities.sendAnalyticScreen("PGD object history");
                bundle = new ObjectHistoryFragment.Bundler()
                        .withId(mObjId)
                        .withName(mName)
                        .bundle();

                navigation = PRTGDroid.getInstance().getNavigationService();
                navigationId = 16;
                navigation.navigateTo(navigationId, bundle);
                break;
            }
            case R.id.menu_object_logs: {
                bundle = new LogsFragment.Bundler()
                        .withId(mObjId)
                        .withName(mName)
                        .bundle();

                navigation = PRTGDroid.getInstance().getNavigationService();
                navigationId = 7;
                navigation.navigateTo(navigationId, bundle);
                break;
            }
            case R.id.menu_object_settings: {
                bundle = new ObjectSettingsFragment.Bundler()
                        .withUrl(PRTGDroid.getInstance().getCoreAPI().getObjectEdit(mObjId))
                        .bundle();

                navigation = PRTGDroid.getInstance().getNavigationService();
                navigationId = 14;
                navigation.navigateTo(navigationId, bundle);
                break;

            }
            case R.id.menu_object_comments: {
                mScreen.loadCommentDialog();
                break;
            }
            case R.id.menu_auto_discover: {
                Intent intent = new Intent();
                // Acts on this screen's own object, while the context-menu version acts on the
                // long-pressed row's objectId.
                mScreen.doAction(intent, mObjId, 5, 0, R.string.auto_discover, R.string.auto_discovering, false);
                break;

            }
            case R.id.menu_scan_now: {
                Intent intent = new Intent();
                // The progress dialog is shown before the service starts, so it is visible while
                // the request runs.
                intent.putExtra("action", 2);
                intent.putExtra("objid", mObjId);
                intent.putExtra("account", mAccount);
                mScreen.showProgressDialog(R.string.message_triggering_scan_now);
                Utilities.sendAnalyticScreen("P/G scan now");
                mScreen.startService(intent, ActionService.class);

                break;
            }

            default:
                break;
        }  // end switch
    }

    @Override
    public void onRecyclerViewContextMenuItemSelected(int menuID, int objectId, String name) {
        int pauseDuration;
        Intent intent = new Intent();

        switch (menuID) {
            case R.id.menu_resume:
                intent.putExtra("action", 1);
                intent.putExtra("objid", objectId);
                intent.putExtra("account", mAccount);
                mScreen.showProgressDialog(R.string.message_resuming);
                mScreen.startService(intent, ActionService.class);
                return;
            case R.id.menu_pause_indefinitely:
                pauseDuration = 0;
                break;
            case R.id.menu_pause_five_minutes:
                pauseDuration = 5;
                break;
            case R.id.menu_pause_fifteen_minutes:
                pauseDuration = 15;
                break;
            case R.id.menu_pause_thirty_minutes:
                pauseDuration = 30;
                break;
            case R.id.menu_pause_one_hour:
                pauseDuration = 60;
                break;
            case R.id.menu_pause_three_hours:
                pauseDuration = 60 * 3;
                break;
            case R.id.menu_pause_one_day:
                pauseDuration = 60 * 24;
                break;
            case R.id.menu_auto_discover:
                mScreen.doAction(intent, objectId, 5, 0, R.string.auto_discover, R.string.auto_discovering, false);
                return;

            case R.id.menu_open_ticket:
                mScreen.showOpenTicketDialog(objectId, name);
                return;

            // Opens the duration picker and then falls into default, so no pause is sent here; a
            // chosen duration reaches pauseFor through updateIntervalChosen.
            case R.id.menu_pause_custom:
                mScreen.showUntilDialog(objectId, PickerMode.PAUSE);
            default:
                return;
        }

        // Reached only from the fixed-duration pause cases; every other case has already returned.
        pauseFor(intent, pauseDuration, objectId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null bundle is skipped entirely, including the super call.
        if (outState == null) {
            return;
        }

        outState.putInt("id", mObjId);
        outState.putString("name", mName);
        outState.putParcelable("account", mAccount);
        outState.putInt("pgdtype", mListType);
        outState.putBoolean("show_favorites", mShowingFavorites);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void retryClicked() {
        EventBus.getDefault().post(new ResetAlarmEvent());
    }

    @Override
    public boolean shouldIShowGraphAsWidget(String graphTypeString) {
        boolean response = false;
        Cursor c;
        String[] projection = {
                "_id"
        };
        String[] selectionArgs = new String[]{graphTypeString, String.valueOf(mObjId), String.valueOf(mAccount.mId)};
        c = mContentResolver.query(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI,
                projection,
                "graph_widget_graph_type= ? AND graph_widget_objid = ? AND account_id = ?",
                selectionArgs,
                null);
        if (c != null && c.getCount() > 0) {
            response = true;
        }
        if (c != null)
            c.close();
        return response;
    }

    @Override
    public void unbindScreen() {
        // Unsubscribing stops a late query result from reaching the subscriber after the screen is
        // unbound.
        super.unbindScreen();

        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void updateIntervalChosen(int objectId, int duration) {
        Intent intent = new Intent();
        pauseFor(intent, duration, objectId);
    }
}
