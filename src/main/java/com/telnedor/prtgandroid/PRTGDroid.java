/*
 * Serves as the application object. On start it receives its Account, CoreAPI, CoreNetwork and
 * NavigationService from the generated component, turns on Firebase crash collection and installs
 * itself as the default uncaught-exception handler. It also creates shared JSON and graph caches,
 * initializes the network wrappers and registers notification channels. Other code reaches these
 * objects through getInstance and the getters, which only hold values after onCreate has run. A
 * crash cancels widget alarms, opens a crash dialog and then defers to the handler that was
 * installed before.
 */
package com.telnedor.prtgandroid;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telnedor.prtgandroid.activities.CrashReportDialogActivity;
import com.telnedor.prtgandroid.cache.PRTGTimedCache;
import com.telnedor.prtgandroid.cache.SensorGraphCache;
import com.telnedor.prtgandroid.framework.NavigationService;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

import java.io.File;

public class PRTGDroid extends MultiDexApplication implements Thread.UncaughtExceptionHandler {
    public static final boolean DEBUG = false;
    private static final String TAG = "PRTGDroid";
    /**
     * Assigned during onCreate after injection; it is null before that, which getInstance turns
     * into an IllegalStateException.
     */
    private static PRTGDroid mInstance;
    private static PRTGTimedCache<String, String> mJsonCache;
    /**
     * Absolute path of the private certs directory; left null if getDir returns null.
     */
    public static String mKeyStorePath;
    private static SensorGraphCache mSensorBitmapCache;
    Account mActiveAccount;
    CoreAPI mCoreAPI;
    CoreNetwork mCoreNetwork;
    NavigationService mNavigationService;
    private Tracker mTracker;
    /**
     * The handler that was the default before onCreate replaced it; uncaughtException forwards to
     * it.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    @SuppressLint({"NewApi"})
    private void createNotificationChannel(NotificationManager notificationManager, String id, String name) {
        // High-importance channel with lights and vibration
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                createNotificationChannel(notificationManager, getString(R.string.notification_channel_app), "App Notifications");
                createNotificationChannel(notificationManager, getString(R.string.notification_channel_alarms), "Alarms");
                createNotificationChannel(notificationManager, getString(R.string.notification_channel_tickets), "Tickets");
                createNotificationChannel(notificationManager, getString(R.string.notification_channel_push), "Push");
            }
        }
    }

    /**
     * Throws IllegalStateException when called before onCreate has assigned mInstance.
     */
    public static PRTGDroid getInstance() {
        PRTGDroid pRTGDroid = mInstance;
        if (pRTGDroid != null) {
            return pRTGDroid;
        }
        throw new IllegalStateException("Application is not created");
    }

    public Account getAccount() {
        return this.mActiveAccount;
    }

    public SensorGraphCache getBitmapCache() {
        return mSensorBitmapCache;
    }

    public CoreAPI getCoreAPI() {
        return this.mCoreAPI;
    }

    public CoreNetwork getCoreNetwork() {
        return this.mCoreNetwork;
    }

    public PRTGTimedCache<String, String> getJsonCache() {
        return mJsonCache;
    }

    public NavigationService getNavigationService() {
        return this.mNavigationService;
    }

    /**
     * Synchronized so concurrent first callers create a single tracker; later calls return the
     * cached one.
     */
    public synchronized Tracker getTracker() {
        if (this.mTracker == null) {
            this.mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return this.mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection runs first so the four injected fields are set before anything below uses
        // them.
        DaggerPRTGDroidComponent.builder().pRTGDroidModule(new PRTGDroidModule()).build().inject(this);
        FirebaseApp.initializeApp(getApplicationContext());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // The previous default handler is saved before being replaced; reversing these two lines
        // would save this object and make uncaughtException call itself.
        this.uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        mInstance = this;
        mJsonCache = new PRTGTimedCache<>();
        mSensorBitmapCache = new SensorGraphCache(this);
        // Mode 0 is Context.MODE_PRIVATE, so the directory is private to the app.
        File dir = getDir("certs", 0);
        if (dir != null) {
            mKeyStorePath = dir.getAbsolutePath();
        }
        NetworkWrapper.init(this);
        CoreNetwork.init(this);
        createNotificationChannels();
    }

    /**
     * Acts only when the deleted id equals the active account's id. The first row of the accounts
     * query then becomes the new active account. If the table has no rows, the active account is
     * set to null; if the query returns a null cursor, it is left unchanged.
     */
    public void removeAccount(long j) {
        String.format("acctiveAccount %d, deleting account %d", Long.valueOf(this.mActiveAccount.getId()), Long.valueOf(j));
        if (this.mActiveAccount.getId() != j) {
            return;
        }
        // The active account is being deleted: switch to the first remaining one
        ContentResolver contentResolver = getContentResolver();
        String[] strArr = {"_id"};
        Cursor query = contentResolver.query(PRTGContentProvider.ACCOUNTS_URI, strArr, null, null, null);
        if (query != null) {
            this.mActiveAccount = null;
            if (query.moveToNext()) {
                int i = query.getInt(0);
                this.mActiveAccount = new Account(getApplicationContext(), i);
                String.format("activeAccount %d was deleted, switching to account %d", Long.valueOf(j), Integer.valueOf(i));
            }
            query.close();
        }
    }

    public void setActiveAccount(Account account) {
        new StringBuilder().append("set active account: ").append(account.mName);
        this.mActiveAccount = account;
    }

    /**
     * Cancelling the widget alarm sits in its own try, so a failure there still lets the crash
     * dialog start and the previous handler run.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable th) {
        th.printStackTrace();
        try {
            WidgetAlarm.cancelAlarm(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, CrashReportDialogActivity.class);
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which starting an activity from a
        // non-activity context such as this application requires.
        intent.setFlags(268435456);
        intent.setAction("com.telnedor.prtgandroid.action.CRASHREPORTDIALOG");
        startActivity(intent);
        // Forwarding last lets the earlier handler do its own processing after the dialog is
        // requested; with no earlier handler the method simply returns.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.uncaughtExceptionHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        }
    }
}
