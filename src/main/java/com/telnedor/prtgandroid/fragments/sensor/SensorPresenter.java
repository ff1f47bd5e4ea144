/*
 * Presenter contract for the sensor screen, driven by SensorFragment. It receives lifecycle, sync
 * and retry events, options-menu and context-menu callbacks, and graph and channel clicks, and it
 * runs actions on a sensor object.
 */
package com.telnedor.prtgandroid.fragments.sensor;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.telnedor.prtgandroid.framework.Presenter;

public interface SensorPresenter extends Presenter<SensorFragment> {

    void syncEvent();

    String getUrl();

    void loadingAnimationShown();

    void onResume();

    /**
     * Interface fields are implicitly public static final; the four graph ids run from 0 to 3.
     */
    final int LIVE_GRAPH = 0;

    final int TWO_DAY_GRAPH = 1;

    final int THIRTY_DAY_GRAPH = 2;

    final int YEAR_GRAPH = 3;

    void doAction(Context context, int objId, int action, String param);

    boolean onOptionsItemSelected(Context context, MenuItem item);

    void onCreateGraphContextMenu(Context context, ContextMenu menu, int v);

    void graphClicked(Context context, int id, int objId, int graphId);

    void actionFinished();

    void retryClicked();

    void channelClicked(int channelId, String desc);

    void onClick(Context context, int channelId, String channelDesc);

    void onContextItemSelected(Context context, int menuItemId);

    void onCreateGaugeContextMenu(Context context, ContextMenu menu, int channelId, String channelDesc);

    String getSubject(Context context);

    void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
}
