package com.telnedor.prtgandroid.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnedor.prtgandroid.gcm.GCMUtilities;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.AlertAlarm;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

public class BootBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SettingsWrapper settings = new SettingsWrapper(context);
    boolean notification = settings.getBoolean("notify", false);
    // Alerts are rescheduled after boot when alarm or ticket notifications are on. The widget
    // alarm is always set.
    if (notification || settings.getBoolean("ticket_notifications", false)) {
      AlertAlarm.setAlarm(context, settings.getUpdateMillis());
    }
    WidgetAlarm.setAlarm(context, settings.getWidgetUpdateMillis());

    // Register for push messaging if necessary
    GCMUtilities.registerIfNecessary(context, true);
  }
}
