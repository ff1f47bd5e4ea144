/*
 * Hands each collection-widget request a new GlobalStatusWidgetViewsFactory built from the
 * application context and the request intent.
 */
package com.telnedor.prtgandroid.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class GlobalStatusWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new GlobalStatusWidgetViewsFactory(this.getApplicationContext(), intent));
    }
}
