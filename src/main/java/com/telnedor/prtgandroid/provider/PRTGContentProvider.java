/*
 * Exposes the app's SQLite tables objects, accounts and notification_alerts to content resolvers
 * under one authority. Each incoming URI goes through a static UriMatcher to a table, an optional
 * id filter and a private write helper. Queries build a SQLiteQueryBuilder per call and tag the
 * returned cursor with the request URI, and most write paths call notifyChange afterwards so such
 * cursors can reload. Every operation gets its database from the DatabaseHelper instance stored in
 * onCreate, so onCreate must have run first. Deleting an account also removes that account's
 * objects and its icon directory.
 */
package com.telnedor.prtgandroid.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.utility.Utilities;

public class PRTGContentProvider extends ContentProvider {

    public final static String AUTHORITY = "com.telnedor.prtgandroid.provider";

    // provider matcher codes
    private static final int ALL_OBJECTS_BY_PARENT_ID = 1;
    private static final int SINGLE_OBJECT_BY_PARENT_ID = 2;

    private static final int ALL_ACCOUNTS = 5;
    private static final int SINGLE_ACCOUNT = 6;

    private static final int NOTIFICATION_ALERTS = 17;

    private static final int ALL_OBJECTS = 25;
    private static final int SINGLE_OBJECT = 26;

    public static final Uri PGD_OBJECT_URI = Uri.parse("content://" + AUTHORITY + "/objects");
    public static final Uri PGD_PARENT_OBJECT_URI = Uri.parse("content://" + AUTHORITY + "/objectsbyparentid");
    public static final Uri ACCOUNTS_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
    public static final Uri NOTIFICATION_ALERT_URI = Uri.parse("content://" + AUTHORITY + "/notificationalerts");

    /**
     * Filled once by the static initializer below. match returns NO_MATCH for any unregistered
     * URI, which sends query, getType, insert, bulkInsert and delete to their
     * IllegalArgumentException branch and makes update return 0.
     */
    private static final UriMatcher mUriMatcher;

