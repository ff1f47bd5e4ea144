/*
 * Shared base for settings screens. It adds slide transitions, closes on the toolbar home button,
 * caps the font scale, commits boolean toggles, and schedules or cancels the AlertAlarm alarm
 * based on the stored notification switches. It also handles ringtone-picker results for three
 * request codes, storing each chosen sound's title and URI under that code's own key pair.
 * Subclasses react to those writes through a preference listener.
 */
package com.telnedor.prtgandroid.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.AlertAlarm;

public abstract class BaseSettingsSubActivity extends AppCompatActivity {
    /**
     * Request codes for the ringtone picker; onActivityResult maps each one to its own title and
     * URI keys.
     */
    public static final int ALARM_RINGTONE_REQUEST_CODE = 4;
    public static final int TICKET_RINGTONE_REQUEST_CODE = 5;
    public static final int CLOUD_RINGTONE_REQUEST_CODE = 6;
    public static final int COMMAND_LAUNCH_ACCOUNT_SETTINGS = 1;
    public static final int ACCOUNT_EDIT_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content-transitions feature has to be requested before any content is set, which is
        // why it comes before super.onCreate.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        getWindow().setEnterTransition(new Slide());
        getWindow().setExitTransition(new Slide());

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes and commits one boolean under the given key, such as notify or a row's settingsName.
     */
    public void commitToggle(String id, boolean value) {
        SettingsWrapper.Editor.newEditor(this).writeBoolean(id, value).commit();
    }

    public void adjustFontScale(Configuration configuration) {
        // Scales above 1.0 are clamped: a user scale of 1.3 becomes 1.0, so scaledDensity equals
        // density and text renders at default size.
        if (configuration.fontScale > 1.0f) {
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();

            d.getMetrics(metrics);

            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    public void cancelAlarm() {
        AlertAlarm.cancelAlarm(this);
    }

    public void setAlarmIfNecessary() {
        SettingsWrapper settings = new SettingsWrapper(this);

        // Either alert switch keeps the alarm; it is cancelled only when both notify and
        // ticket_notifications are off.
        if (settings.getBoolean("notify", false) ||
            settings.getBoolean("ticket_notifications", false)) {
            // set or update alarm
            long millis = settings.getUpdateMillis();

            // The update interval from settings is passed as both timing arguments.
            AlertAlarm.setAlarm(this, millis, millis);
        } else {
            cancelAlarm();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled pickers and other request codes are ignored, so the stored sound stays as it
        // was.
        boolean validRequest = resultCode == RESULT_OK &&
                               (requestCode == BaseSettingsSubActivity.ALARM_RINGTONE_REQUEST_CODE ||
                                requestCode == BaseSettingsSubActivity.TICKET_RINGTONE_REQUEST_CODE ||
                                requestCode == BaseSettingsSubActivity.CLOUD_RINGTONE_REQUEST_CODE);

        if (validRequest) {
            String titleKey = "";
            String uriKey = "";

            if (requestCode == BaseSettingsSubActivity.ALARM_RINGTONE_REQUEST_CODE) {
                titleKey = "notification_ringtone_title";
                uriKey = "notification_ringtone_uri";
            } else if (requestCode == BaseSettingsSubActivity.TICKET_RINGTONE_REQUEST_CODE) {
                titleKey = "ticket_notification_ringtone_title";
                uriKey = "ticket_notification_ringtone_uri";
            } else if (requestCode == BaseSettingsSubActivity.CLOUD_RINGTONE_REQUEST_CODE) {
                titleKey = "cloud_notifications_ringtone_title";
                uriKey = "cloud_notifications_ringtone_uri";
            }

            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            SettingsWrapper.Editor editor = SettingsWrapper.Editor.newEditor(this);

            // A null picked URI means silence was chosen, so both keys are removed and readers
            // fall back to their defaults.
            if (null != uri) {
                Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                String pickedUri = uri.toString();

                editor.writeString(titleKey, ringtone.getTitle(this));
                editor.writeString(uriKey, pickedUri);
            }
            else
            {
                // uri is null: no sound
                editor.remove(uriKey)
                        .remove(titleKey);
            }

            // Both keys go out in one commit, so preference listeners run only after the title and
            // the URI are both in place.
            editor.commit();
        }
    }
}
