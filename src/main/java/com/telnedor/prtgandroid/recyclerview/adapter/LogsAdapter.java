/*
 * Shows log entries as rows with the date split into month, day and year, a local time string, the
 * object name followed by its type in grey, its status, its parent and a message. Text is pulled
 * out of the entry's HTML message where possible, and the raw message is used instead. One UTC
 * calendar and one time format are shared by all rows and changed on each bind.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.LogEntry;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.Utilities;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LogsAdapter extends BaseWrappedAdapter<LogEntry, LogsAdapter.LogsViewHolder>  {
    private OnItemClickListener mOnClickListener;
    /**
     * Fixed to UTC, and reused for every bind, so the displayed fields are UTC values.
     */
    private final GregorianCalendar mGregorianCalendar;
    private final DateFormat mSimpleDateFormat;
    private final String mObjectFormat;
    private int mObjectTypeColor;

    public LogsAdapter(Context context, OnItemClickListener listener) {
        mOnClickListener = listener;
        mGregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        mSimpleDateFormat = android.text.format.DateFormat.getTimeFormat(context);
        // The time format uses the calendar's UTC zone so the time matches the month, day and year
        // shown.
        mSimpleDateFormat.setTimeZone(mGregorianCalendar.getTimeZone());
        mObjectFormat = "%s (%s)";
        mObjectTypeColor = ResourcesCompat.getColor(context.getResources(), R.color.telnedor_dark_grey, null);
    }

    @Override
    public void onBindViewHolder(LogsViewHolder holder, int position) {
        LogEntry entry = mItems.get(position);

        String logmessage = null;

        // Only the text of elements with class logmessage is kept from the HTML message.
        if (!entry.message.isEmpty()) {
            Document doc = Jsoup.parse(entry.message);
            Elements content = doc.select(".logmessage");
            logmessage = content.text();
        }

        // Falls back to message_raw when no such text is found and hides the view if that is empty
        // too; both branches set visibility because holders are reused.
        if (null == logmessage || logmessage.isEmpty()) {
            if (!entry.message_raw.isEmpty()) {
                holder.message.setVisibility(View.VISIBLE);
                holder.message.setText(entry.message_raw);
            } else {
                holder.message.setVisibility(View.GONE);
            }
        } else  {
            holder.message.setVisibility(View.VISIBLE);
            holder.message.setText(logmessage);
        }


        SpannableString objectName = new SpannableString(String.format(mObjectFormat, entry.name, entry.type));
        // Grey starts right after the name, so with name "Ping" and type "Sensor" the text "Ping
        // (Sensor)" is grey from index 4 to 13, covering " (Sensor)".
        objectName.setSpan(new ForegroundColorSpan(mObjectTypeColor), entry.name.length(), objectName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.object.setText(objectName);
        holder.status.setText(entry.status);
        holder.parent.setText(entry.parent);
        // usertime is used when it is positive, and datetime_raw otherwise; Date reads the
        // converted value as milliseconds since the epoch.
        long timestamp = entry.usertime > 0 ? Utilities.delphiTimeToUnixTime(entry.usertime) : Utilities.delphiTimeToUnixTime(entry.datetime_raw);
        Date logDate =new Date(timestamp);
        mGregorianCalendar.setTime(logDate);

        holder.month.setText(mGregorianCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
        holder.day.setText(String.valueOf(mGregorianCalendar.get(Calendar.DAY_OF_MONTH)));
        holder.year.setText(String.valueOf(mGregorianCalendar.get(Calendar.YEAR)));
        // getTime returns the instant just set, which is formatted in the user's time style but in
        // UTC.
        holder.time.setText(mSimpleDateFormat.format(mGregorianCalendar.getTime()));
    }

    @Override
    public LogsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.logs_list_item_with_usertime, parent, false);
        return new LogsViewHolder(v, mOnClickListener);
    }

    public static class LogsViewHolder extends ClickableViewHolder {
        @BindView(R.id.monthTextView)
        TextView month;
        @BindView(R.id.dayTextView)
        TextView day;
        @BindView(R.id.yearTextView)
        TextView year;
        @BindView(R.id.timeTextView)
        TextView time;
        @BindView(R.id.parentTextView)
        TextView parent;
        @BindView(R.id.objectTextView)
        TextView object;
        @BindView(R.id.statusTextView)
        TextView status;
        @BindView(R.id.messageTextView)
        TextView message;
        /**
         * Click handling is set by the superclass on the row view before the views are bound.
         */
        public LogsViewHolder(View v, OnItemClickListener listener) {
            super(v, listener);
            ButterKnife.bind(this, v);
        }
    }
}
