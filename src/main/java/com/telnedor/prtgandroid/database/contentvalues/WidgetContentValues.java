/*
 * Column names, projections and a selection for the widget tables. They cover alarm-list widgets
 * with per-status values and show flags, graph-widget choices and channel-widget choices. Plain
 * projections name bare columns for queries on a single table. The JOINED variants prefix each
 * column with its table name (graph_widget_choices and graph_widgets, or channel_widget_choices
 * and channel_widgets), so shared names such as _id stay unambiguous in a join.
 */
package com.telnedor.prtgandroid.database.contentvalues;

public class WidgetContentValues {

    /**
     * Included in the plain graph and channel choice projections, but not in either joined one.
     */
    public static final String RECENT_SUGGESTION = "recent_suggestion";

    public static final String WIDGET_TITLE = "widget_title";
    public static final String WIDGET_ID = "widget_id";
    public static final String WIDGET_ACCOUNT_ID = "account_id";

    public static final String WIDGET_UP = "widget_up";
    public static final String WIDGET_DOWN = "widget_down";
    public static final String WIDGET_DOWNPART = "widget_downpart";
    public static final String WIDGET_WARN = "widget_warn";
    public static final String WIDGET_UNUSUAL = "widget_unusual";
    public static final String WIDGET_PAUSED = "widget_paused";
    public static final String WIDGET_DOWNACK = "widget_downack";
    public static final String WIDGET_UNKNOWN = "widget_unknown";


    public static final String WIDGET_SHOW_UP = "show_up";
    public static final String WIDGET_SHOW_DOWN = "show_down";
    public static final String WIDGET_SHOW_DOWNPART = "show_downpart";
    public static final String WIDGET_SHOW_WARNINGS = "show_warn";
    public static final String WIDGET_SHOW_UNUSUAL = "show_unusual";
    public static final String WIDGET_SHOW_PAUSED = "show_paused";
    public static final String WIDGET_SHOW_DOWNACK = "show_downack";
    public static final String WIDGET_SHOW_UNKNOWN = "show_unknown";

    /**
     * Cursor indices follow this array order, not the order the constants are declared in: 0 is
     * _id, 1 is widget_id and 2 is show_down, while show_up comes seventh at index 7. Reordering
     * the array shifts every index that readers use.
     */
    public final static String[] ALARM_LIST_WIDGET_SELECTION_PROJECTION = {
            "_id",
            WIDGET_ID,
            WIDGET_SHOW_DOWN,
            WIDGET_SHOW_WARNINGS,
            WIDGET_SHOW_UNUSUAL,
            WIDGET_SHOW_DOWNACK,
            WIDGET_SHOW_DOWNPART,
            WIDGET_SHOW_UP,
            WIDGET_SHOW_PAUSED,
            WIDGET_SHOW_UNKNOWN
    };


    public static final String GRAPH_WIDGET_OBJECT_ID = "graph_widget_objid";
    public static final String GRAPH_WIDGET_TYPE = "graph_widget_type";
    public static final String GRAPH_WIDGET_CHOICE_ID = "graph_widget_choice_id";
    public static final String GRAPH_WIDGET_TITLE = "graph_widget_title";
    public static final String GRAPH_WIDGET_GRAPH_TYPE = "graph_widget_graph_type";

    /**
     * Indices run from _id at 0 to recent_suggestion at 6.
     */
    public static final String[] GRAPH_WIDGET_CHOICE_PROJECTION = {
            "_id",
            WIDGET_ACCOUNT_ID,
            GRAPH_WIDGET_OBJECT_ID,
            GRAPH_WIDGET_TYPE,
            GRAPH_WIDGET_TITLE,
            GRAPH_WIDGET_GRAPH_TYPE,
            RECENT_SUGGESTION
    };

    /**
     * The first six columns come from graph_widget_choices; only the last one, widget_id at index
     * 6, comes from graph_widgets.
     */
    public static final String[] GRAPH_WIDGET_JOINED_CHOICE_PROJECTION = {
            "graph_widget_choices." + "_id",
            "graph_widget_choices." + WIDGET_ACCOUNT_ID,
            "graph_widget_choices." + GRAPH_WIDGET_OBJECT_ID,
            "graph_widget_choices." + GRAPH_WIDGET_TYPE,
            "graph_widget_choices." + GRAPH_WIDGET_TITLE,
            "graph_widget_choices." + GRAPH_WIDGET_GRAPH_TYPE,
            "graph_widgets." + WIDGET_ID
    };

    public static final String CHANNEL_WIDGET_SENSOR_ID = "sensor_id";
    public static final String CHANNEL_WIDGET_SENSOR_CHANNEL_ID = "channel_id";
    public static final String CHANNEL_WIDGET_CHOICE_ID = "channel_widget_choice_id";
    public static final String CHANNEL_WIDGET_TYPE = "channel_widget_type";
    /**
     * Used in both channel projections, from channel_widget_choices in the joined one.
     */
    public static final String WIDGET_UPDATED_AT = "widget_updated_at";
    public static final String CHANNEL_WIDGET_DISPLAY_NAME = "channel_name";
    public static final String CHANNEL_WIDGET_ALIAS = "channel_widget_alias";
    public static final String CHANNEL_WIDGET_JSON = "json";
    /**
     * Has one placeholder, so selectionArgs must hold exactly one value, the channel id. The table
     * prefix lets it be used against the joined channel tables.
     */
    public static final String CHANNEL_WIDGET_SELECTION = "channel_widget_choices.channel_id = ?";

    public static final String[] CHANNEL_WIDGET_CHOICE_PROJECTION = {
            "_id",
            WIDGET_ACCOUNT_ID,
            WidgetContentValues.WIDGET_UPDATED_AT,
            CHANNEL_WIDGET_SENSOR_ID,
            CHANNEL_WIDGET_SENSOR_CHANNEL_ID,
            CHANNEL_WIDGET_DISPLAY_NAME,
            RECENT_SUGGESTION
    };

    /**
     * Choice data, including the json column, comes from channel_widget_choices, while the alias
     * and the widget type come from channel_widgets.
     */
    public static final String[] CHANNEL_WIDGET_JOINED_CHOICE_PROJECTION = {
            "channel_widget_choices." + "_id",
            "channel_widget_choices." + CHANNEL_WIDGET_JSON,
            "channel_widget_choices." + WIDGET_ACCOUNT_ID,
            "channel_widget_choices." + WIDGET_UPDATED_AT,
            "channel_widget_choices." + CHANNEL_WIDGET_SENSOR_ID,
            "channel_widget_choices." + CHANNEL_WIDGET_SENSOR_CHANNEL_ID,
            "channel_widgets." + CHANNEL_WIDGET_ALIAS,
            "channel_widgets." + CHANNEL_WIDGET_TYPE
    };

}
