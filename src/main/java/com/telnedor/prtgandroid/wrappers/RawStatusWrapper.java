/*
 * Translates the integer status codes into filter query fragments, a ranked enum, and the color
 * and icon resources that draw a status. Every mapper is a switch over the same codes. The five
 * paused codes fold into one result. Any code not listed falls through to the unknown result,
 * including STATUS_UNKNOWN, STATUS_COLLECTING, STATUS_NO_PROBE and codes not declared here. Adding
 * a status therefore means touching each switch, isPaused and, where wanted, the filter strings.
 */
package com.telnedor.prtgandroid.wrappers;

import com.telnedor.prtgandroid.R;

public class RawStatusWrapper {

    /**
     * Numeric status codes, which the FILTER_ constants below also send as filter_status values; 6
     * is declared last, after 14.
     */
    public static final int STATUS_UNKNOWN = 1;
    public static final int STATUS_COLLECTING = 2;
    public static final int STATUS_UP = 3;
    public static final int STATUS_WARNING = 4;
    public static final int STATUS_DOWN = 5;
    public static final int STATUS_PAUSED_BY_USER = 7;
    public static final int STATUS_PAUSED_BY_DEPENDENCY = 8;
    public static final int STATUS_PAUSED_BY_SCHEDULE = 9;
    public static final int STATUS_UNUSUAL = 10;
    public static final int STATUS_PAUSED_BY_LICENSE = 11;
    public static final int STATUS_PAUSED_UNTIL = 12;
    public static final int STATUS_DOWN_ACKNOWLEDGED = 13;
    public static final int STATUS_DOWN_PARTIAL = 14;
    /**
     * No switch in this class names this code, so every mapper and getOrderedStatus treat it as
     * unknown.
     */
    public static final int STATUS_NO_PROBE = 6;

    /**
     * Each FILTER_ constant is one or more "&filter_status=N" pairs to append to a query string,
     * and repeating the parameter selects several codes. For example, FILTER_STATUS_ALL_ERRORS
     * expands to "&filter_status=5&filter_status=13&filter_status=14".
     */
    public static final String FILTER_STATUS_ONLY_DOWN = "&filter_status=" + STATUS_DOWN;
    public static final String FILTER_STATUS_ONLY_DOWN_ACK = "&filter_status=" + STATUS_DOWN_ACKNOWLEDGED;
    /**
     * Besides the unknown and collecting codes, this also requests code 0, which has no named
     * constant in this class.
     */
    public static final String FILTER_STATUS_ONLY_UNKNOWN = "&filter_status=" + STATUS_UNKNOWN +
            "&filter_status=" + STATUS_COLLECTING +
            "&filter_status=0";
    public static final String FILTER_STATUS_ONLY_UP = "&filter_status=" + STATUS_UP;
    public static final String FILTER_STATUS_ONLY_WARNING = "&filter_status=" + STATUS_WARNING;
    public static final String FILTER_STATUS_ONLY_PAUSED = "&filter_status=" + STATUS_PAUSED_BY_USER +
            "&filter_status=" + STATUS_PAUSED_BY_SCHEDULE +
            "&filter_status=" + STATUS_PAUSED_BY_DEPENDENCY +
            "&filter_status=" + STATUS_PAUSED_UNTIL +
            "&filter_status=" + STATUS_PAUSED_BY_LICENSE;
    public static final String FILTER_STATUS_ONLY_DOWN_PARTIAL = "&filter_status=" + STATUS_DOWN_PARTIAL;
    public static final String FILTER_STATUS_ALL_ERRORS = FILTER_STATUS_ONLY_DOWN +
            FILTER_STATUS_ONLY_DOWN_ACK +
            FILTER_STATUS_ONLY_DOWN_PARTIAL;
    /**
     * Written as literals rather than built from the constants, it lists every code from 1 to 14
     * except 2 and 6. Changing a status value above does not change this string.
     */
    public static final String FILTER_STATUS_ALARMLIST_ALL = "&filter_status=1&filter_status=3&filter_status=4&filter_status=5&filter_status=7&filter_status=8&filter_status=9&filter_status=10&filter_status=11&filter_status=12&filter_status=13&filter_status=14";
    public static final String FILTER_STATUS_ONLY_UNUSUAL = "&filter_status=" + STATUS_UNUSUAL;

    /**
     * Declaration order sets ordinal() and compareTo, so sorting by this enum puts the down
     * variants first and up last; reordering the constants changes that ranking.
     */
    public enum OrderedStatus {
        STATUS_DOWN, STATUS_DOWN_PARTIAL, STATUS_DOWN_ACK, STATUS_WARNING, STATUS_UNUSUAL, STATUS_PAUSED, STATUS_UNKNOWN, STATUS_UP
    }

    /**
     * Collapses raw codes onto OrderedStatus: 12 becomes STATUS_PAUSED, and 2 (collecting) becomes
     * STATUS_UNKNOWN through the default branch.
     */
    public static OrderedStatus getOrderedStatus(int status) {
        switch (status) {
            case STATUS_DOWN:
                return OrderedStatus.STATUS_DOWN;
            case STATUS_DOWN_PARTIAL:
                return OrderedStatus.STATUS_DOWN_PARTIAL;
            case STATUS_DOWN_ACKNOWLEDGED:
                return OrderedStatus.STATUS_DOWN_ACK;
            case STATUS_WARNING:
                return OrderedStatus.STATUS_WARNING;
            case STATUS_UNUSUAL:
                return OrderedStatus.STATUS_UNUSUAL;
            case STATUS_UP:
                return OrderedStatus.STATUS_UP;
            case STATUS_PAUSED_BY_DEPENDENCY:
            case STATUS_PAUSED_BY_LICENSE:
            case STATUS_PAUSED_BY_SCHEDULE:
            case STATUS_PAUSED_BY_USER:
            case STATUS_PAUSED_UNTIL:
                return OrderedStatus.STATUS_PAUSED;
            default:
                return OrderedStatus.STATUS_UNKNOWN;
        }
    }

