/*
 * Performs one user-triggered server action per intent, such as pause, resume, scan, acknowledge,
 * favorite, priority or a ticket operation, and reports the outcome. onHandleIntent reads the
 * action code and Account and builds the request URL through CoreAPI. For favorite and priority
 * changes it also builds a table URL, which is read back after the change so that the resulting
 * value can be reported. The request phase then sends GETs or POSTs depending on the action. An
 * ActionFinishedEvent carrying SUCCESS or FAILURE and a message is posted to the EventBus, except
 * when the action is missing or a close or resolve has no ids.
 */
package com.telnedor.prtgandroid.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import com.telnedor.prtgandroid.events.ActionFinishedEvent;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs each intent on the IntentService worker thread, so the blocking fetches and sleeps below
 * stay off the main thread.
 */
public class ActionService extends IntentService {

    /**
     * These codes are the values of the "action" extra; -1 is also the default when the extra is
     * absent.
     */
    public final static int ACTION_INVALID = -1;
    public final static int ACTION_PAUSE = 0;
    public final static int ACTION_RESUME = 1;
    public final static int ACTION_SCAN_NOW = 2;
    public final static int ACTION_ACKNOWLEDGE = 3;
    public final static int ACTION_SET_PRIORITY = 4;
    public final static int ACTION_AUTO_DISCOVER = 5;
    public final static int ACTION_TOGGLE_FAVORITE = 6;
    public final static int ACTION_CLOSE_TICKET = 7;
    public final static int ACTION_RESOLVE_TICKET = 8;
    public final static int ACTION_OPEN_TICKET = 9;
    public final static int ACTION_ASSIGN_TICKET = 10;
    public final static int ACTION_SET_TICKET_PRIORITY = 11;
    public final static int ACTION_EDIT_TICKET = 12;

