/*
 * Robolectric tests for the network tools and the news feed. setUp points the dnsjava resolver at
 * a local DNS server loaded from a zone file and starts a feed server for the news. tearDown stops
 * both servers, stops the monitoring server when a test started one, and resets Harness. Each tool
 * test opens ToolsActivity and picks a tool from its drawer; go() then types a host, taps the tool
 * button and waits until the button's tag reads "go" again. Results are read back as the
 * newline-joined texts of the views, or as content provider rows via rows().
 */
package com.telnedor.prtgandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.provider.MacAddressContentProvider;
import com.telnedor.prtgandroid.provider.NewsContentProvider;
import com.telnedor.prtgandroid.provider.ToolsContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import retrofit2.Retrofit;
import standin.DnsServer;
import standin.FeedServer;
import standin.MonitoringServer;

/** The network tools (ping, traceroute, DNS, raw HTTP, MAC database) and the news, from the app's drawers. */
@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {
    /**
     * Holds the JVM's real name, so setUp can restore it after briefly setting the name to Dalvik.
     */
    private static final String VM = System.getProperty("java.vm.name");
    private DnsServer dns;
    private FeedServer feed;
    private MonitoringServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The host as a phone's network: its resolver the DNS stand-in, the feed's host the feed stand-in.
        dns = DnsServer.start(53, Path.of("stubs/server/zone.db"));
        System.setProperty("dns.server", "127.0.0.1");
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        feed = FeedServer.start(Path.of("stubs/server/feed.json")).route();
        // The device's clock shows now (the news are fetched when older than a day or an hour).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Retrofit answers on the main thread where the VM is Android's, as on a phone.
        System.setProperty("java.vm.name", "Dalvik");
        // Creating a Builder while the name reads Dalvik lets Retrofit choose its platform then.
        // The real name is put back right after.
        new Retrofit.Builder();
        System.setProperty("java.vm.name", VM);
    }

    @After
    public void tearDown() {
        dns.stop();
        feed.stop();
        // Only the tests that need an account or an HTTP target start a monitoring server, so this
        // field may be null.
        if (server != null) server.stop();
        System.clearProperty("dns.server");
        Harness.reset();
    }

    /**
     * With item 0 the activity stays on the tool it opens with; any other id picks that drawer
     * entry.
     */
    private void tools(int item) {
        activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        if (item != 0) drawer(item);
    }

    /** Picks the drawer's entry; its choice runs once the drawer has closed. */
    private void drawer(long id) {
        Harness.drawer(activity, id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the host, taps the tool's button and waits until the tool has finished. */
    private void go(String host) {
        AutoCompleteTextView edit = activity.findViewById(R.id.serverEditText);
        // The host field gets focus before the text is set, as a user typing would give it.
        shadowOf(activity).setCurrentFocus(edit);
        edit.setText(host);
        activity.findViewById(R.id.toolsButton).performClick();
        // Runs the queued services before waiting, because the tool's work goes through them.
        Harness.runServices();
        // The tool button's tag becomes "go" again once the run is over, and that ends the wait.
        Harness.waitFor(() -> "go".equals(activity.findViewById(R.id.toolsButton).getTag()));
    }

    private static String text(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Queries one column or SQL expression ordered by _id and joins the values with newlines. The
     * column may be an expression such as "oui || '=' || company".
     */
    private String rows(Uri uri, String column) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {column}, null, null, "_id")) {
            while (c.moveToNext()) out.append(c.getString(0)).append('\n');
        }
        return out.toString();
    }

    /** The newest answer card of the DNS screen. */
    private String dnsCard(String type, String host) {
        Spinner types = activity.findViewById(R.id.typeSpinner);
        // Selects the entry equal to the type; if none matches, the previous selection stays.
        for (int i = 0; i < types.getCount(); i++) if (types.getItemAtPosition(i).equals(type)) types.setSelection(i);
        go(host);
        // The newest card is read as child 0, so new results are added at the top of
        // resultsLayout.
        return text(((LinearLayout) activity.findViewById(R.id.resultsLayout)).getChildAt(0));
    }

    @Test
    public void dnsLooksUpEachTypeAtTheNameserverTheUserAdded() {
        tools(R.id.item_tools_dns);
        ((Spinner) activity.findViewById(R.id.nameserverSpinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) add.findViewById(R.id.custom)).getChildAt(0)).setText("127.0.0.1");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[][] cases = {{"A", "tools.test", "Host\ntools.test.\nIP\n127.0.0.1\n"}, {"AAAA", "tools.test", "IP\n0:0:0:0:0:0:0:1\n"},
                {"CNAME", "www.tools.test", "Alias\ntools.test.\n"}, {"MX", "tools.test", "Host\nmail.tools.test.\nPriority\n10\n"},
                {"NS", "tools.test", "Host\nns1.tools.test.\n"}, {"TXT", "tools.test", "hello from the stand-in\n"},
                {"SOA", "tools.test", "Host\nns1.tools.test.\nAdmin\nhostmaster.tools.test.\nSerial\n2024010101\nRefresh\n7200\nRetry\n900\nExpire\n1209600\nMinimum\n300\n"},
                {"SRV", "_http._tcp.tools.test", "Target\nwww.tools.test.\nPort\n8080\nPriority\n0\nWeight\n5\n"},
                {"SSHFP", "tools.test", "Algorithm\nRSA\nDigest\nSHA1\nFingerprint\n0123456789ABCDEF0123456789ABCDEF01234567\n"},
                {"SPF", "tools.test", "v=spf1 a mx -all\n"}};
        // Each card reads the type, the host, the nameserver in parentheses, the type again, the
        // TTL label with 3600, and then the record's own fields.
        for (String[] c : cases)
            assertEquals(c[0] + "\n" + c[1] + "\n(127.0.0.1)\n" + c[0] + "\nTTL \n3600\n" + c[2], dnsCard(c[0], c[1]));
        // The added nameserver is stored once. Each looked-up host is also stored once, in order
        // of first use: tools.test is queried eight times but listed once.
        assertEquals("127.0.0.1\n", rows(ToolsContentProvider.TOOLS_NAMESERVERS, "server"));
        assertEquals("tools.test\nwww.tools.test\n_http._tcp.tools.test\n", rows(ToolsContentProvider.TOOLS_DOMAINS, "domain"));
    }

    @Test
    public void dnsLooksUpADottedQuadInReverseAndShowsAnUnknownNameAsAnError() {
        tools(R.id.item_tools_dns);
        // An IP address typed with type A gets a HOST card with TTL 0, which names tools.test. as
        // the host of 127.0.0.1.
        assertEquals("HOST\n127.0.0.1\n\nHOST\nTTL \n0\ntools.test.\n", dnsCard("A", "127.0.0.1"));
        // An unknown name gets an error card that names the default name server, because this test
        // added none.
        assertEquals("A\nnosuch.tools.test\n(Default name server)\nError\nhost not found\n", dnsCard("A", "nosuch.tools.test"));
    }

    @Test
    public void pingShowsItsRoundsAndTimes() {
        tools(0); // the tools open with ping
        go("127.0.0.1");
        // Progress above 0 shows that the rounds ran. The loopback host answers them, so loss
        // reads 0% and the minimum, maximum and average fields hold plain numbers.
        assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() > 0);
        for (int id : new int[] {R.id.minimumTextView, R.id.maximumTextView, R.id.averageTextView}) assertTrue(text(id).matches("[0-9.]+"));
        assertEquals("0%", text(R.id.packetLossTextView));
    }

    @Test
    public void tracerouteListsTheHopsWithTheirNames() {
        ActivityController<ToolsActivity> tools = Robolectric.buildActivity(ToolsActivity.class).setup();
        activity = tools.get();
        drawer(R.id.item_tools_traceroute);
        go("127.0.0.1");
        Harness.runServices(); // the hop's reverse lookup
        ListView hops = activity.findViewById(R.id.listView);
        assertEquals(1, hops.getAdapter().getCount());
        // The single hop reads its number, the name from the reverse lookup and the address.
        assertEquals("1\ntools.test.\n127.0.0.1\n", text(hops.getAdapter().getView(0, null, hops)));

        // the user leaves while a trace runs: it stops, and its loading row goes with it
        activity.findViewById(R.id.toolsButton).performClick();
        // The button click starts a new trace, and pause().resume() leaves and comes back while it
        // runs. The button then returns to "go" with no footer row left on the list.
        tools.pause().resume();
        Harness.waitFor(() -> "go".equals(activity.findViewById(R.id.toolsButton).getTag()));
        assertEquals(0, hops.getFooterViewsCount());
    }

    @Test
    public void anUnknownHostIsAnErrorForPingAndGivesNoHops() {
        tools(0);
        go("nosuch.invalid");
        // Ping shows the invalid-hostname error, and traceroute on the same host lists no hops.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.invalidHostnameError).getVisibility());
        drawer(R.id.item_tools_traceroute);
        go("nosuch.invalid");
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void rawHttpShowsStatusHeadersAndBody() {
        server = Harness.server();
        tools(R.id.item_tools_raw_http);
        ((EditText) activity.findViewById(R.id.queryText)).setText("/icons/devices/server.png");
        // The host field carries host:port and queryText carries the path of the request.
        go("127.0.0.1:" + server.port());
        String screen = Harness.screenText(activity);
        assertTrue(screen, screen.contains("\n200 - OK\n") && screen.contains("\nContent-type:\nimage/png\n"));
        LinearLayout results = activity.findViewById(R.id.rawHttpResultsLayout);
        // The last child of the results is the body. A PNG body is shown as an image, here 16
        // pixels wide.
        ImageView body = (ImageView) results.getChildAt(results.getChildCount() - 1);
        assertEquals(16, ((BitmapDrawable) body.getDrawable()).getBitmap().getWidth());

        // an error's body is shown as well
        ((EditText) activity.findViewById(R.id.queryText)).setText("/api/table.json");
        go("127.0.0.1:" + server.port());
        // Waits for the second request's status to appear before it reads the body of that error.
        Harness.waitFor(() -> Harness.screenText(activity).contains("401"));
        assertEquals("Unauthorized", text(results.getChildAt(results.getChildCount() - 1)).trim());
    }

    @Test
    public void rawHttpSendsNothingForAnEmptyAddress() {
        tools(R.id.item_tools_raw_http);
        go("");
        LinearLayout results = activity.findViewById(R.id.rawHttpResultsLayout);
        // With an empty address no result views are added at all.
        assertEquals(0, results.getChildCount());
    }

    @Test
    public void macDatabaseFindsTheVendorOfAPrefix() throws Exception {
        tools(R.id.item_tools_mac_db);
        // The MAC list is loaded into the provider in the background, and mac_version becoming 1
        // marks the load as done. After that, the table matches the raw resource line by line as
        // oui=company.
        Harness.waitFor(() -> SettingsWrapper.getInt(activity, "mac_version", 0) == 1);
        assertEquals(Files.readString(Path.of("src/main/res/raw/macmanufacturerlist.txt")), rows(MacAddressContentProvider.MACS_URI, "oui || '=' || company"));
        EditText value = activity.findViewById(R.id.lookupValueEditText);
        ListView results = activity.findViewById(R.id.resultsListView);
        // A prefix may be typed with or without colons. "00:0C" matches two vendors, "FF:FF"
        // matches none, and the field keeps the text as typed.
        String[][] cases = {{"000C29", "VMware\n00:0C:29\n"}, {"00:0C", "VMware\n00:0C:29\nRouterboard.com\n00:0C:42\n"}, {"FF:FF", ""}};
        for (String[] c : cases) {
            value.setText(c[0]);
            // Results follow the text as it changes, so the test waits until the adapter's rows
            // read the expected text.
            Harness.waitFor(() -> {
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < results.getAdapter().getCount(); i++) shown.append(text(results.getAdapter().getView(i, null, results)));
                return shown.toString().equals(c[1]);
            });
        }
        assertEquals("FF:FF", value.getText().toString());
    }

    @Test
    public void macDatabaseTakesACompanyNameAfterTheScreenTurns() {
        ActivityController<ToolsActivity> tools = Robolectric.buildActivity(ToolsActivity.class).setup();
        activity = tools.get();
        drawer(R.id.item_tools_mac_db);
        Harness.waitFor(() -> SettingsWrapper.getInt(activity, "mac_version", 0) == 1);
        ((Spinner) activity.findViewById(R.id.lookupTypeSpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity = tools.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText value = activity.findViewById(R.id.lookupValueEditText);
        value.setText("VMware");
        assertEquals("VMware", value.getText().toString());
    }

    @Test
    public void newsAreFetchedListedAndShownInTheToolsTicker() throws Exception {
        server = Harness.server();
        Harness.addAccount(server, "admin");
        activity = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        // With an account present, the main activity fetches the news from the feed server into
        // the provider. The titles are then listed by _id.
        Harness.runServices();
        assertEquals("New maps for the app\nMonitoring a small office\nWelcome to the blog\n", rows(NewsContentProvider.NEWS_URI, "title"));
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // A browser activity with an http VIEW filter is registered, so that the link intents
        // started below resolve to an activity.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Waits for the drawer to be filled before it picks an entry from it.
        Harness.waitFor(() -> ((ListView) activity.findViewById(R.id.left_drawer)).getCount() > 0);
        drawer(R.id.navdrawer_news);
        Harness.waitFor(() -> Harness.row(activity, "Monitoring a small office") != null);
        View row = Harness.row(activity, "Monitoring a small office");
        assertTrue(text(row), text(row).endsWith("\nA walk through five sensors.\n"));
        row.performClick();
        assertEquals("http://www.vendor.example/blog/small-office/", shadowOf(activity).getNextStartedActivity().getDataString());
        drawer(R.id.navdrawer_utilities);
        // The utilities entry starts ToolsActivity, which the test builds from the intent that was
        // started.
        activity = Robolectric.buildActivity(ToolsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The ticker starts at the newest; its rotation may have moved on by the time it is read.
        Harness.waitFor(() -> !text(R.id.newsTitle).isEmpty());
        String title = text(R.id.newsTitle);
        activity.findViewById(R.id.newsLayout).performClick();
        String link = shadowOf(activity).getNextStartedActivity().getDataString();
        // The title and link read from the ticker must belong to the same stored news row.
        assertTrue(title + "=" + link, rows(NewsContentProvider.NEWS_URI, "title || '=' || link").contains(title + "=" + link + "\n"));
    }
}
