/*
 * Feeds a list with sticky section headers from a flat list of search results. Each entry carries
 * a header type for its section and an item type for its row layout. Header rows show a localized
 * title looked up by header type, and the header id is that type's ordinal, so entries of one type
 * share a header. Row views are created and filled by the entry's own SegmentedListInterface
 * object, which getView first initializes with the context.
 */
package com.telnedor.prtgandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.SegmentedListInterface;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Serves both the plain row views and the header views for the sticky header list.
 */
public class SearchAdapter extends BaseAdapter
        implements StickyListHeadersAdapter {

    /**
     * Section titles read from string resources once, in the constructor.
     */
    private String mProbesTitle;
    private String mDevicesTitle;
    private String mGroupsTitle;
    private String mSensorsTitle;
    private String mReportsTitle;
    private String mMapsTitle;
    private String mTicketsTitle;

    private LayoutInflater mInflater;
    /**
     * Starts as an empty list; setItemList may replace it.
     */
    private List<Item> mItemList;
    private Context mContext;

    /**
     * One search result: its section, its row layout type and the object that draws its row.
     */
    public static class Item {
        public HeaderType headerType;
        public SearchAdapter.ItemType type;
        public SegmentedListInterface object;
    }

    public enum HeaderType {
        PROBES, GROUPS, DEVICES, SENSORS, REPORTS, MAPS, TICKETS
    }

    public enum ItemType{
        PROBE_GROUP_DEVICE, SENSOR, REPORT, MAP, TICKET;
        /**
         * Number of row types, used as the view type count.
         */
        private static final int size = values().length;
    }

    public SearchAdapter(Context c) {
        super();
        mItemList = new ArrayList<>();
        mContext = c;
        mInflater = LayoutInflater.from(c);

        mProbesTitle = c.getString(R.string.probes);
        mGroupsTitle = c.getString(R.string.groups);
        mDevicesTitle = c.getString(R.string.devices);
        mSensorsTitle = c.getString(R.string.sensors);
        mReportsTitle = c.getString(R.string.reports);
        mMapsTitle = c.getString(R.string.maps);
        mTicketsTitle = c.getString(R.string.tickets);
    }

    /**
     * Keeps the passed list itself, so later addItem and clear calls change that list.
     */
    public void setItemList(List<Item> itemList) {
        mItemList = itemList;
    }

    public void addItem(ItemType type, HeaderType headerType,
                        SegmentedListInterface object) {
        Item item = new Item();
        item.headerType = headerType;
        item.type = type;
        item.object = object;

        mItemList.add(item);
    }

    public void clear() {
        mItemList.clear();
    }

    /// StickyListHeaderAdapter override
    @Override
    public View getHeaderView(int position, View convertView,
                              ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            // Inflated against the parent without attaching it, so the header takes layout params
            // suited to the parent.
            convertView = mInflater.inflate(R.layout.segmented_list_header,
                    parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        Item item = mItemList.get(position);
        // The item's headerType must not be null, because a switch on a null enum throws
        // NullPointerException.
        switch(item.headerType) {
            case DEVICES:
                holder.title.setText(mDevicesTitle);
                break;
            case MAPS:
                holder.title.setText(mMapsTitle);
                break;
            case PROBES:
                holder.title.setText(mProbesTitle);
                break;
            case GROUPS:
                holder.title.setText(mGroupsTitle);
                break;
            case REPORTS:
                holder.title.setText(mReportsTitle);
                break;
            case SENSORS:
                holder.title.setText(mSensorsTitle);
                break;
            case TICKETS:
                holder.title.setText(mTicketsTitle);
                break;
            default:
                break;
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // All items of one header type share one id, the type's ordinal; SENSORS, for example,
        // gives 3.
        return mItemList.get(position).headerType.ordinal();
    }


    /// general adapter methods
    @Override
    public Item getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Row type ordinals run from 0 to 4, within the count of 5 from getViewTypeCount.
        return getItem(position).type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = mItemList.get(position);

        // Runs on every call, before either creating or refilling the view.
        item.object.initialize(mContext);

        if (convertView == null) {

            // A new view comes straight from createView and is returned without a populateView
            // call.
            convertView = item.object.createView(mInflater);

            return convertView;
        } else {

            // A recycled view is refilled by this item's object through populateView.
            item.object.populateView(convertView);
            return convertView;
        }
    }

    /// our internal view holder pattern
    public static class HeaderViewHolder {
        TextView title;

        private HeaderViewHolder() {
        }
    }
}
