/*
 * Bundles display data for one widget. Account names and arrays of status strings are both keyed
 * by account id, and a showStatus list of flags is added. The constructor keeps the maps and the
 * list as passed, without copying.
 */
package com.telnedor.prtgandroid.events;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalStatusWidgetEvent {
    public int widgetId;
    public HashMap<Long, String> accountNameById;
    public HashMap<Long, String[]> globalStatusPerAccount;
    public ArrayList<Boolean> showStatus;

    public GlobalStatusWidgetEvent(int widgetId, HashMap<Long, String> accountNameById, HashMap<Long, String[]> globalStatusPerAccount, ArrayList<Boolean> showStatus) {
        this.widgetId = widgetId;
        this.accountNameById = accountNameById;
        this.globalStatusPerAccount = globalStatusPerAccount;
        this.showStatus = showStatus;
    }
}
