/*
 * Keeps an ordered list of sensor entries and binds each one to a row showing its name and, for
 * some statuses, a coloured circular icon. The constructor loads the icons and colours from
 * resources once, and every row binding reuses them. Rows are read by position, so any position
 * passed to the binding method must be below the count that a() returns from the same list.
 */
package com.telnedor.prtgandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SensorListAdapter extends WearableListView.a {

    /**
     * Only name, status and message are set by the constructor; accountId and objId start at -1
     * and acknowledgeable at false until package code assigns them.
     */
    public static class SensorItem{
        String name;
        boolean acknowledgeable = false;
        long accountId = -1;
        int objId = -1;
        String message;
        int status;
        public SensorItem(String name, int status, String message) {
            this.name = name;
            this.status = status;
            this.message = message;
        }
    }

    public static class SensorItemViewHolder extends WearableListView.k {
        private CircledImageView iconView;
        private TextView nameView;

        /**
         * The child views are found once per row here, so binding only has to set their content.
         */
        public SensorItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            iconView = (CircledImageView) itemView.findViewById(R.id.icon);
        }
    }

    private final LayoutInflater inflater;
    private ArrayList<SensorItem> items = new ArrayList<SensorItem>();

    private Drawable downIcon;
    private Drawable warningIcon;
    private Drawable prtgLogoIcon;
    private int downColor;
    private int warningColor;
    private int greyColor;


    public SensorListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        Resources res = context.getResources();

        this.downColor =  res.getColor(R.color.down);
        this.warningColor = res.getColor(R.color.warning);
        this.greyColor = res.getColor(R.color.prtg_grey);

        // Each bitmap is decoded once, and the resulting drawable is shared by every row that
        // shows it.
        this.downIcon = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.wear_sensor_down));
        this.warningIcon = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.wear_sensor_warn));
        this.prtgLogoIcon = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.wear_list_prtg_logo));
    }

    @Override
    public int a() {
        return items.size();
    }

    @Override
    public WearableListView.k a(ViewGroup viewGroup, int i) {
        return new SensorItemViewHolder(inflater.inflate(R.layout.sensor_list_item, null));
    }

    @Override
    public void a(WearableListView.k viewHolder, int i) {
        SensorItem item = items.get(i);
        SensorItemViewHolder holder = (SensorItemViewHolder)viewHolder;

        // The icon is made visible first because a reused holder may still be hidden from an
        // earlier item whose status hid it.
        holder.iconView.setVisibility(View.VISIBLE);
            // Status -1 gives the logo on grey, 4 gives the warning icon and 5 the down icon; any
            // other value, such as 3, hides the icon and leaves only the name.
            if (item.status == -1 ) {
                holder.iconView.setImageDrawable(prtgLogoIcon);
                holder.iconView.setCircleColor(this.greyColor);
            } else if (item.status == 4) {
                holder.iconView.setImageDrawable(warningIcon);
                holder.iconView.setCircleColor(this.warningColor);
            } else  if (item.status == 5) {
                holder.iconView.setImageDrawable(downIcon);
                holder.iconView.setCircleColor(this.downColor);
            } else{
                holder.iconView.setVisibility(View.GONE);
            }
        holder.nameView.setText(item.name);
    }

    public void addItem(SensorItem item) {
        items.add(item);
    }

    /**
     * An index at or past the end gives null, but a negative index still reaches ArrayList.get and
     * throws IndexOutOfBoundsException.
     */
    public SensorItem getItem(int i) {
        if (i < this.items.size()) {
            return this.items.get(i);
        } else {
            return null;
        }
    }


    public void clear() {
        this.items.clear();
    }
}
