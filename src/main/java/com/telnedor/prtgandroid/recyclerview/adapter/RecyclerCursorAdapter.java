/*
 * Base for cursor-backed adapters. It holds the single cursor that subclasses read during binding
 * and reports its row count as the item count, or 0 when there is no cursor.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerCursorAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected Cursor mCursor = null;

    public void changeCursor(Cursor cursor) {
        if (mCursor != null) {
            // Passing the same cursor again keeps it open. A different cursor causes the old one
            // to be closed first, so the adapter closes the cursors it is given.
            if (mCursor == cursor) return;
            mCursor.close();
        }
        mCursor = cursor;
    }

    public Cursor getItemAtPosition(int position) {
        if (mCursor == null) return null;
        // Returns the shared cursor moved to that row, so it stays valid only until the next move,
        // such as the next bind.
        mCursor.moveToPosition(position);
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }
}
