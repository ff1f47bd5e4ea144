/*
 * Feeds a home-screen collection widget one row per account. Each row shows a server name, eight
 * status-count blocks and a click fill-in that carries the account id. The three data fields start
 * from the creating intent's extras. They are swapped as a group whenever a
 * GlobalStatusWidgetEvent with the same widget id arrives on the main thread. getCount, getViewAt
 * and the event handler are synchronized on the factory, so a row is never built from a
 * half-replaced set. onCreate must run for events to reach the factory, and onDestroy drops that
 * bus registration.
 */
package com.telnedor.prtgandroid.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.GlobalStatusWidgetEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Supplies one list row per account to the global status widget. Data comes from the creating
 * intent and is replaced whenever a GlobalStatusWidgetEvent for its widget arrives.
 */
public class GlobalStatusWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Intent extra keys; the constructor loads data only when all three are present.
     */
    public static final String accountsById = "accountsById";
    public static final String serverAccountStates = "globalStatus";
    public static final String showStates = "showStates";

    private final Context mContext;
    /**
     * Widget id taken from EXTRA_APPWIDGET_ID, or -1 when the intent lacks it; events carrying any
     * other widget id are ignored.
     */
    private final int mWidgetId;

    /**
     * Maps account id to display name. While it is null the list has zero rows, and row order
     * follows this map's iteration order.
     */
    private HashMap<Long, String> mAccountNameById;
    /**
     * Maps account id to count strings; element s drives block s as numbered in updateCount.
     */
    private HashMap<Long, String[]> mGlobalStatusById;
    /**
     * Per-index show flags; a false entry hides that block even when its count is non-zero.
     */
    private ArrayList<Boolean> mShowStates;

    public GlobalStatusWidgetViewsFactory(Context context, Intent intent) {
        mContext = context;
        mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // If any of the three extras is missing, the fields stay null and getCount reports 0 until
        // an event supplies data.
        if (intent.hasExtra(showStates) && intent.hasExtra(accountsById) && intent.hasExtra(serverAccountStates)) {
            Bundle extras = intent.getExtras();
            mShowStates = (ArrayList<Boolean>) extras.get(showStates);
            mAccountNameById = (HashMap<Long, String>) extras.get(accountsById);
            mGlobalStatusById = (HashMap<Long, String[]>) extras.get(serverAccountStates);
        }
    }

    /**
     * Sets one block's visibility by index 0–7. When show is true, visibility stays 0, which
     * equals View.VISIBLE; when it is false, the block gets GONE. Any other index makes all eight
     * blocks visible, whatever show is.
     */
    private void toggleVisibility(RemoteViews views, int id, boolean show) {
        int visibility = 0;

        if(!show) {
            visibility = View.GONE;
        }

        switch (id) {
            case 0:
                views.setViewVisibility(R.id.downStatusLinearLayout, visibility);
                break;
            case 1:
                views.setViewVisibility(R.id.downPartStatusLinearLayout, visibility);
                break;
            case 2:
                views.setViewVisibility(R.id.downAckStatusLinearLayout, visibility);
                break;
            case 3:
                views.setViewVisibility(R.id.warnStatusLinearLayout, visibility);
                break;
            case 4:
                views.setViewVisibility(R.id.unusualStatusLinearLayout, visibility);
                break;
            case 5:
                views.setViewVisibility(R.id.upStatusLinearLayout, visibility);
                break;
            case 6:
                views.setViewVisibility(R.id.pausedStatusLinearLayout, visibility);
                break;
            case 7:
                views.setViewVisibility(R.id.unknownStatusLinearLayout, visibility);
                break;
            default:
                views.setViewVisibility(R.id.downStatusLinearLayout, View.VISIBLE);
                views.setViewVisibility(R.id.downPartStatusLinearLayout, View.VISIBLE);
                views.setViewVisibility(R.id.downAckStatusLinearLayout, View.VISIBLE);
                views.setViewVisibility(R.id.warnStatusLinearLayout, View.VISIBLE);
                views.setViewVisibility(R.id.unusualStatusLinearLayout, View.VISIBLE);
                views.setViewVisibility(R.id.upStatusLinearLayout, View.VISIBLE);
                views.setViewVisibility(R.id.pausedStatusLinearLayout, View.VISIBLE);
                views.setViewVisibility(R.id.unknownStatusLinearLayout, View.VISIBLE);
        }
    }

    /**
     * Writes count into block id's text view, then shows the block only if the count parses to
     * non-zero: "0" hides it and "3" shows it. An id outside 0–7 writes no text and ends in
     * toggleVisibility's default, which makes every block visible.
     */
    private void updateCount(RemoteViews views, int id, String count) {
        switch (id) {
            case 0:
                views.setTextViewText(R.id.downStatusTextView, count);
                break;
            case 1:
                views.setTextViewText(R.id.downPartStatusTextView, count);
                break;
            case 2:
                views.setTextViewText(R.id.downAckStatusTextView, count);
                break;
            case 3:
                views.setTextViewText(R.id.warnStatusTextView, count);
                break;
            case 4:
                views.setTextViewText(R.id.unusualStatusTextView, count);
                break;
            case 5:
                views.setTextViewText(R.id.upStatusTextView, count);
                break;
            case 6:
                views.setTextViewText(R.id.pausedStatusTextView, count);
                break;
            case 7:
                views.setTextViewText(R.id.unknownStatusTextView, count);
                break;
        }

        // The count must be a decimal integer string. Zero hides the block.
        boolean hasCount = (Integer.parseInt(count) != 0);

        toggleVisibility(views, id, hasCount);
    }

    @Override
    public synchronized int getCount() {
        return mAccountNameById == null ? 0 : mAccountNameById.size();
    }

    @Override
    public long getItemId(int id) {
        // The position doubles as the id, so an id changes whenever the map order shifts;
        // hasStableIds returns false to match.
        return id;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host use its default loading view.
        return null;
    }

    @Override
    public synchronized RemoteViews getViewAt(int i) {
        // Returns null for a position past the current size, which can happen when a smaller map
        // replaces the data between getCount and this call.
        if(mAccountNameById == null || i >= mAccountNameById.size())
            return null;

        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_globalstatus_list_item);

        // keySet and values of the same unmodified HashMap iterate in the same order, so index i
        // picks a matching id and name. Both lists are copied on every call, which costs O(n) per
        // row.
        List<Long> accountIds = new ArrayList<>(mAccountNameById.keySet());
        List<String> accountNames = new ArrayList<>(mAccountNameById.values());
        Long accountId = accountIds.get(i);
        row.setTextViewText(R.id.serverTextView, accountNames.get(i));

        // With no status array for this account, all eight blocks are hidden; otherwise each
        // element sets one block's text and visibility.
        String[] statuses = mGlobalStatusById.get(accountId);
        if(statuses != null) {
            for (int s = 0; s < statuses.length; s++) {
                updateCount(row, s, statuses[s]);
                // mShowStates needs an entry for every status index; entry s is the show flag for
                // status s. A state not shown stays hidden whatever its count.
                if (!mShowStates.get(s)) toggleVisibility(row, s, false);
            }
        } else {
            // 8 is the number of blocks toggleVisibility knows by index.
            for (int s = 0; s < 8; s++) {
                toggleVisibility(row, s, false);
            }
        }

        // The host merges this fill-in intent into the click template set for the list, so a tap
        // on the row carries "account_id".
        Bundle extras = new Bundle();
        extras.putLong("account_id", accountId);

        Intent clickIntent = new Intent();
        clickIntent.putExtras(extras);

        row.setOnClickFillInIntent(R.id.globalStatusWidgetListItem, clickIntent);

        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() {
        EventBus.getDefault().register(this, GlobalStatusWidgetEvent.class);
    }

    @Override
    public void onDataSetChanged() {  }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("UnusedDeclaration")
    public synchronized void onEventMainThread(GlobalStatusWidgetEvent event) {
        // The event's three references replace the current data as they are, so later rows use the
        // event's maps and flags.
        if (event.widgetId == mWidgetId) {
            mAccountNameById = event.accountNameById;
            mGlobalStatusById = event.globalStatusPerAccount;
            mShowStates = event.showStatus;
        }
    }
}
