/*
 * Polls a monitoring server for one account's alerting sensors and turns the result into one
 * summary notification plus a broadcast to a watch app. onHandleWork reads the options from the
 * intent, resets the counters and calls getAlerts for the sensor list. It then runs each sensor
 * through checkStatus to tally warnings, unusuals and errors, and builds an inbox-style
 * notification from those tallies. When notification_threshold is 1, the sensor statuses from the
 * last run are read from the content provider and written back to it, so only sensors whose status
 * changed are counted and listed. The count fields and mFetchSucceeded are shared between the
 * methods, so getAlerts must run before that flag and the counts are read.
 */
package com.telnedor.prtgandroid.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.SparseIntArray;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.NetworkException;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background job that fetches an account's alerting sensors and posts one summary notification per
 * account. Warning, error and unusual counts live in fields and are set to zero at the start of
 * each run.
 */
public class AlertService extends JobIntentService {
  public static final int JOB_ID = 489810023;

  /**
   * Connection and login failure notifications use this base plus the account id, while the alert
   * summary uses the bare account id; for example, account 5 gets 34449 for failures and 5 for
   * alerts.
   */
  public static final int CONNECTION_FAILURE_ID_START = 34444;

  /**
   * These tallies are filled by checkStatus during one onHandleWork run and decide whether
   * anything is posted, plus its text, icon and colour.
   */
  private int mWarningCount;
  private int mErrorCount;
  private int mUnusualCount;
  /**
   * Lowest sensor priority to request; onHandleWork sets it to 1 whenever priority notifications
   * are off.
   */
  private int mPriorityThreshold;
  /**
   * Set true by getAlerts only when the response parsed into a non-null sensor list; an empty
   * result from a failed fetch leaves it false.
   */
  private boolean mFetchSucceeded;

  public AlertService() {
    super();

    mWarningCount = 0;
    mErrorCount = 0;
    mUnusualCount = 0;
    mPriorityThreshold = 0;
  }

  /**
   * Each sensor passed here increments exactly one counter, so the three counts add up to the
   * number of sensors checked.
   */
  private void checkStatus(Sensor sensor) {
    int statusRaw = sensor.status_raw;
    // 4 = warning, 10 = unusual, everything else counts as error
    if (statusRaw == 4) {
      mWarningCount++;
    } else if (statusRaw == 10) {
      mUnusualCount++;
    } else {
      mErrorCount++;
    }
  }

  /**
   * Broadcasts a JSON array holding one object with the title and body, shaped like
   * [{"title":...,"body":...}]; nothing is read back.
   */
  private void sendPebbleAlert(String title, String body) {
    // Send pebble notification message
    final Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

    Map<String, String> data = new HashMap<String, String>();

    data.put("title", title);
    data.put("body", body);

    final JSONObject jsonData = new JSONObject(data);

    final String notificationData = new JSONArray().put(jsonData).toString();

    i.putExtra("messageType", "PEBBLE_ALERT");
    i.putExtra("sender", "PRTGdroid");
    i.putExtra("notificationData", notificationData);

    sendBroadcast(i);
  }

