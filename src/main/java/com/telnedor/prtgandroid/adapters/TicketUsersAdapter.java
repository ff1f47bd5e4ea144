/*
 * Feeds a sticky-header list with TicketUserItem rows, each shown by name in a one-line system
 * row. getHeaderId returns the ordinal of the item's header type, so a run of rows with equal ids
 * is drawn under a single USERS or GROUPS header. TicketUserItem is Parcelable: writeToParcel and
 * the private Parcel constructor write and read its four fields in one fixed order. This lets item
 * lists be put into a Bundle or Intent.
 */
package com.telnedor.prtgandroid.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Lists ticket users and user groups by name under a sticky header per TicketUserHeaderType.
 * Items of one header type must be adjacent, as the callers order them.
 */
public class TicketUsersAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private List<TicketUserItem> mItems;
    private LayoutInflater mInflater;

    public TicketUsersAdapter(Context context, List<TicketUserItem> items) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TicketUserItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the user or group id itself; users and groups are not told apart here.
        return mItems.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(mItems.get(position).name);
        return convertView;
    }

    /// StickyListHeaderAdapter override
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.segmented_list_header, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textView)).setText(mItems.get(position).headerType.name());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Ordinals give USERS 0 and GROUPS 1. Reordering the header constants changes the ids and
        // the section order they imply.
        return mItems.get(position).headerType.ordinal();
    }

    public enum TicketUserItemType {
        USER, GROUP
    }

    public enum TicketUserHeaderType {
        USERS, GROUPS
    }

    public static class TicketUserItem implements Parcelable {
        public int id;
        public String name;
        /**
         * type marks user or group, and headerType picks the section; the two are separate fields
         * and each must be filled.
         */
        public TicketUserItemType type;
        public TicketUserHeaderType headerType;

        /**
         * For callers that fill the public fields one by one. writeToParcel calls ordinal() on
         * type and headerType, so both must be non-null before the item is parcelled.
         */
        public TicketUserItem() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them; the enums go by ordinal.
         */
        private TicketUserItem(Parcel in) {
            id = in.readInt();
            name = in.readString();
            // An ordinal out of range throws ArrayIndexOutOfBoundsException, for example 2 for the
            // two-constant TicketUserItemType.
            type = TicketUserItemType.values()[in.readInt()];
            headerType = TicketUserHeaderType.values()[in.readInt()];
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeInt(type.ordinal());
            dest.writeInt(headerType.ordinal());
        }

        /**
         * The Parcelable mechanism looks up this static field by the name CREATOR to rebuild
         * single items and arrays of them.
         */
        public static final Parcelable.Creator<TicketUserItem> CREATOR = new Parcelable.Creator<TicketUserItem>() {
            @Override
            public TicketUserItem createFromParcel(Parcel source) {
                return new TicketUserItem(source);
            }

            @Override
            public TicketUserItem[] newArray(int size) {
                return new TicketUserItem[size];
            }
        };
    }
}
