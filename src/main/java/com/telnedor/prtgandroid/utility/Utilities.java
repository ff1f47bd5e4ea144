/*
 * Gathers static helpers used across the app. They convert Delphi day-based times to Unix
 * milliseconds, URL-encode and HTML-decode text, strip credential parameters from URLs, and check
 * server names typed by the user. They also pick and apply the display language, report
 * connectivity and Doze state, send analytics screen hits and post a connection-failure
 * notification. There is no shared state. showConnectionFailureNotificationIfNecessary builds on
 * isOnline and isDozingAndNotWhitelisted, and setLanguage builds on getDefaultLanguage.
 */
package com.telnedor.prtgandroid.utility;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.SpannedString;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.services.AlertService;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Utilities {
    /**
     * Offset in days between Delphi time and Unix time.
     */
    private static final double DELPHI_UNIXTIME_OFFSET = 25569D;
    private static final int SECONDS_IN_DAY = 86400;

    /**
     * Deletes files depth first, then removes the directory once it is empty. If the argument
     * isn't a directory, nothing happens.
     */
    public static void deleteDirectory(File dir) {
        if (!dir.isDirectory()) return;

        String[] children = dir.list();
        for (String child : children) {
            File childFile = new File(dir, child);
            if (childFile.isDirectory()) {
                deleteDirectory(childFile);
            } else {
                childFile.delete();
            }
        }

        dir.delete();
    }

    /**
     * Converts a Delphi time to a Unix timestamp (i.e., number of milliseconds since
     * 1/1/1970 at 0:00)
     *
     * @param delphiTime The Delphi time.
     * @return The Unix timestamp.
     */
    public static long delphiTimeToUnixTime(double delphiTime) {
        // Subtracts the day offset and scales days to seconds, rounding to whole seconds before
        // the millisecond step. For example, 25570.5 gives 1.5 days, which is 129600 s and so
        // 129600000 ms.
        long unixTime = (long) Math.round((delphiTime - DELPHI_UNIXTIME_OFFSET) * (double) SECONDS_IN_DAY);
        return unixTime * 1000L;
    }

    public static String encode(String str) {
        // Null gives an empty string, so callers can append the result into a query without a
        // check.
        if (str == null) return "";

        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // this won't happen
        }

        // Reached only if the encoding is refused, and then the raw string is returned unencoded.
        return str;
    }

    /**
     * Takes a String with HTML as a parameter, parses it and returns a Spanned text that can be assigned to a TextView.
     */
    public static Spanned fromHtml(String html) {
        if (html == null) {
            return new SpannedString("");
        }

        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Falls back to 1 when the package info can't be read.
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * A saved display_language preference wins. Otherwise the device language is used if it is
     * listed in language_choice_values, and "en" is the fallback. For example, an unset preference
     * with a device language of "fr" returns "fr" only if "fr" is in that array.
     */
    public static String getDefaultLanguage(Context context) {
        String prefsLang = SettingsWrapper.getString(context, "display_language", "");

        if (prefsLang.isEmpty()) {
            String lang = Locale.getDefault().getLanguage();
            String[] langArray = context.getResources().getStringArray(R.array.language_choice_values);

            for (String code : langArray) {
                if (code.equals(lang)) {
                    return code;
                }
            }

            prefsLang = "en";
        }

        return prefsLang;
    }

    public static File getIconDirectory(Context context, long accountId) {
        return new File(context.getFilesDir(), "/deviceicons/" + accountId);
    }

    @TargetApi(23)
    public static boolean isDozingAndNotWhitelisted(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True only while the device is in Doze idle mode and the app is not exempt from battery
        // optimizations.
        return pm.isDeviceIdleMode() && !pm.isIgnoringBatteryOptimizations(context.getApplicationContext().getPackageName());
    }

    /**
     * Null, empty and whitespace-only strings all count as empty. For example, "  \t" returns
     * true.
     */
    public static boolean isEmpty(String s) {
        if (s == null) return true;
        if (s.length() == 0) return true;

        final int length = s.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(s.codePointAt(i))) {
                return false;
            }
        }

        return true;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();
        // Any single connected network makes the device count as online.
        for (NetworkInfo networkInfo1 : networkInfo) if (networkInfo1.isConnected()) return true;
        return false;
    }

    /**
     * Unescapes the basic XML entities in the String that is passed in parameter and returns it.
     *
     * @param str The string.
     * @return The original String unescaped.
     */
    public static String removeXml(String str) {
        // &amp; is replaced last so that an escaped entity is unescaped only once. For example,
        // "&amp;lt;" becomes "&lt;" and not "<".
        return str.replaceAll("&apos;", "'")
                .replaceAll("&quot;", "\"")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&amp;", "&");
    }

    /**
     * Returns the URL without its credential query parameters (username, password, passhash).
     */
    public static String sanitizeUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        // The query is cleared first, and only the allowed parameters are added back, keeping
        // every value of a repeated name. For example, "?id=5&username=a&passhash=b" becomes
        // "?id=5".
        builder.encodedQuery("");

        Set<String> names = uri.getQueryParameterNames();
        for (String name : names) {
            if (name.equals("username") || name.equals("password") || name.equals("passhash")) continue;
            List<String> values = uri.getQueryParameters(name);
            for (String value : values) {
                builder.appendQueryParameter(name, value);
            }
        }

        return builder.toString();
    }

    public static void sendAnalyticScreen(String screenName) {
        try {
            // Any failure here, including a missing app instance or tracker, is swallowed, so
            // analytics can never break the calling screen.
            PRTGDroid app = PRTGDroid.getInstance();

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
            analytics.getLogger().setLogLevel(0);

            Tracker tracker = app.getTracker();
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            // Do nothing.
        }
    }

    public static void setLanguage(Context context) {
        String lang = getDefaultLanguage(context);
        // Sets both the JVM default locale and the resources configuration, so strings loaded from
        // this context afterwards use the chosen language.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void showConnectionFailureNotificationIfNecessary(Context context, int notificationId, String detailedError) {
        // Nothing is posted while offline, or on API 23 and up while the device dozes without a
        // battery-optimization exemption.
        if (!isOnline(context)) return;

        int osVersion = Build.VERSION.SDK_INT;
        if (osVersion >= 23 && isDozingAndNotWhitelisted(context)) {
            return;
        }

        // Notification channels exist only from API 26, so older versions get an empty channel id.
        String channelId = osVersion >= 26 ? context.getString(R.string.notification_channel_app) : "";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.alert_connection_failure))
                .setContentText(context.getString(R.string.alert_connection_failure_text, detailedError));
        // Reposting under the same id replaces the existing notification, and setOnlyAlertOnce
        // keeps those updates silent.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.notification_icon);

        // The caller's id is shifted by AlertService's start value, so one caller id always maps
        // to one notification slot.
        int finalNotificationId = notificationId + AlertService.CONNECTION_FAILURE_ID_START;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(finalNotificationId, mBuilder.getNotification());
    }

    /**
     * Verifies the server name and returns null if the server name is valid. Otherwise, it returns an error message.
     *
     * @param serverUrl The server name, as typed by the user.
     * @return null if valid, an error message otherwise.
     */
    public static String verifyServerName(Context context, String serverUrl) {
        if (Utilities.isEmpty(serverUrl)) {
            return context.getString(R.string.account_settings_server_error);
        }

        // A bare host name is expected, so a scheme prefix is rejected.
        if (serverUrl.startsWith("http:") || serverUrl.startsWith("https:")) {
            return context.getString(R.string.account_settings_server_error_invalid_hostname);
        }

        if (serverUrl.indexOf(' ') != -1) {
            return context.getString(R.string.account_settings_server_error_invalid_hostname);
        }

        try {
            // A scheme is added only so java.net.URL can parse the name. For example, "host:8080"
            // yields the port error, and "user@host" yields the user-info error.
            URL url = new URL("http://" + serverUrl);
            if (url.getUserInfo() != null) {
                return context.getString(R.string.account_settings_server_error_do_not_add_userinfo);
            }

            if (url.getPort() != -1) {
                return context.getString(R.string.account_settings_server_error_do_not_add_port);
            }
        } catch (Exception e) {
            return context.getString(R.string.account_settings_server_error_invalid_hostname);
        }

        // Null means the name passed every check.
        return null;
    }
}
