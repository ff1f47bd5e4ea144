/*
 * Constants naming the keys under which the app's settings live in one private SharedPreferences
 * file, plus small int codes that some settings hold. SettingsWrapper opens the file named by
 * SETTINGS_NAME and looks values up by these strings, and its interval conversion depends on the
 * three INTERVAL_TYPE codes. Only the string values are persisted, so renaming a constant is
 * harmless, but changing a string leaves any value already saved under the old one unreachable.
 */
package com.telnedor.prtgandroid.settings;

@SuppressWarnings({"MissingPermission", "ConstantConditions", "SpellCheckingInspection", "DanglingJavadoc"})
public final class SettingsKeys
{
    // Name passed to Context.getSharedPreferences by SettingsWrapper.getSharedPrefs, so every read
    // and write made through the wrapper goes to this one file.
    public static final String SETTINGS_NAME = "prtg";

    // Unit codes stored under UPDATE_INTERVAL_TYPE and WIDGET_UPDATE_TYPE. The conversion relies
    // on their order: any code other than 0 multiplies the count by 60, and any code above 1
    // multiplies it by another 60, so 2 turns hours into seconds.
    public static final int INTERVAL_TYPE_SECONDS = 0;
    public static final int INTERVAL_TYPE_MINUTES = 1;
    public static final int INTERVAL_TYPE_HOURS = 2;

    // Misc
    public static final String ACTIVE_ACCOUNT = "active_account";

    public static final String CLOUD_NOTIFICATION_TOKEN = "cloud_notification_token";
    public static final String CLOUD_NOTIFICATIONS_APP_VERSION = "cloud_notifications_app_version";

    public static final String DAYDREAM_ACCOUNT = "daydream_account";
    public static final String DAYDREAM_SENSORS = "daydream_sensors";

    public static final String SHOWN_MARSHMALLOW_WHITELIST_WARNING = "shown_marshmallow_whitelist_warning";

    public static final String USER_FOUND_NAVIGATION_DRAWER = "user_found_nav_drawer";

    /**
     * Widgets which are currently in an error state.
     */
    public static final String WIDGETS_IN_ERROR_STATE = "widgets_in_error_state";
    public static final String WIDGET_ERROR_STATE_MESSAGE = "widget_error_state_message";

    // Throwing, and not merely being private, keeps the class from being instantiated even through
    // reflection, since it only holds constants.
    private SettingsKeys()
    {
        throw new AssertionError();
    }

    // Cloud Notifications
    public static final String CLOUD_NOTIFICATIONS_ENABLED = "cloud_notifications";
    public static final String CLOUD_NOTIFICATION_DISPLAY_STRATEGY = "cloud_notification_display_strategy";
    // The two codes for this setting are 0 and 1, so an int stored under the key can tell the two
    // strategies apart.
    public static final int CLOUD_NOTIFICATION_DISPLAY_STRATEGY_FEW = 0;
    public static final int CLOUD_NOTIFICATION_DISPLAY_STRATEGY_MANY = 1;
    public static final String CLOUD_NOTIFICATIONS_BLINK = "cloud_notifications_blink";
    public static final String CLOUD_NOTIFICATIONS_INSISTENT = "cloud_notifications_insistent";
    public static final String CLOUD_NOTIFICATIONS_VIBRATE = "cloud_notifications_vibrate";

    public static final String CLOUD_NOTIFICATIONS_RINGTONE_TITLE = "cloud_notifications_ringtone_title";
    public static final String CLOUD_NOTIFICATIONS_RINGTONE_URI = "cloud_notifications_ringtone_uri";

    // Dashboard stuff
    public static final String DASHBOARD_USE_FULL_SCREEN = "dashboard_use_full_screen";
    public static final String DASHBOARD_INCLUDE_UNUSUALS = "dashboard_include_unusuals";
    public static final String DASHBOARD_INCLUDE_WARNINGS = "dashboard_include_warnings";

