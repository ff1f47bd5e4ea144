/*
 * Answers messages from a paired wearable. /alarms returns a JSON list of alarm sensors across all
 * stored accounts, /launch opens the phone app on a sensor, /acknowledge acknowledges a sensor's
 * alarm, and any other path gets an error reply. Replies go back to the sending node through
 * sendMessage, which connects a new Wearable client for each message and disconnects it once the
 * send result arrives. Content provider queries run with the Binder calling identity cleared and
 * then restored in finally blocks. gatherAlarms does its network work on a new thread, while
 * acknowledge and launchApp run on the thread that delivered the message.
 */
package com.telnedor.prtgandroid.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import java.util.ArrayDeque;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchService extends WearableListenerService
{
    /**
     * Snapshot of what the alarm list needs per account, taken while the accounts cursor is open
     * so the network work can run later without the database.
     */
    public static class QueuedAccount
    {
        public long id;
        public String name;
        public String url;
        /**
         * True when the account is writable, or read-only with acknowledging allowed; copied onto
         * every sensor item sent to the watch.
         */
        public boolean canAcknowledge;

        private QueuedAccount() {}
    }

    /**
     * Expects the data as UTF-8 text accountId:sensorId, such as 12:2045; any other number of
     * parts returns with no reply, and parse errors, request failures and other exceptions are
     * answered on /error with the exception message.
     */
    private void acknowledge(String peerId, byte[] data)
    {
        Utilities.sendAnalyticScreen("[WATCH] Acknowledge");

        try
        {
            String message = new String(data, "UTF-8");
            String[] parts = message.split(":");

            if (parts.length != 2)
            {
                return;
            }

            long accountId = Long.valueOf(parts[0]);
            int sensorId = Integer.valueOf(parts[1]);

            Account account = getAccount(accountId);

            if (account == null)
            {
                sendMessage(peerId, "/error", "Could not load account");
                return;
            }

            CoreAPI api = new CoreAPI(account);
            String url = api.getAcknowledgeAlarm(sensorId, 0, null);

            // The fetched reply is not inspected; any fetch that does not throw is reported as
            // /success.
            NetworkWrapper.fetch(url);

            sendMessage(peerId, "/success", "");
        }
        catch (Exception e)
        {
            sendMessage(peerId, "/error", e.getMessage());
        }
    }

    /**
     * Fills the queue with one entry per stored account, ordered by name descending, each holding
     * a prebuilt sensorxref URL filtered to statuses 5 and 4 and sorted by -status; a null cursor
     * leaves the queue empty.
     */
    private void buildAccountQueue(Queue<QueuedAccount> queue)
    {
        Cursor c = getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION,
                null, null, "name DESC");

        if (c == null)
        {
            return;
        }

        String[] columns = { "objid", "name", "status", "message" };

        // One CoreAPI is reused and rebound to each account before that account's URL is built.
        CoreAPI api = new CoreAPI(null);

        while (c.moveToNext())
        {
            Account account = new Account(c);
            api.setAccount(account);

            QueuedAccount qa = new QueuedAccount();
            qa.id = account.mId;
            qa.name = account.mName;
            qa.url = api.getTable("sensorxref", columns, -1, "&filter_status=5&filter_status=4", "-status");

            qa.canAcknowledge = (!account.mReadOnly || account.mReadOnlyAllowAcknowledge);

            queue.add(qa);
        }

        c.close();
    }

    private void gatherAlarms(final String peerId)
    {
        Utilities.sendAnalyticScreen("[WATCH] List alarms");

        final Queue<QueuedAccount> queue = new ArrayDeque<>();

        // The identity is cleared so the provider sees this app's own identity, and it is restored
        // in finally even if the query throws.
        long identity = Binder.clearCallingIdentity();

        try
        {
            buildAccountQueue(queue);
        }
        finally
        {
            Binder.restoreCallingIdentity(identity);
        }

        // With no accounts, an error is sent and no thread is started.
        if (queue.size() == 0)
        {
            sendMessage(peerId, "/error", "There are no accounts");
            return;
        }

        // The fetches run off the listener's thread; accounts are handled in queue order and their
        // results are appended to one array.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                JsonParser parser = new JsonParser();

                JSONArray finalResults = new JSONArray();

                String url;

                for (QueuedAccount account : queue)
                {
                    try
                    {
                        url = account.url;

                        String response = NetworkWrapper.fetch(url);

                        JsonObject root = parser.parse(response).getAsJsonObject();

                        if (root != null && root.has("sensorxref"))
                        {
                            // Each account's sensors are preceded by a header object with status
                            // -1, marking where that account begins, like [header A, sensor,
                            // sensor, header B, ...].
                            JSONObject header = new JSONObject();
                            header.put("name", account.name);
                            header.put("status", -1);

                            finalResults.put(header);

                            JsonArray sensors = root.get("sensorxref").getAsJsonArray();

                            // serialize the sensors of this account for the watch
                            for (int i = 0, j = sensors.size(); i < j; i++)
                            {
                                JsonObject sensor = sensors.get(i).getAsJsonObject();

                                JSONObject item = new JSONObject();

                                // correct format?
                                if (!sensor.has("name") || !sensor.has("status_raw") || !sensor.has("message_raw"))
                                {
                                    // Entries missing name, status_raw or message_raw are skipped
                                    // without an error.
                                    continue;
                                }

                                item.put("name", sensor.get("name").getAsString());
                                item.put("status", sensor.get("status_raw").getAsInt());
                                item.put("message", sensor.get("message_raw").getAsString());
                                item.put("can_acknowledge", account.canAcknowledge);
                                item.put("objid", sensor.get("objid").getAsInt());
                                item.put("account_id", account.id);

                                finalResults.put(item);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // A failing account sends its own /error and the loop goes on with the
                        // next account, so the watch can get errors before the final /alarms
                        // reply.
                        sendMessage(peerId, "/error", e.getMessage());
                    }
                }

                JSONObject result = new JSONObject();

                try
                {
                    result.put("results", finalResults);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    sendMessage(peerId, "/error", "Invalid JSON");
                }

                // Sent once after all accounts, as {"results": [...]}, even when some accounts
                // failed.
                sendMessage(peerId, "/alarms", result.toString());
            }
        }).start();
    }

    /**
     * Returns null when the query yields no cursor or no row.
     */
    private Account getAccount(long id)
    {
        Account account;
        Cursor c;

        // Identity clearing works as in gatherAlarms; the cursor is closed on both the empty path
        // and the found path.
        long identity = Binder.clearCallingIdentity();

        try
        {
            c = getContentResolver().query(Uri.withAppendedPath(PRTGContentProvider.ACCOUNTS_URI, String.valueOf(id)),
                    DatabaseHelper.ACCOUNT_PROJECTION, null, null, null);

            if (c == null)
            {
                return null;
            }

            if (!c.moveToNext())
            {
                c.close();
                return null;
            }

            account = new Account(c);

            c.close();
        }
        finally
        {
            Binder.restoreCallingIdentity(identity);
        }

        return account;
    }

    /**
     * Builds a client for the Wearable API that is not yet connected; the caller must connect it.
     */
    private GoogleApiClient getGoogleApiClient(Context context)
    {
        return new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .build();
    }

    /**
     * Parses accountId:sensorId the same way acknowledge does and starts the main activity with
     * command 3; NEW_TASK is needed because a service has no activity task to start into.
     */
    private void launchApp(String peerId, byte[] data)
    {
        Utilities.sendAnalyticScreen("[WATCH] Show on phone");

        try
        {
            String message = new String(data, "UTF-8");
            String[] parts = message.split(":");

            if (parts.length != 2)
            {
                return;
            }

            long accountId = Long.valueOf(parts[0]);
            int sensorId = Integer.valueOf(parts[1]);

            Intent resultIntent = new Intent(this, PRTGDroidActivity.class);
            resultIntent.putExtra("account_id", accountId);
            resultIntent.putExtra("sensor_id", sensorId);
            resultIntent.putExtra("command", 3);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            long identity = Binder.clearCallingIdentity();

            try
            {
                startActivity(resultIntent);
            }
            finally
            {
                Binder.restoreCallingIdentity(identity);
            }
        }
        catch (Exception e)
        {
            sendMessage(peerId, "/error", e.getMessage());
        }
    }

    /**
     * Sends the data as bytes in the platform default charset, on the given path, to one node; the
     * client is disconnected in the result callback once the send completes or fails.
     */
    private void sendMessage(final String nodeId, final String command, String data)
    {
        final GoogleApiClient client = getGoogleApiClient(getApplicationContext());
        client.connect();
        Wearable.MessageApi.sendMessage(client, nodeId, command, data.getBytes()).setResultCallback(new ResultCallback<MessageApi.SendMessageResult>()
        {
            @Override
            public void onResult(MessageApi.SendMessageResult sendMessageResult)
            {
                client.disconnect();
            }
        });
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        // Dispatches on the exact path string; unknown paths are answered on /error.
        String path = messageEvent.getPath();
        String nodeId = messageEvent.getSourceNodeId();

        if (path.equals("/alarms"))
        {
            gatherAlarms(nodeId);
        }
        else if (path.equals("/launch"))
        {
            launchApp(nodeId, messageEvent.getData());
        }
        else if (path.equals("/acknowledge"))
        {
            acknowledge(nodeId, messageEvent.getData());
        }
        else
        {
            sendMessage(nodeId, "/error", "Unsupported operation");
        }
    }
}
