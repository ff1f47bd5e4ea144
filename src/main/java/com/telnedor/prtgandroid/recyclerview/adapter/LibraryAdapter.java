/*
 * Shows library tree nodes as rows, each with a title, an icon chosen by node type and, for device
 * and group nodes, a set of per-status sensor counts. Rows come from mItems in the base adapter,
 * and taps go to the listener through ClickableViewHolder.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.LibraryNode;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;

public class LibraryAdapter extends BaseWrappedAdapter<LibraryNode, LibraryAdapter.LibraryViewHolder> {
    private OnItemClickListener mOnClickListener;
    /**
     * The four icons are decoded once in the constructor and the same drawables are shared by all
     * rows.
     */
    private BitmapDrawable mDeviceBitmap;
    private BitmapDrawable mSensorBitmap;
    private BitmapDrawable mGroupBitmap;
    private BitmapDrawable mFilterBitmap;

    public LibraryAdapter(Context context, OnItemClickListener listener) {
        mOnClickListener = listener;

        Resources res = context.getResources();
        mDeviceBitmap = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(res, R.drawable.libraryobject));
        mGroupBitmap = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(res, R.drawable.libraryobject_group));
        mFilterBitmap = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(res, R.drawable.libraryobject_sensors));
        mSensorBitmap = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(res, R.drawable.libraryobject_sensor));


    }

    /**
     * A count of zero or below hides the view and leaves its old text in place; a positive count
     * is shown as its number, for example 3 becomes "3".
     */
    private void setStatus(TextView textView, int count) {
        int visibility;
        if (count <= 0) {
            visibility = View.GONE;
        } else {
            textView.setText(String.valueOf(count));
            visibility = View.VISIBLE;
        }

        textView.setVisibility(visibility);

    }
    @Override
    public void onBindViewHolder(LibraryViewHolder holder, int position) {
        LibraryNode node = mItems.get(position);
        holder.title.setText(node.name);
        BitmapDrawable icon = null;

        // 0 = device, 1 = group, 2 = sensor, 3 = filter
        switch (node.displayIcon) {
            case 0:
                icon = mDeviceBitmap;
                break;
            case 1:
                icon = mGroupBitmap;
                break;
            case 3:
                icon = mFilterBitmap;
                break;
            case 2:
                icon = mSensorBitmap;
            // Any other displayIcon value leaves icon null, which removes the left drawable from a
            // reused row.
            default:
                break;
        }

        holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // Icon types 2 and 3 carry no sensor counts, so the whole status block is hidden for them.
        if (node.displayIcon == 2 || node.displayIcon == 3) {
            holder.statusLayout.setVisibility(View.GONE);
        } else {
            // Visibility is set on every branch because holders are reused, and a row hidden
            // before must be shown again.
            holder.statusLayout.setVisibility(View.VISIBLE);
            setStatus(holder.down, node.downSensors);
            setStatus(holder.downAck, node.downAckSensors);
            setStatus(holder.downPart, node.downPartialSensors);
            setStatus(holder.warning,  node.warningSensors);
            setStatus(holder.up, node.upSensors);
            setStatus(holder.paused, node.pausedSensors);
            setStatus(holder.unusual, node.unusualSensors);
        }
    }

    @Override
    public LibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.library_item, parent, false);

        return new LibraryViewHolder(v, mOnClickListener);
    }

    public static class LibraryViewHolder extends ClickableViewHolder {
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.downTextView)
        TextView  down;
        @BindView(R.id.downAckTextView)
        TextView  downAck;
        @BindView(R.id.downPartialTextView)
        TextView  downPart;
        @BindView(R.id.warningTextView)
        TextView  warning;
        @BindView(R.id.upTextView)
        TextView  up;
        @BindView(R.id.pausedTextView)
        TextView  paused;
        @BindView(R.id.unusualTextView)
        TextView  unusual;
        @BindView(R.id.statusLayout)
        View statusLayout;
        public LibraryViewHolder(View v, OnItemClickListener listener) {
            super(v, listener);
            // Binding runs after super, which has already set the click handlers on the same view.
            ButterKnife.bind(this, v);
        }
    }

}
