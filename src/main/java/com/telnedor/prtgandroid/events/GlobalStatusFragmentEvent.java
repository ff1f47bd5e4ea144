/*
 * Pairs an ADD_VIEW or REMOVE_VIEW action with the View it applies to, so a receiver knows whether
 * to add or remove that view.
 */
package com.telnedor.prtgandroid.events;

import android.view.View;

public class GlobalStatusFragmentEvent {

    public enum EventType {
        ADD_VIEW,
        REMOVE_VIEW
    }

    public EventType eventType;
    public View view;

    public GlobalStatusFragmentEvent(EventType eventType, View view) {
        this.eventType = eventType;
        this.view = view;
    }
}
