/*
 * Reads and writes the app's settings file, which is opened in private mode under
 * SettingsKeys.SETTINGS_NAME. Static getters open the file from a Context on every call. An
 * instance opens it once at construction and offers the same getters without a Context. Both
 * routes share the private interval helpers, which turn a stored count and unit code into
 * milliseconds. Writes go through the nested Editor, whose put calls chain and take effect only
 * when commit is called.
 */
package com.telnedor.prtgandroid.settings;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("unused")
public class SettingsWrapper
{

    private SharedPreferences mSharedPreferences;

    public SettingsWrapper(Context context)
    {
        mSharedPreferences = getSharedPrefs(context);
    }

    public static boolean getBoolean(Context context, String settingName, boolean standard)
    {
        return getSharedPrefs(context).getBoolean(settingName, standard);
    }

    /**
     * A missing key returns -1, so a missing key can't be told apart from a stored -1. getLong
     * behaves the same way.
     */
    public static int getInt(Context context, String settingName)
    {
        return getSharedPrefs(context).getInt(settingName, -1);
    }

    public static int getInt(Context context, String settingName, int defaultValue)
    {
        return getSharedPrefs(context).getInt(settingName, defaultValue);
    }

    public static long getLong(Context context, String settingName)
    {
        return getSharedPrefs(context).getLong(settingName, -1);
    }

    /**
     * Within a process, Context.getSharedPreferences returns the same instance for the same name,
     * so calling this on every static read doesn't create separate copies.
     */
    public static SharedPreferences getSharedPrefs(Context context)
    {
        return context.getSharedPreferences(SettingsKeys.SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String settingName)
    {
        // A missing key yields the empty string instead of null.
        return getString(context, settingName, "");
    }

    public static String getString(Context context, String settingName, String defaultValue)
    {
        SharedPreferences sharedPrefs = getSharedPrefs(context);
        return sharedPrefs.getString(settingName, defaultValue);
    }

    public static long getUpdateMillis(Context context)
    {
        SharedPreferences sharedPrefs = getSharedPrefs(context);
        return getUpdateMillis(sharedPrefs);
    }

    /**
     * With the defaults, there is no millis entry (-1), the count is 30 and the type is 1
     * (minutes). The first check multiplies to 1800 seconds, the second is skipped, and the result
     * is 1,800,000 ms. With count 2 and type 2, the result is 2*60*60 = 7200 s, or 7,200,000 ms.
     * With type 0 the count is already in seconds.
     */
    private static long getUpdateMillis(SharedPreferences sharedPrefs)
    {
        // Any stored millisecond value other than -1 bypasses the count and unit entirely.
        long updateIntervalInMillis = sharedPrefs.getLong(SettingsKeys.UPDATE_INTERVAL_IN_MILLIS, -1);
        if (updateIntervalInMillis != -1)
        {
            return updateIntervalInMillis;
        }
        // The count is widened to long before multiplying. Even Integer.MAX_VALUE hours, about
        // 7.7e15 ms, fits without overflow.
        long updateInterval = sharedPrefs.getInt(SettingsKeys.UPDATE_INTERVAL, 30);
        int updateIntervalType = sharedPrefs.getInt(SettingsKeys.UPDATE_INTERVAL_TYPE, SettingsKeys.INTERVAL_TYPE_MINUTES);

        if (updateIntervalType != SettingsKeys.INTERVAL_TYPE_SECONDS)
            updateInterval *= 60;
        if (updateIntervalType > SettingsKeys.INTERVAL_TYPE_MINUTES)
            updateInterval *= 60;

        // updateInterval is in seconds now
        // and we want millis
        return updateInterval * 1000;
    }

    public static long getWidgetUpdateMillis(Context context)
    {
        SharedPreferences sharedPrefs = getSharedPrefs(context);
        return getWidgetUpdateMillis(sharedPrefs);
    }


    /**
     * This is a separate copy of the same conversion over the widget keys, so a change to the
     * logic affects only one path unless it is made in both.
     */
    private static long getWidgetUpdateMillis(SharedPreferences sharedPrefs)
    {
        long updateIntervalInMillis = sharedPrefs.getLong(SettingsKeys.WIDGET_UPDATE_INTERVAL_IN_MILLIS, -1);
        if (updateIntervalInMillis != -1)
        {
            return updateIntervalInMillis;
        }

        long updateInterval = sharedPrefs.getInt(SettingsKeys.WIDGET_UPDATE_INTERVAL, 30);
        int updateIntervalType = sharedPrefs.getInt(SettingsKeys.WIDGET_UPDATE_TYPE, SettingsKeys.INTERVAL_TYPE_MINUTES);

        if (updateIntervalType != SettingsKeys.INTERVAL_TYPE_SECONDS)
            updateInterval *= 60;
        if (updateIntervalType > SettingsKeys.INTERVAL_TYPE_MINUTES)
            updateInterval *= 60;

        // updateInterval is in seconds now
        // and we want millis
        return updateInterval * 1000;
    }

    public boolean getBoolean(String settingName, boolean standard)
    {
        return mSharedPreferences.getBoolean(settingName, standard);
    }

    public int getInt(String settingName)
    {
        return mSharedPreferences.getInt(settingName, -1);
    }

    public int getInt(String settingName, int defaultValue)
    {
        return mSharedPreferences.getInt(settingName, defaultValue);
    }

    public long getLong(String settingName)
    {
        return mSharedPreferences.getLong(settingName, -1);
    }

    public String getString(String settingName)
    {
        return mSharedPreferences.getString(settingName, "");
    }

    public String getString(String settingName, String defaultValue)
    {
        return mSharedPreferences.getString(settingName, defaultValue);
    }

    public long getUpdateMillis()
    {
        return getUpdateMillis(mSharedPreferences);
    }

    public long getWidgetUpdateMillis()
    {
        return getWidgetUpdateMillis(mSharedPreferences);
    }

    /**
     * Wraps one SharedPreferences.Editor obtained at construction. Writes collected through it
     * reach the preferences only when commit is called.
     */
    public static class Editor
    {
        private SharedPreferences.Editor mEditor;

        public Editor(Context context)
        {
            mEditor = getSharedPrefs(context).edit();
        }

        public static Editor newEditor(Context context)
        {
            return new Editor(context);
        }

        /**
         * This calls apply, not the platform's commit. Changes reach the in-memory preferences at
         * once and are written to disk asynchronously, and no success result is returned.
         */
        public void commit()
        {
            mEditor.apply();
        }

        public Editor remove(String key)
        {
            mEditor.remove(key);
            return this;
        }

        /**
         * The value is a boxed Boolean, so passing null throws NullPointerException when it is
         * unboxed for putBoolean.
         */
        public Editor writeBoolean(String key, Boolean value)
        {
            mEditor.putBoolean(key, value);
            return this;
        }

        public Editor writeInt(String key, int value)
        {
            mEditor.putInt(key, value);
            return this;
        }

        public Editor writeLong(String key, long value)
        {
            mEditor.putLong(key, value);
            return this;
        }

        public Editor writeString(String key, String value)
        {
            mEditor.putString(key, value);
            return this;
        }
    }
}
