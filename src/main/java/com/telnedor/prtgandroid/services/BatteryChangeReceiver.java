package com.telnedor.prtgandroid.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.AlertAlarm;

public class BatteryChangeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Any action other than ACTION_BATTERY_LOW is treated as the battery being okay again.
    boolean isBatteryLow = intent.getAction().equals(Intent.ACTION_BATTERY_LOW);

    SettingsWrapper settings = new SettingsWrapper(context);
    if (isBatteryLow) {
      // Defaults to true, so alerts stop on low battery unless the user opted out.
      boolean shouldOverwriteLocalSettingOnBatteryLow = settings.getBoolean("disable_when_battery_low", true);
      if (shouldOverwriteLocalSettingOnBatteryLow) {
        // In the battery low case, we disable the alerts, no matter the local setting
        AlertAlarm.cancelAlarm(context);
      }
    } else {
      // In this case we re-enable the alerts, but only if they were enabled in the local settings
      boolean notification = settings.getBoolean("notify", false);
      // Alarm or ticket notifications bring the alarm back here.
      if (notification || settings.getBoolean("ticket_notifications", false)) {
        long updateFrequency = settings.getUpdateMillis();
        AlertAlarm.setAlarm(context, updateFrequency, updateFrequency);
      }
    }
  }
}
