/*
 * Hosts the main screen: a navigation drawer, a global status fragment and a content area whose
 * fragments are switched through the shared NavigationService. Startup loads the active account,
 * opens the settings screen instead when no valid account exists, runs any command in the launch
 * intent and then shows the account's home view. While resumed, the activity listens for EventBus
 * events and network changes. GlobalStatusService runs refresh jobs whose MessageEvent results
 * drive a once-per-second ticker, and that ticker triggers another refresh after 60 seconds.
 * Results from the settings and QR scanner screens are recorded in onActivityResult and acted on
 * later in onPostResume.
 */
package com.telnedor.prtgandroid.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.main.SearchSuggestionsAdapter;
import com.telnedor.prtgandroid.adapters.NavigationDrawerAdapter;
import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.events.AppUpdateAvailableEvent;
import com.telnedor.prtgandroid.events.ErrorAlertEvent;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.events.MessageEvent;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.events.VersionChangeEvent;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;
import com.telnedor.prtgandroid.fragments.TicketDetailsFragment;
import com.telnedor.prtgandroid.fragments.TicketListFragment;
import com.telnedor.prtgandroid.fragments.dialog.AboutDialogFragment;
import com.telnedor.prtgandroid.fragments.globalstatus.GlobalStatusFragmentImpl;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.framework.NavigationService;
import com.telnedor.prtgandroid.gcm.GCMUtilities;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.models.TicketItem;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.provider.SearchResultsProvider;
import com.telnedor.prtgandroid.services.GlobalStatusService;
import com.telnedor.prtgandroid.services.NewsFeedService;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.PermissionsUtilities;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.views.ErrorMessageView;
import com.telnedor.prtgandroid.wrappers.AlertAlarm;
import com.telnedor.prtgandroid.wrappers.VersionedFeatures;

import de.greenrobot.event.EventBus;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.lang.reflect.Field;

/**
 * Serves as its own loader callback for the accounts cursor that fills the drawer, its own search
 * query listener and its own drawer item click listener.
 */