    /**
     * Returns a color resource id, not a color value, so callers still resolve it through
     * resources; 13 gives downack_icon_bg and 6 gives unknown_icon_bg.
     */
    public static int getColorId(int status) {
        switch (status) {
            case STATUS_DOWN:
                return R.color.down_icon_bg;
            case STATUS_DOWN_ACKNOWLEDGED:
                return R.color.downack_icon_bg;
            case STATUS_DOWN_PARTIAL:
                return R.color.downpartial_icon_bg;
            case STATUS_UNUSUAL:
                return R.color.unusual_icon_bg;
            case STATUS_PAUSED_BY_DEPENDENCY:
            case STATUS_PAUSED_BY_LICENSE:
            case STATUS_PAUSED_BY_SCHEDULE:
            case STATUS_PAUSED_BY_USER:
            case STATUS_PAUSED_UNTIL:
                return R.color.paused_icon_bg;
            case STATUS_UP:
                return R.color.up_icon_bg;
            case STATUS_WARNING:
                return R.color.warning_icon_bg;
            default:
                return R.color.unknown_icon_bg;
        }
    }

    /**
     * Same case grouping as getColorId, but the ids point into res/raw, so the icon is a raw
     * resource rather than a drawable.
     */
    public static int getRawIcon(int status) {
        switch (status) {
            case STATUS_DOWN:
                return R.raw.icon_down;
            case STATUS_DOWN_PARTIAL:
                return R.raw.icon_partdown;
            case STATUS_DOWN_ACKNOWLEDGED:
                return R.raw.icon_downack;
            case STATUS_UNUSUAL:
                return R.raw.icon_unusual;
            case STATUS_PAUSED_BY_DEPENDENCY:
            case STATUS_PAUSED_BY_LICENSE:
            case STATUS_PAUSED_BY_SCHEDULE:
            case STATUS_PAUSED_BY_USER:
            case STATUS_PAUSED_UNTIL:
                return R.raw.icon_paused;
            case STATUS_UP:
                return R.raw.icon_up;
            case STATUS_WARNING:
                return R.raw.icon_warning;
            default:
                return R.raw.icon_unknown;
        }
    }

    /**
     * Drawable for list rows; its cases must stay aligned with the other mappers so a status looks
     * the same in every form.
     */
    public static int getListViewIcon(int status) {
        switch (status) {
            case STATUS_DOWN:
                return R.drawable.listview_icon_down;
            case STATUS_DOWN_PARTIAL:
                return R.drawable.listview_icon_partdown;
            case STATUS_DOWN_ACKNOWLEDGED:
                return R.drawable.listview_icon_downack;
            case STATUS_UNUSUAL:
                return R.drawable.listview_icon_unusual;
            case STATUS_PAUSED_BY_DEPENDENCY:
            case STATUS_PAUSED_BY_LICENSE:
            case STATUS_PAUSED_BY_SCHEDULE:
            case STATUS_PAUSED_BY_USER:
            case STATUS_PAUSED_UNTIL:
                return R.drawable.listview_icon_paused;
            case STATUS_UP:
                return R.drawable.listview_icon_up;
            case STATUS_WARNING:
                return R.drawable.listview_icon_warning;
            default:
                return R.drawable.listview_icon_unknown;
        }
    }

    /**
     * A new status code lands on round_status_unknown here until it gets its own case.
     */
    public static int getRoundStatusIcon(int status) {
        switch (status) {
            case STATUS_DOWN:
                return R.drawable.round_status_down;
            case STATUS_DOWN_PARTIAL:
                return R.drawable.round_status_partdown;
            case STATUS_DOWN_ACKNOWLEDGED:
                return R.drawable.round_status_downack;
            case STATUS_UNUSUAL:
                return R.drawable.round_status_unusual;
            case STATUS_PAUSED_BY_DEPENDENCY:
            case STATUS_PAUSED_BY_LICENSE:
            case STATUS_PAUSED_BY_SCHEDULE:
            case STATUS_PAUSED_BY_USER:
            case STATUS_PAUSED_UNTIL:
                return R.drawable.round_status_paused;
            case STATUS_UP:
                return R.drawable.round_status_up;
            case STATUS_WARNING:
                return R.drawable.round_status_warning;
            default:
                return R.drawable.round_status_unknown;
        }
    }

    /**
     * True for exactly the five codes grouped as paused in the switches above;
     * FILTER_STATUS_ONLY_PAUSED lists the same five, so all of them must change together.
     */
    public static boolean isPaused(int status) {
        return status == STATUS_PAUSED_BY_DEPENDENCY ||
                status == STATUS_PAUSED_BY_LICENSE ||
                status == STATUS_PAUSED_BY_SCHEDULE ||
                status == STATUS_PAUSED_BY_USER ||
                status == STATUS_PAUSED_UNTIL;
    }
}
