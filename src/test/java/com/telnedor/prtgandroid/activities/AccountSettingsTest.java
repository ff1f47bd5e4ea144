/*
 * Robolectric tests that drive account setup and switching against a MonitoringServer from
 * Harness, checking the dialogs, the stored accounts and the active account the app ends with.
 * Each test gets a new server in setUp, whose world() JSON the tests edit to change its answers,
 * and tearDown stops that server before Harness.reset(). Most tests build an editor with type(),
 * which fills the form and taps save. Harness.runServices() or verify() then runs the verification
 * service that the save started. Results are read from the latest alert dialog through message(),
 * from the accounts provider through accounts(), or from PRTGDroid's active account.
 */
package com.telnedor.prtgandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.auth0.android.provider.AuthenticationActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.gcm.FirebaseReceiverServiceTest;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.services.AccountVerificationService;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.ssl.SSLTrustDialog;
import com.telnedor.prtgandroid.utility.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    /**
     * The HTTPS test replaces this field with its own server, so tearDown stops whichever server
     * is current.
     */
    private MonitoringServer server;

    @Before
    public void setUp() {
        server = Harness.server();
    }

    @After
    public void tearDown() {
        // Stops the current server first, which may be the HTTPS one swapped in by the certificate
        // test, then leaves the remaining cleanup to Harness.reset().
        server.stop();
        Harness.reset();
    }

    @Test
    public void aNewUserAddsAnAccountAndTheAppShowsIt() {
        // Only create() runs. The test expects that step alone to start the settings screen, whose
        // intent is taken from the launcher's shadow on the next line.
        PRTGDroidActivity launcher = Robolectric.buildActivity(PRTGDroidActivity.class).create().get();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        ListView list = settings.get().findViewById(R.id.listView);
        // The list's adapter arrives asynchronously, so the click waits until the adapter is set.
        Harness.waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 1, 0);
        // Lets the click's posted work run, so the editor's intent has been queued before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        // The settings screen is paused while the editor covers it, and it is resumed before the
        // editor's result is delivered.
        settings.pause();

        // Spinner position 0 is used here. The HTTPS test picks position 1 against its HTTPS
        // server.
        AccountSettingsActivity edit = type(next, "Office", "127.0.0.1", port(), 0, "admin", "admin-pass");
        // Runs the verification that the save started. A successful verification is what makes the
        // editor finish.
        Harness.runServices();
        assertTrue(edit.isFinishing());
        settings.resume();
        // Hands the editor's result intent back to settings with RESULT_OK. The settings screen
        // must then start the launcher read on the next line.
        shadowOf(settings.get()).receiveResult(next, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        PRTGDroidActivity shown = Robolectric.buildActivity(PRTGDroidActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        assertTrue(Harness.screenText(shown).contains("Office"));
        try (Cursor c = accounts()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("127.0.0.1:" + server.port(), c.getString(c.getColumnIndexOrThrow("server")));
            // The stored passhash is the one the server issues for admin, not the typed password.
            assertEquals(server.passhash("admin"), c.getString(c.getColumnIndexOrThrow("passhash")));
        }
    }

    @Test
    public void theServerRefusesAWrongPasswordAndAnOldVersionAndNothingIsStored() {
        AccountSettingsActivity edit = type(newAccount(), "", "127.0.0.1", port(), 0, "admin", "wrong");
        Harness.runServices();
        // A refused verification leaves the editor open and shows its reason in an alert dialog.
        assertFalse(edit.isFinishing());
        assertEquals(app().getString(R.string.account_verification_no_passhash), message());

        // Changes the version the server reports before the second attempt. The first editor is
        // simply left open.
        server.world().getAsJsonObject("server").addProperty("version", "14.1.1.1");
        edit = type(newAccount(), "", "127.0.0.1", port(), 0, "admin", "admin-pass");
        Harness.runServices();
        assertFalse(edit.isFinishing());
        assertEquals(app().getString(R.string.version_downgraded_dialog_message, "14.1.1", "14.1.1"), message());
        try (Cursor c = accounts()) {
            // Neither refusal stored an account.
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void afterARefusalTheTypedPasswordIsSentAgainWithTheCorrectedUser() {
        // The user and password do not match (viewer with admin's password), so this first
        // verification is refused.
        AccountSettingsActivity edit = type(newAccount(), "", "127.0.0.1", port(), 0, "viewer", "admin-pass");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Harness.runServices();
        // The positive button of the refusal dialog returns to the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // the form comes back with the password field empty under its "password saved" notice
        ((EditText) edit.findViewById(R.id.usernameEditText)).setText("admin");
        // The password is not retyped. The editor finishing afterwards shows that the earlier
        // password went out with the new user name.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Harness.runServices();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void anEmptyServerOrUserIsRefusedBeforeAnyRequest() {
        AccountSettingsActivity edit = type(newAccount(), "", "", port(), 0, "admin", "admin-pass");
        TextView serverError = edit.findViewById(R.id.serverErrorMessageTextView);
        assertEquals(View.VISIBLE, serverError.getVisibility());
        // The empty server is reported in the form's own error view, not in a dialog.
        assertEquals(app().getString(R.string.account_settings_server_error), serverError.getText().toString());

        edit = type(newAccount(), "", "127.0.0.1", port(), 0, "", "admin-pass");
        assertEquals(app().getString(R.string.account_settings_username_error),
                ((TextInputLayout) edit.findViewById(R.id.usernameFloatLabel)).getError().toString());
        // No service was started by either save, so both empty fields were caught before any
        // request.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void anEditedUserIsStoredForTheAccount() {
        Account account = Harness.addAccount(server, "admin");
        // The null and -1 arguments make type() leave name, host, port and protocol as loaded, so
        // only the user and password change.
        AccountSettingsActivity edit = type(fromSettings(1), null, null, null, -1, "viewer", "viewer-pass");
        Harness.runServices();
        assertTrue(edit.isFinishing());
        // Reloads the account by id from storage rather than trusting the object addAccount
        // returned.
        Account stored = new Account(app(), account.mId);
        assertEquals("viewer", stored.mUsername);
        assertEquals(server.passhash("viewer"), stored.mPasshash);
        // The server stays as it was, because the edit did not touch the host or port fields.
        assertEquals("127.0.0.1:" + server.port(), stored.mServer);
        // After the switch to viewer, the reloaded account comes back read-only.
        assertTrue(stored.mReadOnly);
    }

    @Test
    public void theHomePagePickedForTheAccountOpensAtLaunch() {
        Harness.addAccount(server, "admin");
        // Both arrays are indexed by spinner position. For example, position 2 must open a
        // SensorsListFragment whose "name" argument is the all-alarms string.
        Class<?>[] pages = {ProbeGroupFragmentImpl.class, SensorsListFragment.class, SensorsListFragment.class};
        String[] names = {"Root", "Favorite Sensors", app().getString(R.string.alarm_list_menu_all_alarms)};
        // The positions run 2, 1, 0, so each save overwrites the previous choice and the loop ends
        // on position 0, which maps to ProbeGroupFragmentImpl named "Root".
        for (int page : new int[]{2, 1, 0}) {
            AccountSettingsActivity edit = Robolectric.buildActivity(AccountSettingsActivity.class, fromSettings(1)).setup().get();
            ((Spinner) edit.findViewById(R.id.startScreenSpinner)).setSelection(page);
            shadowOf(edit).clickMenuItem(R.id.menu_save);
            Harness.runServices();
            // A new launcher per position shows that the saved choice, not the previous screen,
            // decides the home fragment.
            PRTGDroidActivity launcher = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
            Fragment home = launcher.getSupportFragmentManager().findFragmentById(R.id.fragmentFrameA);
            assertEquals(pages[page], home.getClass());
            assertEquals(names[page], home.getArguments().getString("name"));
        }
    }

    @Test
    public void anAccountRowInTheDrawerMakesThatAccountActive() {
        Account admin = Harness.addAccount(server, "admin");
        // Two accounts exist, so the drawer has another account row to switch to.
        Harness.addAccount(server, "viewer");
        PRTGDroidActivity launcher = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        Harness.drawer(launcher, admin.mId);
        // The switch completes asynchronously, so the test waits until the active account's id
        // matches before checking the stored preference.
        Harness.waitFor(() -> PRTGDroid.getInstance().getAccount().mId == admin.mId);
        assertEquals(admin.mId, SettingsWrapper.getLong(launcher, "active_account"));
        assertEquals("admin", PRTGDroid.getInstance().getAccount().mUsername);
    }

    @Test
    public void anUntrustedCertificateIsAskedAboutAndOnceAcceptedIsTrustedFromTheKeystore() throws Exception {
        server.stop();
        // Replaces the plain server with an HTTPS one serving Harness.world(). The port() helper
        // then reads the new server's port.
        server = MonitoringServer.startHttps(0, Harness.world());
        type(newAccount(), "Secure", "127.0.0.1", port(), 1, "admin", "admin-pass");
        // Declining produces exactly one question, then the SSL error message, and the account is
        // not stored.
        assertEquals(1, verify(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(app().getString(R.string.account_verification_error_ssl_android_n), message());

        AccountSettingsActivity edit = type(newAccount(), "Secure", "127.0.0.1", port(), 1, "admin", "admin-pass");
        // Only requires at least one question, because accepting may lead the trust manager to ask
        // more than once.
        assertTrue(verify(DialogInterface.BUTTON_POSITIVE) > 0);
        assertTrue(edit.isFinishing());
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // The accepted certificate must now be in the app's "certs" directory keystore, loaded
        // with the same password literal.
        try (InputStream in = new FileInputStream(new File(app().getDir("certs", 0), "keystore"))) {
            keystore.load(in, "PRTGdroid".toCharArray());
        }
        assertNotNull(keystore.getCertificateAlias(server.certificate()));

        type(newAccount(), "Secure", "127.0.0.1", port(), 1, "viewer", "viewer-pass");
        // With the certificate in the keystore, a second account on the same server is verified
        // without any question.
        assertEquals(0, verify(DialogInterface.BUTTON_POSITIVE));
        try (Cursor c = accounts()) {
            // Two accounts are stored: the admin one accepted above and this viewer one. The
            // declined first attempt stored nothing.
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void theDemoAccountAndTheHostedSignInRunUpToTheirHosts() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ListView list = settings.get().findViewById(R.id.listView);
        Harness.waitFor(() -> list.getAdapter() != null);
        // Row 2 starts the demo verification directly as a service with server and protocol
        // extras, under a progress dialog, rather than opening the editor.
        list.performItemClick(null, 2, 0);
        Intent demo = shadowOf(app()).getNextStartedService();
        assertEquals(AccountVerificationService.class.getName(), demo.getComponent().getClassName());
        assertEquals("monitoring-sample.example", demo.getStringExtra("server"));
        assertEquals("HTTPS", demo.getStringExtra("protocol"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

        // a browser on the device
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        // Registers an activity that handles browsable http and https views, so view intents for
        // web links resolve on the host.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
        AccountSettingsActivity edit = Robolectric.buildActivity(AccountSettingsActivity.class, newAccount()).setup().get();
        ((EditText) edit.findViewById(R.id.serverEditText)).setText("team.hosted.example");
        // the sign-in view a server name of the hosted service shows
        edit.findViewById(R.id.onPremSettingsView).setVisibility(View.GONE);
        edit.findViewById(R.id.onDemandSettingsView).setVisibility(View.VISIBLE);
        // Saving with the hosted sign-in view showing starts the sign-in library's activity
        // instead of the verification service.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        Intent login = shadowOf(edit).getNextStartedActivity();
        // the sign-in library's activity, which hands this page of the login host to the browser
        assertEquals(AuthenticationActivity.class.getName(), login.getComponent().getClassName());
        // The authorize page is read from the sign-in library's extra by its key.
        Uri page = login.getParcelableExtra("com.auth0.android.EXTRA_AUTHORIZE_URI");
        assertEquals(app().getString(R.string.auth0_domain), page.getHost());
        // The page carries the connection the hosted sign-in asks for.
        assertEquals("google-oauth2", page.getQueryParameter("connection"));
    }

    @Test
    @Config(shadows = FirebaseReceiverServiceTest.PlayServicesPresent.class)
    public void deletingTheActiveAccountInSettingsUnregistersItsPushAndSwitchesToTheRemainingOne() {
        Account admin = Harness.addAccount(server, "admin");
        Account viewer = Harness.addAccount(server, "viewer");
        // Writes the push preferences: notifications on, the token that the server's pushtokens
        // list is given below, and the current app version.
        SettingsWrapper.Editor.newEditor(app()).writeBoolean("cloud_notifications", true).writeString("cloud_notification_token", "device-token")
                .writeInt("cloud_notifications_app_version", Utilities.getAppVersion(app())).commit();
        JsonObject token = new JsonObject();
        token.addProperty("token", "device-token");
        // The server holds the same token, so unregistration shows up as its removal from this
        // list.
        server.world().getAsJsonArray("pushtokens").add(token);
        Robolectric.buildActivity(PRTGDroidActivity.class).setup();  // the app runs on the viewer's account
        // The viewer was added last, and the launcher ends up on that account, so the deletion
        // hits the active one.
        assertEquals(viewer.mId, PRTGDroid.getInstance().getAccount().mId);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.listView);
        // Waits for more than two rows, so child 2 exists. The assertions below show that it is
        // the viewer's row.
        Harness.waitFor(() -> list.getChildCount() > 2);
        list.getChildAt(2).performLongClick();
        // Item 0 of the row's long-click dialog. The following checks show that it deleted the
        // account.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Harness.runServices();

        // The push token was removed on the server when the active account went away.
        assertEquals(0, server.world().getAsJsonArray("pushtokens").size());
        assertEquals(admin.mId, PRTGDroid.getInstance().getAccount().mId);
        try (Cursor c = accounts()) {
            assertEquals(1, c.getCount());
        }
        // The settings list refreshes asynchronously, so the test waits for the viewer's row to
        // disappear before checking the admin row.
        Harness.waitFor(() -> !Harness.screenText(settings).contains("viewer@stand-in"));
        assertTrue(Harness.screenText(settings).contains("admin@stand-in"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The port is typed into an EditText, so it is passed as text.
     */
    private String port() {
        return String.valueOf(server.port());
    }

    /**
     * An intent without extras opens the editor for a new account.
     */
    private static Intent newAccount() {
        return new Intent(app(), AccountSettingsActivity.class);
    }

    private static String message() {
        // Reads the message of the most recent alert dialog, so callers must run this after the
        // dialog they mean has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the settings screen and clicks a row of its list; returns the activity it starts. */
    private static Intent fromSettings(int row) {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ListView list = settings.get().findViewById(R.id.listView);
        Harness.waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Settings is paused while the started screen covers it, as the real lifecycle would have
        // it.
        settings.pause();
        return shadowOf(settings.get()).getNextStartedActivity();
    }

    /** Opens AccountSettingsActivity with the intent, types the fields given and saves through the menu. */
    private AccountSettingsActivity type(Intent intent, String name, String host, String port, int protocol, String user, String password) {
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get();
        // A null argument or a negative protocol skips that field, keeping what the editor loaded.
        // Every other value replaces the field's text or selection.
        if (name != null) ((EditText) activity.findViewById(R.id.accountNameEditText)).setText(name);
        if (host != null) ((EditText) activity.findViewById(R.id.serverEditText)).setText(host);
        if (protocol >= 0) ((Spinner) activity.findViewById(R.id.protocolSpinner)).setSelection(protocol);
        // Idles after the protocol selection so its posted selection callback runs first. The port
        // typed next then stands over anything that callback sets.
        shadowOf(Looper.getMainLooper()).idle();
        if (port != null) ((EditText) activity.findViewById(R.id.portEditText)).setText(port);
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        // Only taps save. Callers must run the started service themselves, through
        // Harness.runServices() or verify().
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        return activity;
    }

    /**
     * Runs the verification the save started on a worker thread, as the system runs an IntentService
     * (the trust manager blocks it while it asks), answering each certificate question with the button.
     */
    private static int verify(int button) {
        // Takes the verification intent that the save queued. The service is created but not
        // started, and onHandleIntent is called directly.
        Intent work = shadowOf(app()).getNextStartedService();
        AccountVerificationService service = Robolectric.buildService(AccountVerificationService.class, work).create().get();
        // The call runs off the main thread because the trust manager blocks it until the dialog
        // is answered on the main thread.
        Thread worker = new Thread(() -> service.onHandleIntent(work));
        worker.start();
        int asked = 0;
        while (worker.isAlive()) {
            // Wakes when the worker ends or when it has queued an activity, which must be a trust
            // question.
            Harness.waitFor(() -> !worker.isAlive() || shadowOf(app()).peekNextStartedActivity() != null);
            Intent ask = shadowOf(app()).getNextStartedActivity();
            // A null intent means the wait ended because the worker finished, and the loop
            // condition then exits.
            if (ask == null) continue;
            assertEquals(SSLTrustDialog.class.getName(), ask.getComponent().getClassName());
            Robolectric.buildActivity(SSLTrustDialog.class, ask).setup();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            asked++;
        }
        // Runs whatever the worker posted to the main looper before the callers check the editor
        // or the dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        // The count of questions answered, for example 1 for a single declined certificate and 0
        // once the certificate is trusted.
        return asked;
    }

    private static Cursor accounts() {
        // Queries every account row. Callers close the cursor with try-with-resources.
        return app().getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, null, null, null, null);
    }
}
