/*
 * Tests how the phone side answers messages a watch sends over the Wearable MessageApi. Each test
 * adds accounts to a MonitoringServer from Harness and sends a message on a path such as /alarms,
 * /launch or /acknowledge. For /launch and /acknowledge the payload is "accountId:objectId". The
 * test then waits for either a reply message or a started activity. Replies reach a listener that
 * records "path data" strings in a shared list, and ask takes them out oldest first, so each reply
 * must be read before the next question.
 */
package com.telnedor.prtgandroid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.models.Account;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MonitoringServer;

/** WatchService answering a watch's messages through the stand-in Wearable layer. */
@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener added in setUp, in arrival order. A reply nobody reads would be
     * returned by the next ask as if it answered that question.
     */
    private final List<String> replies = new ArrayList<>();
    // a client built for an activity is the watch's
    private final GoogleApiClient watch = new GoogleApiClient.Builder(Robolectric.buildActivity(Activity.class).get()).addApi(Wearable.API).build();
    private MonitoringServer server;

    @Before
    public void setUp() {
        server = Harness.server();
        watch.connect();
        // Each reply is stored as its path, one space and its payload as text. An empty payload
        // gives "/success ", with the space kept.
        Wearable.MessageApi.addListener(watch, message -> replies.add(message.getPath() + " " + new String(message.getData())));
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /** The reply to the watch's message. */
    private String ask(String path, String data) {
        Wearable.MessageApi.sendMessage(watch, Wearable.PHONE, path, data.getBytes());
        // Returns only once at least one reply has been recorded. How long it waits is left to
        // Harness.
        Harness.settle(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    @Test
    public void answersTheAlarmsOfEveryAccount() {
        Account admin = Harness.addAccount(server, "admin");
        Harness.addAccount(server, "viewer");
        String reply = ask("/alarms", "");
        assertTrue(reply.startsWith("/alarms "));
        // substring(8) drops the eight characters of "/alarms " so that only the JSON payload is
        // parsed.
        JsonArray results = JsonParser.parseString(reply.substring(8)).getAsJsonObject().getAsJsonArray("results");
        List<String> names = new ArrayList<>();
        for (JsonElement row : results) names.add(row.getAsJsonObject().get("name").getAsString());
        // The accounts come in the reverse of the order they were added, viewer before admin. Each
        // block starts with its account row and lists the same six objects.
        assertEquals(List.of("viewer@stand-in", "Root", "Local Probe", "Servers", "web01", "HTTP", "CPU Load",
                "admin@stand-in", "Root", "Local Probe", "Servers", "web01", "HTTP", "CPU Load"), names);
        // Index 12 is admin's HTTP row. Rows 0 to 6 are viewer's block, admin's account row is 7,
        // then Root 8, Local Probe 9, Servers 10, web01 11 and HTTP 12.
        assertEquals(JsonParser.parseString("{'name':'HTTP','status':5,'message':'Connection refused (port 80)','can_acknowledge':true,"
                + "'objid':31,'account_id':" + admin.mId + "}"), results.get(12));
    }

    @Test
    public void launchStartsTheAppOnTheSensor() {
        Account admin = Harness.addAccount(server, "admin");
        // No reply is awaited here, because the answer is an activity start on the phone rather
        // than a message.
        Wearable.MessageApi.sendMessage(watch, Wearable.PHONE, "/launch", (admin.mId + ":31").getBytes());
        // peek leaves the intent queued, so getNextStartedActivity on the next line can take it.
        Harness.settle(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PRTGDroidActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("command", 0));
        assertEquals(31, started.getIntExtra("sensor_id", 0));
        assertEquals(admin.mId, started.getLongExtra("account_id", 0));
    }

    @Test
    public void acknowledgesTheAlarmOnTheServer() {
        Account admin = Harness.addAccount(server, "admin");
        assertEquals("/success ", ask("/acknowledge", admin.mId + ":31"));
        // Object 31 was listed with status 5 in the alarms reply; a successful acknowledge leaves
        // it at 13 on the server.
        assertEquals(13, Harness.object(server, 31).get("status").getAsInt());
        // the server refuses to acknowledge what is not an alarm
        assertEquals("/error 400 Bad Request", ask("/acknowledge", admin.mId + ":32"));
        // A refused acknowledge leaves object 32 at status 4. The error reply carries the server's
        // HTTP status line after "/error ".
        assertEquals(4, Harness.object(server, 32).get("status").getAsInt());
    }

    @Test
    public void alarmsWithoutAccountsAreAnError() {
        // With no account added, the reply is an error message rather than an empty results list.
        assertEquals("/error There are no accounts", ask("/alarms", ""));
    }
}
