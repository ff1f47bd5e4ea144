/*
 * View contract the sensor screen's presenter calls. It fills in the sensor, its name, status
 * color, graph bitmaps, channel gauges and latest message, and it switches between the loading
 * state, the graphs, the action dialogs and the spinners.
 */
package com.telnedor.prtgandroid.fragments.sensor;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.framework.BaseFragment;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.models.gauge.Gauge;

import java.util.List;

public interface SensorFragment extends BaseFragment {

    void show();

    void setSensor(Sensor value, int status);

    void setName(String value);

    void setStatusColor(int color);

    void setGraph(int tag, Bitmap bitmap, boolean fullScreen);

    void setChannels(List<Gauge> gauges);

    void invalidateOptionsMenu();

    void showGraphs();

    void showLoading();

    void showLatestMessage(String messageType, JsonObject message);

    void showGraphButtons();

    void showAcknowledgeDialog();

    void showPauseDialog();

    void showPrioritySpinner();

    void showFavoriteSpinner();
}
