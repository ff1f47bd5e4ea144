/*
 * Shows sensors as RecyclerView rows with the sensor name, message, last value and a round status
 * icon. Unless breadcrumbs are hidden, each row also shows the probe, group and device names with
 * icons. The constructor fixes the mode once. In breadcrumb mode it loads the probe and group
 * icons and creates a device icon cache filled lazily from files under iconPath. In hidden mode
 * onCreateViewHolder collapses the breadcrumb layout and onBindViewHolder skips those fields.
 * Stable ids come from each sensor's objid.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.wrappers.RawStatusWrapper;

public class RecyclerSensorListAdapter extends BaseWrappedAdapter<Sensor, RecyclerSensorListAdapter.SensorViewHolder> {
    private OnItemClickListener mOnClickListener;
    private final BitmapDrawable mProbeBitmap;
    private final BitmapDrawable mGroupBitmap;
    private int mIconSize;
    /**
     * Device icons keyed by pid, the second-to-last probegroupdevice entry. It and mContext are
     * only set in breadcrumb mode.
     */
    private SparseArray<BitmapDrawable> mBitmapCache;
    private String mIconPath;
    private Context mContext;
    private boolean mHideBreadcrumbs;

    public RecyclerSensorListAdapter(Context context, String iconPath, OnItemClickListener onItemClickListener,
        boolean hideBreadcrumbs) {
        mHideBreadcrumbs = hideBreadcrumbs;
        mIconPath = iconPath;
        mOnClickListener = onItemClickListener;
        // In hidden mode mContext and mBitmapCache stay null and mIconSize stays 0. Every use of
        // them in onBindViewHolder sits behind the same flag.
        if (!mHideBreadcrumbs) {
            mContext = context;
            mBitmapCache = new SparseArray<>();
            mProbeBitmap = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.listview_icon_probe_small));
            mIconSize = (int) context.getResources().getDimension(R.dimen.pgd_icon_size);
            // Bounds are required because these icons go through setCompoundDrawables, which draws
            // with the drawable's own bounds. Without them the icon would have no size.
            mProbeBitmap.setBounds(0, 0, mIconSize, mIconSize);
            mGroupBitmap = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.listview_icon_group_small));
            mGroupBitmap.setBounds(0, 0, mIconSize, mIconSize);
        } else {
            mProbeBitmap = null;
            mGroupBitmap = null;
        }
        // Stable ids need getItemId to give each item a distinct, unchanging id, here its objid.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when the list is empty. Otherwise position must be a valid index into mItems.
        if (!mItems.isEmpty()) {
            return mItems.get(position).objid;
        } else {
            return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row returns the same constant, so any holder can be reused for any sensor.
        return R.id.recycler_sensor_list_item;
    }

    @Override
    public void onBindViewHolder(SensorViewHolder holder, int position) {
        final Sensor current = mItems.get(position);
        holder.sensorView.setText(current.sensor);
        holder.messageView.setText(current.message_raw);
        holder.lastValueView.setText(current.lastvalue);
        // The status icon is a resource id. The WithIntrinsicBounds variant sizes it itself, so it
        // needs no setBounds call.
        holder.sensorView.setCompoundDrawablesWithIntrinsicBounds(
                RawStatusWrapper.getRoundStatusIcon(current.status_raw), 0, 0, 0);

        if (!mHideBreadcrumbs) {
            holder.probeView.setText(current.probe);
            holder.probeView.setCompoundDrawables(mProbeBitmap, null, null, null);
            holder.groupView.setText(current.group);
            holder.groupView.setCompoundDrawables(mGroupBitmap, null, null, null);
            holder.deviceView.setText(current.device);
            // Needs at least two entries, or the index is negative and throws. Example:
            // probegroupdevice {10, 20, 30} gives pid 20, and the icon file iconPath + "/20".
            int pid = current.probegroupdevice[current.probegroupdevice.length - 2];
            BitmapDrawable deviceBitmap = mBitmapCache.get(pid);
            // The file is decoded only the first time a pid is seen. Later rows with the same pid
            // reuse the cached drawable.
            if (deviceBitmap == null) {
                deviceBitmap = new BitmapDrawable(mContext.getResources(),
                    BitmapFactory.decodeFile(mIconPath + "/" + String.valueOf(pid)));
                deviceBitmap.setBounds(0, 0, mIconSize, mIconSize);
                mBitmapCache.put(pid, deviceBitmap);
            }
            holder.deviceView.setCompoundDrawables(deviceBitmap, null, null, null);
        }
    }

    @Override
    public SensorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
            LayoutInflater.from(parent.getContext()).inflate(R.layout.sensor_list_item, parent, false);
        if (mHideBreadcrumbs) {
            // Only the container is hidden. The six TextViews are still bound by the holder, so
            // the layout must keep them.
            v.findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
        SensorViewHolder sensorViewHolder = new SensorViewHolder(v, mOnClickListener);
        return sensorViewHolder;
    }

    /**
     * Its fields are package-private so the binding class can assign them from outside the holder.
     */
    public static class SensorViewHolder extends ClickableViewHolder {
        @BindView(R.id.probeTextView) TextView probeView;
        @BindView(R.id.groupTextView) TextView groupView;
        @BindView(R.id.deviceTextView) TextView deviceView;
        @BindView(R.id.sensorTextView) TextView sensorView;
        @BindView(R.id.messageTextView) TextView messageView;
        @BindView(R.id.lastValueTextView) TextView lastValueView;

        public SensorViewHolder(View textView, OnItemClickListener listener) {
            super(textView, listener);
            // Fills the annotated fields from the inflated row through the matching binding class.
            // Clicks are handled by ClickableViewHolder with the passed listener.
            ButterKnife.bind(this, textView);
        }
    }
}
