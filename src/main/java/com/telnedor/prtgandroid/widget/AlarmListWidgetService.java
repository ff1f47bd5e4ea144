/*
 * Hands each collection-widget request a new AlarmListWidgetViewsFactory built from the
 * application context and the request intent.
 */
package com.telnedor.prtgandroid.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AlarmListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new AlarmListWidgetViewsFactory(this.getApplicationContext(), intent));
    }
}
