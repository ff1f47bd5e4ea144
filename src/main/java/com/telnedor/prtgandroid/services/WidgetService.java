/*
 * Refreshes every home-screen widget of the app. It reads the widget tables through content
 * providers, fetches live data from each linked monitoring server and pushes new RemoteViews
 * through AppWidgetManager. onHandleWork builds an account cache from the widget-account links,
 * then walks the widget ids of each provider class and hands each id to the matching update
 * method. Those methods share one CoreAPI instance, so each sets its account right before building
 * URLs; they also share the date and time formats and the dark-theme flag set in onCreate, and the
 * PowerManager fetched at the start of each job. Failures become an error layout with a retry
 * button, and when no update method reports an active widget, the widget alarm is cancelled.
 */
package com.telnedor.prtgandroid.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.caverock.androidsvg.SVG;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.adapters.SettingsAdapter;
import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.database.contentvalues.WidgetContentValues;
import com.telnedor.prtgandroid.events.AlarmListWidgetEvent;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.events.GlobalStatusWidgetEvent;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.NetworkException;
import com.telnedor.prtgandroid.network.XmlParser;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.widget.AlarmListWidget;
import com.telnedor.prtgandroid.widget.AlarmListWidgetService;
import com.telnedor.prtgandroid.widget.AlertWidget;
import com.telnedor.prtgandroid.widget.ChannelValueWidget;
import com.telnedor.prtgandroid.widget.GaugeWidget;
import com.telnedor.prtgandroid.widget.GlobalStatusWidgetService;
import com.telnedor.prtgandroid.widget.GraphWidget;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;
import com.telnedor.prtgandroid.wrappers.typeadapter.BlanksAreZeroTypeAdapter;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Work is done in onHandleWork on JobIntentService's background thread, so the blocking network
 * fetches in the update methods stay off the main thread.
 */
@SuppressLint("NewApi")
public class WidgetService extends JobIntentService {
    private static final String TAG = "WidgetService";
    /**
     * These three strings are passed to RemoteViews.setInt, which invokes the View method with
     * exactly that name on the target view, so they must stay spelled as the framework methods
     * setImageResource, setColorFilter and setBackgroundColor.
     */
    public final static String RV_SETIMAGERESOURCE = "setImageResource";
    public final static String RV_SETCOLORFILTER = "setColorFilter";
    public final static String RV_SETBACKGROUNDCOLOR = "setBackgroundColor";

    /**
     * One instance serves every account: setAccount must be called before any URL-building method,
     * because URLs are built from whichever account was set last.
     */
    private final CoreAPI mCoreApi;
    /**
     * Both formats are created in onCreate from the device's locale settings and are joined with a
     * space to form every "updated at" stamp.
     */
    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;
    /**
     * True when the service was created under night mode; passed to getGraphSvg so graph images
     * match the theme.
     */
    private boolean mDarkTheme;
    /**
     * Fetched at the start of each job and null-checked before each use; when it is null,
     * power-save mode is treated as off.
     */
    private PowerManager mPowerManager;

    /**
     * Time of the last analytics screen sent per widget kind. Each starts at 0, so the first
     * refresh of that kind in a service instance always sends, and all of them reset whenever the
     * service object is recreated.
     */
    private long mLastGlobalStatusAnalyticsSentAt = 0;
    private long mLastAlarmListAnalyticsSentAt = 0;
    private long mLastChannelGaugeAnalyticsSentAt = 0;
    private long mLastChannelValueAnalyticsSentAt = 0;
    private long mLastGraphAnalyticsSentAt = 0;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the minimum spacing between two analytics sends for one
     * widget kind.
     */
    private final long mDayInMillis = 24 * 60 * 60 * 1000;

    private static final int NOTIFICATION_ID = 90439;
    /**
     * JobIntentService expects the same job id on every enqueueWork call that targets this
     * service.
     */
    static final int JOB_ID = 199392;

    public WidgetService() {
        // Created without an account; every update method calls setAccount before building a URL
        // with it.
        mCoreApi = new CoreAPI(null);
    }

    /**
     * Reads the last stored global-status counts of one widget from its row under WIDGET_URI;
     * returns null when the query gives no cursor or no row.
     */
    private GlobalStatusEvent getCachedEvent(int appWidgetId) {
        String[] projection = {
                "widget_up",
                "widget_down",
                "widget_paused",
                "widget_warn",
                "widget_title",
                "widget_unusual",
                "widget_downack",
                "widget_downpart",
                "widget_updated_at",
        };

        // The widget id is appended as the last path segment to address that widget's row.
        Uri uri = Uri.withAppendedPath(WidgetContentProvider.WIDGET_URI, String.valueOf(appWidgetId));
        Cursor cursor = getApplicationContext().getContentResolver().query(uri, projection, null, null, null);

        // Only the first row is read, and the cursor is closed on both paths before returning.
        if (cursor != null && cursor.moveToNext()) {
            GlobalStatusEvent event = new GlobalStatusEvent();
            event.UpSens = cursor.getString(0);
            event.Alarms = cursor.getString(1);
            event.PausedSens = cursor.getString(2);
            event.WarnSens = cursor.getString(3);
            event.UnusualSens = cursor.getString(5);
            event.AckAlarms = cursor.getString(6);
            event.PartialAlarms = cursor.getString(7);

            cursor.close();
            return event;
        }
        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * Builds the shared error layout: the given message plus a retry button that broadcasts to
     * WidgetReceiver.
     */
    private RemoteViews getErrorWidget(String errorMsg) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_connection_error);
        views.setTextViewText(R.id.errorMessage, errorMsg);

        Intent intent = new Intent(getApplicationContext(), WidgetReceiver.class);

        // Request code 0 and an extra-less intent mean every error view shares the same
        // PendingIntent. FLAG_ONE_SHOT lets it fire once, and it is immutable because nothing
        // fills it in.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.retryButton, pendingIntent);

