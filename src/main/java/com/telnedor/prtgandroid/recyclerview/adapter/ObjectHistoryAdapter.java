/*
 * Binds object history entries from the mItems list held by BaseWrappedAdapter into non-clickable
 * object_history_item rows. Each entry's message is HTML, so Jsoup parses it and only the visible
 * text is shown. User and date-time strings are set as they are.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.ObjectHistoryEntry;

import org.jsoup.Jsoup;

public class ObjectHistoryAdapter extends BaseWrappedAdapter<ObjectHistoryEntry, ObjectHistoryAdapter.ViewHolder> {
    public ObjectHistoryAdapter() {
        // Without stable ids, RecyclerView matches rows to entries by position only.
        setHasStableIds(false);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ObjectHistoryEntry item = mItems.get(position);

        // A null slot in the list still gets a row: a placeholder shows "Error" as its date-time
        // and empty user and message, so the bind does not throw.
        if (item == null ){
            item = new ObjectHistoryEntry();
            item.message_raw = "";
            item.message = "";
            item.datetime = "Error";
            item.user = "";
        }
        // Jsoup.parse(...).text() strips tags and decodes entities. For example, "<b>Paused</b> by
        // user" is displayed as "Paused by user".
        holder.messageView.setText(Jsoup.parse(item.message).text());
        holder.dateTimeView.setText(item.datetime);
        holder.userView.setText(item.user);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.object_history_item, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.userTextView) TextView userView;
        @BindView(R.id.messageTextView) TextView messageView;
        @BindView(R.id.dateTimeTextView) TextView dateTimeView;

        public ViewHolder(View view) {
            super(view);
            // The rows are display-only. Making the row view non-clickable stops it from taking
            // touches or showing press feedback.
            view.setClickable(false);
            ButterKnife.bind(this, view);
        }
    }
}
