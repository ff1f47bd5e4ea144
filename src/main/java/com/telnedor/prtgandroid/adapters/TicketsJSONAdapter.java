/*
 * Renders PRTG ticket items as list rows and tracks which rows the user has checked. Every icon it
 * needs is decoded once in the constructor. getView recycles row views through a ViewHolder,
 * converts the ticket's Delphi-style timestamp into month, day, year and time text, and picks a
 * status icon, a type-or-checked icon and an object icon. Per-sensor object icons are decoded
 * lazily from files in the icon directory and kept in a per-adapter cache. Checked state lives in
 * a position-keyed sparse array that callers update through setChecked and clearChecked.
 */
package com.telnedor.prtgandroid.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.TicketItem;
import com.telnedor.prtgandroid.wrappers.Utilities;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TicketsJSONAdapter extends BaseJSONAdapter<TicketItem> {
	
	/**
	 * Object icons decoded from the icon directory, keyed by ticket objid, so each file is read at
	 * most once after it decodes.
	 */
	private SparseArray<BitmapDrawable> mBitmapCache;
	private LayoutInflater mInflater;
	/**
	 * The time format and the calendar are shared by every getView call and are reset for each
	 * row, so rows must be bound on one thread.
	 */
	private DateFormat mSimpleDateFormat;
	private GregorianCalendar mGregorianCalendar;
	private String mIconDirectory;
	private int mIconSize;
	private int mObjectIconSize;
	private int mCompoundDrawablePadding;
    /**
     * Holds only positions whose value is true; setChecked deletes unchecked positions instead of
     * storing false.
     */
    private SparseBooleanArray mCheckedArray;
    private BitmapDrawable mProbeBitmap;
    private BitmapDrawable mGroupBitmap;
    private BitmapDrawable mGenericSensorIcon;
    private BitmapDrawable mItemChecked;
    private BitmapDrawable mStatusClosed;
    private BitmapDrawable mStatusOpen;
    private BitmapDrawable mStatusResolved;
    private BitmapDrawable mTicketTypeUser;
    private BitmapDrawable mTicketTypeNotification;
    private BitmapDrawable mTicketTypeTodo;

    /**
     * Positions are list positions, not item ids, so this set no longer matches the rows once the
     * items change order.
     */
    public void setChecked( int position, Boolean checked ) {
        if( checked ) {
            mCheckedArray.put( position, checked );
        } else {
            mCheckedArray.delete( position );
        }
    }

    public SparseBooleanArray getCheckedPositions() {
        return mCheckedArray;
    }

    /** Returns the number of checked items */
    public int getCheckedItemCount() {

        // Because setChecked never stores false, this normally equals mCheckedArray.size(); the
        // loop still skips any false entries put in through getCheckedPositions.
        int checkedCount = 0;
        int len = mCheckedArray.size();
        for( int i = 0; i < len; i++ ) {
            if(mCheckedArray.valueAt( i ) == true) {
                checkedCount++;
            }
        }

        return checkedCount;
    }

    public void clearChecked() {
        mCheckedArray.clear();
    }
	
	public TicketsJSONAdapter(Context context, String iconDirectory) {
        mInflater = LayoutInflater.from(context);
        mIconDirectory = iconDirectory;
        mBitmapCache = new SparseArray<BitmapDrawable>();

        // The calendar is fixed to UTC and the time formatter is moved to the same zone, so date
        // and time text show the converted timestamp without shifting it to the device's zone.
        mGregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        mSimpleDateFormat  = android.text.format.DateFormat.getTimeFormat(context);
        mSimpleDateFormat.setTimeZone(mGregorianCalendar.getTimeZone());

        // 25 dp for object icons and 5 dp of padding, turned into pixels for this screen's
        // density; at a density of 2.0 these are 50 px and 10 px.
        mObjectIconSize = (int)Utilities.dipToPixels(context, 25);
        mCompoundDrawablePadding = (int)Utilities.dipToPixels(context, 5);

        Resources res = context.getResources();
        // Probe, group, generic and per-sensor icons get explicit bounds of this size because
        // getView draws them with setCompoundDrawables, which uses the drawable's bounds.
        mIconSize = (int)res.getDimension(R.dimen.pgd_icon_size);

        mProbeBitmap = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(res, R.drawable.listview_icon_probe_small));
        mProbeBitmap.setBounds(0, 0, mIconSize, mIconSize);
        mGroupBitmap = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(res, R.drawable.listview_icon_group_small));
        mGroupBitmap.setBounds(0, 0, mIconSize, mIconSize);
        mGenericSensorIcon = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(res, R.drawable.generic_sensor_icon));
        mGenericSensorIcon.setBounds(0, 0, mIconSize, mIconSize);
        mCheckedArray = new SparseBooleanArray();

        // The checked, status and ticket-type icons get no bounds; they go through
        // setImageDrawable or setCompoundDrawablesWithIntrinsicBounds, which size them from the
        // bitmap itself.
        mItemChecked = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(res, R.drawable.list_item_checked));
        mStatusClosed = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(res, R.drawable.ticket_filter_menu_status_closed_off));
        mStatusOpen = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(res, R.drawable.ticket_filter_menu_status_open_off));
        mStatusResolved = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(res, R.drawable.ticket_filter_menu_status_resolved_off));
        
        mTicketTypeUser = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(res, R.drawable.round_user_ticket_icon));
        mTicketTypeNotification = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(res, R.drawable.round_notification_icon));
        mTicketTypeTodo = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(res, R.drawable.round_todo_icon));
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from getItemId, so they stay stable only as long as each item's parentid does.
        return true;
    }

    @Override
    public long getItemId( int position ) {
        // Returns the item's parentid, not its objid, and -1 when the list is empty.
        return !mItems.isEmpty() ? mItems.get( position ).parentid : -1;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View v = null;
        ViewHolder viewHolder;
        // Inflates and tags a new row only when nothing can be recycled; a recycled row already
        // carries its ViewHolder as its tag.
        if ( convertView == null ) {
            v = mInflater.inflate( R.layout.tickets_item, null );
            viewHolder = new ViewHolder( v );
            v.setTag( viewHolder );
        }
        else
        {
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();
        }

        TicketItem item = mItems.get( position );
        long unixtime;
        // A positive usertime wins over datetime_raw; zero or a negative value falls back to
        // datetime_raw.
        if( item.usertime > 0.0 )
            unixtime = Utilities.delphiTimeToUnixTime( item.usertime );
        else
            unixtime = Utilities.delphiTimeToUnixTime( item.datetime_raw );

        Date date = new Date( unixtime );
        // The one calendar now holds this row's moment, and the four date fields below all read
        // from it.
        mGregorianCalendar.setTime( date );
				
		viewHolder.month.setText( mGregorianCalendar.getDisplayName( Calendar.MONTH, Calendar.SHORT, Locale.getDefault() ) );
		viewHolder.day.setText( String.valueOf( mGregorianCalendar.get( Calendar.DAY_OF_MONTH ) ) );
		viewHolder.year.setText( String.valueOf( mGregorianCalendar.get( Calendar.YEAR ) ) );
		viewHolder.time.setText( mSimpleDateFormat.format( mGregorianCalendar.getTime() ) );
		viewHolder.assignedTo.setText( item.user );
		viewHolder.message.setText( Html.fromHtml( item.message ) );
		viewHolder.object.setText( Html.fromHtml( item.name ) );
		viewHolder.priority.setRating( item.priority );

        // Positions absent from the sparse array read as false.
        Boolean checked = mCheckedArray.get( position );

        // status_raw 3 shows the closed icon, 2 the resolved icon, and any other value the open
        // icon.
        if(item.status_raw == 3)
            viewHolder.statusIcon.setImageDrawable(mStatusClosed);
        else if(item.status_raw == 2)
            viewHolder.statusIcon.setImageDrawable(mStatusResolved);
        else
            viewHolder.statusIcon.setImageDrawable(mStatusOpen);

        if(checked)
            viewHolder.message.setCompoundDrawablesWithIntrinsicBounds(mItemChecked, null, null, null);
        else if(item.tickettype_raw == 2)
            viewHolder.message.setCompoundDrawablesWithIntrinsicBounds(mTicketTypeNotification, null, null, null);
        else if(item.tickettype_raw == 1)
            viewHolder.message.setCompoundDrawablesWithIntrinsicBounds(mTicketTypeTodo, null, null, null);
        else
            viewHolder.message.setCompoundDrawablesWithIntrinsicBounds(mTicketTypeUser, null, null, null);

        BitmapDrawable bitmap;
        // An empty basetype or "probe" gives the probe icon, "group" gives the group icon, and any
        // other basetype looks up the sensor icon by objid.
        if ( ! Utilities.isEmpty( item.basetype ) && ! item.basetype.equals( "probe" ) ) {
            if(item.basetype != null && item.basetype.equals("group")) {
                bitmap = mGroupBitmap;
            }
            else {
                // On a cache miss the file named by the objid is decoded; a file that fails to
                // decode is not cached, so it is retried every time the row is bound and the
                // generic icon is shown meanwhile.
                bitmap = mBitmapCache.get( item.objid );
                if ( bitmap == null ) {
                    Bitmap newBitmap =
                            BitmapFactory.decodeFile( mIconDirectory + "/" + String.valueOf( item.objid ) );
                    if ( newBitmap != null ) {
                        bitmap = new BitmapDrawable( v.getResources(), newBitmap );
                        bitmap.setBounds( 0, 0, mIconSize, mIconSize );
                        mBitmapCache.put( item.objid, bitmap );
                    }
                    else
                        bitmap = mGenericSensorIcon;
                }
            }
        }
        else {
            bitmap = mProbeBitmap;
        }
        // Uses the bounds set on the chosen drawable, so every object icon is drawn at mIconSize.
        viewHolder.object.setCompoundDrawables( bitmap, null, null, null );
        viewHolder.object.setCompoundDrawablePadding( mCompoundDrawablePadding );

		return v;
	}

	/**
	 * Caches the row's widgets in the row tag so recycled rows skip the id lookups;
	 * ButterKnife.inject fills the annotated fields from the inflated row view.
	 */
	static class ViewHolder {
		@InjectView(R.id.monthTextView) TextView month;
		@InjectView(R.id.dayTextView) TextView day;
		@InjectView(R.id.yearTextView) TextView year;
		@InjectView(R.id.timeTextView) TextView time;
		@InjectView(R.id.objectTextView) TextView object;
		@InjectView(R.id.messageTextView) TextView message;
		@InjectView(R.id.assignedToTextView) TextView assignedTo;
		@InjectView(R.id.priorityRatingBar) RatingBar priority;
        @InjectView(R.id.statusIcon) ImageView statusIcon;

		public ViewHolder( View view ) {
            ButterKnife.inject( this, view );
		}
	}
 }
