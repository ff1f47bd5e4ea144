/*
 * Drives the app's home-screen widgets the way the system would under Robolectric. A widget id is
 * bound to a provider, its configuration activity is run and saved, and the widget alarm is fired
 * so that WidgetService renders RemoteViews. The shadow AppWidgetManager's views are then
 * measured, read as text and tapped. A MonitoringServer is seeded from WORLD with two users and
 * one device with four sensors, and Ann's account is added before each test. Channel and graph
 * choices are inserted straight into WidgetContentProvider, and its row counts show what saving
 * and removing a widget keep.
 */
package com.telnedor.prtgandroid.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.AlarmListWidgetActivity;
import com.telnedor.prtgandroid.activities.ChannelValueWidgetConfigurationActivity;
import com.telnedor.prtgandroid.activities.GaugeWidgetConfigurationActivity;
import com.telnedor.prtgandroid.activities.GraphWidgetConfiguration;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.activities.WidgetConfigurationActivity;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import standin.MonitoringServer;

/** The home-screen widgets, from the system's side: configured, fed by WidgetService, tapped. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Root (0) holds Probe (1), which holds dev (2), and sensors 3 to 6 sit under dev. Only Ping
     * has a channel: Time, in msec, with last value 12, which the gauge and value widgets show.
     * HTTP and Disk carry messages; Ping and CPU have none.
     */
    private static final String WORLD = "{'server':{'version':'23.2.84.1566'},"
            + "'users':[{'id':7,'name':'ann','password':'pw'},{'id':8,'name':'bob','password':'pw'}],"
            + "'objects':[{'id':0,'parent':-1,'kind':'group','name':'Root'},{'id':1,'parent':0,'kind':'probe','name':'Probe'},"
            + "{'id':2,'parent':1,'kind':'device','name':'dev'},"
            + "{'id':3,'parent':2,'kind':'sensor','name':'Ping','status':3,'channels':[{'id':0,'name':'Time','unit':'msec','lastvalue':12}]},"
            + "{'id':4,'parent':2,'kind':'sensor','name':'HTTP','status':5,'message':'refused'},"
            + "{'id':5,'parent':2,'kind':'sensor','name':'Disk','status':4,'message':'low'},"
            + "{'id':6,'parent':2,'kind':'sensor','name':'CPU','status':7}]}";

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private MonitoringServer server;
    private Account ann;
    /**
     * Only grows, so widget ids never repeat within a test. JUnit builds a new instance for each
     * test, so every test starts again at 1.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        server = MonitoringServer.start(0, JsonParser.parseString(WORLD).getAsJsonObject());
        ann = Harness.addAccount(server, "ann");
        // Lets the shadow AlarmManager allow exact alarms. update later fires whatever alarm the
        // app has scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    @Test
    public void globalStatusWidgetShowsEachAccountsCountsAndOpensItsAlarms() {
        Account bob = Harness.addAccount(server, "bob");
        // Array index 6 is CPU (id 6). With status 5 it matches HTTP, so two sensors have status 5
        // and one has status 4, the counts 2 and 1 each row shows.
        server.world().getAsJsonArray("objects").get(6).getAsJsonObject().addProperty("status", 5);
        int id = place(AlertWidget.class);
        // Saved without touching any choice, so this widget keeps the screen's default states and
        // accounts.
        Activity config = configure(WidgetConfigurationActivity.class, id);
        config.findViewById(R.id.saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        update();

        ListView list = widget(id).findViewById(R.id.listView);
        // One row per account. Ann and Bob log in to the same server, so both rows show the same
        // counts.
        assertEquals(2, list.getChildCount());
        assertEquals("ann@stand-in 2 1", texts(list.getChildAt(0)));
        assertEquals("bob@stand-in 2 1", texts(list.getChildAt(1)));
        // Row 1 is Bob's, so the started intent must carry his account id.
        Intent tap = tapRow(list, 1);
        assertEquals(PRTGDroidActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("command", -1));
        assertEquals(bob.mId, tap.getLongExtra("account_id", -1));

        // a second status widget that also shows the up sensors: each widget shows its own states
        int withUp = place(AlertWidget.class);
        // Group 1 holds the states, and its child 5 is the row labelled "Up sensors", as the alarm
        // list test checks.
        Activity second = configure(WidgetConfigurationActivity.class, withUp);
        ExpandableListView states = second.findViewById(R.id.expandableListView);
        states.expandGroup(1);
        CheckedTextView up = child(states, 1, 5);
        // performItemClick toggles the check the way a tap does. The id argument 5 matches the
        // child index.
        states.performItemClick(up, states.getPositionForView(up), 5);
        second.findViewById(R.id.saveButton).performClick();
        update();
        // The third count comes from the state checked only on this widget.
        assertEquals("ann@stand-in 2 1 1", row(withUp));
        // A second alarm notifies every widget's list again. row rebuilds the first row from the
        // adapter, so each widget must still show only its own states.
        update(); // both widgets' lists hear this one
        assertEquals("ann@stand-in 2 1 1", row(withUp));
        assertEquals("ann@stand-in 2 1", row(id));
        // Only the sum over the widget table and the widget-accounts table is checked. Removing
        // the widget must bring both to zero.
        assertEquals(3, rows(WidgetContentProvider.WIDGET_URI, id) + accountRows(id));
        remove(AlertWidget.class, id);
        assertEquals(0, rows(WidgetContentProvider.WIDGET_URI, id) + accountRows(id));
    }

    @Test
    public void alarmListWidgetListsTheChosenStatesAndOpensTheSensor() {
        int id = place(AlarmListWidget.class);
        Activity config = configure(AlarmListWidgetActivity.class, id);
        ExpandableListView states = config.findViewById(R.id.expandableListView);
        states.expandGroup(1);
        CheckedTextView up = child(states, 1, 5);
        assertEquals("Up sensors", up.getText().toString());
        states.performItemClick(up, states.getPositionForView(up), 5);
        // Collapsing and expanding again means child reads a freshly laid-out row. The check must
        // come from the list's state, not from the view that was clicked.
        states.collapseGroup(1);
        states.expandGroup(1);
        assertTrue(child(states, 1, 5).isChecked());
        config.findViewById(R.id.saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        update();

        View widget = widget(id);
        // The three rows are the sensors with a selected state. Ping has no message in WORLD, and
        // its row shows OK in the message's place.
        assertEquals("3 alarms in 6 groups", ((TextView) widget.findViewById(R.id.titleTextView)).getText().toString());
        ListView list = widget.findViewById(R.id.listView);
        assertEquals(3, list.getChildCount());
        assertEquals("HTTP refused dev ann@stand-in", texts(list.getChildAt(0)));
        assertEquals("Disk low dev ann@stand-in", texts(list.getChildAt(1)));
        assertEquals("Ping OK dev ann@stand-in", texts(list.getChildAt(2)));
        // Row 0 is HTTP, so the intent names sensor 4 and Ann's account.
        Intent tap = tapRow(list, 0);
        assertEquals(3, tap.getIntExtra("command", -1));
        assertEquals(4, tap.getIntExtra("sensor_id", -1));
        assertEquals(ann.mId, tap.getLongExtra("account_id", -1));
        // The alarm list widget keeps two rows across its own table and the widget-accounts table,
        // one fewer than the status widget above.
        assertEquals(2, rows(WidgetContentProvider.ALARM_WIDGET_URI, id) + accountRows(id));

        // a server that refuses the login shows the error view, not a list without its alarms
        server.world().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "changed");
        update();
        // All visible text is now the error layout with its Retry button. No list rows are left
        // showing.
        assertEquals("Login failed for ann@stand-in Retry", texts(widget(id)));
        remove(AlarmListWidget.class, id);
        assertEquals(0, rows(WidgetContentProvider.ALARM_WIDGET_URI, id) + accountRows(id));
    }

    @Test
    public void aConfigurationWithoutAnAccountIsRefused() {
        // Group 0 lists the accounts. Clicking Ann's row, the only one, leaves no account
        // selected, so saving shows a toast and gives RESULT_CANCELED.
        Activity config = configure(WidgetConfigurationActivity.class, place(AlertWidget.class));
        ExpandableListView lists = config.findViewById(R.id.expandableListView);
        CheckedTextView account = child(lists, 0, 0);
        lists.performItemClick(account, lists.getPositionForView(account), 0);
        config.findViewById(R.id.saveButton).performClick();
        assertEquals(app.getString(R.string.widget_toast_no_server_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    }

    @Test
    public void gaugeAndValueWidgetsShowTheChannelChosenOnTheSensorScreen() {
        // Recorded before either screen opens, because save waits for the loaded channel list to
        // have a row.
        chooseChannel();
        int gauge = place(GaugeWidget.class), value = place(ChannelValueWidget.class);
        save(configure(GaugeWidgetConfigurationActivity.class, gauge));
        Activity config = configure(ChannelValueWidgetConfigurationActivity.class, value);
        ((EditText) config.findViewById(R.id.channelAliasEditText)).setText("Latency");
        save(config);
        update();

        View widget = widget(gauge);
        assertTrue(texts(widget).startsWith("Ping Probe \u00bb dev Time 12 msec ann@stand-in "));
        assertNotNull(((ImageView) widget.findViewById(R.id.gaugeImageView)).getDrawable());
        Intent tap = tap(widget.findViewById(R.id.gaugeWidgetLayout));
        assertEquals(3, tap.getIntExtra("command", -1));
        assertEquals(3, tap.getIntExtra("sensor_id", -1));
        widget = widget(value);
        assertTrue(texts(widget).startsWith("Ping Probe \u00bb dev Latency 12 msec ann@stand-in "));
        tap = tap(widget.findViewById(R.id.channelValueWidgetLayout));
        assertEquals(3, tap.getIntExtra("sensor_id", -1));
        assertEquals(ann.mId, tap.getLongExtra("account_id", -1));
        // Removing the gauge deletes only its own channel row; the value widget's row stays.
        remove(GaugeWidget.class, gauge);
        assertEquals(0, rows(WidgetContentProvider.CHANNEL_WIDGET_URI, gauge));
        assertEquals(1, rows(WidgetContentProvider.CHANNEL_WIDGET_URI, value));
    }

    @Test
    public void aConfiguredChannelWidgetOpensAgainWithItsChannelChecked() {
        chooseChannel();
        // A second choice, on sensor 5, so the channel list has two rows and position 1 is a real
        // pick.
        chooseChannel("Free (Disk)", 5);
        int id = place(GaugeWidget.class);
        Activity config = configure(GaugeWidgetConfigurationActivity.class, id);
        ListView channels = config.findViewById(R.id.channelListView);
        Harness.waitFor(() -> channels.getCount() == 2);
        channels.setItemChecked(1, true);
        save(config);

        ListView again = configure(GaugeWidgetConfigurationActivity.class, id).findViewById(R.id.channelListView);
        Harness.waitFor(() -> again.getCount() == 2);
        // The reopened screen checks position 1 again, the row that was saved.
        assertEquals(1, again.getCheckedItemPosition());
    }

    @Test
    public void graphWidgetDrawsTheGraphChosenOnAnObjectScreenAndOpensTheObject() {
        // Two graph choices with different object, type and graph numbers. The widget below uses
        // the second one, for object 2.
        choose("Ping Live Graph (ann@stand-in)", 3, 0, 0);
        choose("dev Two Day Graph (ann@stand-in)", 2, 2, 1);
        int id = place(GraphWidget.class);
        Activity config = configure(GraphWidgetConfiguration.class, id);
        ListView graphs = config.findViewById(R.id.graphListView);
        Harness.waitFor(() -> graphs.getChildCount() == 2);
        // Picks the second graph row, the one for dev.
        graphs.performItemClick(graphs.getChildAt(1), 1, 1);
        save(config);
        update();

        View widget = widget(id);
        assertTrue(texts(widget).startsWith("dev Probe \u00bb dev ann@stand-in "));
        assertNotNull(((ImageView) widget.findViewById(R.id.graphImageView)).getDrawable());
        Intent tap = tap(widget.findViewById(R.id.graphImageView));
        // This tap carries command 7 and puts the object id 2 under "id", where the channel
        // widgets use "sensor_id".
        assertEquals(7, tap.getIntExtra("command", -1));
        assertEquals(2, tap.getIntExtra("id", -1));
        assertEquals(1, rows(WidgetContentProvider.GRAPH_WIDGET_URI, id));
        remove(GraphWidget.class, id);
        assertEquals(0, rows(WidgetContentProvider.GRAPH_WIDGET_URI, id));
    }

    @Test
    public void aServerErrorShowsTheErrorViewWhoseRetryAsksAgain() {
        chooseChannel();
        int id = place(ChannelValueWidget.class);
        save(configure(ChannelValueWidgetConfigurationActivity.class, id));
        JsonObject user = server.world().getAsJsonArray("users").get(0).getAsJsonObject();
        user.addProperty("password", "changed");
        update();
        View widget = widget(id);
        assertEquals("Login failed for ann@stand-in Retry", texts(widget));

        user.addProperty("password", "pw");
        widget.findViewById(R.id.retryButton).performClick();
        // Retry's click posts work to the main looper. Idling it and then running the services
        // sends the request again, this time with the restored password.
        shadowOf(Looper.getMainLooper()).idle();
        Harness.runServices();
        assertTrue(texts(widget(id)).startsWith("Ping Probe \u00bb dev Time 12 msec ann@stand-in "));
    }

    /**
     * Binds the next id to the provider in the shadow manager. It also sets the widget's max width
     * and height options to 300 and 150, which the providers can read as its size.
     */
    private int place(Class<? extends AppWidgetProvider> provider) {
        int id = nextId++;
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(app, provider));
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
        manager.updateAppWidgetOptions(id, size);
        return id;
    }

    private <T extends Activity> T configure(Class<T> type, int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, type)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() runs the activity from create through resume, so its views are ready for clicks.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The check row of an expandable list's child, as shown. */
    private static CheckedTextView child(ExpandableListView list, int group, int child) {
        // Idling first lets pending adapter updates land. Measuring at 600 by 2000 and laying out
        // creates the rows as attached children.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt counts only attached views, so the first visible position is subtracted from
        // the flat position.
        return (CheckedTextView) list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /** The channel recorded for widgets, as the sensor screen's menu stores it. */
    private void chooseChannel() {
        chooseChannel("Time (Ping)", 3);
    }

    private void chooseChannel(String name, int sensorId) {
        ContentValues choice = new ContentValues();
        choice.put("channel_name", name);
        choice.put("sensor_id", sensorId);
        // Channel id 0 is Time's id in WORLD's Ping sensor.
        choice.put("channel_id", 0);
        choice.put("account_id", ann.mId);
        choice.put("recent_suggestion", 0);
        app.getContentResolver().insert(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, choice);
    }

    /** A graph recorded for widgets, as the object and sensor screens' menus store it. */
    private void choose(String title, int objectId, int type, int graph) {
        ContentValues choice = new ContentValues();
        choice.put("graph_widget_title", title);
        choice.put("account_id", ann.mId);
        choice.put("graph_widget_objid", objectId);
        choice.put("graph_widget_type", type);
        choice.put("graph_widget_graph_type", graph);
        choice.put("recent_suggestion", 0);
        app.getContentResolver().insert(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, choice);
    }

    /** Saves a configuration chosen from a list the screen loads (save is enabled once it has rows). */
    private static void save(Activity config) {
        View save = config.findViewById(R.id.saveButton);
        // Save is enabled only once the loaded list has rows, so it waits for that before
        // clicking.
        Harness.waitFor(save::isEnabled);
        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
    }

    /** What the home screen starts when the widget's view is tapped. */
    private Intent tap(View view) {
        view.performClick();
        // getNextStartedActivity takes the queued intent off, so each tap's intent can be read
        // only once.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The widget alarm goes off: its broadcast reaches WidgetReceiver, which has WidgetService run. */
    private void update() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        try {
            // Fires the PendingIntent of the next scheduled alarm. If it was cancelled, the test
            // fails with the cause attached.
            alarms.getNextScheduledAlarm().operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // Idling delivers the broadcast, and runServices then runs the service it started, so the
        // widgets are redrawn when update returns.
        shadowOf(Looper.getMainLooper()).idle();
        Harness.runServices();
    }

    /** The widget is removed from the home screen: the system tells its provider. */
    private void remove(Class<? extends AppWidgetProvider> provider, int id) {
        // setClass makes the deleted broadcast explicit, so it reaches only that provider.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows(Uri uri, int id) {
        // The widget id becomes the last path segment of the query. The result is the number of
        // rows the provider returns for it.
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(uri, String.valueOf(id)), null, null, null, null)) {
            return c.getCount();
        }
    }

    private int accountRows(int id) {
        // The widget-accounts table is filtered by a widget_id selection instead of a path
        // segment.
        try (Cursor c = app.getContentResolver().query(WidgetContentProvider.WIDGET_ACCOUNTS_URI, null, "widget_id = ?", new String[]{String.valueOf(id)}, null)) {
            return c.getCount();
        }
    }

    private View widget(int id) {
        View view = shadowOf(manager).getViewFor(id);
        // The views come back unmeasured. Measuring at 600 by 1200 and laying out makes list rows
        // and text views exist to read.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 1200);
        return view;
    }

    /** The widget list's first row as the home screen reads it again when told that the list's data changed. */
    private String row(int id) {
        ListView list = widget(id).findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idle();
        // getView builds row 0 anew from the adapter's current data, not from the child laid out
        // before.
        return texts(list.getAdapter().getView(0, null, list));
    }

    /** The visible texts of a view, space separated. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden or gone subtrees are skipped, so an error layout and a list layout do not mix.
        // Empty texts are skipped so spaces never double.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Taps a list row as the home screen does: the row comes from the widget's views factory as a
     * collection item, and its fill-in intent completes the list's intent template.
     */
    private Intent tapRow(ListView list, int position) {
        // The adapter's service intent names the RemoteViewsService class. It is created with
        // Robolectric, and its factory builds the row at that position.
        Intent service = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        RemoteViews row;
        try {
            Class<? extends RemoteViewsService> type = Class.forName(service.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
            row = Robolectric.buildService(type, service).create().get().onGetViewFactory(service).getViewAt(position);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // With the collection-child flag, the row's fill-in intent is joined with the list's
        // intent template on click instead of being started alone.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View child = list.getChildAt(position);
        // Reapplying onto the laid-out child puts the fill-in intent on the view the item click
        // then reaches.
        row.reapply(app, child);
        list.performItemClick(child, position, position);
        return shadowOf(app).getNextStartedActivity();
    }
}
