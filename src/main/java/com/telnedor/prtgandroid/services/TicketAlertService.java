/*
 * Runs as queued background work that checks one account's server for tickets created since the
 * previous check, then posts one summary notification for that account. onHandleWork reads the
 * account from the intent and builds a tickets-table request. The request is filtered by the
 * last-checked time in UTC and, optionally, by user; the JSON reply is parsed with Gson and the
 * tickets go to handleNotification. handleNotification applies the user's type and status switches
 * and counts the remaining tickets by status. The fields mAccount and mCheckStartTime are assigned
 * at the start of each run and read by the helpers, so the helpers only work after onHandleWork
 * has set them. The saved start time becomes the lower bound of the next run's query.
 */
package com.telnedor.prtgandroid.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.models.TicketItem;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.NetworkException;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class TicketAlertService extends JobIntentService
{
    /**
     * Job identifier for enqueueing this work; JobIntentService requires the same id for every
     * enqueue of the same service class.
     */
    public static final int JOB_ID = 68398290;
    /**
     * Added to the account id to form the notification id, so each account has its own ticket
     * notification that replaces its earlier one; account 7 uses 90448.
     */
    private static final int BASE_NOTIFICATION_ID = 90441;

    /**
     * Account being checked in the current run; assigned from the work intent in onHandleWork and
     * read by handleNotification and saveCurrentTime.
     */
    private Account mAccount;
    /**
     * Wall-clock millis taken before the request is made; saving this instead of the finish time
     * keeps tickets that start while the request is in flight inside the next query window.
     */
    private long mCheckStartTime;

    /**
     * Counts the given tickets by status after dropping the types the user switched off, then
     * posts one notification with the non-zero counts; returns without posting when every count is
     * zero.
     */
    private void handleNotification(Collection<TicketItem> tickets)
    {
        Context context = getApplicationContext();
        SettingsWrapper settings = new SettingsWrapper(context);

        boolean notifUser  = settings.getBoolean("ticket_notification_user_tickets", true);
        boolean notifTodo  = settings.getBoolean("ticket_notification_todo_tickets", true);
        boolean notifNotif = settings.getBoolean("ticket_notification_notification_tickets", true);

        boolean statusClosed   = settings.getBoolean("ticket_notification_status_closed", true);
        boolean statusOpen     = settings.getBoolean("ticket_notification_status_open", true);
        boolean statusResolved = settings.getBoolean("ticket_notification_status_resolved", true);

        Resources res = getResources();

        // The title format receives the account name as its only argument.
        String title = String.format(res.getString(R.string.ticket_alert_title), mAccount.mName);

        int numOpened = 0, numResolved = 0, numClosed = 0;

        for (TicketItem ticket : tickets)
        {
            // don't notify for this type of tickets
            if ((!notifUser && ticket.tickettype_raw == 3) || (!notifTodo && ticket.tickettype_raw == 1) || (!notifNotif && ticket.tickettype_raw == 2))
            {
                // A skipped ticket adds to no counter; ticket types other than 1, 2 or 3 are never
                // skipped here.
                continue;
            }

            // status: 1 = open, 2 = resolved, 3 = closed
            switch (ticket.status_raw)
            {
                // Status values outside 1 to 3 match no case and are not counted, and a status
                // whose setting is off is dropped too; two open tickets and one closed with closed
                // disabled give numOpened 2 and numClosed 0.
                case 1:
                    if (statusOpen)
                    {
                        numOpened++;
                    }
                    break;
                case 2:
                    if (statusResolved)
                    {
                        numResolved++;
                    }
                    break;
                case 3:
                    if (statusClosed)
                    {
                        numClosed++;
                    }
                    break;
            }
        }

        // Messages are added in the fixed order opened, resolved, closed, each only when its count
        // is above zero.
        List<String> messages = new ArrayList<>();

        String format;

        format = res.getString(R.string.ticket_alert_message_opened_tickets);

        if (numOpened > 0)
        {
            messages.add(String.format(format, numOpened));
        }

        format = res.getString(R.string.ticket_alert_message_resolved_tickets);

        if (numResolved > 0)
        {
            messages.add(String.format(format, numResolved));
        }

        format = res.getString(R.string.ticket_alert_message_closed_tickets);

        if (numClosed > 0)
        {
            messages.add(String.format(format, numClosed));
        }

        if (messages.size() == 0)
        {
            // nothing to notify about
            return;
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Joined with a bare comma and no space; counts of 2 opened and 1 resolved give the two
        // formatted strings separated by a single comma.
        String message = StringUtil.join(messages, ",");
        // The empty channel id is kept below Android O, which has no channels; from O on, the
        // ticket channel string resource is used.
        String channelId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channelId = getString(R.string.notification_channel_tickets);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(title)
                        .setContentText(message);

        mBuilder.setSmallIcon(R.drawable.notification_icon_tickets);
        mBuilder.setAutoCancel(true);

        // Tapping opens the main activity for this account with command 4; CLEAR_TOP brings an
        // existing instance forward instead of stacking another one.
        Intent resultIntent = new Intent(this, PRTGDroidActivity.class);
        resultIntent.putExtra("account_id", mAccount.mId);
        resultIntent.putExtra("command", 4);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The back stack is built from the activity's declared parent chain, so back navigation
        // leads through those parents.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(PRTGDroidActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The request code is the account id, so each account keeps its own PendingIntent, and
        // UPDATE_CURRENT replaces the extras of an earlier one with the same code.
        PendingIntent intent = stackBuilder.getPendingIntent((int) mAccount.mId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(intent);

        mBuilder.setOnlyAlertOnce(false);

        if (settings.getBoolean("ticket_notification_blink", false))
        {
            // Defaults are cleared so no default sound, vibration or lights apply; the light then
            // blinks green, 500 ms on and 500 ms off.
            mBuilder.setDefaults(0);
            mBuilder.setLights(0xFF00FF00, 500, 500);
        }

        if (settings.getBoolean("ticket_notification_vibrate", false))
        {
            // Pattern: start at once, vibrate 500 ms, pause 300 ms, vibrate 500 ms.
            mBuilder.setVibrate(new long[]{0, 500, 300, 500});
        }

        String soundUri = settings.getString("ticket_notification_ringtone_uri");

        // When no ringtone URI is stored, no sound is set on the builder.
        if (!Utilities.isEmpty(soundUri))
        {
            mBuilder.setSound(Uri.parse(soundUri));
        }

        // Uses the per-account id from BASE_NOTIFICATION_ID, so a newer summary for this account
        // replaces the older one.
        nm.notify(BASE_NOTIFICATION_ID + (int) mAccount.getId(), mBuilder.build());

        // trigger pebble alert
        sendPebbleAlert(title, message);
    }

    /**
     * Writes mCheckStartTime into the ticket_notifications_last_checked column of this account's
     * row through the content provider; the row is addressed as the accounts URI plus the account
     * id.
     */
    private void saveCurrentTime()
    {
        // remember when tickets were last checked for this account
        ContentValues values = new ContentValues();
        values.put("ticket_notifications_last_checked", mCheckStartTime);

        ContentResolver resolver = getContentResolver();

        resolver.update(Uri.withAppendedPath(PRTGContentProvider.ACCOUNTS_URI, String.valueOf(mAccount.mId)), values, null, null);
    }

    // Pebble alert broadcast
    private void sendPebbleAlert(String title, String message)
    {
        // Broadcasts the same title and message as the status bar notification to any receiver
        // registered for this action; notificationData is a JSON array holding one object with
        // title and body keys, like [{"title":"...","body":"..."}].
        Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", message);
        final JSONObject jsonData = new JSONObject(data);
        final String notificationData = new JSONArray().put(jsonData).toString();

        i.putExtra("messageType", "PEBBLE_ALERT");
        i.putExtra("sender", "PRTGdroid");
        i.putExtra("notificationData", notificationData);

        // No result is awaited, and when no receiver is registered nothing happens.
        sendBroadcast(i);
    }

    /**
     * After the enabled check, every path ends by saving the time this run started, including failed
     * fetches and unparsable bodies. Tickets started during a failed run's window are therefore
     * not reported by a later run.
     */
    @Override
    public void onHandleWork(Intent workIntent)
    {
        // The account parcel and the start time are captured before the enabled check, so the
        // start time marks when this work began.
        mAccount = workIntent.getParcelableExtra("account");
        mCheckStartTime = System.currentTimeMillis();

        SettingsWrapper wrapper = new SettingsWrapper(getApplicationContext());

        // The master switch defaults to off; when it is off nothing is fetched or saved, so the
        // last-checked time stays as it was.
        if(!wrapper.getBoolean("ticket_notifications", false))
        {
            return;
        }

        // A zero or negative value means there was no earlier check, so the first run only records
        // a baseline and reports nothing; tickets created before that moment are never announced.
        if (mAccount.mTicketNotificationsLastChecked <= 0)
        {
            // never checked before: only remember the current time
            saveCurrentTime();
            return;
        }

        Date ticketNotificationsLastChecked = new Date(mAccount.mTicketNotificationsLastChecked);

        // Formats as year, month, day, hour, minute and second joined by dashes, in UTC; Locale.US
        // keeps the digits ASCII.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // only tickets since the last check, in UTC
        String currentFilter = "&filter_dstartutc=" + df.format(ticketNotificationsLastChecked);

        // Defaults to on, which limits the results to tickets for the account's user id.
        if (wrapper.getBoolean("ticket_notifications_only_assigned_to_me", true))
        {
            // add &filter_user=...
            currentFilter += "&filter_user=" + mAccount.mUserId;
        }

        // Columns requested from the tickets table; Gson maps the reply onto TicketItem, whose
        // status_raw and tickettype_raw fields handleNotification reads.
        String[] columns = {"type", "status", "tickettype"};

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        CoreAPI api;
        String channelId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channelId = getString(R.string.notification_channel_tickets);
        }

        // A fresh CoreAPI is created for each run, bound to this run's account.
        api = new CoreAPI(mAccount);

        try
        {
            // Reaching the next statement means the request succeeded, so the account's
            // connection-failure notification, in the id range shared with AlertService, is then
            // cancelled.
            String response = NetworkWrapper.fetch(api.getTable("tickets", columns, -1, currentFilter), 1);

            // cancel arbitrary error notification
            nm.cancel(AlertService.CONNECTION_FAILURE_ID_START + (int) mAccount.getId());

            // The anonymous TypeToken subclass captures the generic type Collection<TicketItem>,
            // which Gson needs because erasure hides the element type.
            final Type type = new TypeToken<Collection<TicketItem>>() {}.getType();

            Gson gson = new Gson();
            JsonObject root;

            JsonParser parser = new JsonParser();

            try
            {
                // getAsJsonObject throws IllegalStateException when the top-level value is not an
                // object; the outer handler catches that, not this one.
                root = parser.parse(response).getAsJsonObject();
            }
            catch (JsonSyntaxException e)
            {
                e.printStackTrace();
                // Saves and returns here, so the shared save at the end is not reached on this
                // path.
                saveCurrentTime();
                return;
            }

            // A missing tickets key gives null from root.get, and Gson then returns null, which
            // the check below filters out.
            Collection<TicketItem> tickets = gson.fromJson(root.get("tickets"), type);

            // An empty list posts nothing.
            if (tickets != null && tickets.size() != 0 && tickets.size() > 0)
            {
                handleNotification(tickets);
            }
        }
        catch (NetworkException e)
        {
            // Only HTTP 401 is reported; other status codes fall through silently to the save at
            // the end.
            if (e.getStatusCode() == 401)
            {
                Context context = getApplicationContext();

                NotificationCompat.Builder mBuilder;
                // Posted under the connection-failure id for this account, so an authentication
                // alert and a connection-failure alert replace each other, and the cancel after
                // the next successful fetch removes it.
                mBuilder = new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(getApplicationContext().getString(R.string.alert_unauthorized_title, mAccount.getName()))
                        .setContentText(getApplicationContext().getString(R.string.alert_unauthorized_message));

                Intent resultIntent = new Intent(this, PRTGDroidActivity.class);
                resultIntent.putExtra("account_id", mAccount.mId);
                // Command 2, unlike the ticket notification's 4, tells the activity to take a
                // different action for the account.
                resultIntent.putExtra("command", 2);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                stackBuilder.addParentStack(PRTGDroidActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent intent = stackBuilder.getPendingIntent((int) mAccount.mId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(intent);
                mBuilder.setOnlyAlertOnce(false);
                mBuilder.setAutoCancel(true);
                mBuilder.setSmallIcon(R.drawable.notification_icon);

                nm.notify(AlertService.CONNECTION_FAILURE_ID_START + (int) mAccount.getId(), mBuilder.build());
            }
        }
        catch (IOException e)
        {
            // Leaves to Utilities the choice of whether to show a connection-failure notification,
            // keyed by account id and labelled with the account name.
            Utilities.showConnectionFailureNotificationIfNecessary(getApplicationContext(), (int) mAccount.getId(), mAccount.mName);
            e.printStackTrace();
        }
        catch (JsonSyntaxException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException ignore)
        {
            // unexpected response layout, nothing to report
        }

        // Reached after success and after each caught exception here; the syntax-error path above
        // saves on its own.
        saveCurrentTime();
    }
}