  /**
   * Returns the parsed sensors, or an empty list on any network, login or JSON failure, so the
   * caller never receives null. Only HTTP status 401 raises the unauthorized notification; other
   * NetworkException codes just yield the empty list.
   */
  public Collection<Sensor> getAlerts(Account account, boolean notifyWarnings, boolean notifyUnusuals) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    mFetchSucceeded = false;
    try {
      String fields[] = {"downtime", "objid", "status", "sensor", "device", "priority" };
      // Status filters 5 and 14 are always sent. The priority filter uses the threshold minus one,
      // so threshold 3 gives @above(2) and threshold 1 gives @above(0). Sorting by priority sets
      // the order of the lines shown later.
      StringBuilder selector = new StringBuilder("&filter_status=5&filter_status=14&sortby=priority&filter_priority=@above(" + (mPriorityThreshold - 1) + ")");

      // &filter_status=10 (unusual)
      // &filter_status=4 (warning)
      if (notifyUnusuals) {
        // Each enabled option adds one more status filter to the same query.
        selector.append("&filter_status=10");
      }
      if (notifyWarnings) {
        selector.append("&filter_status=4");
      }

      CoreAPI coreAPI = new CoreAPI(account);
      String requestUrl = coreAPI.getTable("sensors", fields, -1, selector.toString());
      int maxRetries = 1;
      String response = NetworkWrapper.fetch(requestUrl, maxRetries);
      // There are no connection or login issues, so we cancel their notification here
      nm.cancel(CONNECTION_FAILURE_ID_START + (int) account.getId());
      // An empty response falls through to the empty list with mFetchSucceeded still false.
      if (!Utilities.isEmpty(response)) {
        Type typeSensor = new TypeToken<Collection<Sensor>>() {
        }.getType();
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonObject obj;
        try {
          obj = parser.parse(response).getAsJsonObject();
        } catch (JsonSyntaxException e) {
          throw e;
        }
        // The list is read from the "sensors" member; if that yields null, the method also ends
        // with an empty list.
        Collection<Sensor> sensors = gson.fromJson(obj.get("sensors"), typeSensor);
        if (sensors != null) {
          mFetchSucceeded = true;
          return sensors;
        }
      }
    } catch (NetworkException e) {
      // Show message if 401 unauthorized error was thrown
      if (e.getStatusCode() == 401) {
        // From API 26 a notification must name a channel; older versions ignore it, so an empty id
        // is passed there.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getString(R.string.notification_channel_app) : "";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
            .setContentTitle(getApplicationContext().getString(R.string.alert_unauthorized_title, account.getName()))
            .setContentText(getApplicationContext().getString(R.string.alert_unauthorized_message));
        Intent intent = new Intent(this, PRTGDroidActivity.class);
        intent.putExtra("account_id", account.mId);
        intent.putExtra("command", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder tsb = TaskStackBuilder.create(getApplicationContext());
        tsb.addParentStack(PRTGDroidActivity.class);
        tsb.addNextIntent(intent);
        // Using the account id as request code gives each account its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier one with the same code.
        notificationBuilder.setContentIntent(tsb.getPendingIntent((int) account.mId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notificationBuilder.setOnlyAlertOnce(false);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        Notification n = notificationBuilder.build();
        // Uses the same id as the cancel after a successful fetch, so the next working poll
        // removes this notification.
        nm.notify(CONNECTION_FAILURE_ID_START + (int) account.getId(), n);
      }
    } catch (IOException e) {
      Utilities.showConnectionFailureNotificationIfNecessary(getApplicationContext(), (int) account.getId(), account.mName);
    } catch (JsonSyntaxException e) {
    }
    return new ArrayList<>();
  }

  @SuppressLint("NewApi")
  @Override
  public void onHandleWork(Intent intent) {
    // Only proceed when notifications are enabled
    if (!intent.getBooleanExtra("notify", false)) {
      return;
    }
    Account account = intent.getParcelableExtra("account");
    account.getUri();
    long accountId = account.mId;

    boolean priorityEnabled = intent.getBooleanExtra("priority_notifications", false);
    // The threshold defaults to 1 when the extra is absent and is forced to 1 when priority
    // notifications are disabled.
    mPriorityThreshold = intent.getIntExtra("priority_threshold", 1);
    if (!priorityEnabled) {
      mPriorityThreshold = 1;
    }
    mWarningCount = 0;
    mErrorCount = 0;
    mUnusualCount = 0;
    boolean doLEDBlink = intent.getBooleanExtra("blink", false);
    boolean doVibrate = intent.getBooleanExtra("vibrate", false);
    boolean shouldRepeat = intent.getBooleanExtra("insistent", false);
    boolean notifyWarnings = intent.getBooleanExtra("include_warnings", false);
    boolean notifyUnusuals = intent.getBooleanExtra("include_unusuals", false);
    String ringTonePath = intent.getStringExtra("ringtone_uri");
    // Value 1 selects change-only reporting: statuses are compared against the rows saved by the
    // previous run.
    boolean NEW_MODE = (intent.getIntExtra("notification_threshold", 0) == 1);

    int apiLevel = Build.VERSION.SDK_INT;

    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) {
      return;
    }

    String channelId = apiLevel >= Build.VERSION_CODES.O ? getString(R.string.notification_channel_alarms) : "";

    SparseIntArray previousStatuses = new SparseIntArray();

    ContentResolver cr = getContentResolver();

    if (NEW_MODE == true) {
      String[] proj = {
          "objid",
          "status",
          "account_id"
      };
      // Loads the previous run's statuses keyed by sensor objid; a null status column is stored as
      // -1.
      Cursor c = cr.query(Uri.withAppendedPath(PRTGContentProvider.NOTIFICATION_ALERT_URI, String.valueOf(accountId)), proj, null, null, null);

      while (c.moveToNext()) {
        int status = -1;
        if (!c.isNull(1)) {
          status = c.getInt(1);
        }
        previousStatuses.put(c.getInt(0), status);
      }
      c.close();
    }

    Collection<Sensor> items = getAlerts(account, notifyWarnings, notifyUnusuals);

    // Saved rows are deleted only after a successful fetch, so a failed poll keeps them for the
    // next run.
    if (NEW_MODE && mFetchSucceeded) {
      cr.delete(Uri.withAppendedPath(PRTGContentProvider.NOTIFICATION_ALERT_URI, String.valueOf(accountId)), null, null);
    }

    // Nothing is posted for an empty list. In change-only mode, a successful but empty fetch has
    // already cleared the saved rows, so on the next run every sensor counts as changed.
    if (items.isEmpty()) {
      return;
    }

    ContentValues[] cvs = null;

    if (NEW_MODE) {
      // One row is saved per fetched sensor, changed or not, so the stored set mirrors the whole
      // current result.
      cvs = new ContentValues[items.size()];
    }
    // At most five lines are shown; with 8 sensors, for example, lines has 5 slots.
    int numberOfLines = Math.min(5, items.size());
    String[] lines = new String[numberOfLines];
    int itemNumber = 0;
    int lineNumber = 0;
    for (Sensor item : items) {
      if (NEW_MODE) {
        ContentValues cv = new ContentValues();

        cv.put("account_id", accountId);
        cv.put("objid", item.objid);
        cv.put("status", item.status_raw);
        cvs[itemNumber] = cv;

        // SparseIntArray.get returns 0 for a missing key, so a sensor absent from the last run
        // counts as changed unless its current status is 0.
        Integer prevStatus = previousStatuses.get(item.objid);
        if (prevStatus == null || !prevStatus.equals(item.status_raw)) {
          checkStatus(item);

          // Lines are filled in order by changed items, so the first five changed items fill the
          // lines.
          if (lineNumber < numberOfLines) {
            lines[lineNumber++] = String.format("%s: %s (%s)", item.status, item.sensor, item.device);
          }
        }
      } else {
        // In this mode every fetched sensor is counted, and the line index equals the item index,
        // so the sixth sensor is counted but gets no line.
        checkStatus(item);

        if (itemNumber < numberOfLines) {
          lines[itemNumber] = String.format("%s: %s (%s)", item.status, item.sensor, item.device);
        }
      }
      itemNumber++;
    }

    if (NEW_MODE) {
      // Replaces the saved set for the next comparison; when no status changed, nothing is posted.
      cr.bulkInsert(Uri.withAppendedPath(PRTGContentProvider.NOTIFICATION_ALERT_URI, String.valueOf(accountId)), cvs);
      if (mErrorCount == 0 && mUnusualCount == 0 && mWarningCount == 0) {
        return;
      }
    }

    // For example, zero errors with both warnings and unusuals disabled ends the run without a
    // notification.
    if (mErrorCount <= 0 && !notifyUnusuals && !notifyWarnings) {
      return;
    }

    String text = String.format(getResources().getString(R.string.alert_title), account.mName);
    String localizedString;
    if (NEW_MODE) {
      // Change-only mode uses the "new" wording for each count. The subtext starts with the error
      // count and appends warnings and unusuals only when they are nonzero.
      localizedString = String.format(getResources().getString(R.string.alert_new_errors), mErrorCount);
    } else {
      localizedString = String.format(getResources().getString(R.string.alert_errors), mErrorCount);
    }
    StringBuilder subtext = new StringBuilder(localizedString);
    if (mWarningCount > 0) {
      subtext.append(", ");
      subtext.append(NEW_MODE ? String.format(getResources().getString(R.string.alert_new_warnings), mWarningCount) : String.format(getResources()
          .getString(R.string.alert_warnings), mWarningCount));
    }
    if (mUnusualCount > 0) {
      subtext.append(", ");
      subtext.append(NEW_MODE ? String.format(getResources().getString(R.string.alert_new_unusuals), mUnusualCount) : String.format(getResources()
          .getString(R.string.alert_unusuals), mUnusualCount));
    }

    String subtextString = subtext.toString();

    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId).setContentTitle(text).setContentText
        (subtextString);

    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    Resources res = getResources();
    int colorId;

    // The icon and colour follow the most severe class present: errors, then warnings, then
    // unusuals, and the plain icon when none of these applies.
    if (mErrorCount > 0) {
      builder.setSmallIcon(R.drawable.notification_icon_down);
      colorId = R.color.down_icon_bg;
    } else if (mWarningCount > 0 && notifyWarnings) {
      builder.setSmallIcon(R.drawable.notification_icon_warning);
      colorId = R.color.warning_icon_bg;
    } else if (mUnusualCount > 0 && notifyUnusuals) {
      builder.setSmallIcon(R.drawable.notification_icon_unusual);
      colorId = R.color.unusual_icon_bg;
    } else {
      builder.setSmallIcon(R.drawable.notification_icon);
      colorId = R.color.telnedor_blue;
    }

    builder.setColor(ResourcesCompat.getColor(res, colorId, null));

    Intent activityIntent = new Intent(this, PRTGDroidActivity.class);
    activityIntent.putExtra("account_id", account.mId);
    activityIntent.putExtra("command", 1);
    activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    TaskStackBuilder tsb = TaskStackBuilder.create(getApplicationContext());
    tsb.addParentStack(PRTGDroidActivity.class);
    tsb.addNextIntent(activityIntent);
    // Request code is the account id, so tapping opens the activity for this account with command
    // 1.
    builder.setContentIntent(tsb.getPendingIntent((int) account.mId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    builder.setOnlyAlertOnce(false);

    if (doLEDBlink) {
      // Clearing the defaults lets the custom light take effect: green, 500 ms on and 500 ms off.
      builder.setDefaults(0);
      builder.setLights(Color.GREEN, 500, 500);
    }

    if (doVibrate) {
      // No initial delay, then vibrate 500 ms, pause 300 ms, vibrate 500 ms.
      long vibratePattern[] = {0, 500, 300, 500};
      builder.setVibrate(vibratePattern);
    }

    // With an empty path no sound is set on the builder.
    if (!ringTonePath.isEmpty()) {
      Uri soundUri = Uri.parse(ringTonePath);
      builder.setSound(soundUri);
    }

    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

    int i = 0;
    while (i < numberOfLines) {
      style.addLine(lines[i]);
      i++;
    }
    // The summary text repeats the count subtext under the listed sensor lines.
    style.setSummaryText(subtextString);

    builder.setStyle(style);

    builder.setAutoCancel(true);
    Notification n = builder.build();
    if (shouldRepeat) {
      // FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
      // window is opened.
      n.flags |= Notification.FLAG_INSISTENT;
    }
    // The id is the account id, so each run replaces that account's previous summary.
    nm.notify((int) account.getId(), n);

    // Pebble
    sendPebbleAlert(text, subtextString);
  }
}
