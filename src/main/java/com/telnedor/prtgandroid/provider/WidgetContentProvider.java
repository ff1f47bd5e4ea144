/*
 * Exposes the widget configuration tables of the app's SQLite database through one content
 * provider authority. A static UriMatcher turns each request URI into an int code, and insert,
 * query, update and delete switch on that code and either act directly or call a private helper.
 * Every helper takes the writable database from the DatabaseHelper that onCreate stores in
 * mHelper, so onCreate has to run before any other method. Most inserts use INSERT OR REPLACE
 * keyed by the widget id, the two choice inserts run in a transaction and report failure as a null
 * URI, and some deletes and inserts call notifyChange so that cursors returned by query can react.
 */
package com.telnedor.prtgandroid.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.telnedor.prtgandroid.database.DatabaseHelper;

/**
 * This Content Provider provides access to the widget data
 */
public class WidgetContentProvider extends ContentProvider {

	private static final String TAG = "WidgetContentProvider";

	/**
	 * Content resolvers route requests to this provider by this authority, so every URI constant
	 * below and every matcher entry is built from it.
	 */
	public static final String AUTHORITY = "com.telnedor.prtgandroid.provider.widgets";
	// Uri for deleting and editing contents
	public static final Uri WIDGET_URI = Uri.parse("content://" + AUTHORITY + "/widgets");
	/**
	 * Matches WIDGETS_ACCOUNTS, which insert, query and delete accept; there is no per-row form of
	 * this path.
	 */
	public static final Uri WIDGET_ACCOUNTS_URI = Uri.parse("content://" + AUTHORITY + "/widgets_accounts");
	/**
	 * Callers append an account id, as in accountwidgets/7; only update handles it, through
	 * updateAccountWidget.
	 */
	public static final Uri WIDGET_ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accountwidgets");

	/**
	 * insert returns this URI only when the choice row was really written, and the insert helper
	 * notifies observers on it.
	 */
	public static final Uri CHANNEL_WIDGET_CHOICE_URI = Uri.parse("content://" + AUTHORITY + "/channelwidgetchoices");
	public static final Uri GRAPH_WIDGET_CHOICE_URI = Uri.parse("content://" + AUTHORITY + "/graphwidgetchoices");
	public static final Uri CHANNEL_WIDGET_URI = Uri.parse("content://" + AUTHORITY + "/channelwidgets");
	public static final Uri GRAPH_WIDGET_URI = Uri.parse("content://" + AUTHORITY + "/graphwidgets");

	public static final Uri ALARM_WIDGET_URI = Uri.parse("content://" + AUTHORITY + "/alarmlistwidgets");
	/**
	 * Only query accepts this URI; insert and delete throw for it and update returns 0.
	 */
	public static final Uri CHANNEL_WIDGET_JOINED_URI = Uri.parse("content://" + AUTHORITY + "/channelwidgetsjoined");

	/**
	 * The values only need to be distinct, because the switch statements compare against them;
	 * their order carries no meaning.
	 */
	private static final int ALL_WIDGETS = 10;
	private static final int SINGLE_WIDGET = 9;
	private static final int SINGLE_WIDGET_ACCOUNT = 11;
	private static final int WIDGETS_ACCOUNTS = 25;
	private static final int ALL_CHANNEL_WIDGET_CHOICES = 12;
	private static final int SINGLE_CHANNEL_WIDGET_CHOICE = 13;
	private static final int ALL_CHANNEL_WIDGETS = 15;
	private static final int JOINED_CHANNEL_WIDGETS = 18;
	private static final int SINGLE_CHANNEL_WIDGET = 14;
	private static final int ALL_GRAPH_WIDGETS = 23;
	private static final int SINGLE_GRAPH_WIDGET = 24;
	private static final int ALL_ALARM_WIDGETS = 19;
	private static final int SINGLE_ALARM_WIDGET = 20;
	private static final int ALL_GRAPH_WIDGET_CHOICES = 21;
	private static final int SINGLE_GRAPH_WIDGET_CHOICE = 22;

