/*
 * Renders log entries as list rows showing the message, the object with its type, the status, the
 * parent and a UTC date and time. getView reuses rows through a ViewHolder whose views Butter
 * Knife binds. All rows share one UTC calendar and one time formatter, which are set again for
 * each row from that entry's timestamp. Item ids come from each entry's objid and are declared
 * stable.
 */
package com.telnedor.prtgandroid.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.LogEntry;
import com.telnedor.prtgandroid.wrappers.Utilities;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;

public class LogsJSONAdapterWithUsertime extends BaseJSONAdapter<LogEntry> {
    private LayoutInflater mInflater;
    /**
     * Filled with the name and then the type, so the type part starts right after the name.
     */
    private final String mObjectFormat;
    private int mObjectTypeColor;
    /**
     * Follows the device's 12- or 24-hour setting; its zone is set to UTC to match the calendar.
     */
    private final DateFormat mSimpleDateFormat;
    private final GregorianCalendar mGregorianCalendar;

    static class ViewHolder {
        @InjectView(R.id.monthTextView) TextView month;
        @InjectView(R.id.dayTextView) TextView day;
        @InjectView(R.id.yearTextView) TextView year;
        @InjectView(R.id.timeTextView) TextView time;
        @InjectView(R.id.parentTextView) TextView parent;
        @InjectView(R.id.objectTextView) TextView object;
        @InjectView(R.id.statusTextView) TextView status;
        @InjectView(R.id.messageTextView) TextView message;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    public LogsJSONAdapterWithUsertime(Context context) {
        mInflater = LayoutInflater.from(context);

        mGregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault());

        mSimpleDateFormat = android.text.format.DateFormat.getTimeFormat(context);
        mSimpleDateFormat.setTimeZone(mGregorianCalendar.getTimeZone());

        mObjectFormat = "%s (%s)";

        mObjectTypeColor = context.getResources().getColor(R.color.telnedor_dark_grey);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int i) {
        // Returns -1 when there are no items and the entry's objid otherwise; the position must
        // lie within mItems.
        return !mItems.isEmpty() ? mItems.get(i).objid : -1;
    }

    @Override
    public View getView(final int position, View v, ViewGroup vg) {
        View view;
        ViewHolder holder;
        if (v == null) {
            view = mInflater.inflate(R.layout.logs_list_item_with_usertime, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = v;
            holder = (ViewHolder) view.getTag();
        }

        String parsedMessage = null;
        LogEntry entry = mItems.get(position);

        // entry.message must be non-null here. The HTML is parsed and only text inside elements
        // with class logmessage is kept.
        if (!entry.message.isEmpty()) {
            parsedMessage = Jsoup.parse(entry.message).select(".logmessage").text();
        }

        // Falls back to message_raw when nothing matched, and hides the view when both are empty
        // so recycled rows show no stale text.
        if (parsedMessage != null && !parsedMessage.isEmpty()) {
            holder.message.setVisibility(View.VISIBLE);
            holder.message.setText(parsedMessage);
        } else if (!entry.message_raw.isEmpty()) {
            holder.message.setVisibility(View.VISIBLE);
            holder.message.setText(entry.message_raw);
        } else {
            holder.message.setVisibility(View.GONE);
        }

        SpannableString objectString = new SpannableString(String.format(mObjectFormat, entry.name, entry.type));
        // Colors everything after the name. Example: name "Ping" and type "Sensor" give "Ping
        // (Sensor)", and indices 4 to 13, " (Sensor)", are colored.
        objectString.setSpan(new ForegroundColorSpan(mObjectTypeColor), entry.name.length(), objectString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.object.setText(objectString);
        holder.status.setText(entry.status);
        holder.parent.setText(entry.parent);
        long unixtime;
        // A positive usertime wins, and otherwise datetime_raw is converted. The result goes into
        // Date, so it is used as milliseconds.
        if (entry.usertime > 0) {
            unixtime = Utilities.delphiTimeToUnixTime(entry.usertime);
        } else {
            unixtime = Utilities.delphiTimeToUnixTime(entry.datetime_raw);
        }
        Date date = new Date(unixtime);
        // The shared calendar is overwritten for each row, so month, day, year and time all come
        // from this entry, in UTC.
        mGregorianCalendar.setTime(date);
        holder.month.setText(mGregorianCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
        holder.day.setText(String.valueOf(mGregorianCalendar.get(Calendar.DAY_OF_MONTH)));
        holder.year.setText(String.valueOf(mGregorianCalendar.get(Calendar.YEAR)));
        holder.time.setText(mSimpleDateFormat.format(mGregorianCalendar.getTime()));

        return view;
    }
}