    static {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "objects", ALL_OBJECTS);
        mUriMatcher.addURI(AUTHORITY, "objects/#", SINGLE_OBJECT);
        // Taking the segments from the public URIs keeps registration and the constants in step.
        // The "#" wildcard accepts only a numeric segment, so objectsbyparentid/12 matches
        // SINGLE_OBJECT_BY_PARENT_ID while objectsbyparentid/abc matches nothing.
        mUriMatcher.addURI(AUTHORITY, PGD_PARENT_OBJECT_URI.getLastPathSegment(), ALL_OBJECTS_BY_PARENT_ID);
        mUriMatcher.addURI(AUTHORITY, PGD_PARENT_OBJECT_URI.getLastPathSegment() + "/#", SINGLE_OBJECT_BY_PARENT_ID);
        mUriMatcher.addURI(AUTHORITY, ACCOUNTS_URI.getLastPathSegment(), ALL_ACCOUNTS);
        mUriMatcher.addURI(AUTHORITY, ACCOUNTS_URI.getLastPathSegment() + "/#", SINGLE_ACCOUNT);
        // Only the id form is registered for notification alerts, so the bare notificationalerts
        // URI is unmatched. Query and delete read the trailing number as an account id.
        mUriMatcher.addURI(AUTHORITY, NOTIFICATION_ALERT_URI.getLastPathSegment() + "/#", NOTIFICATION_ALERTS);
    }

    /**
     * Set in onCreate and shared by every read and write path, each of which asks it for the
     * writable database on demand.
     */
    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Each case picks the table and, for id URIs, adds a WHERE term built from the last path
        // segment. SQLiteQueryBuilder ANDs that term with any caller selection, so accounts/3 with
        // selection "name=?" reads only the account whose _id is 3 and whose name matches.
        switch(mUriMatcher.match(uri)){
            case ALL_OBJECTS:
                builder.setTables("objects");
                break;
            case SINGLE_OBJECT:
                builder.setTables("objects");
                // The segment is spliced into the SQL as text; the matcher's "#" pattern has
                // already limited it to digits.
                builder.appendWhere("obj_id=" + uri.getLastPathSegment());
                break;
            case ALL_OBJECTS_BY_PARENT_ID:
                builder.setTables("objects");
                break;
            case SINGLE_OBJECT_BY_PARENT_ID:
                builder.setTables("objects");
                // Here the numeric segment filters on parent_id rather than obj_id, so the result
                // is every object row whose parent_id equals it, not one row.
                builder.appendWhere("parent_id=" + uri.getLastPathSegment());
                break;
            case ALL_ACCOUNTS:
                builder.setTables("accounts");
                break;
            case SINGLE_ACCOUNT:
                builder.setTables("accounts");
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case NOTIFICATION_ALERTS:
                builder.setTables("notification_alerts");
                // Selects the alerts stored for the account whose id ends the URI.
                builder.appendWhere("account_id =" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor against the request URI, so a later notifyChange on that URI
        // reaches whoever holds it and can trigger a requery.
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs get a directory MIME type and id URIs an item type. Only these four
        // codes have a type; every other URI throws.
        switch(mUriMatcher.match(uri)){
            case ALL_OBJECTS_BY_PARENT_ID:
                return "vnd.android.cursor.dir/vnd.com.telnedor.prtgandroid.provider.objects";
            case SINGLE_OBJECT_BY_PARENT_ID:
                return "vnd.android.cursor.item/vnd.com.telnedor.prtgandroid.provider.objects";
            case ALL_ACCOUNTS:
                return "vnd.android.cursor.dir/vnd.com.telnedor.prtgandroid.provider.accounts";
            case SINGLE_ACCOUNT:
                return "vnd.android.cursor.item/vnd.com.telnedor.prtgandroid.provider.accounts";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the accounts collection accepts single inserts; object and alert rows arrive
        // through bulkInsert instead.
        switch(mUriMatcher.match(uri)){
            case ALL_ACCOUNTS:
                return insertAccount(values);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Object rows must be sent to the parent-id collection URI, which is also the URI notified
        // afterwards. Alerts need the id form of the notification-alert URI, but the insert itself
        // does not use that id.
        switch(mUriMatcher.match(uri)){
            case ALL_OBJECTS_BY_PARENT_ID:
                return bulkInsertObjects(uri, values);
            case NOTIFICATION_ALERTS:
                return bulkInsertNotificationAlerts(values);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch(mUriMatcher.match(uri)){
            case SINGLE_ACCOUNT:
                return deleteAccount(uri);
            case ALL_OBJECTS_BY_PARENT_ID:
                return deleteObjects(uri, selection, selectionArgs);
            case NOTIFICATION_ALERTS:
                // ContentUris.parseId reads the trailing number as a long, so notificationalerts/4
                // deletes every alert row with account_id 4. The caller's selection and args are
                // ignored for this URI.
                return bulkDelete("notification_alerts", "account_id = ?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unmatched URIs report 0 rows updated instead of throwing.
        switch(mUriMatcher.match(uri)){
            case ALL_ACCOUNTS:
                return updateAllAccounts(values);
            case SINGLE_ACCOUNT:
                return updateAccount(uri, values);
            default:
                return 0;
        }
    }

    /**
     * Inserts one account row in its own transaction and returns the accounts URI with the new row
     * id appended, so row 9 gives accounts/9.
     */
    private Uri insertAccount(final ContentValues values){
        SQLiteDatabase db = mHelper.getWritableDatabase();

        long rowId;

        db.beginTransaction();
        try {
            // insertOrThrow raises on a constraint or other SQLite failure. The catch then returns
            // null, and endTransaction in finally rolls back because setTransactionSuccessful was
            // never reached. No notification is sent in that case.
            rowId = db.insertOrThrow("accounts", null, values);
            db.setTransactionSuccessful();
        } catch (SQLiteException e){
            e.printStackTrace();
            return null;
        } finally {
            db.endTransaction();
        }

        // notify registered observers
        getContext().getContentResolver().notifyChange(ACCOUNTS_URI, null);

        // return uri
        return ContentUris.withAppendedId(ACCOUNTS_URI, rowId);
    }

    /**
     * Writes every ContentValues entry into objects inside one transaction, then notifies the URI
     * the call arrived on.
     */
    private int bulkInsertObjects(final Uri objectUri, final ContentValues[] values) {

        SQLiteDatabase db = mHelper.getWritableDatabase();

        // initialize insert helper and corresponding indices
        DatabaseUtils.InsertHelper iHelper = new DatabaseUtils.InsertHelper(db, "objects");
        // Column indices are resolved once before the loop and reused for each row's binds.
        int objIdIndex = iHelper.getColumnIndex("obj_id");
        int accountIdIndex = iHelper.getColumnIndex("account_id");
        int parentIdIndex = iHelper.getColumnIndex("parent_id");
        int nameIndex = iHelper.getColumnIndex("name");
        int iconIndex = iHelper.getColumnIndex("icon");
        int basetypeIndex = iHelper.getColumnIndex("basetype");
        int upSensorIndex = iHelper.getColumnIndex("up_sens");
        int downSensIndex = iHelper.getColumnIndex("down_sens");
        int downAckSensIndex = iHelper.getColumnIndex("down_ack_sens");
        int downPartSensIndex =iHelper.getColumnIndex("down_partial_sens");
        int warnSensIndex = iHelper.getColumnIndex("warn_sens");
        int pausedSensIndex = iHelper.getColumnIndex("paused_sens");
        int unusualSensIndex = iHelper.getColumnIndex("unusual_sens");
        int undefinedSensIndex = iHelper.getColumnIndex("undefined_sens");
        int updatedAtIndex = iHelper.getColumnIndex("updated_at");
        int isFavoriteIndex = iHelper.getColumnIndex("is_favorite");
        int conditionIndex = iHelper.getColumnIndex("condition");

        // begin transaction
        int numInserted = 0;
        // A single transaction covers the whole batch, so a failure on any row rolls back every
        // row already executed in this call.
        db.beginTransaction();
        try {
            // get length of values array
            numInserted = values.length;

            // Every listed key must be present. getAsInteger and getAsLong return null for a
            // missing or unconvertible value, and unboxing that null throws NullPointerException;
            // a non-String name, icon or condition throws ClassCastException. Either exception
            // skips setTransactionSuccessful, rolls back the batch and propagates before the
            // notification is sent.
            for (ContentValues value:values){
                // get next insert helper
                iHelper.prepareForInsert();

                // get values for insert
                int object_id = value.getAsInteger("obj_id");
                int parent_id = value.getAsInteger("parent_id");
                int account_id = value.getAsInteger("account_id");
                int base_type = value.getAsInteger("basetype");
                int up_sensor = value.getAsInteger("up_sens");
                int down_sensor = value.getAsInteger("down_sens");
                int down_ack_sensor = value.getAsInteger("down_ack_sens");
                int down_part_sensor = value.getAsInteger("down_partial_sens");
                int warn_sensor = value.getAsInteger("warn_sens");
                int paused_sensor = value.getAsInteger("paused_sens");
                int unusual_sensor = value.getAsInteger("unusual_sens");
                int undefined_sensor = value.getAsInteger("undefined_sens");
                long updated_at = value.getAsLong("updated_at");
                int is_favorite = value.getAsInteger("is_favorite");
                String name = (String)value.get("name");
                String icon = (String)value.get("icon");
                String condition = (String)value.get("condition");


                // perform insertion
                iHelper.bind(objIdIndex, object_id);
                iHelper.bind(parentIdIndex, parent_id);
                iHelper.bind(accountIdIndex, account_id);
                iHelper.bind(basetypeIndex,base_type);
                iHelper.bind(iconIndex, icon);
                iHelper.bind(nameIndex, name);
                iHelper.bind(upSensorIndex, up_sensor);
                iHelper.bind(downSensIndex, down_sensor);
                iHelper.bind(downAckSensIndex, down_ack_sensor);
                iHelper.bind(downPartSensIndex, down_part_sensor);
                iHelper.bind(warnSensIndex, warn_sensor);
                iHelper.bind(pausedSensIndex, paused_sensor);
                iHelper.bind(unusualSensIndex, unusual_sensor);
                iHelper.bind(undefinedSensIndex, undefined_sensor);
                iHelper.bind(updatedAtIndex, updated_at);
                iHelper.bind(isFavoriteIndex, is_favorite);
                iHelper.bind(conditionIndex, condition);
                // prepareForInsert must precede each row's binds; execute then writes the bound
                // row.
                iHelper.execute();
            }

            // end transaction
            db.setTransactionSuccessful();
        } finally {
            // The helper is closed only after the transaction ends, releasing its prepared
            // statement.
            db.endTransaction();
            iHelper.close();
        }

        // notify registered observers
        getContext().getContentResolver().notifyChange(objectUri, null);

        // The count is the array length recorded before the loop, not a tally of executed rows. An
        // empty array writes nothing, still notifies and returns 0.
        return numInserted;
    }

    /**
     * Uses the same batched-transaction pattern as bulkInsertObjects for three alert columns. The
     * object key here is objid, not obj_id.
     */
    private int bulkInsertNotificationAlerts(final ContentValues[] values){
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // initialize insert helper
        DatabaseUtils.InsertHelper iHelper = new DatabaseUtils.InsertHelper(db, "notification_alerts");

        // find column indices
        int objIdIndex = iHelper.getColumnIndex("objid");
        int accountIdIndex = iHelper.getColumnIndex("account_id");
        int statusIndex = iHelper.getColumnIndex("status");

        int numInserted = 0;

        db.beginTransaction();
        try {
            numInserted = values.length;
            for (ContentValues value:values){
                iHelper.prepareForInsert();
                // get values to insert
                int object_id = value.getAsInteger("objid");
                // account_id is read as a long. A missing objid, account_id or status unboxes null
                // and aborts the whole batch.
                long account_id = value.getAsLong("account_id");
                int status = value.getAsInteger("status");

                iHelper.bind(objIdIndex, object_id);
                iHelper.bind(accountIdIndex, account_id);
                iHelper.bind(statusIndex, status);
                iHelper.execute();
            }
            // end transaction
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            iHelper.close();
        }

        // Returns the array length; this method notifies no observer.
        return numInserted;
    }

    /**
     * Deletes the rows matching the clause with bound arguments and returns the count, without
     * notifying observers.
     */
    private int bulkDelete(final String table, final String where, final String[] whereArgs){
        SQLiteDatabase db = mHelper.getWritableDatabase();
        return db.delete(table, where, whereArgs);
    }

    private int deleteObjects(final Uri uri, final String where, final String[] whereArgs){
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // The caller's selection is passed through unchanged, so a null selection makes
        // SQLiteDatabase.delete remove every row in objects.
        int numDeleted = db.delete("objects", where, whereArgs);

        // Notifies the URI the delete arrived on, which is the same collection URI that
        // bulkInsertObjects notifies.
        getContext().getContentResolver().notifyChange(uri, null);

        return numDeleted;
    }

    private int deleteAccount(final Uri accountUri){
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = "_id = ?";
        // The same one-element argument array serves both deletes. For accounts/7 it removes the
        // account row with _id 7 and every objects row with account_id 7.
        String[] selectionArgs = new String[]{String.valueOf(ContentUris.parseId(accountUri))};

        // number of deleted accounts
        int numDeletedAccounts = db.delete("accounts", where, selectionArgs);

        // delete all objects linked to this account
        db.delete("objects", "account_id = ?", selectionArgs);

        // delete icon directory associated with this account
        Utilities.deleteDirectory(Utilities.getIconDirectory(getContext(), ContentUris.parseId(accountUri)));

        // notify registered observers
        getContext().getContentResolver().notifyChange(ACCOUNTS_URI, null);

        // Only the account count is returned; the object rows and icon directory removed with it
        // are not counted. These steps run outside a transaction.
        return numDeletedAccounts;
    }

    /**
     * The null where clause applies the values to every account row.
     */
    private int updateAllAccounts(final ContentValues values){
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // update accounts
        int numUpdated = db.update("accounts", values, null, null);

        // notify observers
        getContext().getContentResolver().notifyChange(ACCOUNTS_URI, null);

        return numUpdated;
    }

    /**
     * Updates the single account named by the URI's trailing id and returns 0 when no row has that
     * id. The accounts collection is notified either way.
     */
    private int updateAccount(final Uri accountUri, final ContentValues values){
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = "_id=?";
        String[] args = new String[]{String.valueOf(ContentUris.parseId(accountUri))};

        // update single account
        int numUpdated = db.update("accounts", values, where, args);

        // notify observers
        getContext().getContentResolver().notifyChange(ACCOUNTS_URI, null);

        return numUpdated;
    }
}
