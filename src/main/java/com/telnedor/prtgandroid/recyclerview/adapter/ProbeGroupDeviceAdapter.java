/*
 * Lists probes, groups and devices from a database cursor. Each row shows a name with an icon and
 * up to eight sensor-state counts. changeCursor caches the new cursor's column indexes.
 * onBindViewHolder moves the shared cursor to the row, fills the counters and hides any that read
 * "0". It then picks the name's left icon: a file path from the icon column, or else a built-in
 * probe, group or device bitmap chosen by basetype. Decoded drawables stay in one map keyed by
 * path or type name, so each image is decoded once per adapter. Clicks reach the given listener
 * through ClickableViewHolder.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;

import java.util.HashMap;

public class ProbeGroupDeviceAdapter extends RecyclerCursorAdapter<ProbeGroupDeviceAdapter.ViewHolder> {
    private OnItemClickListener mOnClickListener;
    private int mResource;
    private Resources mResources;

    private int mNameColumn;
    private int mConditionColumn;
    private int mIconColumn;
    private int mTypeColumn;
    private int mUpColumn;
    private int mDownColumn;
    private int mDownAckColumn;
    private int mDownPartColumn;
    private int mWarnColumn;
    private int mPausedColumn;
    private int mUnusualColumn;
    private int mUnknownColumn;

    /**
     * Icon edge length in pixels. Every cached drawable gets these bounds so all icons draw at the
     * same size.
     */
    private int mIconSize;

    /**
     * Keys are "PROBE", "GROUP" and "DEVICE" for the built-in icons, or an icon file path. The map
     * only grows, so every decoded file stays cached as long as the adapter does.
     */
    private HashMap<String, BitmapDrawable> mBitmapCache;

    public ProbeGroupDeviceAdapter(Context context, int resource, OnItemClickListener onClickListener) {
        mOnClickListener = onClickListener;
        mResource = resource;
        // Kept so that icons decoded later during binding, and the disconnected colour, can use
        // the same Resources.
        mResources = context.getResources();
        mBitmapCache = new HashMap<>();
        Drawable temp;
        Resources res = context.getResources();
        // getDimension returns a float pixel size, and the cast truncates it. For example, 40.75
        // px becomes 40.
        mIconSize = (int)res.getDimension(R.dimen.group_icon_size);

        // Creating icon bitmaps
        temp = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(res, R.drawable.probe_list_icon));
        // setCompoundDrawables draws a drawable at its existing bounds, so every icon must be
        // given bounds before it is attached. Without them it would not show.
        temp.setBounds(0, 0, mIconSize, mIconSize);
        mBitmapCache.put("PROBE", (BitmapDrawable)temp);

        temp = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(res, R.drawable.group_list_icon));
        temp.setBounds(0, 0, mIconSize, mIconSize);
        mBitmapCache.put("GROUP", (BitmapDrawable)temp);

        temp = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(res, R.drawable.server_list_icon));
        temp.setBounds(0, 0, mIconSize, mIconSize);
        mBitmapCache.put("DEVICE", (BitmapDrawable)temp);
    }

    /**
     * Hides a view whose value is exactly the string "0" and otherwise shows the text. GONE,
     * unlike INVISIBLE, lets the remaining counters close up. A value such as "00" or "" is still
     * shown. A null view is skipped.
     */
    private void setTextView(TextView textView, String value) {
        if (textView == null) return;

        if (value.equals("0")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(value);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Column indexes are refreshed only for a non-null cursor. With no cursor,
        // onBindViewHolder returns before reading any index.
        if (cursor != null) {
            mNameColumn = cursor.getColumnIndex("name");
            mIconColumn = cursor.getColumnIndex("icon");

            mTypeColumn = cursor.getColumnIndex("basetype");
            mUpColumn = cursor.getColumnIndex("up_sens");
            mDownColumn = cursor.getColumnIndex("down_sens");
            mDownAckColumn = cursor.getColumnIndex("down_ack_sens");
            mDownPartColumn = cursor.getColumnIndex("down_partial_sens");
            mWarnColumn = cursor.getColumnIndex("warn_sens");
            mPausedColumn = cursor.getColumnIndex("paused_sens");
            mUnusualColumn = cursor.getColumnIndex("unusual_sens");
            mUnknownColumn = cursor.getColumnIndex("undefined_sens");

            mConditionColumn = cursor.getColumnIndex("condition");
        }
        // Row count and content come from the cursor, so every row is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mCursor == null) return;
        // All rows share one cursor, which must be positioned on this row before any read.
        mCursor.moveToPosition(position);

        setTextView(holder.nameView, mCursor.getString(mNameColumn));
        // A recycled holder may still carry the red set for a disconnected probe in an earlier
        // row. Resetting the colour on every bind prevents that from leaking into other rows.
        holder.nameView.setTextColor(holder.defaultNameColors);
        setTextView(holder.upView, mCursor.getString(mUpColumn));
        setTextView(holder.downView, mCursor.getString(mDownColumn));
        setTextView(holder.downAckView, mCursor.getString(mDownAckColumn));
        setTextView(holder.downPartView, mCursor.getString(mDownPartColumn));
        setTextView(holder.warnView, mCursor.getString(mWarnColumn));
        setTextView(holder.pauseView, mCursor.getString(mPausedColumn));
        setTextView(holder.unusualView, mCursor.getString(mUnusualColumn));
        setTextView(holder.unknownView, mCursor.getString(mUnknownColumn));

        // A non-empty icon column is treated as a file path and takes precedence over the
        // type-based icon and the disconnected colouring.
        String icon = mCursor.getString(mIconColumn);
        if (icon != null && !icon.isEmpty()) {
            BitmapDrawable bitmap = mBitmapCache.get(icon);
            if (bitmap == null) {
                // The first bind of a given path decodes the file and caches the sized drawable.
                // Later rows with the same path reuse it without touching the file again.
                bitmap = new BitmapDrawable(mResources, BitmapFactory.decodeFile(icon));
                bitmap.setBounds(0, 0, mIconSize, mIconSize);
                mBitmapCache.put(icon, bitmap);
            }
            holder.nameView.setCompoundDrawables(bitmap, null, null, null);
        } else {
            // basetype 3 selects the probe icon, 1 the group icon and 2 the device icon. Any other
            // value sets no drawable in this bind.
            int type = mCursor.getInt(mTypeColumn);
            switch (type) {
                case 3:
                    /* probe */
                    holder.nameView.setCompoundDrawables(mBitmapCache.get("PROBE"), null, null, null);
                    String condition = mCursor.getString(mConditionColumn);
                    // Only probes are checked. The name turns red only when the condition is
                    // exactly "Disconnected". getColor is called with a null theme.
                    if (condition != null && condition.equals("Disconnected")) {
                        holder.nameView.setTextColor(mResources.getColor(R.color.validation_red_base, null));
                    }
                    break;
                case 1:
                    /* group */
                    holder.nameView.setCompoundDrawables(mBitmapCache.get("GROUP"), null, null, null);
                    break;
                case 2:
                    /* device */
                    holder.nameView.setCompoundDrawables(mBitmapCache.get("DEVICE"), null, null, null);
                    break;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mResource, parent, false);
        // The holder gets the listener here, so clicks are wired once per holder rather than on
        // every bind.
        return new ViewHolder(view, mOnClickListener);
    }

    public static class ViewHolder extends ClickableViewHolder {
        @BindView(R.id.nameTextView) TextView nameView;
        @BindView(R.id.upTextView) TextView upView;
        @BindView(R.id.downTextView) TextView downView;
        @BindView(R.id.downAckTextView) TextView downAckView;
        @BindView(R.id.downPartialTextView) TextView downPartView;
        @BindView(R.id.warningTextView) TextView warnView;
        @BindView(R.id.pausedTextView) TextView pauseView;
        @BindView(R.id.unusualTextView) TextView unusualView;
        @BindView(R.id.unknownTextView) TextView unknownView;
        /**
         * Captured from the layout at holder creation, before any bind changes the colour, so
         * onBindViewHolder can restore the original colours.
         */
        final ColorStateList defaultNameColors;

        public ViewHolder(View view, OnItemClickListener listener) {
            super(view, listener);
            ButterKnife.bind(this, view);
            defaultNameColors = nameView.getTextColors();
        }
    }
}
