/*
 * Starts the launcher as admin on a MonitoringServer before each test, then opens the drawer's
 * About and Feedback entries through Harness.drawer. About is a DialogFragment under the tag
 * dialog, read through about(). Its logo, licences button and game-of-life button each start an
 * activity, which Screens.started takes from the launcher's record and, where the test goes on,
 * builds with Robolectric. The game-of-life test shifts the default time zone so that the dialog's
 * calendar falls on chosen days, and teardown restores the zone before stopping the server and
 * clearing the shared singletons.
 */
package com.telnedor.prtgandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.Screens;
import com.telnedor.prtgandroid.seriousbusiness.GamesTest;
import com.telnedor.prtgandroid.seriousbusiness.PingActivity;
import com.telnedor.prtgandroid.seriousbusiness.PingView;
import com.telnedor.prtgandroid.seriousbusiness.Surfaces;
import com.telnedor.prtgandroid.seriousbusiness.gameoflife.GameOfLifeActivity;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MonitoringServer;

/** The drawer's About (version, logo taps to the ping game, licences, the game of life on its days) and Feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Surfaces.class)
public class AboutAndFeedbackTest {
    /**
     * Saved before any test can shift the default zone, so that teardown puts back exactly the
     * zone the host started with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MonitoringServer server;
    private PRTGDroidActivity main;

    @Before
    public void setUp() {
        server = Harness.server();
        main = Screens.start(server, "admin");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        server.stop();
        Harness.reset();
    }

    private DialogFragment about() {
        // Null once the dialog has been dismissed, which the licences test relies on.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private View openAbout() {
        Harness.drawer(main, R.id.navdrawer_about);
        // Harness.drawer has already run the entry's posted action; this idle lets the dialog
        // fragment attach, so its view exists when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return about().getView();
    }

    @Test
    public void aboutShowsTheVersionAndTheLogosFourthTapStartsPing() {
        View view = openAbout();
        assertEquals("23.1.0", ((TextView) view.findViewById(R.id.versionTextView)).getText().toString());
        // The first three taps only show counting toasts, so no PingActivity may have been started
        // before the fourth tap.
        for (String count : new String[]{"One", "Two", "Three"}) {
            view.findViewById(R.id.logo).performClick();
            assertEquals(count, ShadowToast.getTextOfLatestToast());
        }
        assertNull(Screens.started(main, PingActivity.class));
        view.findViewById(R.id.logo).performClick();
        assertEquals("Ping!", ShadowToast.getTextOfLatestToast());

        // the game: the player drags the paddle to the top, the ball passes it and the computer scores
        PingView ping = GamesTest.ping(Robolectric.buildActivity(PingActivity.class, Screens.started(main, PingActivity.class)).setup().get());
        // The player's drag moves the paddle away, so the ball can pass it.
        GamesTest.drag(ping, 300, 100);
        // Play stops at the first frame whose fifth drawn entry is that path; the first two
        // entries of that frame are then compared.
        List<String> frame = GamesTest.play(ping, f -> f.get(4).equals("path 600 40 600 80"));
        assertEquals(List.of("rect 393 233 408 248", "rect 2 1 27 86"), frame.subList(0, 2));
    }

    private String raw(int id) throws IOException {
        // Decoded with the platform's default charset, and later compared whole with the text that
        // the list shows.
        return new String(main.getResources().openRawResource(id).readAllBytes());
    }

    @Test
    public void theLicencesListTheLibrariesWithTheirLicenceTexts() throws IOException {
        openAbout().findViewById(R.id.licensesButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the licences button also dismisses About, so the fragment is gone once the
        // looper has run.
        assertNull(about());
        LicensesActivity licences = Robolectric.buildActivity(LicensesActivity.class, Screens.started(main, LicensesActivity.class)).setup().get();
        ExpandableListView list = licences.findViewById(R.id.expandableListView);
        List<String> rows = new ArrayList<>();
        // Each group is expanded on its own while the groups before it are collapsed, so the group
        // sits at child index group and its one text at group + 1; for group 4 the children are
        // groups 0 to 3, then group 4 at index 4 and its text at index 5.
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            list.expandGroup(group);
            // A height of 100000 pixels lets one layout pass bind even the longest expanded
            // licence text.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 100000);
            // Group 4 is compared with the BSD text, group 7 with the MIT text and every other
            // group with the Apache 2 text; a row ends in true only when the shown text equals
            // that raw resource.
            rows.add(Screens.text(list.getChildAt(group)) + "|" + Screens.text(list.getChildAt(group + 1)).equals(
                    raw(group == 4 ? R.raw.license_bsd : group == 7 ? R.raw.license_mit : R.raw.license_apache_2)));
            list.collapseGroup(group);
        }
        assertEquals(List.of("androidsvg|(C) Paul LeBeau, Cave Rock Software Ltd|true", "butterknife|(C) Jake Wharton|true",
                "CWAC-WakefulIntentService|(C) CommonsWare, LLC|true", "disklrucache|(C) Jake Wharton, (C) The Android Open Source Project|true",
                "dnsjava|(C) Brian Wellington|true", "eventbus|(C) Markus Junginger|true", "gson|(C) Google Inc|true",
                "jsoup|(C) Jonathan Hedley|true", "smoothprogressbar|(C) Antoine Merle|true", "stickylistheaders|(C) Emil Sj\u00f6lander|true",
                "transitionsbackport|(C) St\u00e9phane Gu\u00e9rin|true"), rows);
    }

    /**
     * Makes the calendar the dialog reads (the host's clock in the default time zone) show this day now, by the zone's
     * offset; false when the day lies beyond the reach of an offset (about 24 days).
     */
    private static boolean on(LocalDate day) {
        // The offset is noon UTC of the target day minus now; at 10:00 UTC on the day before, it
        // is 26 hours, or 93,600,000 ms, so local time becomes noon on the target day.
        long offset = day.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() - Instant.now().toEpochMilli();
        // SimpleTimeZone takes an int offset, and Integer.MAX_VALUE milliseconds is about 24.8
        // days, so a larger offset could not be cast without overflowing.
        if (Math.abs(offset) > Integer.MAX_VALUE) return false;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "shifted"));
        return true;
    }

    private int golButton() {
        // Reads the button's visibility, then dismisses About and idles, so that the next
        // openAbout builds a fresh dialog that reads the calendar again.
        int visibility = openAbout().findViewById(R.id.golButton).getVisibility();
        about().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return visibility;
    }

    @Test
    public void theGameOfLifeEntryShowsOnTheDaysTheDialogNames() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // the 10th of a month is never one of them
        LocalDate tenth = today.withDayOfMonth(10);
        // Takes this month's 10th unless it lies more than 15 days back, in which case it takes
        // next month's; either way the day stays within about half a month of today, well inside
        // an offset's reach.
        assertTrue(on(tenth.isBefore(today.minusDays(15)) ? tenth.plusMonths(1) : tenth));
        assertEquals(View.GONE, golButton());

        List<LocalDate> named = new ArrayList<>();
        // The named days are collected for last, this and next year, so that a day just across the
        // turn of the year is still found.
        for (int y = today.getYear() - 1; y <= today.getYear() + 1; y++)
            named.addAll(List.of(LocalDate.of(y, 1, 1), LocalDate.of(y, 4, 1), LocalDate.of(y, 5, 21), LocalDate.ofYearDay(y, 256),
                    LocalDate.of(y, 7, 31).with(TemporalAdjusters.previousOrSame(DayOfWeek.FRIDAY)), LocalDate.of(y, 12, 26)));
        LocalDate shown = null;
        for (LocalDate day : named)
            if (Math.abs(day.toEpochDay() - today.toEpochDay()) < 23 && on(day)) {
                assertEquals(day.toString(), View.VISIBLE, golButton());
                assertTrue(on(day.minusDays(1)));
                assertEquals(day.minusDays(1).toString(), View.GONE, golButton());
                shown = day;
            }
        if (shown == null) return; // no named day within a time zone's reach of the host's date (the host's clock rules)
        // Moves the clock back to the last day found, because the loop's last step left it on the
        // day before.
        on(shown);
        openAbout().findViewById(R.id.golButton).performClick();
        assertEquals(GameOfLifeActivity.class.getName(), Screens.started(main, GameOfLifeActivity.class).getComponent().getClassName());
    }

    @Test
    public void feedbackSendsTheMessageWithTheDeviceDetailsByMail() {
        Harness.drawer(main, R.id.navdrawer_feedback);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.messageEditText)).setText("Graphs load slowly");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser;
        // The record may hold permission requests started before the chooser; they are skipped
        // until the chooser is reached.
        do chooser = shadowOf(main).getNextStartedActivity(); while (chooser.getAction().endsWith("REQUEST_PERMISSIONS"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri to = mail.getData();
        assertEquals("mailto", to.getScheme());
        // The recipient and subject come before the body in the mailto part; only their start is
        // checked, so the subject text is free to change.
        assertTrue(to.getSchemeSpecificPart(), to.getSchemeSpecificPart().startsWith("support@vendor.example?subject="));
        // The body is the typed message, then a separator line, the app version, the device model,
        // the Android release, the version from the server's world and the simple class name of
        // the screen that was active when sending.
        assertTrue(to.getSchemeSpecificPart().endsWith("&body=Graphs load slowly\n\n\n---------\nApp Version: 23.1.0\nDevice: "
                + android.os.Build.MODEL + "\nAndroid Version: " + android.os.Build.VERSION.RELEASE + "\nServer Version: "
                + server.world().getAsJsonObject("server").get("version").getAsString() + "\nSending from: "
                + Screens.active().getClass().getSimpleName()));
    }
}
