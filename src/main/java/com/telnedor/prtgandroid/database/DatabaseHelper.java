/*
 * Defines the app's SQLite schema as CREATE TABLE strings and hands out one shared
 * SQLiteOpenHelper for the database named PRTGdroid. On a new install onCreate runs the fifteen
 * create statements and builds the version 29 schema in one step. On an existing database
 * onUpgrade starts at the stored version and falls through every later case, each adding the
 * tables or columns of one version. The last two steps rebuild the widget tables: each builds a
 * new_ table, copies rows across while splitting or joining data with widgets_accounts and the
 * choices tables, drops the old table and renames the new one. onOpen then turns on foreign key
 * enforcement, which the two choices tables need for their cascading deletes.
 */
package com.telnedor.prtgandroid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnedor.prtgandroid.database.contentvalues.NewsContentValues;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private final static String TAG = "DatabaseHelper";

    /**
     * The version stored in the database file is compared with this value when the database is
     * opened, and onUpgrade runs when the stored one is lower. Raising it needs a new case
     * labelled with the old value at the end of onUpgrade's switch, plus the same schema change in
     * the create_ strings, because onCreate builds the latest schema directly and never runs the
     * upgrade steps.
     */
    private final static int DB_VERSION = 29;

    /**
     * Holds the one helper for the whole process; it is only assigned inside the synchronized
     * getInstance, so two threads cannot each build their own.
     */
    private static DatabaseHelper mInstance;

    /**
     * Public so that callers can name these accounts columns the same way the DDL below does;
     * changing a value renames the column only for new installs, not for tables that already
     * exist.
     */
    public static final String ACCOUNT_GUID = "guid";
    public static final String ACCOUNT_TYPE = "account_type";
    public static final String TICKET_NOTIFICATIONS_LAST_CHECKED = "ticket_notifications_last_checked";
    public static final String ACCOUNT_IS_ADMIN = "is_admin";
    public static final String NOTIFICATIONS_ENABLED = "notifications_enabled";

    /**
     * Schema of accounts on a new install. Upgraded databases reach the same columns through the
     * ALTER steps in onUpgrade, but the columns added there are appended, so their position in a
     * SELECT * can differ from the order here.
     */
    private static final String create_accounts_table = "CREATE TABLE accounts ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "version VARCHAR, name VARCHAR, server VARCHAR, use_https INTEGER DEFAULT 0, "
            + "username VARCHAR, password VARCHAR, passhash VARCHAR,"
            + "is_valid INTEGER DEFAULT 0,"
            + "home_screen INTEGER DEFAULT 0,"
            + "home_screen_id INTEGER DEFAULT 0,"
            + "invalid_error VARCHAR,"
            + "read_only INTEGER DEFAULT 0,"
            + "read_only_allow_acknowledge INTEGER DEFAULT 0,"
            + "userid INTEGER DEFAULT 0,"
            + "timezone VARCHAR DEFAULT 'UTC+00:00',"
            + "is_new INTEGER DEFAULT 1,"
            + TICKET_NOTIFICATIONS_LAST_CHECKED + " INTEGER DEFAULT 0,"
            + ACCOUNT_GUID + " VARCHAR,"
            + ACCOUNT_IS_ADMIN + " INTEGER DEFAULT 0,"
            + NOTIFICATIONS_ENABLED + " INTEGER DEFAULT 1,"
            + ACCOUNT_TYPE + " INTEGER DEFAULT 5)";

    /**
     * No UNIQUE constraint covers account_id and obj_id, so the schema itself allows repeated rows
     * for the same object of one account.
     */
    private static final String create_object_table = "CREATE TABLE objects ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, obj_id INTEGER,"
            + "parent_id INTEGER,"
            + "name VARCHAR,"
            + "basetype INTEGER,"
            + "icon VARCHAR,"
            + "up_sens INTEGER DEFAULT 0,"
            + "down_sens INTEGER DEFAULT 0,"
            + "down_ack_sens INTEGER DEFAULT 0,"
            + "down_partial_sens INTEGER DEFAULT 0,"
            + "warn_sens INTEGER DEFAULT 0,"
            + "paused_sens INTEGER DEFAULT 0,"
            + "unusual_sens INTEGER DEFAULT 0,"
            + "undefined_sens INTEGER DEFAULT 0,"
            + "updated_at INTEGER,"
            + "is_favorite INTEGER DEFAULT 0,"
            + "condition VARCHAR)";

    /**
     * The same column name is shared by channel_widget_choices and graph_widget_choices. On
     * upgraded databases case 24 adds it to whichever of them was created before it existed.
     */
    public static final String RECENT_SUGGESTION = "recent_suggestion";

    /**
     * The table and column names come from NewsContentValues, so this DDL and the code that writes
     * news rows read them from the same constants.
     */
    private static final String create_rss_table = "CREATE TABLE " + NewsContentValues.TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NewsContentValues.COLUMN_TITLE + " VARCHAR, "
            + NewsContentValues.COLUMN_GUID + " VARCHAR, "
            + NewsContentValues.COLUMN_DESCRIPTION + " VARCHAR, "
            + NewsContentValues.COLUMN_LINK + " VARCHAR, "
            + NewsContentValues.COLUMN_PUB_DATE + " VARCHAR)";

    /**
     * The UNIQUE constraint makes SQLite reject a second row with the same domain; the nameservers
     * table below does the same for server.
     */
    private static final String create_tools_domains = "CREATE TABLE tools_domains (_id INTEGER PRIMARY KEY AUTOINCREMENT, domain VARCHAR UNIQUE)";
    private static final String create_tools_nameservers = "CREATE TABLE tools_nameservers(_id INTEGER PRIMARY KEY AUTOINCREMENT, server VARCHAR UNIQUE)";

    /**
     * Current shape of widgets: only the display flags shared by a widget. Per-account titles and
     * counts live in widgets_accounts, keyed by the same widget_id. The version 28 step rebuilds
     * upgraded tables to exactly this layout.
     */
    private static final String create_widgets = "CREATE TABLE widgets ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER UNIQUE, widget_updated_at VARCHAR, "
            + "show_down INTEGER DEFAULT 1, show_downack INTEGER DEFAULT 1, show_downpart INTEGER DEFAULT 1, "
            + "show_unusual INTEGER DEFAULT 1, show_up INTEGER DEFAULT 0, show_warn INTEGER DEFAULT 1, "
            + "show_paused INTEGER DEFAULT 0, show_unknown INTEGER DEFAULT 0)";

    /**
     * Holds one row per widget and account pair, so a widget that shows several accounts has
     * several rows with the same widget_id; widget_id is not unique here, unlike in widgets.
     */
    private static final String create_widgets_accounts = "CREATE TABLE widgets_accounts ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER, account_id INTEGER, "
            + "widget_title VARCHAR, widget_down INTEGER DEFAULT 0, widget_downack INTEGER DEFAULT 0, "
            + "widget_downpart INTEGER DEFAULT 0, widget_unusual INTEGER DEFAULT 0, widget_up INTEGER DEFAULT 0, "
            + "widget_warn INTEGER DEFAULT 0, widget_paused INTEGER DEFAULT 0, widget_unknown INTEGER DEFAULT 0)";

    /**
     * ON DELETE CASCADE removes an account's choice rows when its accounts row is deleted, but
     * only while foreign keys are on, which onOpen arranges.
     */
    private static final String create_channel_widget_choices = "CREATE TABLE channel_widget_choices ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, widget_updated_at VARCHAR, "
            + "sensor_id INTEGER, channel_id INTEGER, json VARCHAR, channel_name VARCHAR, "
            + RECENT_SUGGESTION + " INTEGER, "
            + " FOREIGN KEY (account_id) REFERENCES accounts(_id) ON DELETE CASCADE)";

    /**
     * The alias and type are stored on the widget row itself, while the account, sensor and
     * channel data are copied in from the chosen entry rather than referenced.
     */
    private static final String create_channel_widgets = "CREATE TABLE channel_widgets ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER UNIQUE, account_id INTEGER, "
            + "widget_updated_at VARCHAR, sensor_id INTEGER, channel_id INTEGER, json VARCHAR, "
            + "channel_name VARCHAR, channel_widget_alias VARCHAR DEFAULT NULL, "
            + "channel_widget_type INTEGER DEFAULT 0)";
    // Deleted channel_widget_choice_id

    public static final String MAC_DATABASE_TABLE = "mac_addresses";
    public static final String MAC_OUI = "oui";
    public static final String MAC_COMPANY = "company";

    /**
     * Maps an oui value to a company name. Neither column is unique, so the schema allows the same
     * oui on several rows.
     */
    private static final String create_mac_mapping = "CREATE TABLE " + MAC_DATABASE_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, oui VARCHAR, company VARCHAR)";

    /**
     * Unlike the choices tables, account_id here has no foreign key, so deleting an account leaves
     * these rows in place.
     */
    private static final String create_notifications_alerts_table = "CREATE TABLE notification_alerts ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, objid INTEGER,status INTEGER)";

    public static final String SEARCH_HISTORY_QUERY = "query";

    /**
     * UNIQUE on query keeps each search text at most once.
     */
    private static final String create_search_history = "CREATE TABLE search_history ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, query VARCHAR UNIQUE)";

    /**
     * On a new install the eight show_ flags default to 0; upgraded databases reach this layout
     * through case 25 and then the version 28 rebuild.
     */
    private static final String create_alarm_list_widgets = "CREATE TABLE alarm_list_widgets ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER UNIQUE, "
            + "show_down INTEGER DEFAULT 0, show_warn INTEGER DEFAULT 0, show_unusual INTEGER DEFAULT 0, "
            + "show_downack INTEGER DEFAULT 0, show_downpart INTEGER DEFAULT 0, show_up INTEGER DEFAULT 0, "
            + "show_paused INTEGER DEFAULT 0, show_unknown INTEGER DEFAULT 0)";

    /**
     * Same cascade rule as channel_widget_choices: an account's graph choices are removed with the
     * account while foreign keys are enforced.
     */
    private static final String create_graph_widget_choices = "CREATE TABLE graph_widget_choices ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, graph_widget_objid INTEGER, "
            + "graph_widget_type INTEGER, graph_widget_title VARCHAR, graph_widget_graph_type INTEGER, "
            + RECENT_SUGGESTION + " INTEGER, "
            + " FOREIGN KEY (account_id) REFERENCES accounts(_id) ON DELETE CASCADE)";

    /**
     * Like channel_widgets, each row carries its own copy of the chosen object, type, title and
     * graph type.
     */
    private static final String create_graph_widgets = "CREATE TABLE graph_widgets ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER UNIQUE, account_id INTEGER, "
            + "graph_widget_objid INTEGER, graph_widget_type INTEGER, graph_widget_title VARCHAR, "
            + "graph_widget_graph_type INTEGER)";
    // Deleted graph_widget_choice_id

    private static final String create_new_widgets = "CREATE TABLE new_widgets ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER UNIQUE, widget_updated_at VARCHAR, "
            + "show_down INTEGER DEFAULT 1, show_downack INTEGER DEFAULT 1, show_downpart INTEGER DEFAULT 1, "
            + "show_unusual INTEGER DEFAULT 1, show_up INTEGER DEFAULT 0, show_warn INTEGER DEFAULT 1, "
            + "show_paused INTEGER DEFAULT 0, show_unknown INTEGER DEFAULT 0)";
    /**
     * The new_ tables serve only as rebuild targets inside onUpgrade. Each is filled, the old
     * table dropped and the new one renamed, so onCreate never runs them and no new_ table
     * outlasts a completed upgrade.
     */
    private static final String create_new_channel_widgets = "CREATE TABLE new_channel_widgets ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER UNIQUE, account_id INTEGER, "
            + "widget_updated_at VARCHAR, sensor_id INTEGER, channel_id INTEGER, json VARCHAR, "
            + "channel_name VARCHAR, channel_widget_alias VARCHAR DEFAULT NULL, "
            + "channel_widget_type INTEGER DEFAULT 0)";

    private static final String create_new_graph_widgets = "CREATE TABLE new_graph_widgets ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER UNIQUE, account_id INTEGER, "
            + "graph_widget_objid INTEGER, graph_widget_type INTEGER, graph_widget_title VARCHAR, "
            + "graph_widget_graph_type INTEGER)";
    private static final String create_new_alarm_list_widgets = "CREATE TABLE new_alarm_list_widgets ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER UNIQUE, "
            + "show_down INTEGER DEFAULT 1, show_warn INTEGER DEFAULT 1, show_unusual INTEGER DEFAULT 1, "
            + "show_downack INTEGER DEFAULT 1, show_downpart INTEGER DEFAULT 1, show_up INTEGER DEFAULT 0, "
            + "show_paused INTEGER DEFAULT 0, show_unknown INTEGER DEFAULT 0)";


    /**
     * Lists every accounts column. A cursor queried with this projection returns columns in this
     * array's order, whatever order the table itself has after upgrades, so code that reads by
     * position depends on this order.
     */
    public static final String[] ACCOUNT_PROJECTION = new String[]{
            "name", "server",
            "username", "password",
            "passhash", "use_https",
            "is_valid", "invalid_error",
            "_id", "version",
            "home_screen", "home_screen_id",
            "read_only", "read_only_allow_acknowledge",
            "userid", "timezone",
            "is_new", TICKET_NOTIFICATIONS_LAST_CHECKED,
            ACCOUNT_GUID, ACCOUNT_IS_ADMIN,
            NOTIFICATIONS_ENABLED, ACCOUNT_TYPE
    };

    /**
     * Private so that instances only come from getInstance.
     */
    private DatabaseHelper(final Context context) {
        super(context, "PRTGdroid", null, DB_VERSION);
    }

    /**
     * Always passes the application context, so the shared helper does not keep a short-lived
     * context such as an Activity alive. The first caller's context is the one used; later calls
     * return the same instance whatever they pass.
     */
    public static synchronized DatabaseHelper getInstance(final Context ctx) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Runs only when no database file exists yet, creating the full current schema in one pass;
     * none of the onUpgrade steps run on such a database.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // A SQLException from any statement skips the statements after it and is only printed, so
        // onCreate still returns normally.
        try {
            db.execSQL(create_accounts_table);
            db.execSQL(create_object_table);
            db.execSQL(create_rss_table);
            db.execSQL(create_tools_domains);
            db.execSQL(create_tools_nameservers);
            db.execSQL(create_widgets);
            db.execSQL(create_widgets_accounts);
            // Creates channel_widget_choices before channel_widgets, and graph_widget_choices
            // before graph_widgets below, matching the order the upgrade steps use.
            db.execSQL(create_channel_widget_choices);
            db.execSQL(create_channel_widgets);
            db.execSQL(create_mac_mapping);
            db.execSQL(create_notifications_alerts_table);
            db.execSQL(create_search_history);
            db.execSQL(create_alarm_list_widgets);
            db.execSQL(create_graph_widget_choices);
            db.execSQL(create_graph_widgets);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after onCreate or onUpgrade on every open, so foreign key enforcement is not active
     * while those two methods run.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        if(!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Each case lifts the schema by one version, and every case falls through to the next, so a
     * database at version N runs the steps for N+1 through 29 in order. For example, oldVersion 26
     * runs case 26 (the widgets show_ columns), then 27 and 28. There is no default, so a stored
     * version outside 1 to 28 changes nothing.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The case labels are the old version, not the target version; the comment inside each
        // case names the version it produces.
        switch (oldVersion) {
            case 1:
                // upgrade to db version 2
                db.execSQL("ALTER TABLE objects ADD icon VARCHAR");

            case 2:
                // upgrade to db version 3
                db.execSQL(create_tools_domains);

            case 3:
                // upgrade to db version 4
                db.execSQL(create_tools_nameservers);

            case 4:
                // upgrade to db version 5
                db.execSQL(create_widgets);

            case 5:
                // upgrade to db version 6
                db.execSQL(create_channel_widget_choices);
                db.execSQL(create_channel_widgets);

            case 6:
                // upgrade to db version 7
                db.execSQL(create_mac_mapping);

            case 7:
                // upgrade to db version 8
                db.execSQL("ALTER TABLE accounts ADD version VARCHAR");

            case 8:
                // upgrade to db version 9
                db.execSQL("ALTER TABLE accounts ADD home_screen INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE accounts ADD home_screen_id INTEGER DEFAULT 0");

            case 9:
                // upgrade to db version 10
                db.execSQL(create_notifications_alerts_table);

            // Version 11 has no schema change, so this case only falls through to the next one.
            case 10:
                // nothing done between db version 10 to db version 11
            case 11:
                // upgrade to db version 12
                db.execSQL("ALTER TABLE accounts ADD read_only INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE accounts ADD read_only_allow_acknowledge INTEGER DEFAULT 0");

            case 12:
                // upgrade to db version 13
                db.execSQL("ALTER TABLE accounts ADD userid INTEGER DEFAULT 0");

            case 13:
                // upgrade to db version 14
                db.execSQL("ALTER TABLE accounts ADD timezone VARCHAR DEFAULT 'UTC+00:00'");

            // Existing accounts get is_new 0 from this column default, while create_accounts_table
            // gives 1 to accounts on new installs.
            case 14:
                // upgrade to db version 15
                db.execSQL("ALTER TABLE accounts ADD is_new INTEGER DEFAULT 0");

            case 15:
                // upgrade to db version 16
                db.execSQL(create_search_history);

            case 16:
                // upgrade to db version 17
                db.execSQL("ALTER TABLE accounts ADD ticket_notifications_last_checked INTEGER DEFAULT 0");

            case 17:
                // upgrade to db version 18
                db.execSQL("ALTER TABLE objects ADD is_favorite INTEGER DEFAULT 0");

            case 18:
                // upgrade to db version 19
                db.execSQL(create_alarm_list_widgets);

            case 19:
                // upgrade to db version 20
                db.execSQL("ALTER TABLE accounts ADD guid VARCHAR DEFAULT ''");
                // channel_widgets is created by case 5 from create_channel_widgets, which already
                // includes the alias and type columns. With oldVersion 3 that case has just run,
                // so these statements are skipped; with oldVersion 12 the table is older and lacks
                // them, so they are added.
                if (oldVersion > 5) {
                    db.execSQL("ALTER TABLE channel_widgets ADD channel_widget_alias VARCHAR DEFAULT NULL");
                    db.execSQL("ALTER TABLE channel_widgets ADD channel_widget_type INTEGER DEFAULT 0");
                }
                // condition is appended last, after is_favorite from case 17, and has no default,
                // so existing rows hold NULL.
                db.execSQL("ALTER TABLE objects ADD condition VARCHAR");

            case 20:
                // upgrade to db version 21
                db.execSQL(create_graph_widget_choices);
                db.execSQL(create_graph_widgets);
                /* fall-through */

            case 21:
                // upgrade to db version 22
                db.execSQL("ALTER TABLE accounts ADD is_admin INTEGER DEFAULT 0");

            case 22:
                // upgrade to db version 23
                db.execSQL("ALTER TABLE accounts ADD notifications_enabled INTEGER DEFAULT 1");

            case 23:
                // upgrade to db version 24
                db.execSQL("ALTER TABLE accounts ADD account_type INTEGER DEFAULT 5");

            case 24:
                // upgrade to db version 25
                if (oldVersion > 5) {
                    // Case 5 creates channel_widget_choices with recent_suggestion already in it,
                    // so only databases that were above version 5 before this upgrade need the
                    // column added.
                    db.execSQL("ALTER TABLE channel_widget_choices ADD recent_suggestion INTEGER DEFAULT 0");
                }
                if (oldVersion > 20) {
                    // Likewise graph_widget_choices gets the column from case 20; with oldVersion
                    // 20 or lower that case has just run, so only an oldVersion of 21 or more
                    // reaches this line.
                    db.execSQL("ALTER TABLE graph_widget_choices ADD recent_suggestion INTEGER DEFAULT 0");
                }
                /* fall-through */

            case 25:
                // upgrade to db version 26
                if (oldVersion > 18) {
                    // Case 18 creates alarm_list_widgets with all eight show_ columns, so only a
                    // table that existed before this upgrade (oldVersion 19 or more) is missing
                    // these five. They are appended in this order, which the column indexes read
                    // in the version 28 step rely on.
                    db.execSQL("ALTER TABLE alarm_list_widgets ADD show_downack INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE alarm_list_widgets ADD show_downpart INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE alarm_list_widgets ADD show_up INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE alarm_list_widgets ADD show_paused INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE alarm_list_widgets ADD show_unknown INTEGER DEFAULT 0");
                }
                // This runs on every path through this case. widget_unknown is appended to widgets
                // here, before the show_ columns of case 26, which is why the version 28 step
                // reads it at index 12.
                db.execSQL("ALTER TABLE widgets ADD widget_unknown VARCHAR DEFAULT '0'");

            case 26:
                // upgrade to db version 27
                if (oldVersion > 4) {
                    // Case 4 creates widgets from create_widgets, which already has these eight
                    // columns, so they are added only when the table predates this upgrade
                    // (oldVersion 5 or more). Their order here fixes the indexes 13 to 20 read in
                    // the version 28 step.
                    db.execSQL("ALTER TABLE widgets ADD show_down INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE widgets ADD show_downack INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE widgets ADD show_downpart INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE widgets ADD show_unusual INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE widgets ADD show_up INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE widgets ADD show_warn INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE widgets ADD show_paused INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE widgets ADD show_unknown INTEGER DEFAULT 0");
                }
                /* fall-through */

            case 27:
                // db version 28 changes
                db.execSQL(create_widgets_accounts);

                // The new table carries the same eight show_ columns, so each alarm widget can be
                // copied over with its flags and linked to accounts through widgets_accounts.
                db.execSQL(create_new_alarm_list_widgets);
                // Reads every account first because each alarm widget below is linked to all of
                // them; with no accounts, alarm widgets are copied without any widgets_accounts
                // rows.
                Cursor accountCursor = db.query("accounts", null, null, null, null, null, null);
                ArrayList<Integer> listOfAccountIDs = new ArrayList<Integer>();
                if (accountCursor != null) {
                    while (accountCursor.moveToNext()){
                        String.format("Gathering accountId from account %s for migration to new alarmlistWidget DB Table", accountCursor.getString(2));
                        // Index 0 is taken as the account _id, which is the first column in
                        // create_accounts_table.
                        listOfAccountIDs.add(accountCursor.getInt(0));
                    }
                    accountCursor.close();
                }
                // Reading by index assumes the column order _id, widget_id, show_down, show_warn,
                // show_unusual, followed by the five columns case 25 appended. Indexes 2 to 9 map
                // onto the eight show_ columns named in the puts.
                Cursor alarmListCursor = db.query("alarm_list_widgets", null, null, null, null, null, null);
                if (alarmListCursor != null) {
                    while (alarmListCursor.moveToNext()){
                        ContentValues alarmListValues = new ContentValues();
                        int tmpWidgetID = alarmListCursor.getInt(1);
                        alarmListValues.put("widget_id", tmpWidgetID);
                        alarmListValues.put("show_down", alarmListCursor.getInt(2));
                        alarmListValues.put("show_warn", alarmListCursor.getInt(3));
                        alarmListValues.put("show_unusual", alarmListCursor.getInt(4));
                        alarmListValues.put("show_downack", alarmListCursor.getInt(5));
                        alarmListValues.put("show_downpart", alarmListCursor.getInt(6));
                        alarmListValues.put("show_up", alarmListCursor.getInt(7));
                        alarmListValues.put("show_paused", alarmListCursor.getInt(8));
                        alarmListValues.put("show_unknown", alarmListCursor.getInt(9));

                        // Each widget becomes one row in the new table plus one widgets_accounts
                        // row per account. With 2 accounts and 3 alarm widgets that is 3 rows here
                        // and 6 link rows, each link row keeping the widgetsaccounts count columns
                        // at their default 0.
                        db.insert("new_alarm_list_widgets", null, alarmListValues);
                        for (Integer accountIDForWidget : listOfAccountIDs){
                            ContentValues widgetAccountValues = new ContentValues();
                            widgetAccountValues.put("widget_id", tmpWidgetID);
                            widgetAccountValues.put("account_id", accountIDForWidget);
                            db.insert("widgets_accounts", null, widgetAccountValues);
                        }
                    }
                    alarmListCursor.close();
                }
                // The old table is dropped only after all rows are copied, and the rename then
                // gives the rebuilt table the name that the rest of the app queries.
                db.execSQL("DROP TABLE IF EXISTS alarm_list_widgets");
                db.execSQL("ALTER TABLE new_alarm_list_widgets RENAME TO alarm_list_widgets");


                // widgets is rebuilt so that its per-account columns move out into
                // widgets_accounts and only the shared display flags remain, giving the
                // create_widgets layout.
                db.execSQL(create_new_widgets);
                // Each old widgets row is split in two below. By index: 1 widget_id, 2 account_id,
                // 3 title, 4 updated_at, 5 to 12 the widget_ counts ending with widget_unknown
                // from case 25, and 13 to 20 the show_ flags from case 26.
                Cursor oldWidgetTable = db.query("widgets", null, null, null, null, null, null);
                while (oldWidgetTable != null && oldWidgetTable.moveToNext()) {
                    // insert shared data
                    ContentValues values = new ContentValues();
                    // The shared half goes to new_widgets, whose widget_id is UNIQUE.
                    // SQLiteDatabase.insert returns -1 rather than throwing when a row is
                    // rejected, so a repeated widget_id would keep only its first row here.
                    values.put("widget_id", oldWidgetTable.getInt(1));
                    values.put("widget_updated_at", oldWidgetTable.getString(4));
                    values.put("show_down", oldWidgetTable.getInt(13));
                    values.put("show_downack", oldWidgetTable.getInt(14));
                    values.put("show_downpart", oldWidgetTable.getInt(15));
                    values.put("show_unusual", oldWidgetTable.getInt(16));
                    values.put("show_up", oldWidgetTable.getInt(17));
                    values.put("show_warn", oldWidgetTable.getInt(18));
                    values.put("show_paused", oldWidgetTable.getInt(19));
                    values.put("show_unknown", oldWidgetTable.getInt(20));
                    db.insert("new_widgets", null, values);

                    // insert individual data
                    values = new ContentValues();
                    // The per-account half keeps the old account_id, title and counts under the
                    // same widget_id, so the widget stays linked to the one account it had before.
                    values.put("widget_id", oldWidgetTable.getInt(1));
                    values.put("account_id", oldWidgetTable.getInt(2));
                    values.put("widget_title", oldWidgetTable.getString(3));
                    values.put("widget_down", oldWidgetTable.getInt(5));
                    values.put("widget_downack", oldWidgetTable.getInt(6));
                    values.put("widget_downpart", oldWidgetTable.getInt(7));
                    values.put("widget_unusual", oldWidgetTable.getInt(8));
                    values.put("widget_up", oldWidgetTable.getInt(9));
                    values.put("widget_warn", oldWidgetTable.getInt(10));
                    values.put("widget_paused", oldWidgetTable.getInt(11));
                    values.put("widget_unknown", oldWidgetTable.getInt(12));
                    db.insert("widgets_accounts", null, values);
                }
                oldWidgetTable.close();
                // Same swap as for alarm_list_widgets: drop the emptied source, then rename
                // new_widgets into its place.
                db.execSQL("DROP TABLE IF EXISTS widgets");
                db.execSQL("ALTER TABLE new_widgets RENAME TO widgets");

                /* fall-through */
            case 28:
            {
                // Channel widgets are rebuilt so that each widget holds its own copy of the chosen
                // channel data instead of pointing at a channel_widget_choices row.
                db.execSQL(create_new_channel_widgets);
                Cursor c_table_channel_widgets = db.query("channel_widgets", null, null, null, null, null, null);
                if (c_table_channel_widgets != null) {
                    while (c_table_channel_widgets.moveToNext()) {
                        // Looks up the choice row whose _id is the widget's
                        // channel_widget_choice_id. Because _id is the primary key, at most one
                        // row matches, and a widget whose choice is not found gets no row in the
                        // new table and is gone after the drop below.
                        Cursor c_table_channel_widget_choices = db.query("channel_widget_choices", null, "_id = ?", new String[] {String.valueOf(c_table_channel_widgets.getInt(c_table_channel_widgets.getColumnIndex("channel_widget_choice_id")))}, null, null, null);
                        if (c_table_channel_widget_choices != null) {
                            // Account, sensor, channel, json, name and updated time come from the
                            // choice row; only widget_id, alias and type come from the old widget
                            // row.
                            while (c_table_channel_widget_choices.moveToNext()) {
                                ContentValues values = new ContentValues();
                                values.put("widget_id", c_table_channel_widgets.getInt(c_table_channel_widgets.getColumnIndex("widget_id")));
                                values.put("account_id", c_table_channel_widget_choices.getInt(c_table_channel_widget_choices.getColumnIndex("account_id")));
                                values.put("widget_updated_at", c_table_channel_widget_choices.getString(c_table_channel_widget_choices.getColumnIndex("widget_updated_at")));
                                values.put("sensor_id", c_table_channel_widget_choices.getInt(c_table_channel_widget_choices.getColumnIndex("sensor_id")));
                                values.put("channel_id", c_table_channel_widget_choices.getInt(c_table_channel_widget_choices.getColumnIndex("channel_id")));
                                values.put("json", c_table_channel_widget_choices.getString(c_table_channel_widget_choices.getColumnIndex("json")));
                                values.put("channel_name", c_table_channel_widget_choices.getString(c_table_channel_widget_choices.getColumnIndex("channel_name")));
                                values.put("channel_widget_alias", c_table_channel_widgets.getString(c_table_channel_widgets.getColumnIndex("channel_widget_alias")));
                                // The type is read as a string; SQLite's INTEGER column affinity
                                // stores numeric text such as "1" as the integer 1 in the new
                                // table.
                                values.put("channel_widget_type", c_table_channel_widgets.getString(c_table_channel_widgets.getColumnIndex("channel_widget_type")));
                                db.insert("new_channel_widgets", null, values);
                            }
                            c_table_channel_widget_choices.close();
                        }
                    }
                    c_table_channel_widgets.close();
                }
                // After the rename, channel_widgets matches create_channel_widgets, so upgraded
                // and new databases share one layout.
                db.execSQL("DROP TABLE IF EXISTS channel_widgets");
                db.execSQL("ALTER TABLE new_channel_widgets RENAME TO channel_widgets");

                // Graph widgets go through the same rebuild, copying the chosen graph data onto
                // each widget row.
                db.execSQL(create_new_graph_widgets);
                Cursor graph_widgets_cursor = db.query("graph_widgets", null, null, null, null, null, null);
                if (graph_widgets_cursor != null) {
                    while (graph_widgets_cursor.moveToNext()) {
                        // Matches the widget's graph_widget_choice_id against the choice _id. A
                        // widget with no matching choice is not copied and is removed with the old
                        // table.
                        Cursor c_table_graph_widget_choices = db.query("graph_widget_choices", null, "_id = ?", new String[] {String.valueOf(graph_widgets_cursor.getInt(graph_widgets_cursor.getColumnIndex("graph_widget_choice_id")))}, null, null, null);
                        if (c_table_graph_widget_choices != null) {
                            while (c_table_graph_widget_choices.moveToNext()) {
                                ContentValues values = new ContentValues();
                                // Only widget_id is kept from the old widget row; the object id,
                                // type, title and graph type are all taken from the choice row.
                                values.put("widget_id", graph_widgets_cursor.getInt(graph_widgets_cursor.getColumnIndex("widget_id")));
                                values.put("account_id", c_table_graph_widget_choices.getInt(c_table_graph_widget_choices.getColumnIndex("account_id")));
                                values.put("graph_widget_objid", c_table_graph_widget_choices.getInt(c_table_graph_widget_choices.getColumnIndex("graph_widget_objid")));
                                values.put("graph_widget_type", c_table_graph_widget_choices.getInt(c_table_graph_widget_choices.getColumnIndex("graph_widget_type")));
                                values.put("graph_widget_title", c_table_graph_widget_choices.getString(c_table_graph_widget_choices.getColumnIndex("graph_widget_title")));
                                values.put("graph_widget_graph_type", c_table_graph_widget_choices.getInt(c_table_graph_widget_choices.getColumnIndex("graph_widget_graph_type")));
                                db.insert("new_graph_widgets", null, values);
                            }
                            c_table_graph_widget_choices.close();
                        }
                    }
                    graph_widgets_cursor.close();
                }
                // Once renamed, graph_widgets has the layout of create_graph_widgets, which ends
                // the upgrade to version 29.
                db.execSQL("DROP TABLE IF EXISTS graph_widgets");
                db.execSQL("ALTER TABLE new_graph_widgets RENAME TO graph_widgets");
            }
        }
    }
}