	// Create the selector for different requests
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// The ALL_WIDGETS constant is for requesting all rows in the widgets database table
		mUriMatcher.addURI(AUTHORITY, "widgets", ALL_WIDGETS);

		// No "#" form is registered for this path, so single links are deleted with a selection on
		// the collection URI.
		mUriMatcher.addURI(AUTHORITY, "widgets_accounts", WIDGETS_ACCOUNTS);

		// The SINGLE_WIDGET constant is for requests on a single row in the database table (the widget id)
		mUriMatcher.addURI(AUTHORITY, "widgets/#", SINGLE_WIDGET);
		// The "#" matches one numeric segment, which updateAccountWidget reads as an account id,
		// not a widget id.
		mUriMatcher.addURI(AUTHORITY, "accountwidgets/#", SINGLE_WIDGET_ACCOUNT);

		mUriMatcher.addURI(AUTHORITY, "channelwidgetchoices", ALL_CHANNEL_WIDGET_CHOICES);
		// Only update handles this code; query, insert and delete throw for it.
		mUriMatcher.addURI(AUTHORITY, "channelwidgetchoices/#", SINGLE_CHANNEL_WIDGET_CHOICE);
		mUriMatcher.addURI(AUTHORITY, "channelwidgets", ALL_CHANNEL_WIDGETS);
		mUriMatcher.addURI(AUTHORITY, "channelwidgets/#", SINGLE_CHANNEL_WIDGET);
		mUriMatcher.addURI(AUTHORITY, "graphwidgets", ALL_GRAPH_WIDGETS);
		mUriMatcher.addURI(AUTHORITY, "graphwidgets/#", SINGLE_GRAPH_WIDGET);

		// The left join is only used for reads, so no write path matches this code.
		mUriMatcher.addURI(AUTHORITY, "channelwidgetsjoined", JOINED_CHANNEL_WIDGETS);

		mUriMatcher.addURI(AUTHORITY, "alarmlistwidgets", ALL_ALARM_WIDGETS);
		mUriMatcher.addURI(AUTHORITY, "alarmlistwidgets/#", SINGLE_ALARM_WIDGET);

