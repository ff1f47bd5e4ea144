package com.telnedor.prtgandroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.SearchAdapter;
import com.telnedor.prtgandroid.fragments.MapFragment;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;
import com.telnedor.prtgandroid.fragments.StoredReportFragment;
import com.telnedor.prtgandroid.fragments.TicketDetailsFragment;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;
import com.telnedor.prtgandroid.provider.SearchResultsProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.MonitoringServer;

/** The maps, reports, libraries and search, reached from the drawer and the action bar. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MonitoringServer server;
    private PRTGDroidActivity activity;

    @Before
    public void setUp() {
        server = Harness.server();
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    private void start() {
        Harness.addAccount(server, "admin");
        activity = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        Harness.runServices();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false); // the drawer a first start shows
    }

    private static Fragment active() {
        return PRTGDroid.getInstance().getNavigationService().getActiveFragment();
    }

    /** Runs a user's action and waits for the screen it navigates to. */
    private static Fragment after(Runnable action) {
        Fragment before = active();
        action.run();
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return active() != before && active().getView() != null;
        });
        return active();
    }

    private Fragment drawer(long id) {
        return after(() -> Harness.drawer(activity, id));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /** Waits for a list's pages to load. */
    private static void loaded(RecyclerView view) {
        Harness.waitFor(() -> {
            layout(view);
            RecyclerView.Adapter<?> a = view.getAdapter();
            return a.getItemCount() == 0 || a.getItemViewType(a.getItemCount() - 1) != R.id.endless_adapter_placeholder;
        });
        layout(view);
    }

    /** The texts (view textId) of a list's rows, once its pages have loaded. */
    private static List<String> rows(RecyclerView view, int textId) {
        loaded(view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) out.add(((TextView) view.getChildAt(i).findViewById(textId)).getText().toString());
        return out;
    }

    private static Fragment click(RecyclerView view, int position) {
        loaded(view);
        return after(() -> view.findViewHolderForAdapterPosition(position).itemView.performClick());
    }

    private static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.recyclerView);
    }

    private List<JsonObject> world(String list) {
        List<JsonObject> out = new ArrayList<>();
        for (var e : server.world().getAsJsonArray(list)) out.add(e.getAsJsonObject());
        return out;
    }

    private List<String> sensorsOf(int device) {
        List<String> out = new ArrayList<>();
        for (JsonObject o : world("objects")) if (o.get("parent").getAsInt() == device) out.add(o.get("name").getAsString());
        return out;
    }

    private static WebView webView(Fragment map) {
        ViewGroup layout = map.getView().findViewById(R.id.mapLayout);
        return (WebView) layout.getChildAt(layout.getChildCount() - 1);
    }

    /**
     * Lets the map's WebViewClient load the page's link to a page named so, as a tap on it does
     * (the test fetches the page the WebView would show).
     */
    private static Fragment tapInMap(Fragment map, String name) throws IOException {
        WebView web = webView(map);
        String url = shadowOf(web).getLastLoadedUrl(), page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote(name) + "[^\"]*)\"").matcher(page);
        assertTrue(name, m.find());
        String target = URI.create(url).resolve(m.group(1)).toString();
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, target));
        return after(() -> shadowOf(web).getWebViewClient().onLoadResource(web, target));
    }

    @Test
    public void aMapFromTheListShowsAndItsSensorLinkOpensTheSensor() throws IOException {
        start();
        RecyclerView maps = list(drawer(R.id.navdrawer_maps));
        assertEquals(List.of(world("maps").get(0).get("name").getAsString()), rows(maps, R.id.textView));
        Fragment map = click(maps, 0);
        WebView web = webView(map);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/mapshow.htm?username=admin&passhash=" + server.passhash("admin") + "&interval=0&id=400&noautoscale", url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());

        Fragment sensor = tapInMap(map, "sensor.htm");
        assertTrue(sensor instanceof SensorFragmentImpl);
        assertEquals(30, sensor.getArguments().getInt("id"));
        Harness.waitFor(() -> Harness.screenText(activity).contains(Harness.object(server, 30).get("name").getAsString()));
    }

    @Test
    public void deviceAndGroupLinksOpenTheirScreens() throws IOException {
        start();
        Fragment device = tapInMap(click(list(drawer(R.id.navdrawer_maps)), 0), "device.htm");
        assertTrue(device instanceof SensorsListFragment);
        assertEquals(sensorsOf(22), rows(list(device), R.id.sensorTextView));

        Fragment group = tapInMap(after(activity::onBackPressed), "group.htm");
        assertTrue(group instanceof ProbeGroupFragmentImpl);
        assertEquals(10, group.getArguments().getInt("id"));
    }

    /** Taps an entry of the toolbar's menu (the active screen's entries included). */
    private void menu(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(id));
        menu.performIdentifierAction(id, 0);
    }

    @Test
    public void theStaticMapSettingLoadsTheScreenshotWhereTheVersionAllows() {
        start();
        Fragment map = click(list(drawer(R.id.navdrawer_maps)), 0);
        menu(R.id.menu_use_static_maps);
        String base = server.baseUrl(), screenshot = base + "/controls/screenshot.htm?username=admin&passhash=" + server.passhash("admin")
                + "&timeout=60000&what=" + base + "/mapshow_static.htm?id=400";
        assertEquals(screenshot, shadowOf(webView(map)).getLastLoadedUrl());
        assertTrue(SettingsWrapper.getBoolean(activity, "use_static_maps", false));
        assertEquals(screenshot, shadowOf(webView(click(list(after(activity::onBackPressed)), 0))).getLastLoadedUrl());
    }

    @Test
    public void belowTheStaticMapsVersionTheLiveMapLoads() {
        SettingsWrapper.Editor.newEditor(RuntimeEnvironment.getApplication()).writeBoolean("use_static_maps", true).commit();
        server.world().getAsJsonObject("server").addProperty("version", "14.1.8.1000");
        start();
        Fragment map = click(list(drawer(R.id.navdrawer_maps)), 0);
        assertTrue(shadowOf(webView(map)).getLastLoadedUrl().startsWith(server.baseUrl() + "/mapshow.htm?"));
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.menu_object_comments));
        assertNull(menu.findItem(R.id.menu_use_static_maps));
    }

    /** The run-report screen, from the stored reports' menu. */
    private View runReportScreen() {
        start();
        RecyclerView stored = list(click(list(drawer(R.id.navdrawer_reports)), 0));
        rows(stored, R.id.textView);
        return after(() -> menu(R.id.menu_run_report)).getView();
    }

    private JsonObject report() {
        return world("reports").get(0);
    }

    @Test
    public void aStoredReportDownloadsToDownloadsAndOpensInAPdfViewer() {
        byte[] pdf = "%PDF-1.4\n\u00e4\u0000\u00ff stored report\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);
        report().getAsJsonArray("stored").get(0).getAsJsonObject().addProperty("pdf", Base64.getEncoder().encodeToString(pdf));
        start();
        RecyclerView reports = list(drawer(R.id.navdrawer_reports));
        assertEquals(List.of(report().get("name").getAsString()), rows(reports, R.id.textView));
        RecyclerView stored = list(click(reports, 0));
        String file = report().getAsJsonArray("stored").get(0).getAsJsonObject().get("file").getAsString();
        assertEquals(List.of(file), rows(stored, R.id.textView));

        // the host's content resolver stands in for MediaStore: the first download it is given is written here
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri download = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerOutputStream(download, saved);
        stored.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(activity.getString(R.string.stored_report_download_toast), ShadowToast.getTextOfLatestToast());
        Harness.runServices();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Harness.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty() && shadowOf(manager).getAllNotifications().get(0).contentIntent != null);
        Intent viewer = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(download, viewer.getData());
        assertArrayEquals(pdf, saved.toByteArray());
        ContentValues entry = resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1).getContentValues();
        assertEquals(file, entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(0, (int) resolver.getUpdateStatements().get(resolver.getUpdateStatements().size() - 1).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void aReportRunsForThePeriodChosen() throws ParseException {
        View screen = runReportScreen();
        screen.findViewById(R.id.lastWeekButton).performClick();
        DateFormat shown = new SimpleDateFormat("EEE, MMM d, yyyy"), sent = new SimpleDateFormat("yyyy-MM-dd-00-00-00", Locale.US);
        String start = sent.format(shown.parse(((TextView) screen.findViewById(R.id.startDateTextView)).getText().toString()));
        String end = sent.format(shown.parse(((TextView) screen.findViewById(R.id.endDateTextView)).getText().toString()));
        assertTrue(after(() -> screen.findViewById(R.id.runReportButton).performClick()) instanceof StoredReportFragment);

        JsonObject action = world("actions").get(0);
        assertEquals("generatereport", action.get("action").getAsString());
        assertEquals(report().get("id").getAsInt(), action.get("id").getAsInt());
        assertEquals(start, action.get("manual_period_start").getAsString());
        assertEquals(end, action.get("manual_period_end").getAsString());
        assertEquals("report_pdf", action.get("report_processing").getAsString());
        assertEquals(activity.getString(R.string.report_running), ShadowToast.getTextOfLatestToast());
        menu(R.id.menu_refresh_button);
        List<String> files = new ArrayList<>();
        for (var f : report().getAsJsonArray("stored")) files.add(f.getAsJsonObject().get("file").getAsString());
        files.sort(Comparator.reverseOrder());
        assertEquals(files, rows(list(active()), R.id.textView));
    }

    @Test
    public void aReportTheServerRefusesBringsTheFormBack() {
        View screen = runReportScreen();
        Fragment form = active();
        synchronized (server.world()) {
            world("users").get(0).addProperty("password", "changed");
        }
        screen.findViewById(R.id.runReportButton).performClick();
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "The report could not be run".equals(ShadowToast.getTextOfLatestToast());
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, screen.findViewById(R.id.scrollView).getAlpha(), 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scrollView).getVisibility());
        assertEquals(form, active());
    }

    @Test
    public void aReportToMailWaitsForTheAddress() {
        View screen = runReportScreen(), run = screen.findViewById(R.id.runReportButton);
        screen.findViewById(R.id.runEmailRadio).performClick();
        assertFalse(run.isEnabled());
        ((EditText) screen.findViewById(R.id.emailEdit)).setText("ops@example.org");
        assertTrue(run.isEnabled());
        after(run::performClick);
        JsonObject action = world("actions").get(0);
        assertEquals("report_pdfandmail", action.get("report_processing").getAsString());
        assertEquals("ops@example.org", action.get("report_emailaddress").getAsString());
    }

    @Test
    public void aStoredReportGoneFromTheServerEndsInAFailedDownload() {
        start();
        RecyclerView stored = list(click(list(drawer(R.id.navdrawer_reports)), 0));
        rows(stored, R.id.textView);
        synchronized (server.world()) {
            report().getAsJsonArray("stored").remove(0);
        }
        stored.findViewHolderForAdapterPosition(0).itemView.performClick();
        Harness.runServices();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Harness.waitFor(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> "Download Failed".equals(shadowOf(n).getContentTitle())));
        assertNull(shadowOf(manager).getAllNotifications().get(0).contentIntent);
    }

    /** The library list now showing (the tree's two lists take turns), once its nodes have loaded. */
    private static RecyclerView shownTree(Fragment library) {
        View screen = library.getView();
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView one = screen.findViewById(R.id.recyclerView1);
        return one.getVisibility() == View.VISIBLE ? one : screen.findViewById(R.id.recyclerView2);
    }

    private List<String> nodes(int parent) {
        List<String> out = new ArrayList<>();
        for (var n : world("libraries").get(0).getAsJsonArray("nodes")) {
            JsonObject node = n.getAsJsonObject();
            if (node.get("parent").getAsInt() == parent)
                out.add(node.has("name") ? node.get("name").getAsString() : Harness.object(server, node.get("link").getAsInt()).get("name").getAsString());
        }
        return out;
    }

    @Test
    public void aLibraryTreeOpensItsNodesLinkedObjectsAndFilters() {
        start();
        RecyclerView libraries = list(drawer(R.id.navdrawer_libraries));
        assertEquals(List.of(world("libraries").get(0).get("name").getAsString()), rows(libraries, R.id.textView));
        Fragment library = click(libraries, 0);
        RecyclerView tree = shownTree(library);
        assertEquals(nodes(500), rows(tree, R.id.title)); // a node and a filter

        // a refresh the server refuses shows the error page; after its retry, a refresh loads the tree again
        JsonObject admin = world("users").get(0);
        synchronized (server.world()) {
            admin.addProperty("password", "changed");
        }
        menu(R.id.menu_refresh_button);
        ViewSwitcher page = (ViewSwitcher) library.getView();
        Harness.waitFor(() -> page.getDisplayedChild() == 1);
        synchronized (server.world()) {
            admin.addProperty("password", "admin-pass");
        }
        page.getCurrentView().findViewById(R.id.button).performClick();
        menu(R.id.menu_refresh_button);
        tree = shownTree(library);
        assertEquals(nodes(500), rows(tree, R.id.title));

        tree.findViewHolderForAdapterPosition(0).itemView.performClick();
        tree = shownTree(library);
        assertEquals(nodes(501), rows(tree, R.id.title)); // a linked device and a linked sensor
        Fragment device = click(tree, 0);
        assertTrue(device instanceof SensorsListFragment);
        assertEquals(sensorsOf(20), rows(list(device), R.id.sensorTextView));

        library = after(activity::onBackPressed);
        Fragment sensor = click(shownTree(library), 1);
        assertTrue(sensor instanceof SensorFragmentImpl);
        assertEquals(31, sensor.getArguments().getInt("id"));

        library = after(activity::onBackPressed);
        shownTree(library);
        activity.onBackPressed(); // up to the library's root
        Fragment filter = click(shownTree(library), 1);
        assertTrue(filter instanceof SensorsListFragment);
        List<String> pings = new ArrayList<>();
        for (JsonObject o : world("objects")) if (o.has("tags") && o.get("tags").toString().contains("\"pingsensor\"")) pings.add(o.get("name").getAsString());
        assertEquals(pings, rows(list(filter), R.id.sensorTextView));
    }

    /** One match for "branch" in each section of the search. */
    private static final String BRANCH = "{'objects':[{'id':2,'parent':0,'kind':'probe','name':'Branch Probe'},"
            + "{'id':12,'parent':2,'kind':'group','name':'Branch Office'},{'id':24,'parent':12,'kind':'device','name':'branch-router'},"
            + "{'id':40,'parent':24,'kind':'sensor','name':'Branch Uplink','status':3,'channels':[{'id':0,'name':'Ping Time','unit':'msec','lastvalue':5}]}],"
            + "'reports':[{'id':610,'name':'Branch Availability'}],'maps':[{'id':410,'name':'Branch Map','items':[]}],"
            + "'tickets':[{'id':3,'subject':'Branch uplink flaps','tickettype':1,'status':1,'priority':3,'user':100,'objid':40,'history':[]}]}";

    private SearchView searchView() {
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** The results screen of a search typed into the action bar, once its results have come. */
    private Fragment search(String query) {
        Fragment results = after(() -> searchView().setQuery(query, true));
        return shown(results);
    }

    private static Fragment shown(Fragment results) {
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return results.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE;
        });
        return results;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    public void aSearchShowsEachSectionAndEachResultOpensItsObject() {
        JsonObject branch = JsonParser.parseString(BRANCH).getAsJsonObject();
        for (String k : branch.keySet()) server.world().getAsJsonArray(k).addAll(branch.getAsJsonArray(k));
        start();
        Fragment results = search("branch");
        int[] headers = {R.string.probes, R.string.groups, R.string.devices, R.string.sensors, R.string.reports, R.string.maps, R.string.tickets};
        String[] names = {"Branch Probe", "Branch Office", "branch-router", "Branch Uplink", "Branch Availability", "Branch Map", "Branch uplink flaps"};
        Class<?>[] screens = {ProbeGroupFragmentImpl.class, ProbeGroupFragmentImpl.class, SensorsListFragment.class, SensorFragmentImpl.class,
                StoredReportFragment.class, MapFragment.class, TicketDetailsFragment.class};
        int[] ids = {2, 12, 24, 40, 610, 410, 0};
        for (int i = 0; i < names.length; i++) {
            StickyListHeadersListView list = results.getView().findViewById(R.id.list);
            SearchAdapter adapter = (SearchAdapter) list.getAdapter();
            assertEquals(names.length, adapter.getCount());
            assertEquals(activity.getString(headers[i]), texts(adapter.getHeaderView(i, null, list)).get(0));
            assertTrue(texts(adapter.getView(i, null, list)).contains(names[i]));
            int position = i;
            Fragment object = after(() -> list.getWrappedList().performItemClick(null, position, position));
            assertEquals(screens[i], object.getClass());
            assertEquals(ids[i], object.getArguments().getInt("id"));
            results = shown(after(activity::onBackPressed));
        }
    }

    @Test
    public void aSearchWithoutAMatchShowsTheEmptyState() {
        start();
        View screen = search("no such thing").getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textView).getVisibility());
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.list).getVisibility());
        assertEquals(0, ((StickyListHeadersListView) screen.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void searchesAreKeptOnceAndOfferedAsSuggestions() {
        start();
        search("Ping");
        search("Ping");
        search("core");
        List<String> stored = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(SearchResultsProvider.RESULTS_URI, new String[]{"query"}, null, null, "_id")) {
            while (c.moveToNext()) stored.add(c.getString(0));
        }
        assertEquals(List.of("Ping", "core"), stored);

        SearchView view = searchView();
        CursorAdapter suggestions = view.getSuggestionsAdapter();
        view.setQuery("Pi", false);
        Harness.waitFor(() -> suggestions.getCount() == 1);
        assertEquals("Ping", texts(suggestions.getView(0, null, view)).get(0));
        AutoCompleteTextView typed = view.findViewById(R.id.search_src_text);
        Fragment results = shown(after(() -> typed.getOnItemClickListener().onItemClick(null, null, 0, 0)));
        assertEquals("Ping", results.getArguments().getString(SearchManager.QUERY));
    }
}