public class PRTGDroidActivity extends BaseActivity
        implements ContainerListener, LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

    /**
     * Values of the "command" intent extra that handleCommand dispatches on. COMMAND_SHOW_SETTINGS
     * has no branch there and is acted on only in onCreate, after the home view has been created.
     */
    public static final int COMMAND_SHOW_ALERTS = 1;
    public static final int COMMAND_SHOW_DEVICE = 7;
    public static final int COMMAND_SHOW_PROBE_OR_GROUP = 6;
    public static final int COMMAND_SHOW_SENSOR = 3;
    public static final int COMMAND_SHOW_SETTINGS = 2;
    public static final int COMMAND_SHOW_TICKET = 8;
    public static final int COMMAND_SHOW_TICKETS = 4;
    private static final String TAG = "PRTGDroidActivity";
    private static final int COMMAND_SHOW_FILTERED_SENSORS = 5;
    /**
     * Thirty days in milliseconds, since AlarmManager.INTERVAL_DAY is one day.
     */
    private static final long MDM_UPDATE_TIMEOUT = AlarmManager.INTERVAL_DAY * 30;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * SETTINGS_ACTIVITY equals the literal 0 that launchSettingsActivity passes.
     */
    private static final int QR_SCAN_ACTIVITY = 1;
    private static final int SETTINGS_ACTIVITY = 0;
    private static final boolean enableViewServer = false;
    /**
     * Static, so the exact-alarm permission dialog is offered at most once per process rather than
     * once per activity instance.
     */
    private static boolean mDidShowPermissionDialog;
    private static final int WHITELIST_REQUEST_CODE = 2;
    /**
     * Request code for the notification permission request. onRequestPermissionsResult only
     * forwards to super, so the grant result is not inspected here.
     */
    final int PERMISSION_REQUEST_CODE = 112;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private boolean mGlobalStatusInErrorState = false;
    private Account mActiveAccount = null;
    private boolean mIsATablet = false;
    /**
     * Holds the result of PermissionsUtilities.canAccessCamera, read in onCreate. While it equals
     * 1, which is also the initial value, the QR scanner drawer row is not added and its click
     * does nothing.
     */
    private int mCameraPermission = 1;
    /**
     * True while the app shows its offline state. toggleNoInternet flips it only on a real change,
     * and the menu, back handling, onResume and onOptionsItemSelected all branch on it.
     */
    private boolean mNoInternet = false;
    /**
     * SystemClock.elapsedRealtime() in milliseconds at the last finished sync, or 0 when no sync
     * has finished or a sync is starting. Because elapsedRealtime counts from boot, the saved
     * value stays comparable after onSaveInstanceState and onCreate restore it.
     */
    private long mLastUpdated;
    private String mLastUpdatedServerTime = "";
    private ProgressDialog mFirstRunDialog = null;
    private ErrorMessageView mErrorMessageView = null;
    private NavigationDrawerAdapter mNavDrawerAdapter;
    private boolean mNavDrawerOpen = false;
    private MenuItem mSearchItem;
    private SearchView mSearchView;
    private SimpleCursorAdapter mSearchSuggestionsAdapter;
    private NavigationService mNavigationService;
    /**
     * Set by onActivityResult when settings asks for the account to be reloaded. onPostResume then
     * switches to mSwitchAccountTo, which keeps the fragment transactions out of onActivityResult
     * and runs them once the activity has fully resumed.
     */
    private boolean mMustSwitchAccounts = false;
    private long mSwitchAccountTo = -1;
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;
    /**
     * QR scanner result stored by onActivityResult and handled in onPostResume, deferred for the
     * same reason as the account switch.
     */
    private boolean mQrScanned = false;
    private Bundle mQrScannedBundle = null;
    private String mLastStatusErrorMessage;
    /**
     * Action chosen in the drawer. onDrawerClosed posts it after the close animation, so
     * navigation does not start while the drawer is still moving, and then clears it.
     */
    private Runnable mDrawerRunnable = null;
    /**
     * Maps the connectivity broadcast to toggleNoInternet: EXTRA_NO_CONNECTIVITY true means
     * offline (argument false), and anything else means online. onPause unregisters this receiver
     * and tolerates it not being registered.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                toggleNoInternet(false);
            } else {
                toggleNoInternet(true);
            }
        }
    };

    /**
     * Persisted as user_found_nav_drawer. While it is false, onCreate opens the drawer at launch,
     * and the first onDrawerOpened sets it.
     */
    private boolean mUserFoundNavDrawer;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler mSyncStatusHandler = new Handler();
    /**
     * Ticker started after each finished sync. Every second it passes the seconds elapsed since
     * mLastUpdated to the alert fragment's progress. Once 60 or more seconds have passed, it
     * triggers a refresh instead of rescheduling itself. It stops quietly while mLastUpdated is 0
     * or the status is in error.
     */
    private Runnable mSyncStatusUpdater = new Runnable() {

        @Override
        public void run() {
            if (mLastUpdated > 0 && !mGlobalStatusInErrorState) {
                // Whole seconds since the last sync, and the variable below holds this same value.
                // For example, mLastUpdated 100000 and now 130500 give 30, so setProgress(30) runs
                // and another tick is posted one second later.
                long diff = (SystemClock.elapsedRealtime() - mLastUpdated) / 1000;
                long minutesSinceLastUpdate = diff;
                if (minutesSinceLastUpdate < 60) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    GlobalStatusFragmentImpl alertFragment = (GlobalStatusFragmentImpl) fragmentManager
                            .findFragmentById(R.id.alertFragment);
                    if (alertFragment != null) {
                        alertFragment.setProgress(minutesSinceLastUpdate);
                    }

                    mSyncStatusHandler.postDelayed(this, 1000);
                } else {
                    // The ticker chain ends here. The next SYNC_FINISHED MessageEvent posts it
                    // again.
                    triggerGlobalRefresh();
                }
            }
        }
    };

    /**
     * Builds a diagnostic footer from the device model, Android release, server version and the
     * active fragment's class name (or N/A). On Send, it opens an email chooser whose body is the
     * typed message followed by that footer. Any exception while building or starting the intent
     * is only printed.
     */
    private void askForFeedback() {
        StringBuilder info = new StringBuilder("\n\n---------\n").append("App Version: ").append("23.1.0")
                .append("\nDevice: ").append(Build.MODEL).append("\nAndroid Version: ").append(Build.VERSION.RELEASE)
                .append("\nServer Version: ").append(mActiveAccount.mVersion).append("\nSending from: ");
        Fragment activeFragment = mNavigationService.getActiveFragment();
        final String deviceInfo = info.append(activeFragment != null ? activeFragment.getClass().getSimpleName() : "N/A").toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_feedback);
        builder.setView(R.layout.feedback_dialog);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.send, (dialog, which) -> {
            try {
                EditText messageText = (EditText) ((AlertDialog) dialog).findViewById(R.id.messageEditText);
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                String body = messageText.getText().toString() + "\n" + deviceInfo;
                mailIntent.setData(Uri.parse("mailto:support@vendor.example?subject=PRTG for Android Feedback&body=" + body));
                startActivity(Intent.createChooser(mailIntent, "Send Email"));
                Utilities.sendAnalyticScreen("Feedback");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        builder.show();
    }

    /**
     * Turns off both pull-notification preferences and cancels the alert alarm. It is called when
     * the battery-optimization whitelist request does not return RESULT_OK.
     */
    private static void cancelPullNotifications(Context ctx) {
        SettingsWrapper.Editor prefs = SettingsWrapper.Editor.newEditor(ctx);
        prefs.writeBoolean("notify", Boolean.FALSE).writeBoolean("ticket_notifications", Boolean.FALSE);
        prefs.commit();
        AlertAlarm.cancelAlarm(ctx);
    }

    /**
     * On Android 12 (Build.VERSION_CODES.S, API 31) and later, scheduling exact alarms needs the
     * user's permission, and without it the settings dialog is offered. This check runs on every
     * onResume.
     */
    private void checkForAlarmPermission() {
        AlarmManager alarmMF = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!alarmMF.canScheduleExactAlarms()) {
                showAlertPermissionDialog();
            }
        }


    }

    /**
     * Favorites home view: a sensor list filtered by the favorite flag, opened as a new root at
     * destination 3, the same destination that loadSensors uses.
     */
    private void createFavoritesFragment() {
        SensorsListFragment.Bundler sensorBundler = new SensorsListFragment.Bundler().withName("Favorite Sensors").withFilter("&filter_favorite=1");
        Bundle sBundle = sensorBundler.bundle();
        mNavigationService.navigateToRoot(3, sBundle);
    }

    /**
     * Opens the root that matches the account's mHomePage: 0 the probe/group view for object 0, 1
     * favorite sensors, 2 the alarm list. Any other value leaves the content unchanged. Without a
     * valid account, it opens settings for a result instead.
     */
    private void createHomeFragment() {

        if (mActiveAccount == null || !mActiveAccount.isValid()) {
            launchSettingsActivity(false);
            return;
        }

        if (mActiveAccount.mHomePage == 0) {
            createRootFragment();

        } else if (mActiveAccount.mHomePage == 1) {
            createFavoritesFragment();

        } else if (mActiveAccount.mHomePage == 2) {
            showAlarmsFragment();

        }

    }

    private void createRootFragment() {

        // Root of the object hierarchy: the probe/group view for object id 0, which replaces the
        // navigation stack.
        ProbeGroupFragmentImpl.Bundler ptBundler = new ProbeGroupFragmentImpl.Bundler().withId(0).withName("Root");

        Bundle bundle = ptBundler.bundle();
        mNavigationService.navigateToRoot(0, bundle);
    }

    /**
     * Looks up an object's display name in the content provider by object id and account id,
     * taking the first matching row. It returns an empty string when the provider is unavailable,
     * nothing matches or the query throws RemoteException. The provider client is released in
     * every case.
     */
    private String getPGDName(long accountId, int objectId) {
        String[] projection = { "name" };
        String selection = "obj_id = ?" + " AND " + "account_id = ?";
        String[] selectionArgs = { String.valueOf(objectId), String.valueOf(accountId) };

        String name = "";
        ContentResolver resolver = getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient(PRTGContentProvider.PGD_PARENT_OBJECT_URI);
        if (client != null) {
            try {
                Cursor cursor = client.query(PRTGContentProvider.PGD_PARENT_OBJECT_URI, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        name = cursor.getString(0);
                    }
                    cursor.close();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                client.release();
            }
        }

        return name;
    }

    /**
     * Navigates for one of the COMMAND_* values, using extras from the given intent. Missing
     * extras fall back to defaults (-1 for sensor_id and ticket_id, 0 for id). Unknown commands,
     * including COMMAND_SHOW_SETTINGS, open nothing. The last step removes the command from the
     * activity's current intent so that the next onResume does not run it again.
     */
    private void handleCommand(int command, Intent intent) {
        Bundle args;
        SensorsListFragment.Bundler bundler;

        if (command == COMMAND_SHOW_ALERTS) {
            showAlarmsFragment();
        } else if (command == COMMAND_SHOW_FILTERED_SENSORS) {
            bundler = new SensorsListFragment.Bundler().withName(intent.getStringExtra("name"))
                    .withFilter(intent.getStringExtra("filter"));
            loadSensors(bundler.bundle());

        } else if (command == COMMAND_SHOW_SENSOR) {
            args = new SensorFragmentImpl.Bundler().withId(intent.getIntExtra("sensor_id", -1)).bundle();
            mNavigationService.navigateToRoot(4, args);

        } else if (command == COMMAND_SHOW_PROBE_OR_GROUP) {
            ProbeGroupFragmentImpl.Bundler pgBundler = new ProbeGroupFragmentImpl.Bundler().withId(intent.getIntExtra("id", 0));
            if (intent.hasExtra("name")) {
                pgBundler.withName(intent.getStringExtra("name"));
            }

            loadGPDFragment(pgBundler.bundle());

        } else if (command == COMMAND_SHOW_DEVICE) {
            bundler = new SensorsListFragment.Bundler().withId(intent.getIntExtra("id", 0));
            if (intent.hasExtra("name")) {
                bundler.withName(intent.getStringExtra("name"));
            }
            loadSensors(bundler.bundle());

        } else if (command == COMMAND_SHOW_TICKETS) {
            args = new TicketListFragment.Bundler()
                    .withUserIdFilter(mActiveAccount.mUserId)
                    .withStatusFilter(0)
                    .withTypeFilter(0).bundle();
            mNavigationService.navigateToRoot(12, args);

        } else if (command == COMMAND_SHOW_TICKET) {
            // The ticket is shown from a placeholder TicketItem that carries only the id, stored
            // in parentid, and a raw type of 1.
            int ticketId = intent.getIntExtra("ticket_id", -1);
            TicketItem ticket = new TicketItem();
            ticket.parentid = ticketId;
            ticket.tickettype_raw = 1;
            args = new TicketDetailsFragment.Bundler().withTicket(ticket).bundle();
            mNavigationService.navigateToRoot(13, args);

        }
        // When called from onResume, the intent has already been replaced with null, so this
        // matters for the onCreate path. There it keeps onResume's command check from running the
        // same command a second time.
        Intent lastIntent = getIntent();
        if (lastIntent != null) {
            lastIntent.removeExtra("command");
        }
    }

    /**
     * Runs the navigation for a drawer row that is not an account, after the drawer has closed.
     * Rows that set event report it as an analytics screen at the end. The dashboard reports
     * itself, and the QR, tools and feedback rows set no event here.
     */
    private void handleItemClick(NavigationDrawerAdapter.NavigationDrawerItem item) {
        String event = null;
        Bundle args = new Bundle();
        Intent intent;
        if (item.id == R.id.navdrawer_devices) {
            createRootFragment();
            event = "Devices";

        } else if (item.id == R.id.navdrawer_maps) {
            mNavigationService.navigateToRoot(22, null);
            event = "Maps";

        } else if (item.id == R.id.navdrawer_reports) {
            mNavigationService.navigateToRoot(18, args);
            event = "Reports";

        } else if (item.id == R.id.navdrawer_alarms) {
            mNavigationService.navigateToRoot(19, args);
            event = "Alarms";

        } else if (item.id == R.id.navdrawer_sensors) {
            mNavigationService.navigateToRoot(5, null);
            event = "Sensors";

        } else if (item.id == R.id.navdrawer_libraries) {
            mNavigationService.navigateToRoot(8, null);
            event = "Libraries";

        } else if (item.id == R.id.navdrawer_logs) {
            mNavigationService.navigateToRoot(6, null);
            event = "Logs";

        } else if (item.id == R.id.navdrawer_tickets) {
            args = new TicketListFragment.Bundler().withUserIdFilter(mActiveAccount.mUserId)
                    .withStatusFilter(0)
                    .withTypeFilter(0).bundle();
            mNavigationService.navigateToRoot(12, args);
            event = "Tickets";

        } else if (item.id == R.id.navdrawer_dashboard) {
            Intent ddIntent = new Intent(this, DashboardActivity.class);
            ddIntent.putExtra("account", mActiveAccount);
            Utilities.sendAnalyticScreen("Dashboard");
            startActivity(ddIntent);

        } else if (item.id == R.id.navdrawer_settings) {
            launchSettingsActivity(false);
            event = "Launch Settings";

        } else if (item.id == R.id.navdrawer_news) {
            mNavigationService.navigateToRoot(20, null);

            event = "News";
        } else if (item.id == R.id.navdrawer_qr_code) {
            // Uses the same camera check as the one that adds this row in onLoadFinished. The scan
            // result returns through onActivityResult under QR_SCAN_ACTIVITY.
            if (mCameraPermission != 1) {
                Intent qrIntent = new Intent(this, QRScannerActivity.class);
                startActivityForResult(qrIntent, QR_SCAN_ACTIVITY);
            }
        } else if (item.id == R.id.navdrawer_utilities) {
            intent = new Intent(this, ToolsActivity.class);
            startActivity(intent);

        } else if (item.id == R.id.navdrawer_feedback) {
            askForFeedback();

        } else if (item.id == R.id.navdrawer_about) {
            launchAboutActivity();
            event = "About";

        }

        if (event != null) {
            Utilities.sendAnalyticScreen(event);
        }
    }

    /**
     * Acts on a scanned QR payload. Type 0, or any payload without account_id, goes to
     * SettingsActivity as account settings, and only type 0 waits for a result. Other payloads
     * first switch to the named account when it differs. They then open a sensor (type 1), a
     * probe/group (type 2) or a sensor list for the object (type 3) by id, with names looked up
     * locally. Any other type only switches the account.
     */
    private void handleQRBundle(Bundle b) {
        int type = b.getInt("type", -1);
        if (type == 0) {
            // Settings blob
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("command", 1);
            intent.putExtra("account_settings", b);
            Utilities.sendAnalyticScreen("Account QR Code Scanned");
            startActivityForResult(intent, SETTINGS_ACTIVITY);
        } else {
            int id = b.getInt("id", 0);
            long accountId = b.getLong("account_id", -1);
            // No account id, treat it as account settings
            if (accountId == -1) {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("command", 1);
                intent.putExtra("account_settings", b);
                Utilities.sendAnalyticScreen("Account QR Code Scanned");
                startActivity(intent);
                return;
            }

            // switchAccounts runs first and already opens that account's home view before the
            // scanned object is opened.
            if (accountId != mActiveAccount.getId()) {
                switchAccounts(accountId, true);
            }

            Utilities.sendAnalyticScreen("QR Code Scanned");
            if (type == 1) {
                Bundle args = new SensorFragmentImpl.Bundler().withId(id).bundle();
                mNavigationService.navigateTo(4, args);
            } else if (type == 2) {
                // The name is looked up with the scanned account id, which may differ from the
                // account that was active before.
                String name = getPGDName(b.getLong("account_id"), id);
                Bundle args = new ProbeGroupFragmentImpl.Bundler().withId(id).withName(name).bundle();
                loadGPDFragment(args);
            } else if (type == 3) {
                String name = getPGDName(b.getLong("account_id"), id);
                Bundle args = new SensorsListFragment.Bundler().withId(id).withName(name).showHeader(true).bundle();
                loadSensors(args);
            }
        }
    }

    /**
     * Hides every item instead of clearing the menu. It is used while the drawer covers the
     * screen.
     */
    private void hideMenuItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    /**
     * Removes any fragment still tagged "dialog" before showing the About dialog under that tag,
     * so repeated taps replace the dialog rather than stack a second copy.
     */
    private void launchAboutActivity() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        DialogFragment fragmentDialog = new AboutDialogFragment();
        fragmentDialog.show(ft, "dialog");

    }

    /**
     * With relaunch true, it starts settings flagged to restart this activity and finishes this
     * one, which onCreate uses when there is no valid account. With false, it waits for the result
     * under SETTINGS_ACTIVITY (0).
     */
    private void launchSettingsActivity(boolean relaunch) {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.putExtra("com.telnedor.prtgandroid.relaunch_prtgdroid", relaunch);
        if (relaunch) {
            startActivity(settingsIntent);
            finish();
        } else {
            startActivityForResult(settingsIntent, 0);
        }
    }

    /**
     * Pushes a probe/group view at destination 0 through navigateTo, whereas createRootFragment
     * uses navigateToRoot.
     */
    private void loadGPDFragment(Bundle args) {
        mNavigationService.navigateTo(0, args);
    }

    private void loadSensors(Bundle bundle) {
        mNavigationService.navigateTo(3, bundle);
    }

    /**
     * Registers one callback for networks with the internet capability. onPause unregisters it and
     * resets the field to null, so each onResume registers a fresh callback.
     */
    @SuppressLint("NewApi")
    private void registerForConnectivityChanges() {

        final ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mNetworkCallback == null) {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Network callbacks do not arrive on the main thread, so the UI change is
                    // posted to it.
                    runOnUiThread(() -> toggleNoInternet(true));
                }

                /**
                 * @see android.net.ConnectivityManager.NetworkCallback#onLost(Network)
                 */
                @Override
                public void onLost(Network network) {
                    // Losing one network is ignored while another is still connected, for example
                    // when Wi-Fi drops but mobile data stays up.
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        return;
                    }
                    runOnUiThread(() -> toggleNoInternet(false));
                }

            };
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            NetworkRequest request = builder.build();

            cm.registerNetworkCallback(request, mNetworkCallback);
        }
    }

    /**
     * Marks the alert fragment as failed when it is present.
     */
    private void setGlobalStatusErrorState(GlobalStatusFragmentImpl alertFragment, String message) {
        if (alertFragment != null) {
            alertFragment.setError();
        }
    }

    /**
     * Clears show_accounts_removed_dialog before showing the dialog, so the warning appears once.
     * The help button opens a help article in the browser.
     */
    private void showAccountsRemovedWarning() {
        SettingsWrapper.Editor.newEditor(this).writeBoolean("show_accounts_removed_dialog", Boolean.FALSE).commit();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.accounts_removed_title);
        builder.setMessage(R.string.accounts_removed_message);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.accounts_removed_help_button, (dialog, which) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://kb.vendor.example/en/topic/64403-how-can-i-connect-to-an-older-prtg-server-with-prtg-for-android"));
            startActivity(i);
        });
        builder.show();
    }

    /**
     * Alarm list: a sensor list filtered by a fixed set of status values, sorted by STATUS_UP and
     * opened as a new root.
     */
    private void showAlarmsFragment() {
        Bundle args = new SensorsListFragment.Bundler()
                .withName(this.getString(R.string.alarm_list_menu_all_alarms))
                .withFilter("&filter_status=5&filter_status=4&filter_status=10&filter_status=13&filter_status=14")
                .withSortOrder(SensorsListFragment.SortItems.STATUS_UP.ordinal()).bundle();
        mNavigationService.navigateToRoot(3, args);
    }

    private void showAlertPermissionDialog() {
        if (mDidShowPermissionDialog) {
            return;
        }
        mDidShowPermissionDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_missing_alert_permission_title);
        builder.setMessage(R.string.settings_missing_alert_permission_messsage);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Opens the system page where the user can grant this package permission to schedule
            // exact alarms.
            Intent i = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            i.setData(uri);
            startActivity(i);
        });
        builder.show();
    }

    /**
     * Non-cancelable spinner shown while a newly added account syncs for the first time. A dialog
     * that is already showing is kept. A GlobalStatusEvent that arrives while the account is still
     * new dismisses it.
     */
    private void showFirstRunDialog() {
        if (mFirstRunDialog != null && mFirstRunDialog.isShowing()) {
            return;
        }
        mFirstRunDialog = new ProgressDialog(this);
        mFirstRunDialog.setIndeterminate(true);
        mFirstRunDialog
                .setIndeterminateDrawable(new CircularProgressBar(this).getIndeterminateDrawable());
        mFirstRunDialog.setCancelable(false);
        mFirstRunDialog.setMessage(getString(R.string.first_run));
        mFirstRunDialog.show();

    }

    private void showInvalidVersionDialog(final long id, String version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.version_downgraded_dialog_title);
        builder.setMessage(String.format(getString(R.string.version_downgraded_dialog_message),
                VersionedFeatures.friendlyVersion(version),
                VersionedFeatures.friendlyVersion("14.1.1.1")));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {

            // Delete the account
            ContentResolver cr = getContentResolver();
            cr.delete(ContentUris.withAppendedId(PRTGContentProvider.ACCOUNTS_URI, id), null, null);

            Cursor c = getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION,
                    null, null, null);
            if (c != null && c.getCount() > 0) {

                // Activate the next account available
                c.moveToNext();
                // Reads the id by column name, because ACCOUNT_PROJECTION's column order is not
                // relied on here.
                long accountId = c.getLong(c.getColumnIndex(BaseColumns._ID));

                c.close();

                switchAccounts(accountId, false);

            } else {
                if (c != null) {
                    c.close();
                }
                launchSettingsActivity(false);
            }

        });
        builder.show();
    }

    /**
     * Loads account id into the shared Account object and rebuilds the screen for it. With
     * checkCurrent set, switching to the id that is already active does nothing. If the loaded
     * account is not valid, it returns before touching the UI or the stored active_account.
     */
    private void switchAccounts(long id, boolean checkCurrent) {
        if (checkCurrent && mActiveAccount != null && mActiveAccount.getId() == id) {
            return;
        }

        if (mActiveAccount == null) {
            return;
        }

        mActiveAccount.loadAccount(this, id);

        if (!mActiveAccount.isValid()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        GlobalStatusFragmentImpl alertFragment = (GlobalStatusFragmentImpl) fragmentManager
                .findFragmentById(R.id.alertFragment);
        if (alertFragment != null) {
            alertFragment.setLoading(true);
        }
        SettingsWrapper.Editor prefs = SettingsWrapper.Editor.newEditor(getApplicationContext());
        prefs.writeLong("active_account", mActiveAccount.getId());
        prefs.commit();

        if (mActiveAccount.mIsNew) {
            showFirstRunDialog();
        }
        // Restarting the accounts loader rebuilds the drawer, so its header name and
        // active-account mark follow the switch. The refresh that follows then fetches the new
        // account's status.
        getSupportLoaderManager().restartLoader(0, null, this);
        createHomeFragment();
        mGlobalStatusInErrorState = false;
        triggerGlobalRefresh();
    }

    /**
     * An argument of true means connectivity returned. Each branch runs only on a real change of
     * mNoInternet, so repeated notifications from the callback and the broadcast are ignored.
     * Going offline hides the toolbar and status fragment, locks the drawer closed, stops the
     * ticker and shows the no-internet fragment. Coming back reverses this, leaves that fragment
     * and starts a refresh.
     */
    private void toggleNoInternet(boolean connectivityChangedToConnected) {

        if (connectivityChangedToConnected && mNoInternet) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            GlobalStatusFragmentImpl alertFragment = (GlobalStatusFragmentImpl) fm
                    .findFragmentById(R.id.alertFragment);
            Toolbar toolbar = findViewById(R.id.toolbar);
            mNoInternet = false;
            toolbar.setVisibility(View.VISIBLE);
            if (mNavigationService.displayingNoInternetFragment()) {
                mNavigationService.goBack();
            }

            if (alertFragment != null) {
                ft.show(alertFragment);
            }
            // Rebuilds the menu, which adds the search item back now that mNoInternet is false.
            invalidateOptionsMenu();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            ft.commit();
            triggerGlobalRefresh();
        } else if (!connectivityChangedToConnected && !mNoInternet) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            GlobalStatusFragmentImpl alertFragment = (GlobalStatusFragmentImpl) fm
                    .findFragmentById(R.id.alertFragment);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            mNoInternet = true;
            toolbar.setVisibility(View.GONE);
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mSyncStatusHandler.removeCallbacks(mSyncStatusUpdater);

            if (alertFragment != null) {
                ft.hide(alertFragment);
            }
            ft.commit();
            if (!mNavigationService.displayingNoInternetFragment()) {
                mNavigationService.displayNoInternetFragment();
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Queues one status fetch for the active account on GlobalStatusService, whose progress and
     * results come back as MessageEvent and GlobalStatusEvent. The app's class loader is set on
     * the extras, which carry the Account object.
     */
    private void triggerGlobalRefresh() {

        final Intent intent = new Intent(this, GlobalStatusService.class);
        intent.setExtrasClassLoader(getClassLoader());
        intent.putExtra("account", mActiveAccount);
        JobIntentService.enqueueWork(this, GlobalStatusService.class, GlobalStatusService.JOB_ID, intent);

    }

    /**
     * Warns once about battery optimization on API 23 and later, when the app is not whitelisted
     * and either pull-notification setting is on. The shown flag is written before the dialog
     * appears, so the warning is not offered again however it is dismissed. The whitelist button
     * opens the system battery-optimization list, and the deactivate button does nothing.
     */
    @SuppressLint("NewApi")
    private void verifyWhitelistIfNecessary() {

        if (Build.VERSION.SDK_INT < 23 || PermissionsUtilities.isWhitelisted(this)) {
            return;
        }

        SettingsWrapper prefs = new SettingsWrapper(this);
        if (!(prefs.getBoolean("notify", false) || prefs.getBoolean("ticket_notifications", false))) {
            return;
        }

        if (prefs.getBoolean("shown_marshmallow_whitelist_warning", false)) {
            return;
        }

        Utilities.sendAnalyticScreen("Whitelist Dialog");

        SettingsWrapper.Editor.newEditor(this).writeBoolean("shown_marshmallow_whitelist_warning", Boolean.TRUE).commit();
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.marshmallow_pull_warning)
                .setNegativeButton(R.string.marshmallow_pull_warning_deactivate, (dialog, which) -> {
                })
                .setPositiveButton(R.string.marshmallow_pull_warning_whitelist, (dialog, which) -> startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))
                .show();
    }

    public Account getActiveAccount() {
        return mActiveAccount;
    }

    public String getLastStatusErrorMessage() {
        return mLastStatusErrorMessage;
    }

    /**
     * Requests POST_NOTIFICATIONS when SDK_INT is above 32, since from API 33 it is a runtime
     * permission. Any exception is only logged.
     */
    public void getNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT > 32) {
                ActivityCompat.requestPermissions(this, new String[]
                        { Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
            }
        } catch(Exception e) {
            Log.d(TAG, "error in getNotificationPermission(): " + e.getLocalizedMessage());
        }
    }


    public boolean isGlobalStatusInErrorState() {
        return mGlobalStatusInErrorState;
    }

    /**
     * Records results from the settings and scanner screens. Account switching and QR handling run
     * later, in onPostResume.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        switch (requestCode) {
            case SETTINGS_ACTIVITY:
                long newActive = -1;
                boolean reloadSettingsAccount = false;
                boolean preventPhoneFromSleeping = false;
                boolean languageChanged = false;
                if (data != null) {
                    newActive = data.getLongExtra("active_id", -1);
                    reloadSettingsAccount = data.getBooleanExtra("reload_account", false);
                    preventPhoneFromSleeping = data.getBooleanExtra("prevent_phone_from_sleeping", false);
                    languageChanged = data.getBooleanExtra("language_changed", false);
                }
                // active_account is always overwritten, with -1 when settings returned no data.
                SettingsWrapper.Editor.newEditor(PRTGDroidActivity.this).writeLong("active_account", newActive)
                        .commit();
                if (preventPhoneFromSleeping) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                // Reloading the accounts cursor rebuilds the drawer, which re-reads its labels in
                // the new language.
                if (languageChanged) {
                    getSupportLoaderManager().restartLoader(0, null, this);
                }

                if (reloadSettingsAccount) {
                    mMustSwitchAccounts = true;
                    mSwitchAccountTo = newActive;
                }

                // Re-registers for push messages after settings may have changed, passing true as
                // the second argument, unlike the call in onCreate.
                if (GCMUtilities.isFirebaseEnabled(PRTGDroidActivity.this)) {
                    GCMUtilities.registerIfNecessary(PRTGDroidActivity.this, true);
                }

                break;

            case QR_SCAN_ACTIVITY:
                if (data != null) {
                    mQrScannedBundle = data.getBundleExtra("result");
                    mQrScanned = true;
                }
                break;

            case WHITELIST_REQUEST_CODE:
                // Any result other than RESULT_OK turns pull notifications off.
                if (resultCode != RESULT_OK) {
                    cancelPullNotifications(PRTGDroidActivity.this);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Back presses are handled in order: first collapse an open search view, then let the
     * navigation service consume the press, then fall back to the drawer. With an empty back
     * stack, the first press opens the drawer and tags it "opened". A further press while the
     * drawer is visible finishes the activity when the tag is null or "opened", and otherwise
     * closes the drawer. With a non-empty stack, being offline finishes the activity, a closed
     * drawer goes back one step and an open drawer is closed.
     */
    @Override
    public void onBackPressed() {
        if (mSearchView != null && !mSearchView.isIconified() && mSearchItem != null) {
            mSearchItem.collapseActionView();
            return;
        }

        if (mNavigationService.onBackPressed()) {
            return;
        }

        if (mNavigationService.getBackstackCount() == 0) {
            if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
                if (this.mNoInternet) {
                    finish();
                }
                mDrawerLayout.openDrawer(Gravity.LEFT);
                mDrawerLayout.setTag("opened");
                return;
            } else {
                String tag = (String) mDrawerLayout.getTag();
                if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT) || tag == null || tag.equals("opened")) {
                    finish();
                    return;
                }
            }
        } else {
            if (this.mNoInternet) {
                finish();
                return;
            }
            if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
                mNavigationService.goBack();
                return;
            }
        }

        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Keeps the drawer toggle icon in step with the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Resolves the active account and, when it is invalid, opens settings and finishes. Otherwise
     * it builds the toolbar and drawer and starts the accounts loader. Only on a fresh start does
     * it run the intent command or open the home view, and queue a news fetch when the last one is
     * over a day old. A restored instance recovers the sync timestamps instead. The version,
     * whitelist and first-drawer checks and push registration then run in every case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());

        // Clears the framework's permanent-menu-key flag through reflection, so the overflow menu
        // also shows on devices with a hardware menu key. Any failure is ignored.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            // Ignored
        }

        PRTGDroid app = PRTGDroid.getInstance();
        mActiveAccount = app.getAccount();
        Intent intent = getIntent();
        // An account_id extra overrides the saved id and is stored as active_account. Without it,
        // the saved id is used.
        long aId = intent.getLongExtra("account_id", -1);

        int command = intent.getIntExtra("command", -1);
        if (aId != -1) {
            SettingsWrapper.Editor.newEditor(getApplicationContext()).writeLong("active_account", aId).commit();
        } else {
            aId = SettingsWrapper.getLong(this, "active_account");
        }
        if (mActiveAccount != null) {
            mActiveAccount.loadAccount(this, aId);
        }
        // Returning here skips setContentView. Because launchSettingsActivity(true) finishes the
        // activity, the system then goes straight to onDestroy without calling onStart or
        // onResume.
        if (mActiveAccount == null || !mActiveAccount.isValid()) {
            launchSettingsActivity(true);

            return;
        }

        mNavigationService = app.getNavigationService();
        mNavigationService.init(getSupportFragmentManager());

        setContentView(R.layout.prtg_droid_layout);

        mErrorMessageView = (ErrorMessageView) findViewById(R.id.errorView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.reopen, R.string.close) {
            private float mLastOffset = 0;

            @Override
            public void onDrawerClosed(View drawerView) {
                // Clearing the tag tells onBackPressed that this drawer opening was not started by
                // a back press.
                mDrawerLayout.setTag("");

                // Runs the action chosen in onItemClick or in the favorites listener once the
                // drawer has fully closed.
                if (mDrawerRunnable != null) {
                    new Handler().post(mDrawerRunnable);
                    mDrawerRunnable = null;
                }
                mNavDrawerOpen = false;
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mNavDrawerOpen = true;
                if (!mUserFoundNavDrawer) {
                    mUserFoundNavDrawer = true;
                    SettingsWrapper.Editor.newEditor(getApplicationContext()).writeBoolean("user_found_nav_drawer",
                            Boolean.TRUE).commit();
                }
                invalidateOptionsMenu();

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Updates mNavDrawerOpen ahead of the open and close callbacks. It turns true as
                // soon as the drawer starts moving open, and false once it moves toward closed
                // below 30 percent open. Each change rebuilds the menu, so onPrepareOptionsMenu
                // can hide the actions.
                if (slideOffset > mLastOffset && !mNavDrawerOpen) {
                    mNavDrawerOpen = true;
                    invalidateOptionsMenu();
                } else if (mLastOffset > slideOffset && slideOffset < 0.3f && mNavDrawerOpen) {
                    mNavDrawerOpen = false;
                    invalidateOptionsMenu();
                }
                mLastOffset = slideOffset;
            }

        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setFocusableInTouchMode(false);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerList = (ListView) mDrawerLayout.findViewById(R.id.left_drawer);
        mDrawerList.setOnItemClickListener(this);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);

        mIsATablet = getResources().getBoolean(R.bool.is_a_tablet);
        mCameraPermission = PermissionsUtilities.canAccessCamera(this);

        if (Build.VERSION.SDK_INT > 32) {
            if (!shouldShowRequestPermissionRationale("112")) {
                getNotificationPermission();
            }
        }
        // Loader 0 queries the accounts and fills the drawer in onLoadFinished. onStart and onStop
        // also init and destroy the same loader.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        if (SettingsWrapper.getBoolean(this, "prevent_phone_from_sleeping", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (savedInstanceState == null) {
            if (command != -1) {
                handleCommand(command, intent);
            } else {
                createHomeFragment();
            }

            // A news_updated value older than wall-clock now minus INTERVAL_DAY queues a news feed
            // fetch.
            Time t = new Time();
            t.setToNow();
            if (SettingsWrapper.getLong(this, "news_updated") < t.toMillis(false) - AlarmManager.INTERVAL_DAY) {
                Intent serviceIntent = new Intent(this, NewsFeedService.class);
                JobIntentService.enqueueWork(this, NewsFeedService.class, NewsFeedService.JOB_ID, serviceIntent);
            }

            // Settings opens after the home view exists, because handleCommand has no branch for
            // this command.
            if (command == COMMAND_SHOW_SETTINGS) {
                launchSettingsActivity(false);
            }
        } else {
            // Restores the times saved in onSaveInstanceState, so onResume can continue the ticker
            // instead of starting a new refresh.
            mLastUpdated = savedInstanceState.getLong("lastUpdated", 0);
            mLastUpdatedServerTime = savedInstanceState.getString("lastUpdatedServerTime", "");
        }

        verifyWhitelistIfNecessary();

        if (!VersionedFeatures.isVersionHigher("14.1.1.1", mActiveAccount.mVersion, true)) {
            showInvalidVersionDialog(mActiveAccount.mId, mActiveAccount.mVersion);
        }

        mUserFoundNavDrawer = SettingsWrapper.getBoolean(this, "user_found_nav_drawer", false);

        if (!mUserFoundNavDrawer) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }

        GCMUtilities.registerIfNecessary(this, false);
    }

    /**
     * A single loader over all account rows with id, name and version. onLoadFinished reads
     * columns 0 and 1 by position, so the projection order matters.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] { BaseColumns._ID, "name", "version" };
        return new CursorLoader(this, PRTGContentProvider.ACCOUNTS_URI, projection, null, null, null);
    }

    /**
     * The share action appears only for shareable fragments, and search only while online.
     * Returning false when the search item has no action view keeps the menu from being shown. The
     * suggestions adapter is created once and reused across menu rebuilds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (mNavigationService.isActiveFragmentShareable()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.global_menu, menu);
        }

        if (!mNoInternet) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.search, menu);

            mSearchItem = menu.findItem(R.id.menu_search);
            View view = MenuItemCompat.getActionView(mSearchItem);
            mSearchView = ((SearchView) view);

            if (mSearchView == null) {
                return false;
            }

            mSearchView.setOnQueryTextListener(this);

            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) mSearchView
                    .findViewById(R.id.search_src_text);
            if (searchAutoComplete != null) {
                searchAutoComplete.setDropDownBackgroundDrawable(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.menu_dropdown_panel_prtgtheme, null));
            }

            String[] from = { SearchManager.QUERY };
            int[] to = new int[] { android.R.id.text1 };

            if (mSearchSuggestionsAdapter == null) {
                mSearchSuggestionsAdapter = new SearchSuggestionsAdapter(this, from, to);
            }
            mSearchView.setSuggestionsAdapter(mSearchSuggestionsAdapter);

            // Clicking a suggestion fills in and submits the query, which ends in
            // onQueryTextSubmit. Selecting one with keys is consumed without changing the text.
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionClick(int position) {
                    // Add clicked text to search box
                    Cursor cursor = (Cursor) mSearchSuggestionsAdapter.getItem(position);
                    String txt = mSearchSuggestionsAdapter.convertToString(cursor).toString();
                    mSearchView.setQuery(txt, true);
                    return true;
                }

                @Override
                public boolean onSuggestionSelect(int position) {
                    return true;

                }

            });

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * EventBus delivers the onEventMainThread methods on the main thread, and only between the
     * register call in onResume and the unregister in onPause.
     */
    public void onEventMainThread(AppUpdateAvailableEvent event) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.app_update_available_message);
        b.setPositiveButton(R.string.ok, null);
        b.show();
    }

    /**
     * Errors go inline to an active BackstackFragment, which also marks the global status as
     * failed and so pauses the ticker. Otherwise they appear in a dialog whose OK pops the
     * framework fragment back stack.
     */
    public void onEventMainThread(ErrorAlertEvent event) {
        Fragment frag = mNavigationService.getActiveFragment();
        if (frag instanceof BackstackFragment) {
            ((BackstackFragment) frag).showError(event.message);
            mGlobalStatusInErrorState = true;

            setGlobalStatusErrorState((GlobalStatusFragmentImpl) getSupportFragmentManager().findFragmentById(R.id.alertFragment), "");
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.error_message, null);
            ((TextView) view.findViewById(R.id.errorMessage)).setText(event.message);

            adb.setView(view);
            adb.setPositiveButton(R.string.ok, (dialogInterface, i) -> getFragmentManager().popBackStackImmediate());
            adb.show();
        }
    }

    /**
     * Stores the server clock and closes the first-run dialog once status for a new account
     * arrives. It then passes the status to the alert fragment and shows or hides the overload
     * banner. The banner is touched only when its visibility has to change.
     */
    public void onEventMainThread(GlobalStatusEvent event) {
        mLastUpdatedServerTime = event.Clock;

        if (mActiveAccount != null && mActiveAccount.mIsNew && mFirstRunDialog != null) {
            mFirstRunDialog.cancel();
            mFirstRunDialog = null;
        }

        GlobalStatusFragmentImpl alertFragment = (GlobalStatusFragmentImpl) getSupportFragmentManager().findFragmentById(R.id.alertFragment);
        if (alertFragment != null) {
            alertFragment.updateStatus(event);
        }

        if (mErrorMessageView != null) {
            if (event.Overloadprotection) {
                if (mErrorMessageView.getVisibility() == View.VISIBLE) {
                    // only update once
                    return;
                }
                mErrorMessageView.setMessage(getString(R.string.overload_protection_active),
                        ResourcesCompat.getColor(getResources(), R.color.warning_icon_bg, null));
                mErrorMessageView.setVisibility(View.VISIBLE);

            } else {
                if (mErrorMessageView.getVisibility() != View.VISIBLE) {
                    // only update once
                    return;
                }
                mErrorMessageView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Handles sync progress from the status service. SYNC_STARTING resets mLastUpdated, but only
     * when the alert fragment exists, which stops the ticker at its next run. SYNC_FINISHED marks
     * the account as no longer new, stamps the time, lets the active fragment retry when the
     * previous sync had failed, and restarts the ticker. ERROR records the message for
     * getLastStatusErrorMessage and marks the alert fragment as failed.
     */
    public void onEventMainThread(final MessageEvent event) {

        // Shows up as updating... and stops updating... in the view
        GlobalStatusFragmentImpl alertFragment = (GlobalStatusFragmentImpl) getSupportFragmentManager()
                .findFragmentById(R.id.alertFragment);
        switch (event.syncUpdateType) {
            case SYNC_STARTING:
                if (alertFragment != null) {
                    alertFragment.setLoading(false);
                    mLastUpdated = 0;
                }

                break;
            case SYNC_FINISHED:

                mActiveAccount.mIsNew = false;
                mLastUpdated = SystemClock.elapsedRealtime();
                if (mGlobalStatusInErrorState) {
                    Fragment frag = mNavigationService.getActiveFragment();
                    if (frag instanceof BackstackFragment) {
                        ((BackstackFragment) frag).retryClicked(false);
                    }
                }
                mGlobalStatusInErrorState = false;
                mSyncStatusHandler.post(mSyncStatusUpdater);

                break;
            case ERROR:
                mGlobalStatusInErrorState = true;
                mLastStatusErrorMessage = event.message;
                setGlobalStatusErrorState(alertFragment, event.message);
                break;
        }

    }

    /**
     * A reset alarm only starts an immediate status refresh for the active account.
     */
    public void onEventMainThread(ResetAlarmEvent event) {
        triggerGlobalRefresh();
    }

    /**
     * A failing version opens the removal dialog for whichever account changed. Otherwise only the
     * active account's cached version is updated and the menu rebuilt.
     */
    public void onEventMainThread(VersionChangeEvent event) {
        if (!VersionedFeatures.isVersionHigher("14.1.1.1", event.newVersion, true)) {
            showInvalidVersionDialog(event.accountId, event.newVersion);
        } else if (event.accountId == mActiveAccount.mId) {
            mActiveAccount.mVersion = event.newVersion;

            invalidateOptionsMenu();
        }

    }

    /**
     * Picks the action for the tapped drawer row and stores it in mDrawerRunnable. The drawer
     * closes 200 ms later, and onDrawerClosed then runs the action. Tapping the active account
     * reopens its home view, while tapping another account switches to it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final NavigationDrawerAdapter.NavigationDrawerItem item = (NavigationDrawerAdapter.NavigationDrawerItem) mNavDrawerAdapter.getItem(position);
        if (item.isAccount) {
            if (item.id == mActiveAccount.mId) {
                mDrawerRunnable = () -> createHomeFragment();
            } else {
                mDrawerRunnable = () -> switchAccounts(item.id, true);
            }
        } else {

            mDrawerRunnable = () -> handleItemClick(item);
        }
        Runnable r = () -> mDrawerLayout.closeDrawer(Gravity.LEFT);

        new Handler().postDelayed(r, 200);
    }

    /**
     * Rebuilds the whole drawer adapter on every load. The order is an account-name header, the
     * navigation rows, an accounts section with one row per cursor row, then settings and the
     * utilities section. Which rows appear depends on the account's read-only flags, a resource
     * flag, camera access and tablet layout. The adapter's listener handles the flag buttons on
     * the devices and sensors rows, opening their favorites view after the drawer closes.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        int itemColor = getResources().getColor(R.color.primary_action_base, null);
        NavigationDrawerAdapter.NavigationDrawerItem item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.HEADER, mActiveAccount.mName, 0);
        mNavDrawerAdapter = new NavigationDrawerAdapter(getApplicationContext(), view -> {
            final Long id = (Long) view.getTag();
            // The view tag holds the row id as a Long, which is unboxed when compared with the int
            // resource id.
            if (id == R.id.navdrawer_devices) {
                mDrawerRunnable = () -> loadGPDFragment(
                        new ProbeGroupFragmentImpl.Bundler().withName(getString(R.string.favorite_devices))
                                .showFavorites(true)
                                .bundle());

            } else if (id == R.id.navdrawer_sensors) {
                mDrawerRunnable = () -> loadSensors(new SensorsListFragment.Bundler().withName(getString(R.string.favorite_sensors))
                        .withFilter("&filter_favorite=1")
                        .bundle());
            }
            mDrawerLayout.closeDrawer(Gravity.LEFT);

        }, itemColor);
        mNavDrawerAdapter.addItem(item);

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM_WITH_FLAG,
                getString(R.string.devices), R.drawable.navdrawer_devices);
        item.id = R.id.navdrawer_devices;
        mNavDrawerAdapter.addItem(item);

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.libraries),
                R.drawable.navdrawer_libraries);
        item.id = R.id.navdrawer_libraries;
        mNavDrawerAdapter.addItem(item);

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM_WITH_FLAG, getString(R.string.sensors),
                R.drawable.navdrawer_sensors);
        item.id = R.id.navdrawer_sensors;
        mNavDrawerAdapter.addItem(item);

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.alarms),
                R.drawable.navdrawer_alarms);
        item.id = R.id.navdrawer_alarms;
        mNavDrawerAdapter.addItem(item);

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.maps),
                R.drawable.navdrawer_maps);
        item.id = R.id.navdrawer_maps;
        mNavDrawerAdapter.addItem(item);

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.reports),
                R.drawable.navdrawer_reports);
        item.id = R.id.navdrawer_reports;
        mNavDrawerAdapter.addItem(item);

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.logs),
                R.drawable.navdrawer_logs);
        item.id = R.id.navdrawer_logs;
        mNavDrawerAdapter.addItem(item);

        // Tickets are listed only when the account is neither read-only nor read-only with
        // acknowledge.
        if (!(mActiveAccount.mReadOnly || mActiveAccount.mReadOnlyAllowAcknowledge)) {
            item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.tickets),
                    R.drawable.navdrawer_tickets);
            item.id = R.id.navdrawer_tickets;
            mNavDrawerAdapter.addItem(item);
        }

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.HEADER, getString(R.string.accounts), 0);
        // Adds the Accounts header first, then adds each account row on the following pass, so
        // every row is added and the loop ends after the last one. For example, two accounts add
        // the header, then row 1, then row 2. An empty cursor adds only the header. This relies on
        // the cursor being positioned before its first row.
        while (true) {
            mNavDrawerAdapter.addItem(item);
            if (!cursor.moveToNext()) {
                break;
            }
            long id = cursor.getLong(0);
            item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, cursor.getString(1), 0);
            item.isAccount = true;
            item.id = id;
            // Marks the account that is currently loaded so the drawer highlights it.
            if (id == mActiveAccount.mId) {
                item.isActive = true;
            }
        }

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.title_activity_settings),
                R.drawable.navdrawer_settings);
        item.id = R.id.navdrawer_settings;
        mNavDrawerAdapter.addItem(item);

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.HEADER, getString(R.string.utilities), 0);
        mNavDrawerAdapter.addItem(item);

        if (getResources().getBoolean(R.bool.is_not_a_blackberry)) {
            item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.network_tools),
                    R.drawable.navdrawer_network_tools);
            item.id = R.id.navdrawer_utilities;
            mNavDrawerAdapter.addItem(item);
        }

        if (mCameraPermission != 1) {
            item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM,
                    getString(R.string.scan_qr_code),
                    R.drawable.navdrawer_scan_qr_code);
            item.id = R.id.navdrawer_qr_code;
            mNavDrawerAdapter.addItem(item);
        }

        if (mIsATablet) {
            item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.dashboard_title),
                    R.drawable.navdrawer_dashboard);
            item.id = R.id.navdrawer_dashboard;
            mNavDrawerAdapter.addItem(item);
        }

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.news),
                R.drawable.navdrawer_news);
        item.id = R.id.navdrawer_news;
        mNavDrawerAdapter.addItem(item);

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.menu_feedback),
                R.drawable.navbar_feedback);
        item.id = R.id.navdrawer_feedback;
        mNavDrawerAdapter.addItem(item);

        item = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.menu_about),
                R.drawable.navbar_about);
        item.id = R.id.navdrawer_about;
        mNavDrawerAdapter.addItem(item);

        mDrawerList.setAdapter(mNavDrawerAdapter);
        // The warning flag is cleared by showAccountsRemovedWarning, so later loads skip the
        // dialog.
        if (SettingsWrapper.getBoolean(this, "show_accounts_removed_dialog", false)) {
            showAccountsRemovedWarning();
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Stores the new intent so that onResume can read its command extra.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The drawer toggle consumes the home button only while online, since the drawer is locked
     * offline. Share builds a plain-text chooser from the active fragment's URL and subject.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!mNoInternet && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_share && mNavigationService.isActiveFragmentShareable()) {

            ShareableFragmentInterface frag = (ShareableFragmentInterface) mNavigationService.getActiveFragment();

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message, frag.getUrl()));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, frag.getSubject());
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.menu_share)));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors onResume: it drops both connectivity listeners, all pending ticker runs and the
     * EventBus registration, so no events or ticks reach the activity while it is paused.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and that case is ignored.
            unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException e) {
        }
        if (mNetworkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
        mSyncStatusHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles work deferred from onActivityResult. A pending account switch takes precedence, and
     * a pending QR result then stays flagged and is handled on a later resume.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        if (mMustSwitchAccounts && mSwitchAccountTo >= 0) {
            mMustSwitchAccounts = false;
            switchAccounts(mSwitchAccountTo, false);
        } else if (mQrScanned && mQrScannedBundle != null) {
            mQrScanned = false;
            handleQRBundle(mQrScannedBundle);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // mNavDrawerOpen is set by the drawer toggle callbacks, which call invalidateOptionsMenu
        // so this runs again.
        if (mNavDrawerOpen) {
            hideMenuItems(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Collapses the search view, hides the keyboard and stores the query in SearchResultsProvider.
     * It then opens results destination 21 with the query in the bundle.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mSearchItem != null) {
            mSearchItem.collapseActionView();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

        ContentValues values = new ContentValues();
        values.put(SearchManager.QUERY, query);
        getContentResolver().insert(SearchResultsProvider.RESULTS_URI, values);

        Bundle bundle = new Bundle();
        bundle.putString(SearchManager.QUERY, query);
        mNavigationService.navigateTo(21, bundle);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registers for the listed event types and the network callback, then runs the exact-alarm
     * check. When online, it starts a refresh if no sync has finished yet, and otherwise resumes
     * the ticker from the saved time. It then runs any command in the current intent, clearing the
     * intent first so the command runs only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this, GlobalStatusEvent.class, MessageEvent.class, ResetAlarmEvent.class,
                ErrorAlertEvent.class, VersionChangeEvent.class, AppUpdateAvailableEvent.class);
        registerForConnectivityChanges();
        checkForAlarmPermission();
        if (!mNoInternet) {
            if (mActiveAccount.mIsNew) {
                showFirstRunDialog();
            }
            if (mLastUpdated == 0) {

                triggerGlobalRefresh();
            } else {
                mSyncStatusHandler.post(mSyncStatusUpdater);
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                int command = b.getInt("command", -1);
                if (command != -1) {
                    setIntent(null);
                    handleCommand(command, intent);
                }
            }
        }

    }

    /**
     * Saves the sync timestamps that onCreate restores for a recreated instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("instanceSaved", true);
        outState.putLong("lastUpdated", mLastUpdated);
        outState.putString("lastUpdatedServerTime", mLastUpdatedServerTime);
    }

    /**
     * The accounts loader lives from onStart to onStop, so each restart rebuilds the drawer from
     * fresh account data.
     */
    @Override
    public void onStart() {
        super.onStart();
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LoaderManager.getInstance(this).destroyLoader(0);
    }

    /**
     * ContainerListener hook that lets fragments set the toolbar title and subtitle, and does
     * nothing when there is no action bar.
     */
    @Override
    public void setActionBarTitle(String title, String subTitle) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
            bar.setSubtitle(subTitle);
        }
    }
}