		mUriMatcher.addURI(AUTHORITY, "graphwidgetchoices", ALL_GRAPH_WIDGET_CHOICES);
		// No method has a case for this code: query, insert and delete throw for it and update
		// returns 0.
		mUriMatcher.addURI(AUTHORITY, "graphwidgetchoices/#", SINGLE_GRAPH_WIDGET_CHOICE);
	}

	// SQLite Database
	private DatabaseHelper mHelper;

	/**
	 * Only collection URIs are accepted; the URI returned is the collection URI itself, with no
	 * row id appended, so callers cannot learn the new row's id from it.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		int uriType = mUriMatcher.match(uri);

		switch (uriType) {
		case ALL_WIDGETS:
			insertWidget(values);
			return WIDGET_URI;
		case WIDGETS_ACCOUNTS:
			insertWidgetAccounts(values);
			return WIDGET_ACCOUNTS_URI;
		case ALL_CHANNEL_WIDGET_CHOICES:
			// A null return tells the caller that the transaction was rolled back.
			return insertChannelWidgetChoice(values) ? CHANNEL_WIDGET_CHOICE_URI : null;
		case ALL_CHANNEL_WIDGETS:
			insertChannelWidget(values);
			return CHANNEL_WIDGET_URI;
		case ALL_GRAPH_WIDGETS:
			insertGraphWidget(values);
			return GRAPH_WIDGET_URI;
		case ALL_ALARM_WIDGETS:
			insertAlarmWidget(values);
			return ALARM_WIDGET_URI;
		case ALL_GRAPH_WIDGET_CHOICES:
			return insertGraphWidgetChoice(values) ? GRAPH_WIDGET_CHOICE_URI : null;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Only fetches the shared helper; the database itself is opened later, inside each method,
	 * when getWritableDatabase is called.
	 */
	@Override
	public boolean onCreate() {
		mHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	/**
	 * The matched code picks the table and, for single-row URIs, adds a fixed id filter that
	 * SQLiteQueryBuilder ANDs with the caller's selection; for example, widgets/42 with selection
	 * "show_down=1" reads rows of widgets where widget_id=42 and show_down=1.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Create a query builder and find matches for the Uri
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = mUriMatcher.match(uri);

		switch (uriType) {
		case SINGLE_WIDGET:
			queryBuilder.setTables("widgets");
			queryBuilder.appendWhere("widget_id=" + uri.getLastPathSegment());
			break;
		case ALL_WIDGETS:
			queryBuilder.setTables("widgets");
			break;
		case WIDGETS_ACCOUNTS:
			queryBuilder.setTables("widgets_accounts");
			break;
		case ALL_CHANNEL_WIDGET_CHOICES:
			queryBuilder.setTables("channel_widget_choices");
			break;
		case SINGLE_CHANNEL_WIDGET:
			queryBuilder.setTables("channel_widgets");
			// The "#" pattern guarantees the last segment is made of digits, so the appended
			// filter is a plain number comparison.
			queryBuilder.appendWhere("channel_widgets.widget_id=" + uri.getLastPathSegment());
			break;
		case JOINED_CHANNEL_WIDGETS:
			// The LEFT JOIN keeps channel widgets that have no matching choice row, with the
			// choice columns then null.
			queryBuilder.setTables("channel_widgets LEFT JOIN channel_widget_choices ON channel_widget_choices._id = channel_widgets.channel_widget_choice_id");
			break;
		case ALL_CHANNEL_WIDGETS:
			queryBuilder.setTables("channel_widgets");
			break;
		case ALL_GRAPH_WIDGETS:
			queryBuilder.setTables("graph_widgets");
			break;
		case SINGLE_GRAPH_WIDGET:
			queryBuilder.setTables("graph_widgets");
			queryBuilder.appendWhere("graph_widgets.widget_id=" + uri.getLastPathSegment());
			break;
		case ALL_ALARM_WIDGETS:
			queryBuilder.setTables("alarm_list_widgets");
			break;
		case SINGLE_ALARM_WIDGET:
			queryBuilder.setTables("alarm_list_widgets");
			queryBuilder.appendWhere("widget_id=" + uri.getLastPathSegment());
			break;
		case ALL_GRAPH_WIDGET_CHOICES:
			queryBuilder.setTables("graph_widget_choices");
			break;
		default:
			// Codes that the matcher knows but this switch does not list, such as single choice
			// URIs, also end here.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Retrieve the database from the helper
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Execute the query
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Ask the Cursor to notify us of any changes
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * Unknown or unhandled codes return 0 instead of throwing, and none of these update paths
	 * calls notifyChange.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriType = mUriMatcher.match(uri);

		switch (uriType) {
		case SINGLE_WIDGET:
			return updateWidget(uri, values);
		case ALL_CHANNEL_WIDGET_CHOICES:
			// The caller's selection is applied as given; a null selection makes
			// SQLiteDatabase.update change every row of channel_widget_choices.
			return updateAllChannelWidgetChoice(uri, values, selection, selectionArgs);
		case SINGLE_CHANNEL_WIDGET_CHOICE:
			return updateChannelWidgetChoice(uri, values);
		case SINGLE_CHANNEL_WIDGET:
			return updateChannelWidget(uri, values);
		case ALL_CHANNEL_WIDGETS:
			return updateAllChannelWidgets(uri, values, selection, selectionArgs);
		case SINGLE_WIDGET_ACCOUNT:
			return updateAccountWidget(uri, values);
		default:
			return 0;
		}
	}

	/**
	 * This method is not supported.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * WARNING: This could lead to a huge deletion if the input data was wrong...<br>
	 * Deletes a widget by the widget's id.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Single-row cases ignore selection and delete by the id in the URI, while the collection
		// cases pass the caller's selection on; with a null selection SQLiteDatabase.delete
		// removes every row of that table.
		int uriType = mUriMatcher.match(uri);

		switch (uriType) {
		case SINGLE_WIDGET:
			return deleteWidget(uri);
		case SINGLE_CHANNEL_WIDGET:
			return deleteChannelWidget(uri);
		case WIDGETS_ACCOUNTS:
			// Runs without a helper and without notifyChange.
			return mHelper.getWritableDatabase().delete("widgets_accounts", selection, selectionArgs);
		case ALL_CHANNEL_WIDGET_CHOICES:
			return deleteChannelWidgetChoice(selection, selectionArgs);
		case SINGLE_ALARM_WIDGET:
			return deleteAlarmWidget(uri);
		case SINGLE_GRAPH_WIDGET:
			return deleteGraphWidget(uri);
		case ALL_GRAPH_WIDGET_CHOICES:
			return deleteGraphWidgetChoice(selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Updates the account related data in the widget accounts database.
	 * 
	 * @param uri
	 *            The account URI pointing to the row the be updated.
	 * @param values
	 *            The values to be updated.
	 * @return The number of updated rows.
	 */
	private int updateAccountWidget(Uri uri, ContentValues values) {
		// Writes widget_updated_at to the widget row, then the status counts to the account's link
		// rows. For accountwidgets/7 with widget_id 3 and two widgets_accounts rows for account 7,
		// count is 1 from the widgets update plus 1 per loop pass, giving 3, and each pass
		// rewrites both link rows. values must contain widget_id, or intValue throws a
		// NullPointerException.
		SQLiteDatabase database = mHelper.getWritableDatabase();
		int count = 0;
		String accountId = String.valueOf(ContentUris.parseId(uri));

		// Update the widget
		String widgetId = String.valueOf(values.getAsInteger("widget_id").intValue());

		ContentValues widgetContentValues = new ContentValues();
		widgetContentValues.put("widget_updated_at", values.getAsString("widget_updated_at"));
		count += database.update("widgets", widgetContentValues, "widget_id=?", new String[] { widgetId });

		String test = "ContentProvider down: " + values.getAsString("widget_down") + ", paused: " + values.getAsString("widget_paused") + ", up: " + values.getAsString("widget_up") + ", warn: "
				+ values.getAsString("widget_warn") + ", unusual: " + values.getAsString("widget_unusual") + ", unknown: " + values.getAsString("widget_unknown");

		// The cursor is read only to run one update per matching row; its column values are not
		// used.
		Cursor cursor = database.query("widgets_accounts", null, "account_id=?", new String[] { accountId }, null, null, null);

		// Update the account
		ContentValues accountValues = new ContentValues();
		// getAsInteger returns null for an absent or unconvertible key, so missing counts are
		// stored as NULL.
		accountValues.put("widget_title", values.getAsString("widget_title"));
		accountValues.put("widget_unusual", values.getAsInteger("widget_unusual"));
		accountValues.put("widget_down", values.getAsInteger("widget_down"));
		accountValues.put("widget_warn", values.getAsInteger("widget_warn"));
		accountValues.put("widget_up", values.getAsInteger("widget_up"));
		accountValues.put("widget_downack", values.getAsInteger("widget_downack"));
		accountValues.put("widget_paused", values.getAsInteger("widget_paused"));
		accountValues.put("widget_downpart", values.getAsInteger("widget_downpart"));

		while (cursor != null && cursor.moveToNext()) {
			database.update("widgets_accounts", accountValues, "account_id=?", new String[] { accountId });
			count++;
		}
		// The cursor is closed after the loop, even when it matched no rows.
		if (cursor != null) {
			cursor.close();
		}
		return count;
	}

	/**
	 * Inserts a new widget of the provided values.<br>
	 * This method uses the 'INSERT or REPLACE' syntax to avoid creating another entry with the same arguments.
	 * 
	 * @param values
	 *            The widget's arguments
	 */
	private void insertWidget(ContentValues values) {
		// Every show_* key must be present, or intValue throws a NullPointerException; widget_id
		// is bound as whatever object was given. On a conflict SQLite's REPLACE removes the old
		// row first, so columns not listed, such as widget_updated_at written by
		// updateAccountWidget, go back to their defaults.
		SQLiteDatabase database = mHelper.getWritableDatabase();

		database.execSQL("INSERT OR REPLACE INTO widgets (widget_id, show_down, show_warn, show_downpart, show_downack, show_paused, show_unknown, show_unusual, show_up) VALUES (?,?,?,?,?,?,?,?,?)",
				new Object[] { values.get("widget_id"), values.getAsInteger("show_down").intValue(), values.getAsInteger("show_warn").intValue(), values.getAsInteger("show_downpart").intValue(),
						values.getAsInteger("show_downack").intValue(), values.getAsInteger("show_paused").intValue(), values.getAsInteger("show_unknown").intValue(), values.getAsInteger("show_unusual").intValue(),
						values.getAsInteger("show_up").intValue() });
	}
	
	/**
	 * Both keys are required; intValue turns each into an int before it is joined into the SQL
	 * text, so only numbers reach the statement.
	 */
	private void insertWidgetAccounts(ContentValues values) {
		SQLiteDatabase database = mHelper.getWritableDatabase();

		database.execSQL("INSERT OR REPLACE INTO widgets_accounts (widget_id, account_id) VALUES ("
				+ values.getAsInteger("widget_id").intValue() + "," + values.getAsInteger("account_id").intValue() + ")");
	}

	/**
	 * Inserts the values for the channel widget choice.<br>
	 * The insert is done with a transaction.
	 * 
	 * @param values
	 *            Content values with channel widget choice data.
	 */
	private boolean insertChannelWidgetChoice(ContentValues values) {
		// insertOrThrow raises an exception instead of returning -1, which lets the catch block
		// tell a failed insert apart from a successful one.
		SQLiteDatabase database = mHelper.getWritableDatabase();

		database.beginTransaction();
		try {
			database.insertOrThrow("channel_widget_choices", null, values);
			// Without this mark, endTransaction rolls the insert back.
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			// Returning here skips notifyChange, so observers hear only about inserts that
			// succeeded. insert() then returns null instead of CHANNEL_WIDGET_CHOICE_URI.
			return false;
		} finally {
			// Runs on the failure return as well, so the transaction is always closed.
			database.endTransaction();
		}

		getContext().getContentResolver().notifyChange(CHANNEL_WIDGET_CHOICE_URI, null);
		return true;
	}

	/**
	 * Inserts a new channel widget to the database.
	 * This methods uses the 'INSERT or REPLACE' statement to avoid double entries.
	 * 
	 * @param values The column values.
	 */
	private void insertChannelWidget(ContentValues values) {
		// channel_widget_type is unboxed into an int, so an absent key throws a
		// NullPointerException; the other columns may be absent and are then bound as NULL.
		SQLiteDatabase database = mHelper.getWritableDatabase();

		Object widgetId = values.get("widget_id");
		Object accountId = values.get("account_id");
		String widgetUpdatedAt = values.getAsString("widget_updated_at");
		Object sensorId = values.get("sensor_id");
		Object channelId = values.get("channel_id");
		String json = values.getAsString("json");
		String channelName = values.getAsString("channel_name");
		String channelWidgetAlias = values.getAsString("channel_widget_alias");
		int channelWidgetType = values.getAsInteger("channel_widget_type");
		// A missing alias is stored as an empty string, so rows written here never hold a NULL
		// alias.
		if (channelWidgetAlias == null) {
			channelWidgetAlias = "";
		}
		
		String query = "INSERT OR REPLACE INTO channel_widgets (widget_id, account_id, widget_updated_at, " +
						"sensor_id, channel_id, json, channel_name, channel_widget_alias, " +
						"channel_widget_type) VALUES (?,?,?,?,?,?,?,?,?)";
		
		database.execSQL(query, new Object[] { widgetId, accountId, widgetUpdatedAt, sensorId, channelId, json, channelName, channelWidgetAlias, channelWidgetType });
	}

	/**
	 * All six columns are bound exactly as given, with absent keys stored as NULL, and no
	 * observers are notified.
	 */
	private void insertGraphWidget(ContentValues values) {
		SQLiteDatabase database = mHelper.getWritableDatabase();

		Object widgetId = values.get("widget_id");
		Object accountId = values.get("account_id");
		Object objectId = values.get("graph_widget_objid");
		Object type = values.get("graph_widget_type");
		String title = values.getAsString("graph_widget_title");
		Object graphType = values.get("graph_widget_graph_type");
		String query = "INSERT OR REPLACE INTO graph_widgets (widget_id, account_id, graph_widget_objid, " +
						"graph_widget_type, graph_widget_title, graph_widget_graph_type) VALUES (?,?,?,?,?,?)";

		database.execSQL(query, new Object[] { widgetId, accountId, objectId, type, title, graphType });
	}

	/**
	 * Inserts the values for the graph widget choice.<br>
	 * The insert is done with a transaction.
	 * 
	 * @param values
	 *            Content values with graph widget choice data.
	 */
	private boolean insertGraphWidgetChoice(ContentValues values) {
		// Follows the same transaction and notify pattern as insertChannelWidgetChoice, for
		// graph_widget_choices.
		SQLiteDatabase database = mHelper.getWritableDatabase();

		database.beginTransaction();
		try {
			database.insertOrThrow("graph_widget_choices", null, values);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			// As with channel choices, a failed insert is rolled back, no change is notified, and
			// insert() returns null instead of GRAPH_WIDGET_CHOICE_URI.
			return false;
		} finally {
			database.endTransaction();
		}

		getContext().getContentResolver().notifyChange(GRAPH_WIDGET_CHOICE_URI, null);
		return true;
	}

	/**
	 * Inserts a new alarm widget to the database.
	 * This methods uses the 'INSERT or REPLACE' statement to avoid double entries.
	 * 
	 * @param values The column values.
	 */
	private void insertAlarmWidget(ContentValues values) {
		// Unlike insertWidget, absent show_* flags do not throw; each one defaults to 0 in
		// bindArgs.
		SQLiteDatabase database = mHelper.getWritableDatabase();

		Object widgetId = values.get("widget_id");
		Integer showDown = values.getAsInteger("show_down");
		Integer showWarning = values.getAsInteger("show_warn");
		Integer showUnusual = values.getAsInteger("show_unusual");
		Integer showAcknowledgedDown = values.getAsInteger("show_downack");
		Integer showPartialDown = values.getAsInteger("show_downpart");
		Integer showUp = values.getAsInteger("show_up");
		Integer showPaused = values.getAsInteger("show_paused");
		Integer showUnknown = values.getAsInteger("show_unknown");

		String query = "INSERT OR REPLACE INTO alarm_list_widgets (widget_id, show_down, show_warn, " +
				"show_unusual, show_downack, show_downpart, " +
				"show_up, show_paused, show_unknown) VALUES (?,?,?,?,?,?,?,?,?)";
		Object[] bindArgs = new Object[] { widgetId, (showDown != null ? showDown : 0), (showWarning != null ? showWarning : 0), (showUnusual != null ? showUnusual : 0),
				(showAcknowledgedDown != null ? showAcknowledgedDown : 0), (showPartialDown != null ? showPartialDown : 0), (showUp != null ? showUp : 0),
				(showPaused != null ? showPaused : 0), (showUnknown != null ? showUnknown : 0) };
				
		if (database != null) {
			database.execSQL(query, bindArgs);
		}
	}

	/**
	 * Every key in values becomes a column update on the row whose widget_id is the URI's last
	 * segment; no notifyChange follows.
	 */
	private int updateWidget(Uri uri, ContentValues values) {
		SQLiteDatabase database = mHelper.getWritableDatabase();
		int result = database.update("widgets", values, "widget_id=?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
		return result;
	}

	/**
	 * Removes the widget and its account links, so the count is the sum of both deletes, for
	 * example 1 + 1 = 2; WIDGET_URI is notified even when nothing was deleted.
	 */
	private int deleteWidget(Uri uri) {
		SQLiteDatabase database = mHelper.getWritableDatabase();
		String widgetId = String.valueOf(ContentUris.parseId(uri));
		int result = 0;

		result += database.delete("widgets", "widget_id = ?", new String[] { widgetId });
		result += database.delete("widgets_accounts", "widget_id = ?", new String[] { widgetId });

		getContext().getContentResolver().notifyChange(WIDGET_URI, null);

		return result;
	}

	/**
	 * Only channel_widgets is touched here; links in widgets_accounts for this widget id are left
	 * in place.
	 */
	private int deleteChannelWidget(Uri uri) {
		SQLiteDatabase database = mHelper.getWritableDatabase();

		String widgetId = String.valueOf(ContentUris.parseId(uri));
		int result = 0;

		result += database.delete("channel_widgets", "widget_id = ?", new String[] { widgetId });
		// Observers registered on WIDGET_URI and on CHANNEL_WIDGET_URI are notified.
		getContext().getContentResolver().notifyChange(WIDGET_URI, null);
		getContext().getContentResolver().notifyChange(CHANNEL_WIDGET_URI, null);

		return result;
	}

	/**
	 * Removes the alarm widget row and its widgets_accounts links, summing both counts, and
	 * notifies ALARM_WIDGET_URI.
	 */
	private int deleteAlarmWidget(Uri uri) {
		SQLiteDatabase database = mHelper.getWritableDatabase();

		String widgetId = String.valueOf(ContentUris.parseId(uri));
		int result = 0;

		result += database.delete("alarm_list_widgets", "widget_id = ?", new String[] { widgetId });
		result += database.delete("widgets_accounts", "widget_id = ?", new String[] { widgetId });
		getContext().getContentResolver().notifyChange(ALARM_WIDGET_URI, null);

		return result;
	}

	/**
	 * Deletes only from graph_widgets and notifies GRAPH_WIDGET_URI; widgets_accounts is not
	 * touched.
	 */
	private int deleteGraphWidget(Uri uri) {
		SQLiteDatabase database = mHelper.getWritableDatabase();

		String widgetId = String.valueOf(ContentUris.parseId(uri));
		int result = 0;

		result += database.delete("graph_widgets", "widget_id = ?", new String[] { widgetId });
		getContext().getContentResolver().notifyChange(GRAPH_WIDGET_URI, null);

		return result;
	}

	/**
	 * Choice rows are keyed by _id, not by widget_id as the widget tables are.
	 */
	private int updateChannelWidgetChoice(Uri uri, ContentValues values) {
		SQLiteDatabase database = mHelper.getWritableDatabase();
		int result = database.update("channel_widget_choices", values, "_id=?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
		return result;
	}

	/**
	 * The caller's where clause decides the scope; a null clause empties channel_widget_choices.
	 */
	private int deleteChannelWidgetChoice(String whereClause, String[] whereArgs) {
		SQLiteDatabase database = mHelper.getWritableDatabase();
		int result = database.delete("channel_widget_choices", whereClause, whereArgs);
		return result;
	}

	/**
	 * The caller's where clause decides the scope; a null clause empties graph_widget_choices.
	 */
	private int deleteGraphWidgetChoice(String whereClause, String[] whereArgs) {
		SQLiteDatabase database = mHelper.getWritableDatabase();
		int result = database.delete("graph_widget_choices", whereClause, whereArgs);
		return result;
	}

	/**
	 * The URI plays no part; only the caller's selection limits the rows.
	 */
	private int updateAllChannelWidgetChoice(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase database = mHelper.getWritableDatabase();
		int result = database.update("channel_widget_choices", values, selection, selectionArgs);
		return result;
	}

	/**
	 * The URI plays no part; only the caller's selection limits the rows, so a null selection
	 * updates every channel widget.
	 */
	private int updateAllChannelWidgets(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase database = mHelper.getWritableDatabase();
		int result = database.update("channel_widgets", values, selection, selectionArgs);
		return result;
	}

	/**
	 * Matches rows by widget_id taken from the URI's last segment; no observers are notified.
	 */
	private int updateChannelWidget(Uri uri, ContentValues values) {
		SQLiteDatabase database = mHelper.getWritableDatabase();
		int result = database.update("channel_widgets", values, "widget_id=?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
		return result;
	}
}
