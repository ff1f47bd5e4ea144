/*
 * Robolectric test of the app's uncaught-exception path. It schedules a widget alarm and puts a
 * lambda that records what it receives into the app's stored previous handler. Then a thread
 * throws. The test checks that the crash was passed on once, that the alarm is gone and that a
 * crash-report activity was started. It then opens that activity and presses the dialog's positive
 * button, which must finish it. Harness.reset runs after each test.
 */
package com.telnedor.prtgandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.telnedor.prtgandroid.activities.CrashReportDialogActivity;
import com.telnedor.prtgandroid.wrappers.WidgetAlarm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** A crash: the app's handler cancels the widget alarm, opens the crash report and passes the crash on. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @After
    public void tearDown() {
        Harness.reset();
    }

    @Test
    public void anUncaughtExceptionCancelsTheWidgetAlarmAndOpensTheCrashReport() throws Exception {
        PRTGDroid app = (PRTGDroid) RuntimeEnvironment.getApplication();
        // Exact alarms are allowed on the shadow AlarmManager before WidgetAlarm schedules one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        WidgetAlarm.setAlarm(app, 60000);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // the handler the app took over, which it passes the crash on to: here one that only notes it
        List<Throwable> passedOn = new ArrayList<>();
        // The app keeps the handler it replaced in this private field, so reflection can swap in a
        // recorder and the test can check the hand-off.
        Field previous = PRTGDroid.class.getDeclaredField("uncaughtExceptionHandler");
        previous.setAccessible(true);
        previous.set(app, (Thread.UncaughtExceptionHandler) (t, e) -> passedOn.add(e));

        // a thread dies of an exception: the runtime hands it to the default handler, the app
        assertSame(app, Thread.getDefaultUncaughtExceptionHandler());
        RuntimeException crash = new IllegalStateException("crash");
        // The exception is not caught on this thread, so the runtime gives it to the default
        // handler before the thread ends and join returns.
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        // Comparing with List.of shows this exact exception was passed on exactly once.
        assertEquals(List.of(crash), passedOn);
        assertEquals(0, alarms.getScheduledAlarms().size());
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals("com.telnedor.prtgandroid.action.CRASHREPORTDIALOG", report.getAction());
        // assertEquals on the whole flags value means NEW_TASK is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, report.getFlags());

        CrashReportDialogActivity activity = Robolectric.buildActivity(CrashReportDialogActivity.class, report).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The app stopped", shadowOf(dialog).getTitle().toString());
        assertEquals("The app ran into an error and had to stop. A report has been saved.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper processes what the click posted before the test checks for
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
