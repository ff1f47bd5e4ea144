/*
 * Checks that the Application Robolectric builds is the same object PRTGDroid.getInstance returns,
 * that its account, API, network, navigation and cache accessors are all set, and that it creates
 * its notification channels, including the alarms channel.
 */
package com.telnedor.prtgandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PRTGDroidTest {
    @After
    public void tearDown() {
        Harness.reset();
    }

    @Test
    public void theApplicationIsWiredAndCreatesItsChannels() {
        PRTGDroid app = (PRTGDroid) RuntimeEnvironment.getApplication();
        assertSame(app, PRTGDroid.getInstance());
        assertNotNull(app.getAccount());
        assertNotNull(app.getCoreAPI());
        assertNotNull(app.getCoreNetwork());
        assertNotNull(app.getNavigationService());
        assertNotNull(app.getJsonCache());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Exactly four channels are expected, so adding or dropping a channel means changing this
        // count.
        assertEquals(4, manager.getNotificationChannels().size());
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.notification_channel_alarms)));
    }
}
