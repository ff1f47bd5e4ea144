/*
 * Serves two tables, tools_domains and tools_nameservers, through its own authority, one
 * collection URI each. Queries map each URI to its table and tag the cursor, so the notifications
 * sent after successful inserts and after nameserver deletes can make it reload. Each insert runs
 * in its own transaction, and rows rejected by a table constraint are dropped quietly. Only
 * nameservers can be deleted, and updates change nothing. The DatabaseHelper instance set in
 * onCreate serves every call.
 */
package com.telnedor.prtgandroid.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.telnedor.prtgandroid.database.DatabaseHelper;

public class ToolsContentProvider extends ContentProvider {

    public final static String AUTHORITY = "com.telnedor.prtgandroid.provider.tools";

    public final static Uri TOOLS_DOMAINS = Uri.parse("content://" + AUTHORITY + "/domains");
    public final static Uri TOOLS_NAMESERVERS = Uri.parse("content://" + AUTHORITY + "/nameservers");

    // provider matcher codes
    private static final int ALL_DOMAINS = 1;
    private static final int ALL_NAMESERVERS = 2;

    /**
     * Only the two collection paths are registered, so any URI with an id or another path is
     * rejected by query, insert and delete.
     */
    private static final UriMatcher mUriMatcher;

    static{
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "domains", ALL_DOMAINS);
        mUriMatcher.addURI(AUTHORITY, "nameservers", ALL_NAMESERVERS);
    }

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch(mUriMatcher.match(uri)){
            case ALL_DOMAINS:
                builder.setTables("tools_domains");
                break;
            case ALL_NAMESERVERS:
                builder.setTables("tools_nameservers");
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for either URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = "";
        Uri notificationUri = null;
        // Chooses both the target table and the URI notified after a successful insert.
        switch(mUriMatcher.match(uri)){
            case ALL_DOMAINS:
                table = "tools_domains";
                notificationUri = TOOLS_DOMAINS;
                break;
            case ALL_NAMESERVERS:
                table = "tools_nameservers";
                notificationUri = TOOLS_NAMESERVERS;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        insertToolValue(table, values, notificationUri);

        // Returns the collection URI itself rather than a row URI, whether or not the insert
        // stored a row.
        return notificationUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch(mUriMatcher.match(uri)){
            case ALL_NAMESERVERS:
                return deleteNameservers(selection, selectionArgs);
        }

        // Any code other than ALL_NAMESERVERS, domains included, leaves the switch and reaches
        // this throw.
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Accepts any URI but changes no rows and reports 0.
        return 0;
    }

    private void insertToolValue(final String table, final ContentValues values, final Uri notificationUri){
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // Stays false on any SQLite failure, so observers hear only about rows actually written.
        boolean insertSuccessful = false;

        db.beginTransaction();
        try {
            db.insertOrThrow(table, null, values);
            db.setTransactionSuccessful();
            insertSuccessful = true;
        } catch (SQLiteConstraintException e){
            // value already stored, nothing to notify
        } catch (SQLiteException e){
            // Other SQLite errors are printed and swallowed; endTransaction then rolls back, and
            // insert still returns the collection URI.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        if (insertSuccessful){
            getContext().getContentResolver().notifyChange(notificationUri, null);
        }
    }

    /**
     * Notifies TOOLS_NAMESERVERS whether or not any row matched, and returns the number of rows
     * that were removed.
     */
    private int deleteNameservers(final String where, final String[] selectionArgs){
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int deleted = db.delete("tools_nameservers", where, selectionArgs);

        getContext().getContentResolver().notifyChange(ToolsContentProvider.TOOLS_NAMESERVERS, null);

        return deleted;
    }
}
