/*
 * Pairs a widget id with a list of sensor Bundles; the constructor stores the list reference as
 * passed, without copying.
 */
package com.telnedor.prtgandroid.events;

import android.os.Bundle;

import java.util.ArrayList;

public class AlarmListWidgetEvent {
    public int widgetId;
    public ArrayList<Bundle> sensors;

    public AlarmListWidgetEvent(int widgetId, ArrayList<Bundle> sensors) {
        this.widgetId = widgetId;
        this.sensors = sensors;
    }
}
