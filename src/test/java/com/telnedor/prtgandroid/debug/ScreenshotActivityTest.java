/*
 * Builds ScreenshotActivity with no server or account and checks the fixed toolbar title and
 * subtitle, the four status counts and the two menu items it shows.
 */
package com.telnedor.prtgandroid.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotActivityTest {
    @After
    public void tearDown() {
        Harness.reset();
    }

    @Test
    public void theScreenshotScreenShowsItsFixedTitleStatusAndMenu() {
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Title and subtitle are compared as one list, so a failure shows both values.
        assertEquals(List.of("Mobile", "Admin"), List.of(toolbar.getTitle().toString(), toolbar.getSubtitle().toString()));
        int[] counts = {R.id.downTextView, R.id.warningTextView, R.id.pausedTextView, R.id.upTextView};
        String[] shown = new String[4];
        // Read in the order down, warning, paused, up, matching the expected counts below.
        for (int i = 0; i < 4; i++) shown[i] = ((TextView) activity.findViewById(counts[i])).getText().toString();
        assertEquals(List.of("7", "7", "4", "8"), List.of(shown));
        // The menu is read only after idling, so work posted during setup has run by then.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Share", "Search"), List.of(toolbar.getMenu().getItem(0).getTitle().toString(), toolbar.getMenu().getItem(1).getTitle().toString()));
    }
}
