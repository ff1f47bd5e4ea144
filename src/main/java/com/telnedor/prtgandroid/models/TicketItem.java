/*
 * Holds one ticket's fields, carries them across a Parcel, and draws them as a list row through
 * the SegmentedListInterface calls. The fifteen data fields are written by writeToParcel and read
 * back by the private Parcel constructor in one fixed order. The icons, calendar, formatter and
 * view holder are not carried and must be rebuilt. initialize(Context) must run before createView
 * or populateView, because it builds the UTC calendar, time formatter, padding and icons those
 * methods read. createView inflates a row and caches its child views in a ViewHolder tag, then
 * populateView fills that row from the fields.
 */
package com.telnedor.prtgandroid.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.SegmentedListInterface;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.utility.ViewUtilities;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TicketItem implements Parcelable, SegmentedListInterface {

    /**
     * Raw ticket time, converted by Utilities.delphiTimeToUnixTime in populateView unless usertime
     * is above zero.
     */
    public double datetime_raw;
    public String message;
    public String name;
    public int parentid;
    public int priority;
    public int objid;
    public String user;
    public int user_raw;
    public String tickettype;
    /**
     * When above zero this replaces datetime_raw as the shown time; zero or a negative value falls
     * back to datetime_raw.
     */
    public double usertime;
    public String basetype;
    public String type;

    public int type_raw;
    public int tickettype_raw;
    public int status_raw;

    /**
     * Matched against status_raw in initialize; any other value, including the default 0, gets the
     * open icon.
     */
    public static final int STATUS_OPEN = 1;
    public static final int STATUS_RESOLVED = 2;
    public static final int STATUS_CLOSED = 3;

    /**
     * Matched against tickettype_raw; anything other than TYPE_TODO or TYPE_NOTIFICATION,
     * TYPE_USER and 0 included, gets the user icon.
     */
    public static final int TYPE_TODO = 1;
    public static final int TYPE_NOTIFICATION = 2;
    public static final int TYPE_USER = 3;
    /**
     * Five dp converted to pixels in initialize, used as the gap between the object text and its
     * icon.
     */
    private int mDrawablePadding;
    private transient ViewHolder mViewHolder;
    /**
     * Not written to the parcel, so an item rebuilt from a Parcel starts false and must be
     * initialized again.
     */
    private boolean mViewIsInitialized = false;
    /**
     * Not parcelled either, so a copy always comes back with this false.
     */
    public boolean contextMenuOpen = false;
    /**
     * Nothing in this class assigns it; populateView hands it to setCompoundDrawables, where null
     * leaves the object text without an icon.
     */
    public transient BitmapDrawable mTicketIconBitmap;

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every later value.
     */
    private TicketItem(Parcel in) {
        objid = in.readInt();
        datetime_raw = in.readDouble();
        message = in.readString();
        name = in.readString();
        parentid = in.readInt();
        priority = in.readInt();
        user = in.readString();
        user_raw = in.readInt();
        type_raw = in.readInt();
        status_raw = in.readInt();
        tickettype_raw = in.readInt();
        tickettype = in.readString();
        usertime = in.readDouble();
        basetype = in.readString();
        type = in.readString();
    }

    public TicketItem() {
    }

    public static final Creator<TicketItem> CREATOR = new Creator<TicketItem>() {
        @Override
        public TicketItem createFromParcel(Parcel in) {
            return new TicketItem(in);
        }

        @Override
        public TicketItem[] newArray(int size) {
            return new TicketItem[size];
        }
    };

    /**
     * Write order must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(objid);
        dest.writeDouble(datetime_raw);
        dest.writeString(message);
        dest.writeString(name);
        dest.writeInt(parentid);
        dest.writeInt(priority);
        dest.writeString(user);
        dest.writeInt(user_raw);
        dest.writeInt(type_raw);
        dest.writeInt(status_raw);
        dest.writeInt(tickettype_raw);
        dest.writeString(tickettype);
        dest.writeDouble(usertime);
        dest.writeString(basetype);
        dest.writeString(type);
    }

    /**
     * Built by initialize and never parcelled.
     */
    private transient BitmapDrawable mStatusBitmap;
    private transient BitmapDrawable mTicketTypeBitmap;
    private transient GregorianCalendar mGregorianCalendar;
    private transient DateFormat mSimpleDateFormat;

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void initialize(Context ctx) {
        // The early return keeps repeated calls cheap, but the icons stay fixed to the status and
        // type seen on the first call.
        if (mViewIsInitialized) {
            return;
        }

        // Date parts are computed in UTC, not the device zone, with month names from the default
        // locale.
        mGregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        mSimpleDateFormat = android.text.format.DateFormat.getTimeFormat(ctx);
        // The formatter shares the calendar's zone, so the shown time agrees with the shown day.
        mSimpleDateFormat.setTimeZone(mGregorianCalendar.getTimeZone());
        mDrawablePadding = (int) ViewUtilities.dipToPixels(ctx, 5);
        Resources resources = ctx.getResources();

        // For example status_raw 3 gives the closed icon, 2 the resolved icon, and 1 or any other
        // value the open icon.
        if (status_raw == STATUS_CLOSED) {
            mStatusBitmap = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources,
                R.drawable.ticket_filter_menu_status_closed_off));
        } else if (status_raw == STATUS_RESOLVED) {
            mStatusBitmap = new BitmapDrawable(resources,
                BitmapFactory.decodeResource(resources,
                        R.drawable.ticket_filter_menu_status_resolved_off));
        } else {
            mStatusBitmap = new BitmapDrawable(resources,
                    BitmapFactory.decodeResource(resources,
                            R.drawable.ticket_filter_menu_status_open_off));
        }

        // For example tickettype_raw 2 gives the notification icon, 1 the to-do icon, and any
        // other value the user icon.
        if (tickettype_raw == TYPE_NOTIFICATION) {
            mTicketTypeBitmap = new BitmapDrawable(resources,
                    BitmapFactory.decodeResource(resources, R.drawable.round_notification_icon));
        } else if (tickettype_raw == TYPE_TODO) {
            mTicketTypeBitmap = new BitmapDrawable(resources,
                    BitmapFactory.decodeResource(resources, R.drawable.round_todo_icon));
        } else {
            mTicketTypeBitmap = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.round_user_ticket_icon));
        }

        mViewIsInitialized = true;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated without a parent; the caller attaches the returned row.
        View view = inflater.inflate(R.layout.tickets_item, null);

        mViewHolder = new ViewHolder();
        mViewHolder.month = (TextView) view.findViewById(R.id.monthTextView);
        mViewHolder.day = (TextView) view.findViewById(R.id.dayTextView);
        mViewHolder.year = (TextView) view.findViewById(R.id.yearTextView);
        mViewHolder.message = (TextView) view.findViewById(R.id.messageTextView);
        mViewHolder.time = (TextView) view.findViewById(R.id.timeTextView);
        mViewHolder.object = (TextView) view.findViewById(R.id.objectTextView);
        mViewHolder.assignedTo = (TextView) view.findViewById(R.id.assignedToTextView);
        mViewHolder.priority = (RatingBar) view.findViewById(R.id.priorityRatingBar);
        mViewHolder.statusIcon = (ImageView) view.findViewById(R.id.statusIcon);

        // The tag lets populateView reuse the cached children on a recycled row without calling
        // findViewById again.
        view.setTag(mViewHolder);
        populateView(view);

        return view;
    }

    @Override
    public void populateView(View view) {
        // The view must carry the ViewHolder tag set by createView; otherwise the cast fails or
        // the holder is null.
        mViewHolder = (ViewHolder) view.getTag();

        // The user time wins over the ticket time when it is set
        final double adjustedDateTime = usertime > 0 ? usertime : datetime_raw;
        // Date reads the converted value as milliseconds since the epoch.
        long dateTime = Utilities.delphiTimeToUnixTime(adjustedDateTime);

        Date date = new Date(dateTime);
        mGregorianCalendar.setTime(date);

        mViewHolder.month.setText(mGregorianCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
        mViewHolder.day.setText(String.valueOf(mGregorianCalendar.get(Calendar.DAY_OF_MONTH)));
        mViewHolder.year.setText(String.valueOf(mGregorianCalendar.get(Calendar.YEAR)));
        mViewHolder.time.setText(mSimpleDateFormat.format(mGregorianCalendar.getTime()));
        mViewHolder.assignedTo.setText(user);
        mViewHolder.message.setText(message);
        mViewHolder.object.setText(Utilities.fromHtml(name));
        mViewHolder.object.setCompoundDrawables(mTicketIconBitmap, null, null, null);
        mViewHolder.object.setCompoundDrawablePadding(mDrawablePadding);
        // The int priority becomes the bar's float rating.
        mViewHolder.priority.setRating(priority);
        mViewHolder.statusIcon.setImageDrawable(mStatusBitmap);
        // Intrinsic bounds size the type icon from its bitmap, unlike the object icon above, which
        // is set without bounds.
        mViewHolder.message.setCompoundDrawablesWithIntrinsicBounds(mTicketTypeBitmap, null, null, null);
    }

    public static class ViewHolder {
        TextView month;
        TextView day;
        TextView year;
        TextView time;
        TextView object;
        TextView assignedTo;
        TextView message;
        RatingBar priority;
        ImageView statusIcon;

        /**
         * Private, so only TicketItem creates holders.
         */
        private ViewHolder() {
        }
    }
}
