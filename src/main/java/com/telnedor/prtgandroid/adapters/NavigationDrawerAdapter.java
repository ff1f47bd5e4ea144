/*
 * Fills the navigation drawer list from items that callers add one by one. Each item's type
 * selects one of three row layouts: header, plain item, or item with a flag area. getItemViewType
 * and getViewTypeCount both use the type enum's ordinals, so the list hands back a recycled view
 * only for rows of the same type. Plain and flag rows get an icon or an account marker with a
 * tint, and flag rows also route clicks on their flag area to the listener passed in, tagged with
 * the item's id. Header rows only show text and cannot be clicked.
 */
package com.telnedor.prtgandroid.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.telnedor.prtgandroid.R;

import java.util.ArrayList;

/**
 * Adapter for the items of the navigation drawer
 */
public class NavigationDrawerAdapter extends BaseAdapter {

    // <editor-fold desc="members">
    private ArrayList<NavigationDrawerItem> mItems;
    private LayoutInflater mInflater;
    private int mTelnedorBlue;

    /**
     * Receives clicks on the flag area of ITEM_WITH_FLAG rows; the clicked view's tag holds the
     * row item's id.
     */
    private View.OnClickListener mOnClickListener;
    /**
     * Tint applied to row icons and flag icons.
     */
    private int mColor; // tint for the icons
    // </editor-fold desc="members">

    // <editor-fold desc="initialization">
    public NavigationDrawerAdapter(Context context,
                                   View.OnClickListener onClickListener,
                                   int iconColor) {
        super();
        mItems = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        mTelnedorBlue = ResourcesCompat.getColor(context.getResources(),
                R.color.telnedor_blue, null);
        mOnClickListener = onClickListener;
        mColor = iconColor;
    }

    /**
     * The list is not notified here; callers refresh it after adding or clearing.
     */
    public void addItem(NavigationDrawerItem i) {
        mItems.add(i);
    }

    public void clear() {
        mItems.clear();
    }
    // </editor-fold desc="initialization">

    // <editor-fold desc="BaseAdapter methods">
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
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        NavigationDrawerItem item = mItems.get(position);
        // Type ordinals are 0 for HEADER, 1 for ITEM and 2 for ITEM_WITH_FLAG, which fits the
        // count of 3 from getViewTypeCount.
        return item.type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return NavigationDrawerItemType.size;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        NavigationDrawerItem item = mItems.get(position);

        // A recycled view always comes from a row of the same type, so the layout is picked only
        // when a new view is inflated.
        if (convertView == null) {

            convertView =
                    item.type == NavigationDrawerItemType.HEADER ?
                            mInflater.inflate(R.layout.navigation_drawer_header,
                                    null) :
                            item.type == NavigationDrawerItemType.ITEM_WITH_FLAG ?
                                    mInflater.inflate(
                                            R.layout.navigation_drawer_device_item,
                                            null)
                                    :
                                    mInflater.inflate(R.layout.navigation_drawer_item,
                                            null);

        }

        // Each of the three layouts must contain a TextView with id textView.
        TextView textView = (TextView) convertView.findViewById(R.id.textView);
        textView.setText(item.title);

        if (item.type == NavigationDrawerItemType.ITEM ||
                item.type == NavigationDrawerItemType.ITEM_WITH_FLAG) {

            // Account rows show the active or inactive account drawable, with bold text for the
            // active one. The typeface is set in every branch because a recycled view may still
            // carry the style of another row.
            if (item.isAccount) {
                if (item.isActive) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navbar_active_account,
                            0, 0, 0);
                    textView.setTypeface(null, Typeface.BOLD);
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navbar_inactive_account,
                            0, 0, 0);
                    textView.setTypeface(null, Typeface.NORMAL);
                }
            } else {
                textView.setTypeface(null, Typeface.NORMAL);
                textView.setCompoundDrawablesWithIntrinsicBounds(item.icon,
                        0, 0, 0);
            }
            // tint the icon
            textView.setCompoundDrawableTintList(ColorStateList.valueOf(mColor));

            if (item.type == NavigationDrawerItemType.ITEM_WITH_FLAG) {

                LinearLayout flagLayout =
                        (LinearLayout) convertView.
                                findViewById(R.id.flagLayout);
                // Boxed as Long so the click listener can read back which item's flag was tapped.
                flagLayout.setTag(Long.valueOf(item.id));
                flagLayout.setOnClickListener(mOnClickListener);

                // tint the icon
                ImageView iconView = flagLayout.findViewById(R.id.imageView);
                iconView.setImageTintList(ColorStateList.valueOf(mColor));
            }

        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // don't allow you to click on headers:
        return !(getItemViewType(position) == NavigationDrawerItemType.HEADER.ordinal());
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and the items can be cleared and added again, so they are not
        // declared stable.
        return false;
    }
    // </editor-fold desc="BaseAdapter methods">

    // <editor-fold desc="inner classes">
    public static class NavigationDrawerItem {
        /**
         * Of the fields not set in the constructor, only flag rows read id; isActive and isAccount
         * default to false until assigned.
         */
        public long id; // set to the ID of the thing we're representing
        // as a navigation drawer item
        public NavigationDrawerItemType type;
        public int icon;
        public String title;
        public boolean isActive;
        public boolean isAccount;

        public NavigationDrawerItem(NavigationDrawerItemType type,
                                    String title,
                                    int icon) {
            this.type = type;
            this.title = title;
            this.icon = icon;
        }

    }

    public enum NavigationDrawerItemType {
        HEADER, ITEM, ITEM_WITH_FLAG;
        /**
         * Number of item types, used as the view type count.
         */
        private static final int size = values().length;
    }
    // </editor-fold desc="inner classes">

}
