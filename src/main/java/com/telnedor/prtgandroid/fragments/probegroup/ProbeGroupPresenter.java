/*
 * Declares the presenter the probe/group fragment relies on: init with account, object id and list
 * settings, then loadData, plus handlers for list taps, context and options menus, retries and
 * timed pauses. The fragment calls init before loadData and gets results back through
 * ProbeGroupFragment.
 */
package com.telnedor.prtgandroid.fragments.probegroup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;

import com.telnedor.prtgandroid.framework.Presenter;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.Account;

public interface ProbeGroupPresenter extends Presenter<ProbeGroupFragment> {
    String getUrl();

    void init(ContainerListener callback, Account account, int objId, ContentResolver contentResolver, String name, int listType, boolean showingFavorites);

    void itemClicked(Cursor itemAtPosition);

    void loadData();

    void onContextItemSelected(int contextMenuGraphType, int itemId);

    void onCreateOptionsMenu(Menu menu, MenuInflater inflater, int listType, boolean showingFavorites);

    void onCreateRecyclerViewContextMenu(Context activity, Cursor cursor);

    void onOptionsItemSelected(int itemId);

    void onRecyclerViewContextMenuItemSelected(int itemId, int id, String name);

    void retryClicked();

    /**
     * True makes the graph context menu offer to stop using that graph as a widget.
     */
    boolean shouldIShowGraphAsWidget(String graphType);

    void updateIntervalChosen(int objId, int minutes);
}
