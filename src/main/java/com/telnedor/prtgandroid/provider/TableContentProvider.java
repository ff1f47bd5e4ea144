package com.telnedor.prtgandroid.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.telnedor.prtgandroid.database.DatabaseHelper;

/**
 * Serves one table of DatabaseHelper under every URI of its authority. Selections, arguments and
 * sort orders go to SQLite as the caller gives them. Observers of the URI are notified of each
 * write; update always returns 0.
 */
abstract class TableContentProvider extends ContentProvider {

    private final String mTable;
    private DatabaseHelper mHelper;

    TableContentProvider(String table) {
        mTable = table;
    }

    @Override
    public boolean onCreate() {
        mHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = mHelper.getWritableDatabase().query(mTable, projection, selection, selectionArgs, null, null, sortOrder);
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any URI.
        return null;
    }

    /**
     * A row that breaks a constraint, such as a value already stored, is not inserted and gives
     * null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mHelper.getWritableDatabase().insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId == -1) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * All rows go in one transaction, and observers are notified once at the end.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int numInserted = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insertWithOnConflict(mTable, null, value, SQLiteDatabase.CONFLICT_IGNORE) != -1) numInserted++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return numInserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(mTable, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
