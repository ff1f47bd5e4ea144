/*
 * Holds integer identifiers for dimension resources, one public static final int per resource,
 * named after browser action menus, compat buttons and notifications. Most fields are assigned
 * inline and so are compile-time constants, which javac copies into any class that reads them. The
 * two browser_actions_context_menu fields are instead assigned in the static initializer, so they
 * are not constant expressions, and each read of them goes through this class at run time.
 */
package androidx.browser;

public abstract class R$dimen {
    public static final int browser_actions_context_menu_max_width;
    public static final int browser_actions_context_menu_min_padding;
    public static final int compat_button_inset_horizontal_material = 2131165295;
    public static final int compat_button_inset_vertical_material = 2131165296;
    public static final int compat_button_padding_horizontal_material = 2131165297;
    public static final int compat_button_padding_vertical_material = 2131165298;
    public static final int compat_control_corner_material = 2131165299;
    public static final int compat_notification_large_icon_max_height = 2131165300;
    public static final int compat_notification_large_icon_max_width = 2131165301;
    public static final int notification_action_icon_size = 2131165622;
    public static final int notification_action_text_size = 2131165623;
    public static final int notification_big_circle_margin = 2131165624;
    public static final int notification_content_margin_start = 2131165625;
    public static final int notification_large_icon_height = 2131165626;
    public static final int notification_large_icon_width = 2131165627;
    public static final int notification_main_column_padding_top = 2131165628;
    public static final int notification_media_narrow_margin = 2131165629;
    public static final int notification_right_icon_size = 2131165630;
    public static final int notification_right_side_padding_top = 2131165631;
    public static final int notification_small_icon_background_padding = 2131165632;
    public static final int notification_small_icon_size_as_large = 2131165633;
    public static final int notification_subtext_size = 2131165634;
    public static final int notification_top_pad = 2131165635;
    public static final int notification_top_pad_large_text = 2131165636;

    static {
        // Runs once when the class is initialized, before any read of these two fields completes;
        // being final, they cannot be reassigned afterwards.
        browser_actions_context_menu_max_width = 2131165283;
        browser_actions_context_menu_min_padding = 2131165284;
    }
}
