package com.telnedor.prtgandroid.fragments.probegroup;

import android.content.Intent;
import android.database.Cursor;

import com.telnedor.prtgandroid.fragments.PickerMode;
import com.telnedor.prtgandroid.framework.BaseFragment;
import com.telnedor.prtgandroid.recyclerview.contextmenu.RecyclerViewContextMenu;

/**
 * Calls that drive the probe group screen: dialogs, the list cursor, status actions and graphs.
 * Implementations must also meet the BaseFragment contract.
 */
public interface ProbeGroupFragment extends BaseFragment {

    /**
     * Trigger a load context menu dialog
     */
    void showRecyclerViewContextMenu(RecyclerViewContextMenu contextMenu);


    /**
     * Shows the time unit picker dialog, determined by the time in mins and the time piece
     */
    void showUntilDialog(int timeInMins, PickerMode mode);

    /**
     * Shows the comment dialog.
     */
    void loadCommentDialog();

    /**
     * Shows the open ticket dialog for the given object.
     */
    void showOpenTicketDialog(int objId, String name);

    /**
     * Update the probe groups list cursor
     */
    void setListCursor(Cursor listCursor);

    /**
     * do a basic status action.
     */
    void doAction(Intent intent, int id, int mode, int duration, int timeUnit, int timeUnitMode, boolean isSet);

    void showGraphs();

    void reloadGraphs();
}
