/*
 * Turns an alarm broadcast into queued dashboard work. The account is rebuilt from its marshalled
 * parcel bytes, and the broadcast is dropped when that account is invalid.
 */
package com.telnedor.prtgandroid.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import androidx.core.app.JobIntentService;

import com.telnedor.prtgandroid.models.Account;

/**
 * Receives broadcasts and passes the account to the intent service that loads the dashboard data.
 */
public class DashboardAlarmReceiver extends BroadcastReceiver {

  public DashboardAlarmReceiver() {

  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent i = new Intent(context, DashboardIntentService.class);
    byte[] accountData = intent.getByteArrayExtra("account");
    if (accountData != null) {
      Parcel p = Parcel.obtain();
      p.unmarshall(accountData, 0, accountData.length);
      // Unmarshalling leaves the read position at the end, so it is rewound before the account is
      // read back.
      p.setDataPosition(0);
      Account account = Account.CREATOR.createFromParcel(p);
      p.recycle();

      if (!account.isValid()) {
        return;
      }

      i.putExtra("account", account);
    }
    // Without an account extra the work is still queued, and the service then returns without
    // fetching anything.
    JobIntentService.enqueueWork(context, DashboardIntentService.class, DashboardIntentService.JOB_ID, i);
  }
}
