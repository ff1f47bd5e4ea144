/*
 * Shows a dashboard for the account passed in the launching intent and keeps it refreshed while
 * the screen is visible. onResume subscribes to DashboardResultEvent on the default EventBus and
 * schedules a repeating broadcast to DashboardAlarmReceiver. onPause undoes both, so refreshes
 * stop when the activity leaves the foreground. Each event delivered on the main thread is handed
 * to the DashboardView, which then redraws.
 */
package com.telnedor.prtgandroid.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.dashboard.DashboardAlarmReceiver;
import com.telnedor.prtgandroid.dashboard.DashboardResultEvent;
import com.telnedor.prtgandroid.dashboard.DashboardView;
import com.telnedor.prtgandroid.models.Account;

import de.greenrobot.event.EventBus;

/**
 * Displays a dashboard.
 */
public class DashboardActivity extends BaseActivity {
    // 1 minute
    private static final int ALARM_TIMEOUT = 1 * 60 * 1000;

    // User-Account
    private Account mAccount;

    // View (displaying the dashboard)
    private DashboardView mView;

    /**
     * Cancels the alarm that triggers refreshing of the dashboard.
     */
    private void cancelAlarm() {
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent dashboardAlarmIntent = new Intent(this, DashboardAlarmReceiver.class);
        dashboardAlarmIntent.putExtra("account", mAccount);

        // PendingIntent matching ignores extras, so this finds the alarm set by setAlarm through
        // the same receiver class and request code 1234.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this, 1234, dashboardAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.cancel(pendingAlarmIntent);
    }

    /**
     * Sets an alarm to regularly refresh the dashboard.
     */
    private void setAlarm() {
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent dashboardAlarmIntent = new Intent(this, DashboardAlarmReceiver.class);

        // The account is flattened into a byte array rather than added as a Parcelable, so the
        // receiver gets raw bytes under "account".
        Parcel p = Parcel.obtain();
        mAccount.writeToParcel(p, 0);
        dashboardAlarmIntent.putExtra("account", p.marshall());
        p.recycle();

        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this, 1234, dashboardAlarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The alarm first fires about one second from now, then roughly every 1 * 60 * 1000 =
        // 60000 ms. The system may batch inexact alarms, and RTC_WAKEUP wakes the device.
        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, ALARM_TIMEOUT, pendingAlarmIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());

        // This extra must be present: it is read for the server name below and written into the
        // alarm in onResume, and a missing extra would throw there.
        mAccount = getIntent().getParcelableExtra("account");

        setContentView(R.layout.big_board);

        mView = (DashboardView)findViewById(R.id.bigBoardView);
        mView.setServerName(mAccount.mName);

        View decorView = getWindow().getDecorView();
        // Dims the status and navigation bars while the dashboard is shown.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Gets called, when new data is available. Refreshes the view.
     * @param event Some data
     */
    public void onEventMainThread(DashboardResultEvent event) {
        mView.setData(event);
        mView.invalidate();
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
        cancelAlarm();
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this, DashboardResultEvent.class);
        setAlarm();
    }
}
