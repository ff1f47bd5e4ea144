/*
 * Common base for the app's activities. It delegates the ComponentCache interface to a
 * BackingComponentCache and passes it both the saved-state bundle and the retained
 * non-configuration instance, so cached components outlive activity recreation. It applies the app
 * language before the framework onCreate and offers a helper that caps the font scale at 1.0.
 */
package com.telnedor.prtgandroid.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.telnedor.prtgandroid.framework.BackingComponentCache;
import com.telnedor.prtgandroid.framework.ComponentCache;
import com.telnedor.prtgandroid.utility.Utilities;

public abstract class BaseActivity extends AppCompatActivity implements ComponentCache {

    private BackingComponentCache mComponentCache = new BackingComponentCache();

    /**
     * Limits the font scale to 1.0 and updates the display metrics accordingly.
     */
    public void adjustFontScale(Configuration configuration) {
        // Only scales above 1.0 are changed; smaller scales pass through as they are.
        if (configuration.fontScale > 1.0F) {
            configuration.fontScale = 1.0F;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            // With fontScale forced to 1.0, scaledDensity becomes equal to density, so sp-sized
            // text renders at the same size as dp.
            dm.scaledDensity = configuration.fontScale * dm.density;
            getBaseContext().getResources().updateConfiguration(configuration, dm);
        }
    }

    @Override
    public long generateComponentCacheId() {
        return mComponentCache.generateId();
    }

    @Override
    public <C> C getCachedComponent(long cacheId) {
        return mComponentCache.getComponent(cacheId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cache is restored and the language set before super.onCreate, so anything the
        // framework recreates during that call already sees both.
        mComponentCache.onCreate(savedInstanceState, getLastCustomNonConfigurationInstance());
        Utilities.setLanguage(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return mComponentCache.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mComponentCache.onSaveInstanceState(outState);
    }

    @Override
    public void setCachedComponent(long cacheId, Object cacheComponent) {
        mComponentCache.setComponent(cacheId, cacheComponent);
    }

}
