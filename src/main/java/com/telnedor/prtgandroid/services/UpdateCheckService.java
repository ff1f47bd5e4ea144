/*
 * Checks whether a newer app version is published, once per intent. When the fetched version
 * string differs from the last one seen and is newer than the hard-coded current version, it posts
 * an AppUpdateAvailableEvent on the default EventBus. The fetched string is stored, so the same
 * version triggers at most one event.
 */
package com.telnedor.prtgandroid.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.format.Time;

import com.telnedor.prtgandroid.events.AppUpdateAvailableEvent;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;
import com.telnedor.prtgandroid.wrappers.VersionedFeatures;

import de.greenrobot.event.EventBus;

public class UpdateCheckService extends IntentService
{
    /**
     * No-argument constructor that the system uses to create the service; it names the worker
     * thread.
     */
    public UpdateCheckService()
    {
        this("UpdateCheckService");
    }

    public UpdateCheckService(String name)
    {
        super(name);
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        Time time = new Time();
        time.setToNow();

        SettingsWrapper.Editor editor = SettingsWrapper.Editor.newEditor(getApplicationContext());
        // The check time is committed before the network request, so it is recorded even when the
        // fetch fails.
        editor.writeLong("last_update_check", time.toMillis(false)).commit();

        try
        {
            String latestversion = NetworkWrapper.fetch("http://updatecheck.example/data/prtg_android.php", 1);

            // Compared by exact string equality; the empty default means no version has been seen
            // yet.
            String previous = SettingsWrapper.getString(getApplicationContext(), "last_mdm_update_check_version", "");

            if (latestversion.equals(previous))
            {
                // already notified about update
                return;
            }
            else
            {
                editor = SettingsWrapper.Editor.newEditor(getApplicationContext());
                // Stored before the version comparison, so an older or equal version is also
                // remembered and is not compared again.
                editor.writeString("last_mdm_update_check_version", latestversion).commit();

                if (VersionedFeatures.needToUpdate("23.1.0", latestversion))
                {
                    // new update is available!
                    EventBus.getDefault().post(new AppUpdateAvailableEvent(latestversion));
                }
            }
        }
        catch (Exception ignore)
        {
        }
    }
}
