/*
 * Drives PRTGDroidActivity under Robolectric against a MonitoringServer seeded per test, and
 * checks what the sensor screen shows when the launcher intent opens it. Each test gets a fresh
 * server and an admin account in setUp; tearDown stops the server and resets the Harness, so edits
 * to the server's world do not carry into the next test. openSensor builds the intent, starts the
 * activity and blocks until the details layout is shown. text reads a view's text, and message
 * binds a recycler row by hand so it can be read. The tests cover the detail fields, the channel
 * gauges, graph loading on Wi-Fi, the error page and its retry, syslog and trap messages, the
 * empty view, and message filtering.
 */
package com.telnedor.prtgandroid.fragments.sensor;

import static com.telnedor.prtgandroid.Harness.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.models.gauge.DonutGauge;
import com.telnedor.prtgandroid.models.gauge.StandardGauge;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.views.GaugeView;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.MonitoringServer;

/** The sensor screen as a notification or widget opens it, its gauges and graphs, and its syslog/trap messages. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreenTest {
    /**
     * Created in setUp and stopped in tearDown; tests edit its world JSON before or during a run,
     * and the app's requests go to it.
     */
    private MonitoringServer server;

    /** The launcher with command 3 SHOW_SENSOR, as notifications and widgets start it, once the sensor is shown. */
    public static PRTGDroidActivity openSensor(int id) {
        Context app = RuntimeEnvironment.getApplication();
        // The setting is committed before the activity is built, so it is already stored when
        // setup runs.
        SettingsWrapper.Editor.newEditor(app).writeBoolean("user_found_nav_drawer", true).commit();
        Intent intent = new Intent(app, PRTGDroidActivity.class).putExtra("command", 3).putExtra("sensor_id", id);
        // setup() takes the activity through create, start and resume, so the command 3 intent has
        // been handled when get() returns, though the sensor's data can still be loading.
        PRTGDroidActivity activity = Robolectric.buildActivity(PRTGDroidActivity.class, intent).setup().get();
        // The null check comes first so the condition does not throw while the layout is not yet
        // in the hierarchy.
        Harness.waitFor(() -> activity.findViewById(R.id.sensorDetailsLayout) != null && activity.findViewById(R.id.sensorDetailsLayout).isShown());
        return activity;
    }

    /**
     * The cast requires the id to name a TextView that is present in the activity's current
     * hierarchy; any other view makes it throw.
     */
    static String text(PRTGDroidActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        server = Harness.server();
        // The returned account is not kept: the tests only need it to exist so the screen can sign
        // in.
        Harness.addAccount(server, "admin");
    }

    @After
    public void tearDown() {
        server.stop();
        // Runs after the server is stopped and clears the app-wide state the test built, so the
        // next test starts empty.
        Harness.reset();
    }

    @Test
    public void theSensorShowsItsFieldsChannelGaugesAndGraphs() {
        // Replaces sensor 30's channels with five. The last column of each lookup entry picks the
        // gauge, so the order here is the order asserted below: '3' gives BooleanGauge, '1'
        // BitfieldGauge, '2' RangeGauge and '' DonutGauge, and the channel without lookups gives
        // StandardGauge.
        object(server, 30).add("channels", JsonParser.parseString("[{'id':0,'name':'Ping Time','unit':'msec','lastvalue':42,'min':0,'max':100},"
                + "{'id':1,'name':'State','lastvalue':1,'lookups':[[0,'Down','2',0,'3'],[1,'Up','1',1,'3']]},"
                + "{'id':2,'name':'Flags','lastvalue':5,'lookups':[[1,'A','1',1,'1'],[2,'B','2',2,'1'],[4,'C','3',4,'1']]},"
                + "{'id':3,'name':'Level','lastvalue':70,'lookups':[[0,'Low','1',49,'2'],[50,'High','2',100,'2']]},"
                + "{'id':4,'name':'Mode','lastvalue':2,'lookups':[[1,'Auto','1',1,''],[2,'Manual','3',2,'']]}]"));
        // On Wi-Fi the graphs load with the screen (a metered network shows buttons instead).
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow sets an unmetered Wi-Fi connection as the active network. This has
        // to happen before openSensor, because the screen checks the network when it opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PRTGDroidActivity activity = openSensor(30);

        assertEquals("Ping", text(activity, R.id.sensorNameTextView));
        assertEquals("Ping", text(activity, R.id.typeTextView)); // the type's name, beside type_raw ("ping")
        assertEquals("Local Probe", text(activity, R.id.parentProbeTextView));
        assertEquals("Servers", text(activity, R.id.parentGroupTextView));
        assertEquals("web01", text(activity, R.id.parentDeviceTextView));
        assertEquals("OK", text(activity, R.id.lastMessageTextView));
        assertEquals("42 msec", text(activity, R.id.lastResultTextView));
        assertEquals("60 s", text(activity, R.id.intervalTextView));
        assertEquals("99.95 %", text(activity, R.id.uptimeTextView));
        // getRating returns a float, and the int cast compares whole stars.
        assertEquals(3, (int) ((RatingBar) activity.findViewById(R.id.priorityRatingBar)).getRating());

        ViewGroup gauges = activity.findViewById(R.id.channelLayout);
        String[] kinds = {"StandardGauge", "BooleanGauge", "BitfieldGauge", "RangeGauge", "DonutGauge"};
        // There is one GaugeView per channel, so the five channels give five children, in channel
        // order.
        assertEquals(kinds.length, gauges.getChildCount());
        for (int i = 0; i < kinds.length; i++) {
            GaugeView gauge = (GaugeView) gauges.getChildAt(i);
            assertEquals(kinds[i], gauge.getGauge().getClass().getSimpleName());
            // The channel ids 0 to 4 were given in list order, so the i-th view must carry id i.
            assertEquals(i, gauge.getChannelId());
        }
        assertEquals("42 msec", ((StandardGauge) ((GaugeView) gauges.getChildAt(0)).getGauge()).lastValueText);
        // Mode's lastvalue 2 matches the lookup entry whose value is 2, so the donut's lastValue
        // is that entry's name.
        assertEquals("Manual", ((DonutGauge) ((GaugeView) gauges.getChildAt(4)).getGauge()).lastValue);

        // Each graph image, asked at the screen's width and a third of it in height, replaces its spinner.
        int width = 320, height = (int) (width * .33f);
        for (int id : new int[]{R.id.liveGraph, R.id.twoDayGraph, R.id.thirtyDayGraph, R.id.yearGraph}) {
            View graph = activity.findViewById(id);
            Harness.waitFor(() -> {
                // The graph is measured at an exact 320 px width with no height limit. Once the
                // image has replaced the spinner, the height follows width * .33: 320 * .33 =
                // 105.6, and the int cast makes it 105.
                graph.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
                return graph.getMeasuredHeight() == height;
            });
            assertTrue(graph.isShown());
        }

        // a refresh the server refuses shows the error page, whose retry loads the sensor again
        JsonObject admin = server.world().getAsJsonArray("users").get(0).getAsJsonObject();
        // The admin account's password in the world is changed while holding the world's lock, so
        // the edit does not race with requests that read the world.
        synchronized (server.world()) {
            admin.addProperty("password", "changed");
        }
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_button);
        // The active fragment's root is a ViewSwitcher. Child 0 holds the sensor content and child
        // 1 the error page that a refused refresh switches to.
        ViewSwitcher screen = (ViewSwitcher) PRTGDroid.getInstance().getNavigationService().getActiveFragment().getView();
        Harness.waitFor(() -> screen.getDisplayedChild() == 1);
        synchronized (server.world()) {
            // The password is put back before the retry so the reload is accepted.
            admin.addProperty("password", "admin-pass");
        }
        // R.id.button is the error page's retry. Clicking it reloads the sensor and switches back
        // to child 0.
        screen.getCurrentView().findViewById(R.id.button).performClick();
        Harness.waitFor(() -> screen.getDisplayedChild() == 0 && activity.findViewById(R.id.sensorDetailsLayout).isShown());
    }

    @Test
    public void syslogAndTrapReceiversShowTheirLatestMessage() {
        // Sensor 37 is a syslog receiver; its latest message loads after the details layout
        // appears, so its fields are waited for separately.
        PRTGDroidActivity syslog = openSensor(37);
        Harness.waitFor(() -> syslog.findViewById(R.id.syslogMessageMessage) != null);
        assertEquals("web server: worker restarted", text(syslog, R.id.syslogMessageMessage));
        assertEquals("10.0.0.5", text(syslog, R.id.syslogMessageSource));
        assertEquals("web01", text(syslog, R.id.syslogMessageHostname));
        assertEquals("Warning", text(syslog, R.id.syslogMessageSeverity));
        assertEquals("812", text(syslog, R.id.syslogMessageProcId));
        assertEquals("2024", text(syslog, R.id.yearTextView));

        PRTGDroidActivity trap = openSensor(38);
        // The trap fields arrive on their own after the screen opens, so their presence is waited
        // for before they are read.
        Harness.waitFor(() -> trap.findViewById(R.id.snmpTrapMessageEnterprise) != null);
        assertEquals("linkUp ifIndex=3", text(trap, R.id.snmpTrapMessageEnterprise));
        assertEquals("core-switch", text(trap, R.id.snmpTrapMessageAgent));
        assertEquals("1", text(trap, R.id.snmpTrapMessageBindings));
        assertEquals("1.3.6.1.6.3.1.1.5.4", text(trap, R.id.snmpTrapMessageGenTrap));
    }

    @Test
    public void aReceiverWithoutMessagesShowsTheEmptyView() {
        // An empty udpmessages array leaves receiver 38 with no messages to show.
        server.world().add("udpmessages", new JsonArray());
        PRTGDroidActivity activity = openSensor(38);
        ViewGroup card = activity.findViewById(R.id.latestMessageLayout);
        // The wait is for the card to be shown and to hold a second child, which is the TextView
        // of the empty state.
        Harness.waitFor(() -> card.isShown() && card.getChildCount() > 1);
        assertEquals("No entries", ((TextView) card.getChildAt(1)).getText().toString());
    }

    @Test
    public void moreMessagesListsTheReceiversMessagesAndFiltersThem() {
        // Messages of the last days, inside the screen's default range (the last month).
        DateTimeFormatter stored = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Gives the messages timestamps of 1, 2, 3… days ago in UTC, in the same format as the
        // stored ones, so all of them fall inside the default one-month range.
        int day = 1;
        for (var m : server.world().getAsJsonArray("udpmessages"))
            m.getAsJsonObject().addProperty("datetime", stored.format(LocalDateTime.now(ZoneOffset.UTC).minusDays(day++)));
        // and one before that range, which the list leaves out
        server.world().getAsJsonArray("udpmessages").get(2).getAsJsonObject().addProperty("datetime", stored.format(LocalDateTime.now(ZoneOffset.UTC).minusDays(40)));
        // The third message was moved 40 days back, outside the month, so only two rows should
        // remain.
        PRTGDroidActivity activity = openSensor(37);
        Harness.waitFor(() -> activity.findViewById(R.id.latestMessageLayout).isShown());  // the button acts once the latest message is in
        activity.findViewById(R.id.moreMessagesButton).performClick();
        Harness.waitFor(() -> activity.findViewById(R.id.recyclerViewMessages) != null);
        RecyclerView list = activity.findViewById(R.id.recyclerViewMessages);
        Harness.waitFor(() -> list.isShown() && list.getAdapter().getItemCount() == 2);
        assertEquals("web server: upstream timed out", message(list, 0));
        assertEquals("database: checkpoint complete", message(list, 1));

        ((TextView) activity.findViewById(R.id.messageFilter)).setText("web server");
        // The filter text takes effect only when the button is clicked, which sends a new message
        // request to the server.
        activity.findViewById(R.id.filterButton).performClick();
        Harness.waitFor(() -> list.isShown() && list.getAdapter().getItemCount() == 1);
        assertEquals("web server: upstream timed out", message(list, 0));
        // The server records each message request in udprequests. The last one must carry type
        // syslog, sensor 37 and the typed filter.
        JsonArray requests = server.world().getAsJsonArray("udprequests");
        JsonObject last = requests.get(requests.size() - 1).getAsJsonObject();
        // sensor is printed with toString, so a numeric id shows bare as 37; type and filter use
        // getAsString, which drops the JSON quotes.
        assertEquals("syslog 37 web server", last.get("type").getAsString() + " " + last.get("sensor") + " " + last.get("filter").getAsString());
    }

    /**
     * Creates and binds a fresh view holder for the position instead of reading the laid-out
     * children, so a row can be read whether or not it is on screen.
     */
    private static String message(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.syslogMessageMessage)).getText().toString();
    }
}