    // Misc
    public static final String DISPLAY_LANGUAGE = "display_language";
    // Several stored strings here do not repeat their constant's name, such as last_update_check,
    // news_updated and mac_version. Lookups use only the string, so these must stay as they are
    // for existing saved values to be found.
    public static final String LAST_MDM_UPDATE_CHECK = "last_update_check";
    public static final String LAST_MDM_UPDATE_CHECK_VERSION = "last_mdm_update_check_version";
    public static final String LAST_NEWS_UPDATE = "news_updated";
    public static final String MAC_DB_VERSION = "mac_version";
    // The count is read as an int that defaults to 30 and is combined with UPDATE_INTERVAL_TYPE. A
    // long other than -1 stored under UPDATE_INTERVAL_IN_MILLIS overrides both.
    public static final String UPDATE_INTERVAL = "update_interval";
    public static final String UPDATE_INTERVAL_IN_MILLIS = "update_interval_in_millis";
    public static final String UPDATE_INTERVAL_TYPE = "update_interval_type";
    // These are the widget counterparts of the three keys above and are converted the same way by
    // getWidgetUpdateMillis. The type key's stored string ends in interval_type even though the
    // constant is named WIDGET_UPDATE_TYPE.
    public static final String WIDGET_UPDATE_INTERVAL = "widget_update_interval";
    public static final String WIDGET_UPDATE_INTERVAL_IN_MILLIS = "widget_update_interval_in_millis";
    public static final String WIDGET_UPDATE_TYPE = "widget_update_interval_type";

    // Notification
    public static final String NOTIFICATION_THRESHOLD = "notification_threshold";
    public static final int NOTIFICATION_THRESHOLD_ALARM_COUNT = 0;
    public static final int NOTIFICATION_THRESHOLD_NEW_ALARMS = 1;

    public static final String NOTIFICATION_PRIORITY_ENABLED = "notification_priority_enabled";
    public static final String NOTIFICATION_PRIORITY_THRESHOLD = "notification_priority_threshold";

    // Notification advanced
    public static final String NOTIFY = "notify"; // Enable/Disable
    public static final String LOAD_GRAPHS = "automatically_load_graphs";
    public static final String SHOW_ACCOUNTS_REMOVED_DIALOG = "show_accounts_removed_dialog";
    public static final String PREVENT_PHONE_FROM_SLEEPING = "prevent_phone_from_sleeping";
    public static final String RINGTONE_TITLE = "notification_ringtone_title";
    public static final String RINGTONE_URI = "notification_ringtone_uri";
    public static final String DISABLE_NOTIFICATIONS_WHEN_BATTERY_IS_LOW = "disable_when_battery_low";
    public static final String INCLUDE_WARNINGS = "include_warnings";
    public static final String INCLUDE_UNUSUALS = "include_unusuals";
    public static final String USE_STATIC_MAPS = "use_static_maps";
    // These use short stored strings, distinct from the cloud_notifications_ and
    // ticket_notification_ keys, so each feature keeps its own vibrate and blink entries.
    public static final String NOTIFY_VIBRATE = "vibrate";
    public static final String NOTIFY_BLINK = "blink";
    public static final String NOTIFY_INSISTENT = "insistent";

    // Tickets
    public static final String TICKET_NOTIFICATIONS_ENABLED = "ticket_notifications";
    public static final String TICKET_NOTIFICATIONS_ONLY_ME = "ticket_notifications_only_assigned_to_me";

    // Each ticket status and ticket type has its own key instead of one combined value, so each
    // can be set independently.
    public static final String TICKET_NOTIFICATION_STATUS_OPEN = "ticket_notification_status_open";
    public static final String TICKET_NOTIFICATION_STATUS_RESOLVED = "ticket_notification_status_resolved";
    public static final String TICKET_NOTIFICATION_STATUS_CLOSED = "ticket_notification_status_closed";
    public static final String TICKET_NOTIFICATION_TICKET_TYPES_USER_TICKETS = "ticket_notification_user_tickets";
    public static final String TICKET_NOTIFICATION_TICKET_TYPES_NOTIFICATION_TICKETS = "ticket_notification_notification_tickets";
    public static final String TICKET_NOTIFICATION_TICKET_TYPES_TODO_TICKETS = "ticket_notification_todo_tickets";

    public static final String TICKET_NOTIFICATION_VIBRATE = "ticket_notification_vibrate";
    public static final String TICKET_NOTIFICATION_BLINK_LED = "ticket_notification_blink";
    public static final String TICKET_NOTIFICATION_RINGTONE_TITLE = "ticket_notification_ringtone_title";
    public static final String TICKET_NOTIFICATION_RINGTONE_URI = "ticket_notification_ringtone_uri";
}