    public ActionService() {
        super("actionservice");
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // A missing action ends the work here without posting any event.
        final int action = intent.getIntExtra("action", ACTION_INVALID);

        if (action == ACTION_INVALID) return;

        final Account account = intent.getParcelableExtra("account");
        // ids stays null when the "ids" extra is absent, and several branches below test for that.
        long ids[] = null;
        if (intent.hasExtra("ids"))
            ids = intent.getLongArrayExtra("ids");
        final String message = intent.getStringExtra("message");

        int objid;

        final CoreAPI api = new CoreAPI(account);
        new CoreNetwork(api);

        // Defaults to -1 when the intent carries no object id.
        objid = intent.getIntExtra("objid", -1);

        String url = null, verificationUrl = null;

        if (action == ACTION_PAUSE) {
            // A missing duration is sent as 0.
            int duration = intent.getIntExtra("duration", 0);
            String userMessage = intent.getStringExtra("user_message");
            url = api.getPause(objid, duration, userMessage);
        } else if (action == ACTION_RESUME) {
            url = api.getResume(objid);
        } else if (action == ACTION_SCAN_NOW) {
            url = api.getScanNow(objid);
        } else if (action == ACTION_ACKNOWLEDGE) {
            int duration = intent.getIntExtra("duration", 0);
            String userMessage = intent.getStringExtra("user_message");
            url = api.getAcknowledgeAlarm(objid, duration, userMessage);
        } else if (action == ACTION_SET_PRIORITY) {
            // The priority defaults to 1; the "device" flag limits the read-back table to
            // device-type entries.
            final int priority = intent.getIntExtra("priority", 1);
            final boolean getChildren = intent.getBooleanExtra("device", false);

            String prioritySensorFilter = null;

            if (getChildren)
                prioritySensorFilter = "&filter_basetype=device";

            url = api.getSetPriority(objid, priority);
            // The read-back table holds sensorxref rows for objid with objid and raw priority
            // columns, and the device filter is appended only when the flag is set.
            verificationUrl = api.getTable(
                    "sensorxref", new String[] { "objid", "priority=textraw" },
                    objid, prioritySensorFilter);
        } else if (action == ACTION_AUTO_DISCOVER) {
            url = api.getAutoDiscover(objid);
        } else if (action == ACTION_TOGGLE_FAVORITE) {
            url = api.getFavorite(objid);
            verificationUrl = api.getTable("sensorxref", new String[] { "objid", "favorite=treejson" },
                                           objid, null);
        } else if (action == ACTION_CLOSE_TICKET) {
            url = api.getCloseTicket();
        } else if (action == ACTION_RESOLVE_TICKET) {
            url = api.getResolveTicket();
        } else if (action == ACTION_OPEN_TICKET) {
            url = api.getOpenTicket();
        } else if (action == ACTION_ASSIGN_TICKET) {
            String userToAssign = intent.getStringExtra("user");
            String assignedByUser = intent.getStringExtra("content");
            url = api.getAssignTicket(userToAssign, assignedByUser);
        } else if (action == ACTION_SET_TICKET_PRIORITY) {
            // The ticket id defaults to -1 and the priority to 3.
            final int ticketID = intent.getIntExtra("ticket_id", -1);
            final int priority = intent.getIntExtra("priority", 3);

            url = api.getSetTicketPriority(ticketID, priority);
            // The tickets table is queried with no object id (-1) and filtered by the ticket id,
            // so its first row is the edited ticket.
            verificationUrl = api.getTable(
                    "tickets", new String[] { "objid", "priority=textraw" },
                    -1, "&filter_ticketid=" + ticketID);
        } else if (action == ACTION_EDIT_TICKET) {
            url = api.getEditTicket();
        }

        // closing and resolving need the ticket ids to act on
        if ((action == ACTION_CLOSE_TICKET || action == ACTION_RESOLVE_TICKET) && ids == null)
            return;

        // resultMessage stays "OK" unless a read-back below replaces it or an exception replaces
        // it with the error text.
        String resultMessage = "OK";
        ActionFinishedEvent.ActionStatus status;
        try {
            if (action == ACTION_CLOSE_TICKET ||
                action == ACTION_RESOLVE_TICKET ||
                action == ACTION_OPEN_TICKET) {
                // One GET is sent per id with the URL-encoded message, e.g. ids {4, 7} give
                // url+"&id=4&content=…" and then url+"&id=7&content=…".
                if (ids != null && ids.length != 0) {
                    for (final long id : ids)
                        NetworkWrapper.fetch(url + "&id=" + id + "&content=" + Utilities.encode(message));
                } else {
                    // no ids given: post a new ticket
                    final String subject = intent.getStringExtra("subject");
                    final int assigned = intent.getIntExtra("assigned", -1);
                    final int priority = intent.getIntExtra("priority", -1);
                    final int objectId = intent.getIntExtra("objid", -1);

                    // Subject, assigned, priority and object id are added only when present,
                    // meaning non-null or not -1; content is always added.
                    List<Pair<String, String>> prtgPostRequest_vars = new ArrayList<>();
                    if (subject != null)
                        prtgPostRequest_vars.add(Pair.create("subject", subject));
                    if (assigned != -1)
                        prtgPostRequest_vars.add(Pair.create("assigned", String.valueOf(assigned)));
                    if (priority != -1)
                        prtgPostRequest_vars.add(Pair.create("priority", String.valueOf(priority)));
                    if (objectId != -1)
                        prtgPostRequest_vars.add(Pair.create("objectid", String.valueOf(objectId)));
                    prtgPostRequest_vars.add(Pair.create("content", message));

                    CoreNetwork.blockingPost(url, prtgPostRequest_vars);
                }
            } else if (action == ACTION_ASSIGN_TICKET) {
                // With no ids, nothing is sent and the action is still reported as SUCCESS.
                if (ids != null)
                    for (final long id : ids)
                        NetworkWrapper.fetch(url + "&id=" + id);
            } else if (action == ACTION_EDIT_TICKET) {
                final int ticketID = intent.getIntExtra("ticket_id", -1);
                final String subject = intent.getStringExtra("subject");
                final String content = intent.getStringExtra("content");

                final List<Pair<String, String>> request_vars = new ArrayList<>();
                // The ticket id is always sent, as -1 when the extra was absent.
                request_vars.add(Pair.create("id", String.valueOf(ticketID)));
                if (subject != null)
                    request_vars.add(Pair.create("subject", subject));
                if (content != null)
                    request_vars.add(Pair.create("content", content));

                CoreNetwork.blockingPost(url, request_vars);
            } else if (action == ACTION_TOGGLE_FAVORITE) {
                NetworkWrapper.fetch(url);
                // The favorite state is read back one second after the toggle request, and the
                // reported value comes from that table rather than from the toggle's response.
                Thread.sleep(1000);
                final String tableResponse = NetworkWrapper.fetch(verificationUrl);
                final JSONObject obj = new JSONObject(tableResponse);
                if (obj.has("sensorxref")) {
                    final JSONArray sensorxrefarray = obj.getJSONArray("sensorxref");

                    if (sensorxrefarray.length() == 0)
                        throw new IOException("Invalid response");
                    // Every row must carry "favorite" or the whole action fails; the result is
                    // taken from the row whose objid matches, and it stays "OK" if no row matches.
                    for (int i = 0; i < sensorxrefarray.length(); ++i) {
                        final JSONObject objx = sensorxrefarray.getJSONObject(i);
                        if (objx.has("favorite")) {
                            if (objx.has("objid") && objx.getInt("objid") == objid)
                                resultMessage = String.valueOf(objx.getBoolean("favorite"));
                        } else {
                            throw new IOException("Invalid response");
                        }
                    }
                } else {
                    throw new IOException("Invalid response");
                }
            } else if (action == ACTION_SET_PRIORITY) {
                NetworkWrapper.fetch(url);
                // The wait before reading back is 200 ms here, against one second for favorites.
                Thread.sleep(200);
                final String tableResponse = NetworkWrapper.fetch(verificationUrl);
                final JSONObject obj = new JSONObject(tableResponse);
                if (obj.has("sensorxref")) {
                    final JSONArray sensorxrefarray = obj.getJSONArray("sensorxref");

                    if (sensorxrefarray.length() == 0)
                        throw new IOException("Invalid response");

                    // Only the first row's priority is reported, e.g. a row with priority 4 gives
                    // the message "4".
                    final JSONObject objx = sensorxrefarray.getJSONObject(0);
                    if (objx.has("priority"))
                        resultMessage = String.valueOf(objx.getInt("priority"));
                    else
                        throw new IOException("Invalid response");
                } else {
                    throw new IOException("Invalid response");
                }
            } else if (action == ACTION_SET_TICKET_PRIORITY) {
                NetworkWrapper.fetch(url);
                // The ticket priority is read back immediately, with no pause, and reported as a
                // string.
                final String ticketsResponse = NetworkWrapper.fetch(verificationUrl);
                final JSONObject obj = new JSONObject(ticketsResponse);
                if (obj.has("tickets")) {
                    final JSONArray ticketarray = obj.getJSONArray("tickets");

                    if (ticketarray.length() == 0)
                        throw new IOException("Invalid response");

                    final JSONObject objx = ticketarray.getJSONObject(0);
                    if (objx.has("priority"))
                        resultMessage = objx.getString("priority");
                    else
                        throw new IOException("Invalid response");
                } else {
                    throw new IOException("Invalid response");
                }
            } else {
                // Pause, resume, scan now, acknowledge and auto-discover send one GET; the
                // response body is not inspected.
                NetworkWrapper.fetch(url);
            }
            status = ActionFinishedEvent.ActionStatus.SUCCESS;
        } catch (final Exception e) {
            resultMessage = e.getLocalizedMessage();
            status = ActionFinishedEvent.ActionStatus.FAILURE;
        }
        EventBus.getDefault().post(new ActionFinishedEvent(status, resultMessage));
    }
}
