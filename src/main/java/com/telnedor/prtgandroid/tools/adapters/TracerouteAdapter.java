/*
 * Backs a list of traceroute hops for an Android list view. Hops are appended one at a time or in
 * bulk and can be cleared, and each change calls notifyDataSetChanged so the list redraws. getView
 * reuses row views through a ViewHolder stored in the view's tag. setHostname lets a later lookup
 * fill in a hop's name by hop number. TracerouteItem is Parcelable, so a hop list can be saved and
 * restored across instance state or passed between components.
 */
package com.telnedor.prtgandroid.tools.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.Utilities;

import java.util.ArrayList;

public class TracerouteAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Row order is insertion order, and each row's position is its index here.
     */
    private ArrayList<TracerouteItem> mItems = new ArrayList<>();

    public TracerouteAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addItem(TracerouteItem item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The hop number serves as the row id, and hasStableIds returns true, so ids stay
        // meaningful only while each hop number appears once.
        return mItems.get(position).hop;
    }

    /**
     * Returns the live backing list rather than a copy; changing it directly skips
     * notifyDataSetChanged.
     */
    public ArrayList<TracerouteItem> getItems() {
        return mItems;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The holder is made and tagged only when a view is inflated, so a recycled view always
        // carries its holder and no findViewById runs again.
        TracerouteItem item = mItems.get(position);
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.tools_traceroute_hop, null);
            holder = new ViewHolder();
            holder.hopTextView = view.findViewById(R.id.hopTextView);
            holder.ipTextView = view.findViewById(R.id.ipTextView);
            holder.hostTextView = view.findViewById(R.id.hostTextView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.hopTextView.setText(String.valueOf(item.hop));
        holder.hopTextView.setBackgroundResource(
                item.wasReachable ? R.drawable.tools_traceroute_hop_circle : R.drawable.tools_traceroute_hop_unreachable_circle
        );
        holder.ipTextView.setText(item.ip);
        holder.hostTextView.setText(item.hostname);
        // INVISIBLE rather than GONE keeps the row's layout space when a hop has no address.
        holder.ipTextView.setVisibility(item.ip.isEmpty() ? View.INVISIBLE : View.VISIBLE);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows can't be clicked or selected.
        return false;
    }

    /**
     * Returns the index of the first row with this hop number, or -1 if there is none. A null or
     * whitespace-only hostname leaves the old name in place, yet the index is still returned. No
     * notify call is made, so the caller redraws that row.
     */
    public int setHostname(int hop, String hostname) {
        int size = mItems.size();
        for (int j = 0; j < size; j++) {
            TracerouteItem item = mItems.get(j);
            if (item.hop == hop) {
                if (!Utilities.isEmpty(hostname)) item.hostname = hostname;
                return j;
            }
        }

        return -1;
    }

    public void setItems(ArrayList<TracerouteItem> items) {
        // Appends to the current rows and does not replace them; call clearItems first to replace.
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public static class TracerouteItem implements Parcelable {
        public static final Creator<TracerouteItem> CREATOR = new Creator<TracerouteItem>() {
            @Override
            public TracerouteItem createFromParcel(Parcel in) {
                return new TracerouteItem(in);
            }

            @Override
            public TracerouteItem[] newArray(int size) {
                return new TracerouteItem[size];
            }
        };
        public int hop;
        public String hostname;
        public String ip;
        public boolean wasReachable;

        public TracerouteItem(int hop, String hostname, String ip, boolean wasReachable) {
            this.hop = hop;
            this.hostname = hostname;
            this.ip = ip;
            this.wasReachable = wasReachable;
        }

        /**
         * Reads fields in the exact order writeToParcel writes them, so the two must change
         * together.
         */
        private TracerouteItem(Parcel in) {
            hop = in.readInt();
            hostname = in.readString();
            ip = in.readString();
            // The boolean travels as an int: 1 means reachable and anything else means
            // unreachable.
            wasReachable = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(hop);
            dest.writeString(hostname);
            dest.writeString(ip);
            dest.writeInt(wasReachable ? 1 : 0);
        }
    }

    public static class ViewHolder {
        TextView hopTextView;
        TextView hostTextView;
        TextView ipTextView;

        private ViewHolder() {}
    }
}
