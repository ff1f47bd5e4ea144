/*
 * Shows news rows from a cursor, rendering the title and description as HTML and the publication
 * date as relative time. swapCursor keeps the cursor and looks up the title, description and
 * pub_date column indices. getView then reads those columns after moving the cursor to each row's
 * position.
 */
package com.telnedor.prtgandroid.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telnedor.prtgandroid.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsAdapter extends SimpleCursorAdapter {
    private LayoutInflater mInflater;
    private SimpleDateFormat mFormatter;
    private int mResource;
    private Cursor mCursor = null;
    private int mTitleColumn;
    private int mDescriptionColumn;
    private int mDateColumn;

    static class ViewHolder {
        @InjectView(R.id.titleTextView) TextView titleView;
        @InjectView(R.id.descriptionTextView) TextView descriptionView;
        @InjectView(R.id.pubDateTextView) TextView dateView;

        public ViewHolder(View view) {
            ButterKnife.inject(this,view);
        }
    }

    public NewsAdapter(Context c, int resource, Cursor cursor, String[] from,
            int[] to, int flags) {
        super(c, resource, cursor, from, to, flags);
        mResource = resource;
        mInflater = LayoutInflater.from(c);
        // Locale.US keeps English day and month names parsable whatever the device language is.
        mFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        mCursor = cursor;
        if (mCursor != null) {
            // getColumnIndex gives -1 for a missing column. These indices are valid only for this
            // cursor, which is why they are looked up again on every swap.
            mTitleColumn = cursor.getColumnIndex("title");
            mDescriptionColumn = cursor.getColumnIndex("description");
            mDateColumn = cursor.getColumnIndex("pub_date");
        }
        return super.swapCursor(cursor);
    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        View view;
        ViewHolder holder;

        if (v == null) {
            view = mInflater.inflate(mResource, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = v;
            holder = (ViewHolder)view.getTag();
        }

        // With no cursor, a recycled row keeps whatever text it last showed.
        if (mCursor != null) {
            mCursor.moveToPosition(position);
            Date date = null;
            String dateString = "";

            holder.titleView.setText(Html.fromHtml(mCursor.getString(mTitleColumn)));
            holder.descriptionView.setText(Html.fromHtml(mCursor.getString(mDescriptionColumn)));
            try {
                // The relative time has a minimum resolution of one hour. A parse failure leaves
                // dateString empty, which clears the date view.
                date = mFormatter.parse(mCursor.getString(mDateColumn));
                if (date != null) {
                    dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS).toString();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            holder.dateView.setText(dateString);
        }

        return view;
    }
}
