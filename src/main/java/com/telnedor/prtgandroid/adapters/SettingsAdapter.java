/*
 * Shows a settings screen as a list of rows whose layouts come from each item's type: subheader,
 * standard, checkbox, help or slider. getView inflates the layout by type, caches the found views
 * in a ViewHolder tag, then fills only the parts that type uses, and it renders each title and
 * message as HTML. For the opacity slider row, the adapter restores the stored slider value from
 * shared preferences. Every slider change maps the value to a widget background color resource and
 * saves both the color resource id and the raw value.
 */
package com.telnedor.prtgandroid.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.settings.Widgets;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;

import java.util.List;
import java.util.Locale;

public class SettingsAdapter extends BaseAdapter
        implements Slider.OnChangeListener {

    private static final String TAG = "SettingsAdapter";

    // the data we're going to work with and display
    private List<SettingsAdapterItem> mItems;


    // for inflating views
    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * Preference key under which onValueChange stores the chosen background color resource id.
     */
    public static String prefs_widget_opacity_colorid =
            "widget_opacity_colorid";

    /**
     * Preference key under which the slider's raw value is stored and later restored.
     */
    private String prefs_widget_settings_opacity_slider =
            "widget_settings_opacity_slider";

    /// constructor

    public SettingsAdapter(Context context,
                           List<SettingsAdapterItem> items) {
        super();
        mItems = items;
        mInflater = LayoutInflater.from(context);

        mContext = context;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SettingsAdapterItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Linear search on the item's own id, not its position; it returns the first match or null.
     */
    public SettingsAdapterItem getItemById(int id) {
        for (SettingsAdapterItem i : mItems) {
            if (i.id == id) {
                return i;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        SettingsAdapterItem item = getItem(position);
        // The view type is the type's ordinal, 0 to 4, matching the 5 types counted by
        // getViewTypeCount.
        return item.type.ordinal();

    }

    @Override
    public int getViewTypeCount() {
        return SettingsAdapterItemType.size;
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {

        SettingsAdapterItem item = mItems.get(position);

        ViewHolder holder;
        if (convertView == null) {
            // The layout is picked from the item type; it is inflated without a parent.
            convertView =
                    mInflater.inflate(item.type.getLayoutId(),
                            null);

            holder = new ViewHolder();
            // Views missing from a given layout are left null in the holder; the switch below uses
            // only the view that fits the item type.
            holder.titleView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.slider = (Slider) convertView.findViewById(R.id.slider);
            holder.messageView = (TextView)convertView.findViewById(R.id.messageTextView);
            holder.iconView = (ImageView)convertView.findViewById(R.id.iconImageView);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        switch (item.type) {
            case CHECKBOX:
                holder.checkBox.setChecked(item.isChecked);
                break;

            case SLIDER:
                // This adapter then receives every value change of the slider.
                holder.slider.addOnChangeListener(this);
                // Only the opacity item has a stored value to restore; the default is 80 when none
                // has been saved.
                if (item.id == Widgets.Items.OPACITY.ordinal()) {

                    // restore value
                    float opacity =
                            SettingsWrapper.getSharedPrefs(mContext
                                    .getApplicationContext())
                                    .getFloat(prefs_widget_settings_opacity_slider,
                                    80F);

                    holder.slider.setValue(opacity);
                    // The label shows the value with no decimals plus a percent sign; 80.0 becomes
                    // "80%".
                    holder.slider.setLabelFormatter(
                            value -> String.format(
                                    Locale.getDefault(),
                                    "%2.0f",
                                            value)
                                    + "%"
                    );
                    holder.slider.setContentDescription(item.title);
                }
                break;

            case STANDARD:
                holder.iconView.setImageResource(item.icon);
                // The icon is tinted with the primary action color.
                holder.iconView.setImageTintList(ColorStateList.valueOf(
                        mContext.getColor(R.color.primary_action_base)
                ));
                break;
        }

        // Only some layouts have a message view; it is hidden first so a recycled row does not
        // keep an old message, and shown again only when this item has one.
        if (holder.messageView != null) {
            holder.messageView.setVisibility(View.GONE);

            if (item.message != null) {
                holder.messageView.setText(
                        Utilities.fromHtml(item.message));
                holder.messageView.setVisibility(View.VISIBLE);
            }
        }

        // Every layout must contain titleTextView, because the title is set for every type.
        holder.titleView.setText(Utilities.fromHtml(item.title));

        return convertView;
    }

    @Override
    public void onValueChange(Slider slider, float value, boolean fromUser) {
        // Stays -1 unless the value maps to a color resource.
        int colorResource = -1;
        // The value is truncated to an int, and only 0, 10 and so on up to 100 map to a color; for
        // example 45.0 becomes 45, matches no case, and leaves -1.
        switch ((int)value) {
            case 0:
                colorResource = R.color.widget_bg_opacity0;
                break;
            case 10:
                colorResource = R.color.widget_bg_opacity10;
                break;
            case 20:
                colorResource = R.color.widget_bg_opacity20;
                break;
            case 30:
                colorResource = R.color.widget_bg_opacity30;
                break;
            case 40:
                colorResource = R.color.widget_bg_opacity40;
                break;
            case 50:
                colorResource = R.color.widget_bg_opacity50;
                break;
            case 60:
                colorResource = R.color.widget_bg_opacity60;
                break;
            case 70:
                colorResource = R.color.widget_bg_opacity70;
                break;
            case 80:
                colorResource = R.color.widget_bg_opacity80;
                break;
            case 90:
                colorResource = R.color.widget_bg_opacity90;
                break;
            case 100:
                colorResource = R.color.widget_bg_opacity100;
                break;
            default:
                String
                        .format(
                                "Opacity %f is not supported.",
                                value);
        }

        // Both keys are written in one edit, and apply saves them without blocking; an unmatched
        // value stores -1 as the color id.
        SettingsWrapper.getSharedPrefs(mContext.getApplicationContext())
                .edit()
                .putInt(prefs_widget_opacity_colorid, colorResource)
                .putFloat(prefs_widget_settings_opacity_slider, value)
                .apply();
    }

    // <editor-fold desc="inner classes">


    public enum SettingsAdapterItemType {
        SUBHEADER(R.layout.settings_list_item_subheader),
        STANDARD(R.layout.settings_list_item),
        CHECKBOX(R.layout.settings_list_item_with_checkbox),
        HELP(R.layout.settings_list_item_help),
        SLIDER(R.layout.settings_list_item_slider);

        /**
         * Number of types, used as the view type count.
         */
        private static final int size = values().length;
        private int mLayoutId;

        SettingsAdapterItemType(int layoutId) {
            mLayoutId = layoutId;
        }

        public int getLayoutId() {
            return mLayoutId;
        };
    }

    /**
     * One settings row; id identifies the row for getItemById and the opacity check in getView.
     */
    public static class SettingsAdapterItem {
        public SettingsAdapterItemType type;

        public String title;
        public String message;
        public String settingsName;
        public int icon; // only used for "standard" list items
        public boolean isChecked; // only used for checkbox type items
        public int id;
        public Object tag;

        public boolean isFresh;

        public SettingsAdapterItem(int id, int icon,
                                   String title, String message,
                                   SettingsAdapterItemType type) {
            this.id = id;
            this.icon = icon;
            this.title = title;
            this.message = message;
            this.type = type;
            this.isFresh = true;
        }

        public void setSettingsName(String name) {
            settingsName = name;
        }
    }

    /**
     * Caches the views looked up once per inflated row; any of them may be null when the row's
     * layout lacks it.
     */
    public static class ViewHolder {

        TextView titleView;
        TextView messageView;
        CheckBox checkBox;
        ImageView iconView;
        Slider slider;

        private ViewHolder() {
        }
    }
    // </editor-fold desc="inner classes">
}
