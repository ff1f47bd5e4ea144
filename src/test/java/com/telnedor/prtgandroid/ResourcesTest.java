/*
 * Inflates every layout the app itself defines inside an app activity, and loads each raw status
 * graphic as an SVG. A failure names the resource that caused it. Both tests first build a
 * Robolectric activity, because inflation and resource loading need a themed context; the first
 * test needs the app's BaseActivity because the app's fragments rely on it.
 */
package com.telnedor.prtgandroid;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.caverock.androidsvg.SVG;
import com.telnedor.prtgandroid.activities.BaseActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @After
    public void tearDown() {
        Harness.reset();
    }

    /** An app activity (its fragments need the app's BaseActivity) with nothing of its own. */
    public static class Host extends BaseActivity {}

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Field layout : R.layout.class.getFields()) {
            // R.layout also lists the libraries' layouts, so only names with a file under
            // src/main/res/layout are inflated; this relies on the tests running from the module's
            // root directory.
            if (!new File("src/main/res/layout/" + layout.getName() + ".xml").exists()) continue; // a library's
            try {
                // Each layout gets a fresh FrameLayout parent, so layout-param attributes resolve
                // and the inflated views do not pile up in one parent.
                inflater.inflate(layout.getInt(null), new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                // Wrapping the exception adds the layout's name, which the inflater's own message
                // may not give.
                throw new AssertionError("layout " + layout.getName(), e);
            }
        }
    }

    @Test
    public void theRawStatusGraphicsAreSvgs() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        for (Field raw : R.raw.class.getFields()) {
            // Only raw resources whose names start with icon_ or contain graphic are checked;
            // anything else in res/raw is passed over.
            if (!raw.getName().startsWith("icon_") && !raw.getName().contains("graphic")) continue;
            SVG svg = SVG.getFromResource(activity, raw.getInt(null));
            assertTrue(raw.getName(), svg.getDocumentWidth() > 0 && svg.renderToPicture().getWidth() > 0);
        }
    }
}