        return views;
    }

    /**
     * Fetches the account's global-status JSON and maps it onto a GlobalStatusEvent. Any failure,
     * network or parsing, is printed and yields null, which updateGlobalStatusWidget treats as an
     * unreachable account.
     */
    private GlobalStatusEvent getEvent(Account account) {
        // Sets the shared CoreAPI account first, so that getStatus builds the URL for this
        // account.
        mCoreApi.setAccount(account);
        String resolvedURL = mCoreApi.getStatus();

        GlobalStatusEvent statusEvent;
        try {
            String json = NetworkWrapper.fetch(resolvedURL, 1);
            GsonBuilder gb = new GsonBuilder();
            BlanksAreZeroTypeAdapter blanksAreZeroTypeAdapter = new BlanksAreZeroTypeAdapter();
            // The adapter is registered for String, so it handles every String field of
            // GlobalStatusEvent, the sensor counts included.
            statusEvent = gb.registerTypeAdapter(String.class, blanksAreZeroTypeAdapter).create().fromJson(json, GlobalStatusEvent.class);
            return statusEvent;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Chooses the error-view text: the generic connection-error string, except that a
     * NetworkException with HTTP status 401 yields the unauthorized title formatted with the
     * account name. Any other exception type or status code keeps the generic text.
     */
    private String handleNetworkException(Exception e, String accountName) {
        String errorMessage = getResources().getString(R.string.widget_connection_error);

        if (e instanceof NetworkException) {
            NetworkException ne = ((NetworkException) e);
            if (ne.getStatusCode() == 401) {
                errorMessage = getResources().getString(R.string.alert_unauthorized_title, accountName);
            }
        }

        return errorMessage;
    }

    /**
     * Collects sensors from every account linked to this widget, sorts them by status, and
     * concatenates the groups the widget enables. An account whose server cannot be reached or
     * refuses the login shows the error view instead. Returns false only when the widget has no
     * alarm list row.
     */
    private boolean updateAlarmListWidget(AppWidgetManager appWidgetManager, int appWidgetId, ContentResolver resolver) {

        // Reused for each account's parsed sensors in turn.
        Collection<Sensor> sensors;
        // Holds the message of the latest failing account. Once set it stays set, so one failing
        // account replaces the whole list with the error view even when other accounts answered.
        String errorMessage = null;

        // One list per status group. Each account's sensors are appended, so a group holds rows
        // from every linked account in account order.
        ArrayList<Bundle> allDownSensors = new ArrayList<>();
        ArrayList<Bundle> allWarnSensors = new ArrayList<>();
        ArrayList<Bundle> allUnusualSensors = new ArrayList<>();
        ArrayList<Bundle> allDownAckSensors = new ArrayList<>();
        ArrayList<Bundle> allDownPartialSensors = new ArrayList<>();
        ArrayList<Bundle> allUpSensors = new ArrayList<>();
        ArrayList<Bundle> allPausedSensors = new ArrayList<>();
        ArrayList<Bundle> allUnknownSensors = new ArrayList<>();

        String[] projection = new String[]{
                "account_id",
        };

        String selection = "widget_id = ?";

        String[] selectionArgs = new String[]{String.valueOf(appWidgetId)};

        // Links between this widget and its accounts; each linked account is loaded and queried in
        // turn.
        Cursor cursor = resolver.query(WidgetContentProvider.WIDGET_ACCOUNTS_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String accountId = cursor.getString(0);
                // Looks the account up by primary key, so this inner cursor is expected to yield a
                // single row.
                Cursor c = getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION, "_id = ?", new String[]{accountId}, null);

                if (c != null) {
                    while (c.moveToNext()) {
                        Account account = new Account(c);

                        // Must come before getTable, which builds the URL from the account set
                        // here.
                        mCoreApi.setAccount(account);

                        String resolvedURL = null;

                        String[] sensorFields = new String[]{
                                "objid",
                                "name",
                                "status",
                                "message",
                                "device",
                        };
                        // Requests exactly the status codes that the sorting loop below places
                        // into a group (1, 3, 4, 5 and 7 to 14), so no fetched sensor falls
                        // through every branch.
                        String sensorFilter = "&filter_status=1&filter_status=3&filter_status=4&filter_status=5&filter_status=7&filter_status=8&filter_status=9&filter_status=10&filter_status=11&filter_status=12&filter_status=13&filter_status=14";
                        resolvedURL = mCoreApi.getTable("sensors", sensorFields, -1, sensorFilter);
                        // Asks for rows starting at 0 with a count of 50000 in a single request;
                        // sensors beyond that count are not listed.
                        resolvedURL += "&start=0&count=50000";

                        try {
                            String json = NetworkWrapper.fetch(resolvedURL, 1);
                            Type collectionType = new TypeToken<Collection<Sensor>>() {
                            }.getType();

                            JsonParser parser = new JsonParser();
                            JsonObject jObject = parser.parse(json).getAsJsonObject();
                            Gson gson = new Gson();
                            // Only the response's "sensors" array is mapped; Gson builds the
                            // Sensor objects from its fields.
                            sensors = gson.fromJson(jObject.get("sensors"), collectionType);

                            for (Sensor s : sensors) {
                                // Each sensor becomes a Bundle so the list can travel as an extra
                                // to AlarmListWidgetService. The account id and name go in too, so
                                // rows from different accounts stay distinguishable.
                                Bundle bundle = new Bundle();

                                // Account
                                bundle.putLong("account_id", account.mId);
                                bundle.putString("account_name", account.mName);

                                // Sensor
                                bundle.putString("name", s.name);
                                bundle.putString("message_raw", s.message_raw);
                                bundle.putString("device", s.device);
                                bundle.putInt("objid", s.objid);
                                bundle.putInt("status_raw", s.status_raw);

                                // Sorts by status_raw into the groups the branch comments name.
                                // For example, a sensor with status 9 goes to the paused list and
                                // one with 13 to down acknowledged.
                                if (s.status_raw == 5) {
                                    // down
                                    allDownSensors.add(bundle);
                                } else if (s.status_raw == 4) {
                                    // warning
                                    allWarnSensors.add(bundle);
                                } else if (s.status_raw == 10) {
                                    // unusual
                                    allUnusualSensors.add(bundle);
                                } else if (s.status_raw == 13) {
                                    // down (ack.)
                                    allDownAckSensors.add(bundle);
                                } else if (s.status_raw == 14) {
                                    // down (partial)
                                    allDownPartialSensors.add(bundle);
                                } else if (s.status_raw == 3) {
                                    allUpSensors.add(bundle);
                                } else if (s.status_raw == 7 || s.status_raw == 8 || s.status_raw == 9 || s.status_raw == 11 || s.status_raw == 12) {
                                    allPausedSensors.add(bundle);
                                } else if (s.status_raw == 1) {
                                    allUnknownSensors.add(bundle);
                                }
                            }
                        } catch (IOException e) {
                            if (e instanceof SocketTimeoutException) {
                                String message = e.getLocalizedMessage();
                            }
                            // When Utilities.isOnline reports a connection, the text comes from
                            // handleNetworkException; without a connection, the battery-saver text
                            // is used instead.
                            errorMessage = Utilities.isOnline(this) ? handleNetworkException(e, account.mName)
                                    : getResources().getString(R.string.widget_disable_battery_saver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    c.close();
                }
            }

            cursor.close();
        }

        String[] projections = WidgetContentValues.ALARM_LIST_WIDGET_SELECTION_PROJECTION;

        // Per-widget settings row. Its columns 2 to 9 are read below as 0/1 flags that enable, in
        // this order, down, warning, unusual, down acknowledged, down partial, up, paused and
        // unknown.
        Cursor alarmListWidgetCursor = resolver.query(Uri.withAppendedPath(WidgetContentProvider.ALARM_WIDGET_URI, String.valueOf(appWidgetId)), projections, null, null, null);

        if (alarmListWidgetCursor != null) {
            if (alarmListWidgetCursor.moveToNext()) {
                // The enabled groups are concatenated in that fixed order. Example: with flags set
                // only for down and warning, and 3 down and 2 warning sensors, the list has 5 rows
                // with the down rows first, overallAlarms is 5 and overallGroups is 2.
                ArrayList<Bundle> allAlarms = new ArrayList<>();
                int overallAlarms = 0;
                // Counts enabled groups, not non-empty ones: with all eight flags set and no
                // sensors, the title reports 0 alarms in 8 groups.
                int overallGroups = 0;

                if (alarmListWidgetCursor.getInt(2) == 1) {
                    allAlarms.addAll(allDownSensors);
                    overallAlarms += allDownSensors.size();
                    overallGroups++;
                }

                if (alarmListWidgetCursor.getInt(3) == 1) {
                    allAlarms.addAll(allWarnSensors);
                    overallAlarms += allWarnSensors.size();
                    overallGroups++;
                }

                if (alarmListWidgetCursor.getInt(4) == 1) {
                    allAlarms.addAll(allUnusualSensors);
                    overallAlarms += allUnusualSensors.size();
                    overallGroups++;
                }

                if (alarmListWidgetCursor.getInt(5) == 1) {
                    allAlarms.addAll(allDownAckSensors);
                    overallAlarms += allDownAckSensors.size();
                    overallGroups++;
                }

                if (alarmListWidgetCursor.getInt(6) == 1) {
                    allAlarms.addAll(allDownPartialSensors);
                    overallAlarms += allDownPartialSensors.size();
                    overallGroups++;
                }

                if (alarmListWidgetCursor.getInt(7) == 1) {
                    allAlarms.addAll(allUpSensors);
                    overallAlarms += allUpSensors.size();
                    overallGroups++;
                }

                if (alarmListWidgetCursor.getInt(8) == 1) {
                    allAlarms.addAll(allPausedSensors);
                    overallAlarms += allPausedSensors.size();
                    overallGroups++;
                }

                if (alarmListWidgetCursor.getInt(9) == 1) {
                    allAlarms.addAll(allUnknownSensors);
                    overallAlarms += allUnknownSensors.size();
                    overallGroups++;
                }

                // The title resource receives two numbers, the row count and the enabled-group
                // count, formatted in the default locale.
                String widgetAlarmListTitle = String.format(Locale.getDefault(), getResources().getString(R.string.widget_alarm_list_title), overallAlarms, overallGroups);

                RemoteViews views;

                // In power-save mode, or when a server failed to answer, the list is replaced by
                // an error view. The event below is still posted with the alarm list.
                boolean isPowerSaveMode = mPowerManager != null && mPowerManager.isPowerSaveMode();

                if (isPowerSaveMode) {
                    views = getErrorWidget(getResources().getString(R.string.widget_disable_battery_saver));
                } else if (errorMessage != null) {
                    views = getErrorWidget(errorMessage);
                } else {

                    // Adapter intent for the service that serves the list rows; the whole sensor
                    // list travels with it as an ArrayList of Bundles.
                    Intent intent = new Intent(getApplicationContext(), AlarmListWidgetService.class);

                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    intent.putExtra("com.telnedor.prtgandroid.alarmwidget.sensors", allAlarms);
                    // Intent equality ignores extras, so the intent's own URI is set as its data.
                    // Each widget id then gives a distinct intent and its own list factory,
                    // instead of one widget reusing another's data.
                    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                    views = new RemoteViews(getPackageName(), R.layout.widget_alarm_list);

                    SharedPreferences sharedPrefs = SettingsWrapper.getSharedPrefs(getApplicationContext());
                    // The preference stores a color resource id, not a color value, and getColor
                    // resolves it; the default is R.color.widget_bg_opacity80.
                    int opacity = sharedPrefs.getInt(SettingsAdapter.prefs_widget_opacity_colorid, R.color.widget_bg_opacity80);

                    Log.d(TAG, "Updating AlarmListWidget with Opacity: " + opacity);

                    views.setInt(R.id.widgetAlarmList, RV_SETBACKGROUNDCOLOR, getColor(opacity));

                    views.setTextViewText(R.id.titleTextView, widgetAlarmListTitle);

                    Date now = new Date();

                    views.setTextViewText(R.id.updatedAtTextView, mDateFormat.format(now) + " " + mTimeFormat.format(now));

                    Intent mainIntent = new Intent(this, PRTGDroidActivity.class);
                    mainIntent.putExtra("command", 3);
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the activity forward
                    // and clears what is above it, instead of stacking another copy.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // TaskStackBuilder adds the activity's declared parent stack, so Back from the
                    // opened screen leads through its parents.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                    stackBuilder.addParentStack(PRTGDroidActivity.class);
                    stackBuilder.addNextIntent(mainIntent);

                    // The widget id is the request code, so each widget gets its own
                    // PendingIntent. With one shared code, FLAG_UPDATE_CURRENT would let the last
                    // widget's extras overwrite the others'. A list's template stays mutable, so
                    // the tapped row's fill-in extras reach the activity.
                    PendingIntent pendingIntent = stackBuilder.getPendingIntent(appWidgetId, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    views.setRemoteAdapter(R.id.listView, intent);
                    views.setPendingIntentTemplate(R.id.listView, pendingIntent);
                }

                appWidgetManager.updateAppWidget(appWidgetId, views);

                AlarmListWidgetEvent alarmListWidgetEvent = new AlarmListWidgetEvent(appWidgetId, allAlarms);
                EventBus.getDefault().post(alarmListWidgetEvent);
                // Makes the list's factory reload its data, so the rows change even when the
                // adapter intent is the same as before.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView);

                alarmListWidgetCursor.close();
                // True even when an error view is shown, so onHandleWork keeps the widget alarm
                // while a server is unreachable.
                return true;
            }
            alarmListWidgetCursor.close();
        }

        // No settings row for this widget id: nothing is drawn and the widget does not count as
        // active.
        return false;
    }

    /**
     * Refreshes one gauge or channel-value widget. It loads the widget row, fetches the sensor's
     * channel table and three status values, stores the matching channel JSON, and draws through
     * GaugeWidget or ChannelValueWidget. When parsing fails, the stored JSON is drawn instead.
     * Returns true only when a channel object was available to draw.
     */
    private boolean updateChannelWidget(AppWidgetManager appWidgetManager, int appWidgetId, ContentResolver resolver, SparseArray<Account> cache) {
        Cursor cursor = resolver.query(
                Uri.withAppendedPath(WidgetContentProvider.CHANNEL_WIDGET_URI, String.valueOf(appWidgetId)),
                null,
                null,
                null,
                null);

        if (cursor != null && cursor.moveToNext()) {
            boolean result = false;

            // The account comes from the cache filled in onHandleWork; on a miss it is created and
            // cached, so later widgets on the same account reuse it.
            int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
            Account account = cache.get(accountId);
            if (account == null) {
                account = new Account(getApplicationContext(), accountId);
                cache.put(accountId, account);
            }

            // Set before getTable and the getObjectStatus calls below, which all build URLs for
            // this account.
            mCoreApi.setAccount(account);

            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int sensordId = cursor.getInt(cursor.getColumnIndex("sensor_id"));
            int channelId = cursor.getInt(cursor.getColumnIndex("channel_id"));
            int type = cursor.getInt(cursor.getColumnIndex("channel_widget_type"));
            // label and type may later be replaced by the stored row's values in the fallback
            // path.
            String label = cursor.getString(cursor.getColumnIndex("channel_widget_alias"));
            String updatedAt = "";
            String channelStatusText = "";
            String resolvedURL = null;
            JsonObject channel = null;
            // Set only after the channel data and all three status documents were fetched and
            // parsed. It stays false when a non-IO exception interrupts the try block, which sends
            // control to the fallback.
            boolean loadedFromServer = false;
            String sensorName = "";
            int sensorStatus = 0;
            Map sensorResult = null;
            Map sensorStatusResult = null;
            Map sensorNameResult = null;

            String[] channelFields = new String[]{
                    "name",
                    "lastvalue_",
                    "info=treejson",
            };

            // Channel table of this widget's sensor, with each channel's name, last value and tree
            // info.
            resolvedURL = mCoreApi.getTable("channels", channelFields, sensordId, null);

            try {

                String json = NetworkWrapper.fetch(resolvedURL, 1);
                JsonParser parser = new JsonParser();
                JsonObject jObject = parser.parse(json).getAsJsonObject();
                JsonArray jChannelArray = jObject.getAsJsonArray("channels");
                // A sensor reporting no channels leaves the widget as it is and does not count as
                // active.
                if (jChannelArray != null && jChannelArray.size() == 0) {
                    cursor.close();
                    return false;
                }

                for (JsonElement jChannel : jChannelArray) {
                    // Reset for each channel, so values from a non-matching channel never carry
                    // over.
                    updatedAt = "";
                    sensorResult = null;
                    sensorStatusResult = null;
                    // Each channel's info.data array holds its details, and the first element's
                    // "id" identifies the channel; an empty array is skipped.
                    JsonArray dataArray = jChannel.getAsJsonObject().get("info").getAsJsonObject().get("data").getAsJsonArray();

                    if (dataArray.size() == 0) {
                        continue;
                    }

                    JsonObject data = dataArray.get(0).getAsJsonObject();

                    // Compared with the configured channel_id; the first match is used and ends
                    // the loop.
                    if (data != null && data.has("id") &&
                            data.get("id").getAsInt() == channelId) {
                        ContentValues values = new ContentValues();

                        // The raw channel JSON is stored so that the fallback below can redraw
                        // without the server.
                        values.put("json", data.toString());

                        Date now = new Date();
                        updatedAt = String.format("%s %s", mDateFormat.format(now), mTimeFormat.format(now));

                        values.put("widget_updated_at", updatedAt);

                        String[] updateArgs = new String[]{String.valueOf(accountId), String.valueOf(sensordId), String.valueOf(channelId)};

                        // The same values go to every choice row and every widget row with this
                        // account, sensor and channel. All widgets showing this channel therefore
                        // share the fresh JSON and timestamp, not only this one.
                        int choicesRowsUpdated = resolver.update(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI,
                                values,
                                "account_id = ? AND sensor_id = ? AND channel_id = ?",
                                updateArgs);

                        int widgetsRowsUpdated = resolver.update(WidgetContentProvider.CHANNEL_WIDGET_URI,
                                values,
                                "account_id = ? AND sensor_id = ? AND channel_id = ?",
                                updateArgs);

                        Log.d(TAG, "choicesRowsUpdated: " + choicesRowsUpdated + ", widgetsRowsUpdated: " + widgetsRowsUpdated);

                        channel = data;

                        // Three separate status requests for the sensor: group and device text,
                        // status code and name. Each answer is XML parsed into a map whose
                        // "result" entry is read further down.
                        String groupXmlUrl = mCoreApi.getObjectStatus(sensordId, "grpdev");
                        String statusXmlUrl = mCoreApi.getObjectStatus(sensordId, "status");
                        String nameXmlUrl = mCoreApi.getObjectStatus(sensordId, "name");

                        String groupXml = NetworkWrapper.fetch(groupXmlUrl, 1);
                        String statusXml = NetworkWrapper.fetch(statusXmlUrl, 1);
                        String nameXml = NetworkWrapper.fetch(nameXmlUrl, 1);
                        XmlParser xmlParser = new XmlParser();
                        sensorResult = xmlParser.parse(new ByteArrayInputStream(groupXml.getBytes()));
                        sensorStatusResult = xmlParser.parse(new ByteArrayInputStream(statusXml.getBytes()));
                        sensorNameResult = xmlParser.parse(new ByteArrayInputStream(nameXml.getBytes()));
                        loadedFromServer = true;
                        break;
                    }
                }

                // Throwing IOException here sends a channel that is absent from the sensor's list
                // into the error branch, like a network failure.
                if (channel == null) {
                    // The configured channel is not part of the sensor's channel list
                    throw new IOException();
                }

            } catch (IOException e) {
                e.printStackTrace();
                // When online, the error text is also stored as {"error": message} JSON in the
                // choice row addressed by this widget row's _id before the error view is shown.
                // When offline, only the battery-saver error view is shown.
                if (Utilities.isOnline(this)) {
                    String errorMessage = handleNetworkException(e, account.mName);
                    RemoteViews errorWidget = getErrorWidget(errorMessage);

                    ContentValues values = new ContentValues();
                    JsonObject errorJson = new JsonObject();
                    errorJson.addProperty("error", errorMessage);
                    values.put("json", errorJson.toString());

                    resolver.update(Uri.withAppendedPath(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI,
                            String.valueOf(id)),
                            values,
                            null,
                            null);

                    appWidgetManager.updateAppWidget(appWidgetId, errorWidget);
                } else {
                    appWidgetManager.updateAppWidget(appWidgetId, getErrorWidget(getResources().getString(R.string.widget_disable_battery_saver)));
                }
                cursor.close();
                // Both error outcomes return false, so a channel widget whose server fails does
                // not by itself keep the widget alarm.
                return false;
            } catch (Exception e) {
                // Parsing failed; the stored values are used below
            }

            // Fallback: Load the channel again from the database.
            if (!loadedFromServer) {
                // Reads this widget's row joined with its choice row for the configured channel.
                // Alias, stored JSON, timestamp and type all replace the values read earlier.
                Cursor choiceCursor = getApplicationContext().getContentResolver().query(
                        Uri.withAppendedPath(WidgetContentProvider.CHANNEL_WIDGET_URI, String.valueOf(appWidgetId)),
                        WidgetContentValues.CHANNEL_WIDGET_JOINED_CHOICE_PROJECTION,
                        "channel_widget_choices.channel_id = ?",
                        new String[]{String.valueOf(channelId)},
                        null);

                if (choiceCursor != null && choiceCursor.moveToNext()) {
                    label = choiceCursor.getString(choiceCursor.getColumnIndex("channel_widget_alias"));
                    String json = choiceCursor.getString(choiceCursor.getColumnIndex("json"));
                    updatedAt = choiceCursor.getString(choiceCursor.getColumnIndex("widget_updated_at"));
                    type = choiceCursor.getInt(choiceCursor.getColumnIndex("channel_widget_type"));

                    // Null or empty stored JSON leaves channel null, so nothing is drawn and false
                    // is returned.
                    if (json != null && !json.isEmpty()) {
                        JsonParser parser = new JsonParser();
                        channel = parser.parse(json).getAsJsonObject();
                    }
                }
                if (choiceCursor != null) {
                    choiceCursor.close();
                }
            }

            // Each map is read only if it was filled; a missing map or "result" entry leaves the
            // default of "" or 0.
            if (sensorResult != null) {
                Object res = sensorResult.get("result");
                if (res != null) {
                    channelStatusText = sensorResult.get("result").toString();
                }
            }

            if (sensorStatusResult != null) {
                Object resSensorStatus = sensorStatusResult.get("result");
                if (resSensorStatus != null) {
                    // The status "result" is parsed as an integer, the raw status code handed to
                    // the widget view.
                    sensorStatus = Integer.parseInt(sensorStatusResult.get("result").toString());
                }
            }

            if (sensorNameResult != null) {
                Object resultNameResult = sensorNameResult.get("result");
                if (resultNameResult != null) {
                    sensorName = sensorNameResult.get("result").toString();
                }
            }

            if (channel != null) {
                // Type 0 draws a gauge and type 1 a plain channel value; result becomes true
                // whenever a channel object exists, whichever type is set.
                if (type == 0) {
                    GaugeWidget.setView(getApplicationContext(), appWidgetManager, appWidgetId, account.mId, sensordId, label, updatedAt, channel, account.mName, channelStatusText, sensorStatus, sensorName);
                } else if (type == 1) {
                    ChannelValueWidget.setView(getApplicationContext(), appWidgetManager, appWidgetId, account.mId, sensordId, label, updatedAt, channel, account.mName, channelStatusText, sensorStatus, sensorName);
                }
                result = true;
            }

            cursor.close();
            return result;
        }

        if (cursor != null) {
            cursor.close();
        }
        // No row for this widget id: the account-missing layout is shown and the widget does not
        // count as active.
        appWidgetManager.updateAppWidget(appWidgetId, new RemoteViews(getPackageName(), R.layout.widget_account_missing));

        return false;
    }

    /**
     * Refreshes one global-status widget. For every account linked to it, the method fetches
     * status counts, stores them per account, and hands counts, account names and show flags to
     * the list service and the event bus. Returns true once at least one settings row for the
     * widget was found.
     */
    private boolean updateGlobalStatusWidget(AppWidgetManager appWidgetManager, int appWidgetId, ContentResolver resolver, SparseArray<Account> cache) {
        String[] projection = {
                "show_down",
                "show_downpart",
                "show_downack",
                "show_warn",
                "show_unusual",
                "show_up",
                "show_paused",
                "show_unknown",
        };

        String widgetSelection = "widget_id = ?";
        String[] widgetSelectionArgs = {String.valueOf(appWidgetId)};

        Cursor widgetCursor = resolver.query(WidgetContentProvider.WIDGET_URI,
                projection,
                widgetSelection,
                widgetSelectionArgs,
                null);

        boolean hasRun = false;

        if (widgetCursor != null) {
            while (widgetCursor.moveToNext()) {
                Log.d(TAG, "GlobalStatusWidget widgetId: " + appWidgetId);
                // showStates index i governs gseData[i] below. Both follow the order down, down
                // partial, down acknowledged, warning, unusual, up, paused and unknown, matching
                // the projection above.
                ArrayList<Boolean> showStates = new ArrayList<>(8);

                // Read from widget
                showStates.add(0, widgetCursor.getString(0).equals("1"));
                // A flag is on only when its column holds the string "1".
                showStates.add(1, widgetCursor.getString(1).equals("1"));
                showStates.add(2, widgetCursor.getString(2).equals("1"));
                showStates.add(3, widgetCursor.getString(3).equals("1"));
                showStates.add(4, widgetCursor.getString(4).equals("1"));
                showStates.add(5, widgetCursor.getString(5).equals("1"));
                showStates.add(6, widgetCursor.getString(6).equals("1"));
                showStates.add(7, widgetCursor.getString(7).equals("1"));

                // Both maps are keyed by account id; HashMap is Serializable, which lets them
                // travel as intent extras.
                HashMap<Long, String> accountsById = new HashMap<>();
                HashMap<Long, String[]> globalStatus = new HashMap<>();

                String[] accProjection = {"account_id"};

                String accSelection = "widget_id = ?";
                String[] accSelectionArgs = {String.valueOf(appWidgetId)};

                Cursor accCursor = resolver.query(WidgetContentProvider.WIDGET_ACCOUNTS_URI, accProjection, accSelection, accSelectionArgs, null);

                if (accCursor != null) {
                    while (accCursor.moveToNext()) {
                        int accountId = accCursor.getInt(0);

                        Log.d(TAG, "WidgetId: " + appWidgetId + " | accountId: " + accountId);

                        // No miss handling here: onHandleWork cached every account id found in
                        // this same widget-accounts table.
                        Account account = cache.get(accountId);

                        // getEvent sets the shared CoreAPI account itself before building its URL.
                        GlobalStatusEvent gse = getEvent(account);

                        if (gse != null) {

                            ContentValues v = new ContentValues();

                            Log.d(TAG, "Service down: " + gse.Alarms + ", paused: " + gse.PausedSens + ", up: " + gse.UpSens + ", warn: " + gse.WarnSens + ", unusual: " + gse.UnusualSens + ", unknown: " + gse.UnknownSens);

                            v.put("widget_title", account.mName);
                            v.put("widget_down", gse.Alarms);
                            v.put("widget_paused", gse.PausedSens);
                            v.put("widget_up", gse.UpSens);
                            v.put("widget_warn", gse.WarnSens);
                            v.put("widget_downack", gse.AckAlarms);
                            v.put("widget_downpart", gse.PartialAlarms);
                            v.put("widget_unusual", gse.UnusualSens);
                            v.put("widget_unknown", gse.UnknownSens);
                            v.put("widget_id", appWidgetId);

                            String sel = "widget_id";
                            String[] args = {String.valueOf(appWidgetId)};

                            // Persists this account's latest counts, title and widget id through
                            // WIDGET_ACCOUNT_URI for this account id.
                            Uri uri = Uri.withAppendedPath(WidgetContentProvider.WIDGET_ACCOUNT_URI, String.valueOf(account.mId));
                            getContentResolver().update(uri, v, sel, args);

                            // This order must match showStates: index 0 holds down (Alarms) and
                            // index 7 holds unknown.
                            String[] gseData = new String[8];
                            gseData[0] = gse.Alarms;
                            gseData[1] = gse.PartialAlarms;
                            gseData[2] = gse.AckAlarms;
                            gseData[3] = gse.WarnSens;
                            gseData[4] = gse.UnusualSens;
                            gseData[5] = gse.UpSens;
                            gseData[6] = gse.PausedSens;
                            gseData[7] = gse.UnknownSens;

                            globalStatus.put(account.getId(), gseData);

                            accountsById.put(account.getId(), account.getName());

                        } else {

                            // A failed account outside power-save mode stays in the list with null
                            // counts and the account-missing label. In power-save mode it is left
                            // out, and the whole widget shows the battery-saver error below.
                            boolean isPowerSaveMode = mPowerManager != null && mPowerManager.isPowerSaveMode();
                            if (!isPowerSaveMode) {

                                globalStatus.put(account.getId(), null);
                                accountsById.put(account.getId(), getResources().getString(R.string.gauge_widget_account_missing));
                            }

                        }
                    }

                    accCursor.close();
                }

                RemoteViews views;

                // Checked again for the whole widget: with power save on, the error view replaces
                // the list.
                boolean isPowerSaveMode = mPowerManager != null && mPowerManager.isPowerSaveMode();
                if (isPowerSaveMode) {

                    views = getErrorWidget(getResources().getString(R.string.widget_disable_battery_saver));

                } else {
                    views = new RemoteViews(getPackageName(), R.layout.widget);

                    SharedPreferences sharedPrefs = SettingsWrapper.getSharedPrefs(getApplicationContext());
                    int opacity = sharedPrefs.getInt(SettingsAdapter.prefs_widget_opacity_colorid, R.color.widget_bg_opacity80);

                    Log.d(TAG, "Updating GlobalStatusWidget with Opacity: " + opacity);

                    views.setInt(R.id.statusWidgetLayout, RV_SETBACKGROUNDCOLOR, getColor(opacity));

                    Date now = new Date();
                    String updatedAt = String.format("%s %s", mDateFormat.format(now), mTimeFormat.format(now));

                    Intent intent = new Intent(getApplicationContext(), GlobalStatusWidgetService.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    intent.putExtra("showStates", showStates);
                    intent.putExtra("accountsById", accountsById);
                    intent.putExtra("globalStatus", globalStatus);
                    // As for the alarm list: a data URI of its own gives each widget its own factory.
                    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                    Intent mainIntent = new Intent(this, PRTGDroidActivity.class);
                    mainIntent.putExtra("command", 1);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

                    stackBuilder.addParentStack(PRTGDroidActivity.class);
                    stackBuilder.addNextIntent(mainIntent);

                    // The request code is the widget id so that widgets do not share or overwrite
                    // each other's click template. Mutable, so the row's account id is filled in.
                    PendingIntent pendingIntent = stackBuilder.getPendingIntent(appWidgetId, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    views.setPendingIntentTemplate(R.id.listView, pendingIntent);
                    views.setRemoteAdapter(R.id.listView, intent);
                    views.setTextViewText(R.id.updatedAtTextView, updatedAt);
                }

                // Posted in both branches, carrying the same maps and flags as the adapter intent.
                GlobalStatusWidgetEvent globalStatusWidgetEvent = new GlobalStatusWidgetEvent(appWidgetId, accountsById, globalStatus, showStates);
                EventBus.getDefault().post(globalStatusWidgetEvent);

                appWidgetManager.updateAppWidget(appWidgetId, views);
                // Makes the list factory reload, so it picks up the new extras.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView);
                hasRun = true;
            }

            widgetCursor.close();
        }

        // True once any settings row was processed, even if every account failed.
        return hasRun;
    }

    /**
     * Refreshes one graph widget. It renders the server's SVG graph into a bitmap sized to the
     * widget, adds group, sensor name and status icon, and sets a click that opens the object in
     * the app. Returns true whenever the widget has a row, error views included; otherwise it
     * shows the account-missing layout and returns false.
     */
    private boolean updateGraphWidget(AppWidgetManager appWidgetManager, int appWidgetId, ContentResolver resolver, SparseArray<Account> cache) {
        Cursor cursor = resolver.query(
                Uri.withAppendedPath(WidgetContentProvider.GRAPH_WIDGET_URI, String.valueOf(appWidgetId)),
                null,
                null,
                null,
                null);

        if (cursor != null && cursor.moveToNext()) {

            int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
            Account account = cache.get(accountId);
            if (account == null) {
                account = new Account(getApplicationContext(), accountId);
                cache.put(accountId, account);
            }

            mCoreApi.setAccount(account);

            // id names the graphed object, graphId is sent as the graphid parameter, and type
            // chooses the click intent's extras.
            int id = cursor.getInt(cursor.getColumnIndex("graph_widget_objid"));
            int graphId = cursor.getInt(cursor.getColumnIndex("graph_widget_graph_type"));
            int type = cursor.getInt(cursor.getColumnIndex("graph_widget_type"));

            // The widget's maximum size from its options sets both the requested graph and the
            // bitmap. If the options carry no size, both values are 0, createBitmap throws
            // IllegalArgumentException, and the unavailable layout is shown.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            RemoteViews views = null;

            String groupDeviceXmlUrl = mCoreApi.getObjectStatus(id, "grpdev");
            String statusXmlUrl = mCoreApi.getObjectStatus(id, "status");
            String nameXmlUrl = mCoreApi.getObjectStatus(id, "name");

            // The dark-theme flag from onCreate picks the graph's colors, and graphid is appended
            // to the URL.
            String requestUrl = mCoreApi.getGraphSvg(id, width, height, false, mDarkTheme) + "&graphid=" + graphId;

            Map groupStatus = null;
            Map statusStatus = null;
            Map nameStatus = null;

            try {
                String svgString = NetworkWrapper.fetch(requestUrl, 1);
                // An SVG that fails to parse falls into the generic catch and shows the
                // unavailable layout.
                SVG svg = SVG.getFromString(svgString);

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas bitmapMap = new Canvas(bitmap);
                svg.renderToCanvas(bitmapMap);

                // Fetched after the graph, so a failure here also discards the bitmap already
                // rendered.
                String groupXml = NetworkWrapper.fetch(groupDeviceXmlUrl, 1);
                String statusXml = NetworkWrapper.fetch(statusXmlUrl, 1);
                String nameXml = NetworkWrapper.fetch(nameXmlUrl, 1);
                XmlParser xmlParser = new XmlParser();

                groupStatus = xmlParser.parse(new ByteArrayInputStream(groupXml.getBytes()));
                statusStatus = xmlParser.parse(new ByteArrayInputStream(statusXml.getBytes()));
                nameStatus = xmlParser.parse(new ByteArrayInputStream(nameXml.getBytes()));

                views = new RemoteViews(getPackageName(), R.layout.graph_widget);

                SharedPreferences sharedPrefs = SettingsWrapper.getSharedPrefs(getApplicationContext());
                int opacity = sharedPrefs.getInt(SettingsAdapter.prefs_widget_opacity_colorid, R.color.widget_bg_opacity80);

                Log.d(TAG, "Updating GraphWidget with Opacity: " + opacity);

                views.setInt(R.id.widgetGraph, RV_SETBACKGROUNDCOLOR, getColor(opacity));

                // Extras depend on type: 0 sends sensor_id with command 3, 2 sends id with command
                // 7, and 1 sends id with command 6; any other type sends neither.
                Intent intent = new Intent(this, PRTGDroidActivity.class);
                if (type == 0) {
                    intent.putExtra("sensor_id", id);
                    intent.putExtra("command", 3);
                } else if (type == 2) {
                    intent.putExtra("id", id);
                    intent.putExtra("command", 7);
                } else if (type == 1) {
                    intent.putExtra("id", id);
                    intent.putExtra("command", 6);
                }

                // For types other than 0, the name comes from the local object table, second
                // projected column; "Root" is kept when no row exists.
                if (type != 0) {
                    String[] fields = new String[]{
                            "_id",
                            "name"
                    };
                    String selection = null;
                    String[] selectionArgs = null;

                    Cursor cursorObject = getContentResolver().query(Uri.withAppendedPath(PRTGContentProvider.PGD_OBJECT_URI, String.valueOf(id)),
                            fields,
                            selection,
                            selectionArgs,
                            null);
                    String idName = "Root";
                    if (cursorObject != null) {
                        if (cursorObject.moveToNext()) {
                            idName = cursorObject.getString(1);
                        }
                        cursorObject.close();
                    }
                    intent.putExtra("name", idName);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

                stackBuilder.addParentStack(PRTGDroidActivity.class);
                stackBuilder.addNextIntent(intent);

                // Immutable because nothing fills in this intent; the widget id as request code
                // keeps one PendingIntent per widget under FLAG_UPDATE_CURRENT.
                PendingIntent editPendingIntent = stackBuilder.getPendingIntent(appWidgetId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                views.setOnClickPendingIntent(R.id.graphImageView, editPendingIntent);
                views.setImageViewBitmap(R.id.graphImageView, bitmap);

                views.setTextViewText(R.id.serverTextView, account.mName);
                Date now = new Date();
                views.setTextViewText(R.id.updatedAtTextView, mDateFormat.format(now) + " " + mTimeFormat.format(now));

                // Each map's "result" entry is optional; a missing one leaves that view at its
                // layout default.
                Object resGroupStatus = groupStatus.get("result");
                if (resGroupStatus != null) {
                    views.setTextViewText(R.id.probeGroupTextView, groupStatus.get("result").toString());
                }

                Object resNameStatus = nameStatus.get("result");
                if (resNameStatus != null) {
                    views.setTextViewText(R.id.sensorTextView, nameStatus.get("result").toString());
                }

                Object resStatusStatus = statusStatus.get("result");
                if (resStatusStatus != null) {
                    // The status text is parsed as an integer code and mapped to icon and color by
                    // updateStatusIcon.
                    int stat = Integer.parseInt(statusStatus.get("result").toString());
                    updateStatusIcon(views, R.id.sensorStatusImageView, stat);
                }

            } catch (IOException e) {
                e.printStackTrace();

                // Same split as in the other widgets: server error text when online, battery-saver
                // text when not.
                if (Utilities.isOnline(this)) {
                    String errorMessage = handleNetworkException(e, account.mName);
                    views = getErrorWidget(errorMessage);
                } else {
                    String error = getResources().getString(R.string.widget_disable_battery_saver);
                    views = getErrorWidget(error);
                }

            } catch (Exception e) {
                // Graph or status could not be parsed
                views = new RemoteViews(getPackageName(), R.layout.gauge_widget_unavailable);
            }

            // Whatever views were built, error views included, replace the widget, and true keeps
            // the widget counted as active.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            cursor.close();
            return true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            appWidgetManager.updateAppWidget(appWidgetId, new RemoteViews(getPackageName(), R.layout.widget_account_missing));
        }
        return false;
    }

    /**
     * Colors one status icon view: background color and drawable chosen by status code, then a
     * white color filter. Codes not listed return early and leave the view untouched.
     */
    private void updateStatusIcon(RemoteViews views, int resId, int status) {
        Resources res = getResources();

        switch (status) {
            case 4: // warning
                views.setInt(resId, RV_SETBACKGROUNDCOLOR, res.getColor(R.color.warning_icon_bg, null));
                views.setInt(resId, RV_SETIMAGERESOURCE, R.drawable.ic_status_warning);
                break;
            case 5: // down
                views.setInt(resId, RV_SETBACKGROUNDCOLOR, res.getColor(R.color.down_icon_bg, null));
                views.setInt(resId, RV_SETIMAGERESOURCE, R.drawable.ic_status_down);
                break;
            case 3: // up
                views.setInt(resId, RV_SETBACKGROUNDCOLOR, res.getColor(R.color.up_icon_bg, null));
                views.setInt(resId, RV_SETIMAGERESOURCE, R.drawable.ic_status_up);
                break;
            case 1: // unknown
                views.setInt(resId, RV_SETBACKGROUNDCOLOR, res.getColor(R.color.unknown_icon_bg, null));
                views.setInt(resId, RV_SETIMAGERESOURCE, R.drawable.ic_status_unknown);
                break;
            case 7: // pausedByUser
            case 8: // pausedByApp
            case 9: // pausedByDependency
            case 11: // pausedByPartialDown
            case 12: // pausedByLicense
                views.setInt(resId, RV_SETBACKGROUNDCOLOR, res.getColor(R.color.paused_icon_bg, null));
                views.setInt(resId, RV_SETIMAGERESOURCE, R.drawable.ic_status_paused);
                break;
            case 10: // unusual
                views.setInt(resId, RV_SETBACKGROUNDCOLOR, res.getColor(R.color.unusual_icon_bg, null));
                views.setInt(resId, RV_SETIMAGERESOURCE, R.drawable.ic_status_unusual);
                break;
            case 13: // downAcknowledged
                views.setInt(resId, RV_SETBACKGROUNDCOLOR, res.getColor(R.color.downack_icon_bg, null));
                views.setInt(resId, RV_SETIMAGERESOURCE, R.drawable.ic_status_downack);
                break;
            // Partial down shares the down drawable and differs only by its background color.
            case 14: // downPartial
                views.setInt(resId, RV_SETBACKGROUNDCOLOR, res.getColor(R.color.downpartial_icon_bg, null));
                views.setInt(resId, RV_SETIMAGERESOURCE, R.drawable.ic_status_down);
                break;
            default:
                return; // Do not set the color filter.
        }

        // Reached only for the listed codes, since the default case returns before this line.
        views.setInt(resId, RV_SETCOLORFILTER, res.getColor(R.color.white, null));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // UI_MODE_NIGHT_MASK isolates the night bits. The flag is read once per service instance
        // and is only ever set to true.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            mDarkTheme = true;
        }

        // These formats follow the user's date settings and 12- or 24-hour setting.
        mDateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
    }

    @Override
    public void onHandleWork(Intent intent) {
        // A null intent does nothing; any other intent triggers a full refresh of every widget,
        // whatever it carries.
        if (intent == null) {
            return;
        }

        // Fetched on every job, so the power-save checks in the update methods have a current
        // manager.
        mPowerManager = getSystemService(PowerManager.class);

        String[] projection = new String[]{
                "widget_id",
                "account_id",
        };

        ContentResolver resolver = getContentResolver();

        // All widget-account links with no selection, used to build the caches the update methods
        // look accounts up in.
        Cursor cursor = resolver.query(WidgetContentProvider.WIDGET_ACCOUNTS_URI, projection, null, null, null);

        SparseArray<ArrayList<Account>> widgetsAccountsCache = new SparseArray<>();
        SparseArray<Account> accountsCache = new SparseArray<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A new Account per link row; when several widgets share an account, the later
                // row's object replaces the earlier one in accountsCache.
                Account account = new Account(getApplicationContext(), cursor.getInt(1));

                int widgetId = cursor.getInt(0);
                ArrayList<Account> accounts = widgetsAccountsCache.get(widgetId);
                if (accounts == null || accounts.isEmpty()) {
                    accounts = new ArrayList<>();
                    accounts.add(account);
                } else {
                    // contains relies on Account.equals to keep a repeated link of one account to
                    // one widget from being added twice.
                    if (!accounts.contains(account)) {
                        accounts.add(account);
                    }
                }

                widgetsAccountsCache.put(widgetId, accounts);
                // Keyed by account id; the global-status, channel and graph updates use it as
                // their account lookup.
                accountsCache.put(cursor.getInt(1), account);
            }
            cursor.close();
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        boolean isAtLeastOneWidgetActive = false;

        // Alert Widget
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), AlertWidget.class));

        // Widgets of the AlertWidget provider are drawn as global-status widgets.
        for (int widgetId : ids) {
            // Sends at most once per 24 hours for each widget kind within this service instance;
            // the time is recorded after sending.
            if ((System.currentTimeMillis() - mLastGlobalStatusAnalyticsSentAt) >= mDayInMillis) {
                Utilities.sendAnalyticScreen("GlobalStatusWidget"); // Max. 1x per day
                mLastGlobalStatusAnalyticsSentAt = System.currentTimeMillis();
            }
            // The update call comes before ||, so every widget is updated even after another has
            // already reported active.
            isAtLeastOneWidgetActive = updateGlobalStatusWidget(appWidgetManager, widgetId, resolver, accountsCache) || isAtLeastOneWidgetActive;
        }

        // ChannelGaugeWidget
        ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), GaugeWidget.class));
        // Gauge and channel-value widgets share updateChannelWidget; the view drawn comes from the
        // row's channel_widget_type column, not from the provider class.
        for (int widgetId : ids) {
            if ((System.currentTimeMillis() - mLastChannelGaugeAnalyticsSentAt) >= mDayInMillis) {
                Utilities.sendAnalyticScreen("ChannelGaugeWidget"); // Max. 1x per day
                mLastChannelGaugeAnalyticsSentAt = System.currentTimeMillis();
            }
            isAtLeastOneWidgetActive = updateChannelWidget(appWidgetManager, widgetId, resolver, accountsCache) || isAtLeastOneWidgetActive;
        }

        // ChannelValueWidget
        ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), ChannelValueWidget.class));
        for (int widgetId : ids) {
            if ((System.currentTimeMillis() - mLastChannelValueAnalyticsSentAt) >= mDayInMillis) {
                Utilities.sendAnalyticScreen("ChannelValueWidget"); // Max. 1x per day
                mLastChannelValueAnalyticsSentAt = System.currentTimeMillis();
            }
            isAtLeastOneWidgetActive = updateChannelWidget(appWidgetManager, widgetId, resolver, accountsCache) || isAtLeastOneWidgetActive;
        }

        // GraphWidget
        ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), GraphWidget.class));
        for (int widgetId : ids) {
            if ((System.currentTimeMillis() - mLastGraphAnalyticsSentAt) >= mDayInMillis) {
                Utilities.sendAnalyticScreen("GraphWidget"); // Max. 1x per day
                mLastGraphAnalyticsSentAt = System.currentTimeMillis();
            }
            isAtLeastOneWidgetActive = updateGraphWidget(appWidgetManager, widgetId, resolver, accountsCache) || isAtLeastOneWidgetActive;
        }

        ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), AlarmListWidget.class));
        for (int widgetId : ids) {
            if ((System.currentTimeMillis() - mLastAlarmListAnalyticsSentAt) >= mDayInMillis) {
                Utilities.sendAnalyticScreen("AlarmListWidget"); // Max. 1x per day
                mLastAlarmListAnalyticsSentAt = System.currentTimeMillis();
            }
            isAtLeastOneWidgetActive = updateAlarmListWidget(appWidgetManager, widgetId, resolver) || isAtLeastOneWidgetActive;
        }

        // No update method reported an active widget, so the widget alarm is cancelled.
        if (!isAtLeastOneWidgetActive) {
            WidgetAlarm.cancelAlarm(getApplicationContext());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_NOT_STICKY;
    }
}
