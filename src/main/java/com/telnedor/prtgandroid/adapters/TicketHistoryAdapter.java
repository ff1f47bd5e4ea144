/*
 * ListView adapter over a list of TicketHistoryItem. getView inflates or reuses an
 * object_history_item row and fills it with the entry's action text, its time and an optional
 * comment. The comment is passed through Utilities.fromHtml first. The adapter reads the caller's
 * list directly, so later changes show after notifyDataSetChanged.
 */
package com.telnedor.prtgandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.TicketHistoryItem;
import com.telnedor.prtgandroid.utility.Utilities;

import java.util.ArrayList;

/**
 * Lists the history of one ticket: the action text the fragment composed, the comment and the
 * time of each entry.
 */
public class TicketHistoryAdapter extends BaseAdapter {
    private ArrayList<TicketHistoryItem> mItems;
    private LayoutInflater mInflater;

    /**
     * Keeps a reference to the caller's list, not a copy; a null list fails at the first getCount
     * call.
     */
    public TicketHistoryAdapter(Context context, ArrayList<TicketHistoryItem> items) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TicketHistoryItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so a given entry's id changes when entries are added
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, because every text and the message visibility are set
        // again below. Nothing from the previous entry remains.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.object_history_item, parent, false);
        }
        TicketHistoryItem item = mItems.get(position);
        ((TextView) convertView.findViewById(R.id.userTextView)).setText(item.display_action);
        ((TextView) convertView.findViewById(R.id.dateTimeTextView)).setText(item.datetime);

        // Entries without a comment (an assignment, a status change) show no message line.
        TextView message = (TextView) convertView.findViewById(R.id.messageTextView);
        message.setVisibility(Utilities.isEmpty(item.content) ? View.GONE : View.VISIBLE);
        // The text is set even when the row is hidden, so a later reuse never shows a stale
        // comment.
        message.setText(Utilities.fromHtml(item.content));
        return convertView;
    }
}
