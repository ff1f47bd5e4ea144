/*
 * Shows news rows from a database cursor. changeCursor swaps in the new cursor, looks up the
 * title, description and pub_date column indexes once, and redraws the list. onBindViewHolder
 * moves the one shared cursor to each position and reads through those cached indexes. Title and
 * description go through Utilities.fromHtml. The date string is parsed with a day-name, day,
 * month, year, time and zone-offset pattern and shown as a relative time span. Every row's click
 * goes to the single listener passed in.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsAdapter extends RecyclerCursorAdapter<NewsAdapter.ViewHolder> {
    private View.OnClickListener mOnClickListener;
    private int mResource;

    private int mTitleColumn;
    private int mDescriptionColumn;
    private int mDateColumn;

    /**
     * Locale.US makes the English day and month names parse even on devices set to another
     * language.
     */
    private SimpleDateFormat mFormatter;

    public NewsAdapter(Context context, int resource, View.OnClickListener onClickListener) {
        mResource = resource;
        mOnClickListener = onClickListener;
        mFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Indexes are refreshed only when a cursor is present. With no cursor, onBindViewHolder
        // returns early, so the old indexes are never read.
        if (mCursor != null) {
            mTitleColumn = cursor.getColumnIndex("title");
            mDescriptionColumn = cursor.getColumnIndex("description");
            mDateColumn = cursor.getColumnIndex("pub_date");
        }
        // The row count and every row's content depend on the cursor, so all rows are redrawn.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mCursor == null) return;

        // Every row reads from the same cursor, so it must be repositioned before each read.
        mCursor.moveToPosition(position);

        holder.titleView.setText(Utilities.fromHtml(mCursor.getString(mTitleColumn)));
        holder.descriptionView.setText(Utilities.fromHtml(mCursor.getString(mDescriptionColumn)));

        // If the date cannot be parsed, the date view is left blank instead of the bind failing.
        String relative = "";
        try {
            Date created = mFormatter.parse(mCursor.getString(mDateColumn));
            if (created != null) {
                // HOUR_IN_MILLIS is the minimum resolution, so the span is given in whole hours or
                // coarser. An item published 90 minutes ago reads as "1 hour ago".
                relative = DateUtils.getRelativeTimeSpanString(created.getTime(), System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS).toString();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.dateView.setText(relative);

        // delegate on click to parent
        holder.itemView.setOnClickListener(mOnClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mResource, parent, false);
        return new ViewHolder(view);
    }

    /**
     * ButterKnife.bind fills the three annotated fields from the row view. A missing id throws at
     * holder creation, not at bind time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.titleTextView) TextView titleView;
        @BindView(R.id.descriptionTextView) TextView descriptionView;
        @BindView(R.id.pubDateTextView) TextView dateView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
