/*
 * Opens the sensor screen and drives each screen its options menu leads to: the comments dialog,
 * the object's history, the historic-data form and the settings page shown in a WebView. It also
 * opens a channel's settings from its gauge. Each test gets its own server from setUp, and
 * openSensor and text come from SensorScreenTest. Web pages are checked twice: once by the URL the
 * WebView was told to load, and once by fetching that URL from the server to see what it returns.
 * Some steps run while holding the world's lock, the same object the tests lock before changing
 * the world.
 */
package com.telnedor.prtgandroid.fragments.sensor;

import static com.telnedor.prtgandroid.Harness.object;
import static com.telnedor.prtgandroid.fragments.sensor.SensorScreenTest.openSensor;
import static com.telnedor.prtgandroid.fragments.sensor.SensorScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.fragments.ObjectSettingsFragment;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MonitoringServer;

/** The screens of the sensor screen's options menu: comments, history, historic data and settings. */
@RunWith(RobolectricTestRunner.class)
public class SensorMenuScreensTest {
    private MonitoringServer server;

    @Before
    public void setUp() {
        server = Harness.server();
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /**
     * Adds the account before the screen opens. It then waits for the comments item, because the
     * tests go on to click menu items, which must be present.
     */
    private PRTGDroidActivity openAs(String user, int sensor) {
        Harness.addAccount(server, user);
        PRTGDroidActivity activity = openSensor(sensor);
        Harness.waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.menu_object_comments) != null);
        return activity;
    }

    /**
     * Casts to the platform AlertDialog, which suits the gauge's item list. The comments and
     * picker dialogs are the appcompat kind and are cast where they are used.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static androidx.appcompat.app.AlertDialog comments(PRTGDroidActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_object_comments);
        // Waits for the fragment tagged dialog, its dialog and its shown text field in one
        // condition, so none of them is read while still null.
        Harness.waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
            return f != null && f.getDialog() != null && f.getDialog().isShowing()
                    && ((EditText) f.getDialog().findViewById(R.id.commentsEditText)).isShown();
        });
        return (androidx.appcompat.app.AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /**
     * Reads the whole response as UTF-8 text, so a test can inspect the page the server returns
     * for a URL given to the WebView.
     */
    private static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void commentsAreReadAndSaved() {
        // The comment is set in the world before the screen opens, so the dialog has to load it
        // from the server.
        object(server, 30).addProperty("comments", "Checked by ops");
        PRTGDroidActivity activity = openAs("admin", 30);
        androidx.appcompat.app.AlertDialog dialog = comments(activity);
        EditText field = dialog.findViewById(R.id.commentsEditText);
        assertEquals("Checked by ops", field.getText().toString());

        // saved, and the dialog closed before the answer came: the app carries on
        field.setText("Moved to rack 2");
        // Clicking Save, cancelling and idling the main looper all happen while this thread holds
        // the world's lock. The wait below starts only after the lock is released.
        synchronized (server.world()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The save still reaches the server even though the dialog is gone by then.
        Harness.waitFor(() -> "Moved to rack 2".equals(object(server, 30).get("comments").getAsString()));

        // a comment that cannot be loaded closes the dialog with the error
        JsonObject admin = server.world().getAsJsonArray("users").get(0).getAsJsonObject();
        synchronized (server.world()) {
            admin.addProperty("password", "changed");
        }
        shadowOf(activity).clickMenuItem(R.id.menu_object_comments);
        Harness.waitFor(() -> "401 Unauthorized".equals(ShadowToast.getTextOfLatestToast()));
        // No dialog fragment is left behind after the failed load.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        synchronized (server.world()) {
            // The password is set back before the next step, which needs a successful load.
            admin.addProperty("password", "admin-pass");
        }

        // the screen turns while the dialog is open: it comes back with the text typed, and saves it
        EditText again = comments(activity).findViewById(R.id.commentsEditText);
        // The freshly loaded dialog first shows the comment saved earlier, and only then is new
        // text typed.
        Harness.waitFor(() -> "Moved to rack 2".equals(again.getText().toString()));
        again.setText("Moved to rack 3");
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate builds a new activity. The test reaches it through the navigation service's
        // active fragment, because the old reference still points at the destroyed one.
        PRTGDroidActivity turnedActivity = (PRTGDroidActivity) PRTGDroid.getInstance().getNavigationService().getActiveFragment().getActivity();
        androidx.appcompat.app.AlertDialog turned = (androidx.appcompat.app.AlertDialog)
                ((DialogFragment) turnedActivity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Moved to rack 3", ((EditText) turned.findViewById(R.id.commentsEditText)).getText().toString());
        // The restored dialog keeps Save enabled. Saving from it stores the text typed before the
        // turn and shows a toast.
        assertTrue(turned.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        turned.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> !turned.isShowing());
        assertEquals("Moved to rack 3", object(server, 30).get("comments").getAsString());
        assertEquals("Comments saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReadOnlyAccountReadsCommentsButCannotEditOrSeeHistory() {
        Account viewer = Harness.addAccount(server, "viewer");
        ContentValues values = new ContentValues();
        // Marks the account read-only and not admin directly in the app's accounts table, keyed by
        // its id, before the screen opens.
        values.put("read_only", 1);
        values.put("is_admin", 0);
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(Uri.withAppendedPath(PRTGContentProvider.ACCOUNTS_URI, String.valueOf(viewer.mId)), values, null, null);
        object(server, 30).addProperty("comments", "Checked by ops");
        PRTGDroidActivity activity = openSensor(30);
        Harness.waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.menu_object_comments) != null);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.menu_object_settings));
        assertNull(menu.findItem(R.id.menu_object_history));

        androidx.appcompat.app.AlertDialog dialog = comments(activity);
        EditText field = dialog.findViewById(R.id.commentsEditText);
        assertEquals("Checked by ops", field.getText().toString());
        // The text can be read but not typed into, and Save is either missing or not visible.
        assertEquals(InputType.TYPE_NULL, field.getInputType());
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(save == null || save.getVisibility() != View.VISIBLE);
    }

    @Test
    public void historyListsTheObjectsChangesNewestFirst() {
        // The two entries are stored oldest first; the screen must list them the other way round.
        object(server, 30).add("history", JsonParser.parseString("[{'datetime':'2024-04-01 08:05:00','user':'admin','message':'Created'},"
                + "{'datetime':'2024-04-20 10:00:00','user':'ops','message':'Interval set to 60 s'}]"));
        PRTGDroidActivity activity = openAs("admin", 30);
        shadowOf(activity).clickMenuItem(R.id.menu_object_history);
        Harness.waitFor(() -> Harness.screenText(activity).contains("Created"));
        String screen = Harness.screenText(activity);
        assertTrue(screen, screen.indexOf("Interval set to 60 s") < screen.indexOf("Created"));
        // The expected text is the newer entry's time as the screen formats it, then its user on
        // the next line. The hour shown differs from the stored one, so the screen converts the
        // time, not just reformats it.
        assertTrue(screen, screen.contains("4/20/2024 11:00:00 AM\nops\n"));
    }

    @Test
    public void historicDataLoadsTheChosenRangeAndInterval() throws IOException {
        PRTGDroidActivity activity = openAs("admin", 30);
        shadowOf(activity).clickMenuItem(R.id.menu_historic_data);
        Harness.waitFor(() -> activity.findViewById(R.id.startButton) != null);
        // The user picks a start of 1 May 2024, half past midnight, and an average over one minute.
        activity.findViewById(R.id.startDateRow).performClick();
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2024, 4, 1);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(0);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.intervalSpinner)).setSelection(1);
        activity.findViewById(R.id.startButton).performClick();

        // Start loads the report into the WebView. The URL carries the account name and passhash,
        // the sensor id, and the start as year-month-day-hour-minute-second. The end is not pinned
        // here, and the average comes last.
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/historicdata_html.htm?username=admin&passhash=" + server.passhash("admin")
                + "&id=30&sdate=2024-05-01-00-30-00&edate="));
        assertTrue(url, url.endsWith("&avg=60"));
        String page = fetch(url);
        // The fetched report has to contain each of these six values.
        for (String value : new String[]{"12 msec", "15 msec", "11 msec", "19 msec", "14 msec", "13 msec"}) assertTrue(page, page.contains(value));
    }

    @Test
    public void historicDataRefusesAStartAfterTheEnd() {
        PRTGDroidActivity activity = openAs("admin", 30);
        shadowOf(activity).clickMenuItem(R.id.menu_historic_data);
        Harness.waitFor(() -> activity.findViewById(R.id.startButton) != null);
        // Only the end is changed, to midnight at the start of the chosen day. The toast shows
        // this is earlier than the start the form holds.
        activity.findViewById(R.id.endDateRow).performClick();
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(0);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(0);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2024, 4, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.startButton).performClick();
        assertEquals("The start must be before the end.", ShadowToast.getTextOfLatestToast());
        // A refused range leaves the WebView with no loaded URL at all.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void objectSettingsLoadTheSettingsPageAndSaveSubmitsItsForm() throws IOException, InterruptedException {
        PRTGDroidActivity activity = openAs("admin", 30);
        shadowOf(activity).clickMenuItem(R.id.menu_object_settings);
        Harness.waitFor(() -> activity.findViewById(R.id.saveButton) != null);
        WebView web = activity.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The settings page is opened through wingui.htm, with the target page and its query
        // percent-encoded into the action parameter.
        assertEquals(server.baseUrl() + "/wingui.htm?username=admin&passhash=" + server.passhash("admin")
                + "&action=/controls/objectdata.htm%3Fandroid=true%26id%3D30", url);
        String page = fetch(url);
        assertTrue(page, page.contains("name=\"name_\" value=\"Ping\"") && page.contains("class=\"submit\"") && page.contains("function $("));

        // The WebView reports the page loaded: the form shows and the page's ajax completions are hooked.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The test reports the page as finished itself by calling the client's onPageFinished.
        client.onPageFinished(web, url);
        assertTrue(activity.findViewById(R.id.contentLayout).isShown());
        // The ajaxComplete hook is sent as a javascript: URL, so it shows up as the last loaded
        // URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("$(document).ajaxComplete("));
        // The JavaScript interface named localCallback is the settings fragment itself.
        assertEquals(PRTGDroid.getInstance().getNavigationService().getActiveFragment(), shadowOf(web).getJavascriptInterface("localCallback"));

        // Save runs the page's submit; the page the form posts to closes the screen.
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals("javascript: $('.submit').click();", shadowOf(web).getLastLoadedUrl());
        // Reporting a finish for the URL the form posts to is what closes settings and brings back
        // the sensor screen.
        client.onPageFinished(web, server.baseUrl() + "/editsettings");
        Harness.waitFor(() -> activity.findViewById(R.id.sensorDetailsLayout) != null && activity.findViewById(R.id.sensorDetailsLayout).isShown());
        assertEquals("Ping", text(activity, R.id.sensorNameTextView));

        // a page that saves by ajax calls the bridge from a WebView thread: the screen closes on the main thread
        shadowOf(activity).clickMenuItem(R.id.menu_object_settings);
        Harness.waitFor(() -> activity.findViewById(R.id.saveButton) != null);
        activity.findViewById(R.id.saveButton).performClick();
        ObjectSettingsFragment settings = (ObjectSettingsFragment) PRTGDroid.getInstance().getNavigationService().getActiveFragment();
        // doneLoading is called from a separate thread, the way a JavaScript bridge call arrives.
        Thread bridge = new Thread(settings::doneLoading);
        bridge.start();
        bridge.join();
        assertSame(settings, PRTGDroid.getInstance().getNavigationService().getActiveFragment()); // nothing ran on the bridge's thread
        Harness.waitFor(() -> activity.findViewById(R.id.sensorDetailsLayout) != null && activity.findViewById(R.id.sensorDetailsLayout).isShown());
    }

    @Test
    public void aChannelsSettingsOpenFromItsGauge() throws IOException {
        PRTGDroidActivity activity = openAs("admin", 35);
        ((ViewGroup) activity.findViewById(R.id.channelLayout)).getChildAt(1).performLongClick();
        ListView items = latestDialog().getListView();
        assertEquals("Settings", items.getAdapter().getItem(1).toString());
        shadowOf(items).performItemClick(1);
        Harness.waitFor(() -> activity.findViewById(R.id.saveButton) != null);
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        // The channel page and its query are encoded into the action parameter like the object
        // page's, with the channel number added.
        assertTrue(url, url.endsWith("&action=/controls/channeledit.htm%3Fandroid%3Dtrue%26id%3D35%26channel%3d1"));
        String page = fetch(url);
        assertTrue(page, page.contains("name=\"name_\" value=\"Traffic Out\"") && page.contains("class=\"submit\""));
        // Only the chosen channel's name appears in the page; the Traffic In channel's name is
        // absent.
        assertFalse(page.contains("Traffic In"));
    }
}
