/*
 * On each alarm broadcast, reschedules the next alarm and queues alert and ticket checks for each
 * stored account. If both notification settings are off, it cancels the alarm instead and stops.
 * Otherwise it reads every account id, loads each Account, and enqueues AlertService with the
 * current notification settings and, for servers that pass the version check, TicketAlertService.
 */
package com.telnedor.prtgandroid.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.JobIntentService;

import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.AlertAlarm;

public class AlertReceiver extends BroadcastReceiver {

  public AlertReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final SettingsWrapper sWrapper = new SettingsWrapper(context);
    // With both alert types disabled, the repeating alarm is cancelled and no work is queued.
    if (!sWrapper.getBoolean("notify", false) && !sWrapper.getBoolean("ticket_notifications", false)) {
      AlertAlarm.cancelAlarm(context);
      return;
    }
    // The next alarm is set before any accounts are processed, with the interval taken from the
    // update setting.
    AlertAlarm.setAlarm(context, SettingsWrapper.getUpdateMillis(context), 0L, false);
    
    // Only ids are queried; the Account constructor loads the rest of each row.
    final String[] projection = { "_id" };
    Cursor accountsCursor = context.getContentResolver().
                                query(PRTGContentProvider.ACCOUNTS_URI,
                                      projection, null, null, null);
    
    while(accountsCursor.moveToNext()) {
      Account account = new Account(context, accountsCursor.getInt(0));

      // Both the global "notify" setting and the account's own notification flag must be on.
      if (sWrapper.getBoolean("notify", false) && account.mNotificationsEnabled) {
        Intent alertServiceIntent = new Intent(context, AlertService.class);
        alertServiceIntent.putExtra("account", account);
        alertServiceIntent.putExtra("notify", true);
        alertServiceIntent.putExtra("blink", sWrapper.getBoolean("blink", false));
        alertServiceIntent.putExtra("vibrate", sWrapper.getBoolean("vibrate", false));
        alertServiceIntent.putExtra("include_warnings", sWrapper.getBoolean("include_warnings", false));
        alertServiceIntent.putExtra("include_unusuals", sWrapper.getBoolean("include_unusuals", false));
        alertServiceIntent.putExtra("ringtone_uri", sWrapper.getString("notification_ringtone_uri", ""));
        alertServiceIntent.putExtra("notification_threshold", sWrapper.getInt("notification_threshold", 0));
        alertServiceIntent.putExtra("priority_notifications", sWrapper.getBoolean("notification_priority_enabled", false));
        alertServiceIntent.putExtra("priority_threshold", sWrapper.getInt("notification_priority_threshold", 3));
        alertServiceIntent.putExtra("insistent", sWrapper.getBoolean("insistent", false));

        // JobIntentService expects one fixed job id for all work enqueued to a given service
        // class, so each of the two services is always enqueued with its own constant.
        JobIntentService.enqueueWork(context, AlertService.class,
                                     489810023, alertServiceIntent);
      }

      // Ticket alerts ignore the per-account notification flag and depend only on the global
      // setting and the server version check.
      if (sWrapper.getBoolean("ticket_notifications", false) &&
          account.isVersionHighEnough("14.1.8.1016")) {
        Intent ticketAlertIntent = new Intent(context, TicketAlertService.class);
        ticketAlertIntent.putExtra("account", account);
        JobIntentService.enqueueWork(context, TicketAlertService.class,
                                     68398290, ticketAlertIntent);
      }

    }
    // The cursor is closed only after the loop has queued work for every account.
    accountsCursor.close();
  }
}
