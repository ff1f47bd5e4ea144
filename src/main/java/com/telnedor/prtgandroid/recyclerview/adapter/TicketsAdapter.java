/*
 * Shows tickets as rows with the ticket time split into month, day, year and time, plus assignee,
 * message, object name, priority stars, a status icon, a type or check-mark icon and an object
 * icon. Fixed icons are decoded once in the constructor. Sensor icons are read from files under
 * iconDirectory, cached per objid, with a generic icon as the fallback. Checked state lives in a
 * position-keyed SparseBooleanArray. Callers change it with setChecked and clearChecked, and read
 * it with getCheckedItemCount and getCheckedPositions. Neither method refreshes rows, so the check
 * mark appears only when a row is rebound.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.TicketItem;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.utility.ViewUtilities;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TicketsAdapter extends BaseWrappedAdapter<TicketItem, TicketsAdapter.ViewHolder> {

    /**
     * Keyed by adapter position, not item id. If the list is reordered or shrinks, checked marks
     * stay on the same positions rather than following the items.
     */
    private SparseBooleanArray mCheckedArray;
    private SparseArray<BitmapDrawable> mBitmapCache;
    private BitmapDrawable mProbeBitmap;
    private BitmapDrawable mGroupBitmap;
    private BitmapDrawable mGenericSensorIcon;
    private BitmapDrawable mItemChecked;
    private BitmapDrawable mStatusOpen;
    private BitmapDrawable mTicketTypeTodo;
    private BitmapDrawable mTicketTypeUser;
    private BitmapDrawable mTicketTypeNotification;
    private BitmapDrawable mStatusClosed;
    private BitmapDrawable mStatusResolved;
    /**
     * One calendar is shared by all binds, and each onBindViewHolder overwrites its time before
     * reading it.
     */
    private GregorianCalendar mGregorianCalendar;
    private DateFormat mSimpleDateFormat;
    /**
     * Computed once as 5 dip converted to pixels, then applied to the object text on every bind.
     */
    private int mCompoundDrawablePadding;
    private int mIconSize;
    private OnItemClickListener mOnItemClickListener;
    private Resources mResources;
    private String mIconDirectory;

    public TicketsAdapter(Context context, String iconDirectory, OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        mResources = context.getResources();
        mIconDirectory = iconDirectory;
        mBitmapCache = new SparseArray<>();

        // UTC zone with the default locale: month names are localized, but day, month and year are
        // read in UTC.
        mGregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        mSimpleDateFormat =
            android.text.format.DateFormat.getTimeFormat(context);
        // Matches the formatter's zone to the calendar's, so the time text agrees with the date
        // fields. Without it, a ticket at 23:30 UTC could show the UTC date beside a local time on
        // the next or previous day.
        mSimpleDateFormat.setTimeZone(mGregorianCalendar.getTimeZone());
        mCompoundDrawablePadding = (int) ViewUtilities.dipToPixels(context, 5);
        Resources resources = context.getResources();
        mIconSize = (int) resources.getDimension(R.dimen.pgd_icon_size);
        mProbeBitmap = new BitmapDrawable(context.getResources(),
            BitmapFactory.decodeResource(resources, R.drawable.listview_icon_probe_small));
        mProbeBitmap.setBounds(0, 0, mIconSize, mIconSize);
        mGroupBitmap = new BitmapDrawable(context.getResources(),
            BitmapFactory.decodeResource(resources, R.drawable.listview_icon_group_small));
        mGroupBitmap.setBounds(0, 0, mIconSize, mIconSize);
        mGenericSensorIcon = new BitmapDrawable(context.getResources(),
            BitmapFactory.decodeResource(resources, R.drawable.generic_sensor_icon));
        mGenericSensorIcon.setBounds(0, 0, mIconSize, mIconSize);

        mCheckedArray = new SparseBooleanArray();
        // The check, status and type icons get no bounds. They are shown through setImageDrawable
        // or setCompoundDrawablesWithIntrinsicBounds, which size them from the bitmap.
        mItemChecked = new BitmapDrawable(context.getResources(),
            BitmapFactory.decodeResource(resources, R.drawable.list_item_checked));
        mStatusClosed = new BitmapDrawable(context.getResources(),
            BitmapFactory.decodeResource(resources, R.drawable.ticket_filter_menu_status_closed_off));
        mStatusOpen = new BitmapDrawable(context.getResources(),
            BitmapFactory.decodeResource(resources, R.drawable.ticket_filter_menu_status_open_off));
        mStatusResolved = new BitmapDrawable(context.getResources(),
            BitmapFactory.decodeResource(resources, R.drawable.ticket_filter_menu_status_resolved_off));
        mTicketTypeUser = new BitmapDrawable(context.getResources(),
            BitmapFactory.decodeResource(resources, R.drawable.round_user_ticket_icon));
        mTicketTypeNotification = new BitmapDrawable(context.getResources(),
            BitmapFactory.decodeResource(resources, R.drawable.round_notification_icon));
        mTicketTypeTodo = new BitmapDrawable(context.getResources(),
            BitmapFactory.decodeResource(resources, R.drawable.round_todo_icon));
        // Ids come from each ticket's parentid converted to long.
        setHasStableIds(true);
    }

    public void clearChecked() {
        // Drops every checked position without rebinding any row.
        mCheckedArray.clear();
    }

    public int getCheckedItemCount() {
        int checked = 0;
        // Counts only true values. setChecked never stores false, but a caller holding the array
        // from getCheckedPositions could.
        for (int i = 0, size = mCheckedArray.size(); i < size; ++i) {
            if (mCheckedArray.valueAt(i)) ++checked;
        }
        return checked;
    }

    public SparseBooleanArray getCheckedPositions() {
        // Returns the adapter's own array, not a copy. Changes made through it change what is
        // drawn on the next bind.
        return mCheckedArray;
    }

    @Override
    public long getItemId(int position) {
        if (!mItems.isEmpty()) {
            // Returns -1 when the list is empty. Otherwise position must index into mItems.
            return Long.valueOf(mItems.get(position).parentid);
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TicketItem current = mItems.get(position);
        // Prefer 'usertime' when set, otherwise fall back to 'datetime_raw'; both are Delphi date times
        double userTime = current.usertime > 0 ? current.usertime : current.datetime_raw;
        // Date takes milliseconds since the epoch, so the converted value is used as such.
        long unixTime = Utilities.delphiTimeToUnixTime(userTime);
        Date date = new Date(unixTime);
        mGregorianCalendar.setTime(date);
        // The short month name, in the default locale, for the UTC date set just above.
        holder.month.setText(mGregorianCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT,
            Locale.getDefault()));
        holder.day.setText(String.valueOf(mGregorianCalendar.get(Calendar.DAY_OF_MONTH)));
        holder.year.setText(String.valueOf(mGregorianCalendar.get(Calendar.YEAR)));
        // Formats the same instant with the device's time pattern, in UTC per the zone set in the
        // constructor.
        holder.time.setText(mSimpleDateFormat.format(mGregorianCalendar.getTime()));
        holder.assignedTo.setText(current.user);
        holder.message.setText(Utilities.fromHtml(current.message));
        holder.object.setText(Utilities.fromHtml(current.name));
        // The ticket priority becomes the star rating; priority 3 calls setRating(3.0f).
        holder.priority.setRating((float) current.priority);

        // SparseBooleanArray.get returns false for positions never set, so this Boolean is never
        // null when the ternary below unboxes it.
        Boolean checked = mCheckedArray.get(position);

        // status 3 is closed, 2 is resolved, anything else counts as open
        if (current.status_raw == 3) {
            holder.statusIcon.setImageDrawable(mStatusClosed);
        } else if (current.status_raw == 2) {
            holder.statusIcon.setImageDrawable(mStatusResolved);
        } else {
            holder.statusIcon.setImageDrawable(mStatusOpen);
        }

        // Figure out the ticket type icon: 2 is a notification, 1 a todo, anything else a user ticket
        Drawable ticketTypeDrawable = checked ? mItemChecked :
            current.tickettype_raw == 2 ? mTicketTypeNotification :
                current.tickettype_raw == 1 ? mTicketTypeTodo :
                    mTicketTypeUser;
        // A checked row shows the check mark whatever its type. For example, a checked
        // notification ticket shows no notification icon.
        holder.message.setCompoundDrawablesWithIntrinsicBounds(ticketTypeDrawable, null, null, null);

        // Figure out what breadcrumb icon to use, probe, group, or sensor type
        Drawable compoundObjectDrawable;
        // A null or empty basetype is treated as a probe. Any basetype other than "probe" or
        // "group" falls through to the per-object sensor icon.
        if (Utilities.isEmpty(current.basetype) || current.basetype.equals("probe")) {
            compoundObjectDrawable = mProbeBitmap;
        } else if (current.basetype != null && current.basetype.equals("group")) {
            compoundObjectDrawable = mGroupBitmap;
        } else {
            // try to get sensor icon, if cached use that
            compoundObjectDrawable = mBitmapCache.get(current.objid);
            if (compoundObjectDrawable == null) {
                // The icon file name is the ticket's objid. A cache hit skips this decode
                // entirely.
                Bitmap sensorIconBitmap = BitmapFactory.decodeFile(mIconDirectory + "/" + String.valueOf(current.objid));
                if (sensorIconBitmap != null) {
                    compoundObjectDrawable = new BitmapDrawable(mResources, sensorIconBitmap);
                    // setCompoundDrawables below uses these bounds, so a drawable without them
                    // would not show.
                    compoundObjectDrawable.setBounds(0, 0, mIconSize, mIconSize);
                    mBitmapCache.put(current.objid, (BitmapDrawable) compoundObjectDrawable);
                } else {
                    // The generic icon is not cached, so a missing file is tried again each time
                    // that row binds.
                    compoundObjectDrawable = mGenericSensorIcon;
                }
            }
        }
        holder.object.setCompoundDrawables(compoundObjectDrawable, null, null, null);
        // The padding is set on every bind, so a reused holder always gets the same gap.
        holder.object.setCompoundDrawablePadding(mCompoundDrawablePadding);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
            LayoutInflater.from(parent.getContext()).inflate(R.layout.tickets_item, parent, false);
        ViewHolder vh = new ViewHolder(v, mOnItemClickListener);
        return vh;
    }

    public void setChecked(int position, Boolean checked) {
        if (checked) {
            // Only true is stored, and false removes the entry, so the array holds just checked
            // positions. checked must not be null, since the if unboxes it.
            mCheckedArray.put(position, checked);
        } else {
            mCheckedArray.delete(position);
        }
    }

    /**
     * Its fields are package-private so TicketsAdapter$ViewHolder_ViewBinding can assign and clear
     * them.
     */
    public static class ViewHolder extends ClickableViewHolder {
        @BindView(R.id.monthTextView) TextView month;
        @BindView(R.id.dayTextView) TextView day;
        @BindView(R.id.yearTextView) TextView year;
        @BindView(R.id.timeTextView) TextView time;
        @BindView(R.id.objectTextView) TextView object;
        @BindView(R.id.messageTextView) TextView message;
        @BindView(R.id.assignedToTextView) TextView assignedTo;
        @BindView(R.id.priorityRatingBar) RatingBar priority;
        @BindView(R.id.statusIcon) ImageView statusIcon;

        public ViewHolder(View itemView, OnItemClickListener onItemClickListener) {
            super(itemView, onItemClickListener);
            // Fills the nine annotated fields from the inflated row. Clicks go through
            // ClickableViewHolder with the passed listener.
            ButterKnife.bind(this, itemView);
        }
    }
}
