package com.telnedor.prtgandroid.services;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.gcm.GCMUtilities;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.AlertAlarm;
import com.telnedor.prtgandroid.wrappers.VersionedFeatures;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

import java.util.ArrayList;

public class AppUpdatedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // IDs are collected first and deleted only after the cursor is closed, so no row is removed
    // while it is being iterated.
    final ArrayList<Long> accountsToDelete = new ArrayList<>();
    Cursor c = null;
    try {
      c = context.getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION, null, null, null);

      // With no stored accounts the dialog flag is left unchanged.
      if (c != null && c.getCount() > 0) {

        while (c.moveToNext()) {
          int accountId = c.getInt(c.getColumnIndex("_id"));
          if (!VersionedFeatures.isVersionHigher("14.1.1.1", c.getString(c.getColumnIndex("version")), true)) {
            accountsToDelete.add((long) accountId);
          }
        }
        c.close();

        SettingsWrapper.Editor editor = null;
        // The flag is true whenever at least one account is about to be removed, and false
        // otherwise.
        if (accountsToDelete.size() > 0) {
          Utilities.sendAnalyticScreen("Removing 13.x accounts");
          editor = SettingsWrapper.Editor.newEditor(context).writeBoolean("show_accounts_removed_dialog", true);
        } else {
          editor = SettingsWrapper.Editor.newEditor(context).writeBoolean("show_accounts_removed_dialog", false);
        }
        editor.commit();

        for (Long accountId : accountsToDelete) {
          context.getContentResolver().delete(ContentUris.withAppendedId(PRTGContentProvider.ACCOUNTS_URI, accountId), null, null);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (c != null) {
        c.close();
      }
    }

    GCMUtilities.registerIfNecessary(context, false);

    SettingsWrapper settings = new SettingsWrapper(context);
    boolean notification = settings.getBoolean("notify", false);
    boolean tickets_enabled = settings.getBoolean("ticket_notifications", false);
    // Both interval arguments take the same update period; with both settings off, any pending
    // alert alarm is cancelled instead.
    if (notification || tickets_enabled) {
      long updateFrequency = settings.getUpdateMillis();
      AlertAlarm.setAlarm(context, updateFrequency, updateFrequency);
    } else {
      AlertAlarm.cancelAlarm(context);
    }
    // The widget alarm is set on every call, whatever the notification settings.
    WidgetAlarm.setAlarm(context, settings.getWidgetUpdateMillis());
  }
}
