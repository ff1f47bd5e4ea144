/*
 * Holds one probe, group or device with its sensor counts per state and renders it as a row of the
 * group_list_item layout. createView inflates the row, caches its text views in a ViewHolder
 * stored as the view's tag, and calls populateView, which later refills a recycled row from that
 * tag. Counts of zero are hidden instead of shown, and the name view shows iconDrawable on its
 * left.
 */
package com.telnedor.prtgandroid.models;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.SegmentedListInterface;

public class ProbeGroupDeviceObject implements SegmentedListInterface {

    /**
     * Codes returned by getBasetypeInt for the basetype string.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_DEVICE = 2;
    public static final int TYPE_PROBE = 3;

    public String name;
    public String basetype;
    public String icon;
    public int objid;
    public int parentid;
    public boolean favorite;
    public String condition;

    public int upsens;
    public int downsens;
    public int warnsens;
    public int pausedsens;
    public int unusualsens;
    public int undefinedsens;
    public int partialdownsens;
    public int downacksens;

    /**
     * Transient fields are skipped by Java serialization and by Gson's default settings, so the
     * cached holder and icon never travel with the data.
     */
    private transient ProbeGroupDeviceObject.ViewHolder viewHolder;
    public transient BitmapDrawable iconDrawable;

    /**
     * Strings start empty instead of null, so getBasetypeInt and setTextView can call equals on
     * them before any data is assigned.
     */
    public ProbeGroupDeviceObject() {
        name = "";
        basetype = "";
        icon = "";
        favorite = false;
        condition = "";

        upsens = 0;
        downsens = 0;
        warnsens = 0;
        pausedsens = 0;
        unusualsens = 0;
        undefinedsens = 0;
        partialdownsens = 0;
        downacksens = 0;
    }

    public static class ViewHolder {
        TextView nameView;
        TextView upView;
        TextView downView;
        TextView downPartView;
        TextView downAckView;
        TextView warnView;
        TextView pauseView;
        TextView unusualView;

        private ViewHolder() {}
    }

    /**
     * Compares text, not numbers: exactly "0" hides the view with GONE, and any other text shows
     * it, so a name of "0" is hidden too. A null view is skipped, but value must not be null.
     */
    private void setTextView(TextView view, String value) {
        if (view == null) return;
        if (value.equals("0")) {
            view.setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.VISIBLE);
            view.setText(value);
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.group_list_item, null);

        viewHolder = new ViewHolder();
        viewHolder.nameView = (TextView) view.findViewById(R.id.nameTextView);
        viewHolder.upView = (TextView) view.findViewById(R.id.upTextView);
        viewHolder.downView = (TextView) view.findViewById(R.id.downTextView);
        viewHolder.downPartView = (TextView) view.findViewById(R.id.downPartialTextView);
        viewHolder.downAckView = (TextView) view.findViewById(R.id.downAckTextView);
        viewHolder.warnView = (TextView) view.findViewById(R.id.warningTextView);
        viewHolder.pauseView = (TextView) view.findViewById(R.id.pausedTextView);
        viewHolder.unusualView = (TextView) view.findViewById(R.id.unusualTextView);

        // 10 pixels of space between the left icon and the name text.
        viewHolder.nameView.setCompoundDrawablePadding(10);

        view.setTag(viewHolder);
        populateView(view);
        return view;
    }

    /**
     * Matches exact lowercase strings only; for example "Group" or "" gives TYPE_UNKNOWN (0).
     */
    public int getBasetypeInt() {
        if (basetype.equals("probe")) {
            return TYPE_PROBE;
        }
        if (basetype.equals("group")) {
            return TYPE_GROUP;
        }
        if (basetype.equals("device")) {
            return TYPE_DEVICE;
        }
        return TYPE_UNKNOWN;
    }

    @Override
    public void initialize(Context context) {

    }

    @Override
    public void populateView(View view) {
        viewHolder = (ViewHolder) view.getTag();
        setTextView(viewHolder.nameView, name);
        // Example: upsens 5 and downsens 0 show "5" in the up view and hide the down view.
        setTextView(viewHolder.upView, String.valueOf(upsens));
        setTextView(viewHolder.downView, String.valueOf(downsens));
        setTextView(viewHolder.downAckView, String.valueOf(downacksens));
        setTextView(viewHolder.downPartView, String.valueOf(partialdownsens));
        setTextView(viewHolder.warnView, String.valueOf(warnsens));
        setTextView(viewHolder.pauseView, String.valueOf(pausedsens));
        setTextView(viewHolder.unusualView, String.valueOf(unusualsens));

        // setCompoundDrawables uses the drawable's existing bounds, so iconDrawable needs its
        // bounds set first; null removes the icon.
        viewHolder.nameView.setCompoundDrawables(iconDrawable, null, null, null);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjid(int objid) {
        this.objid = objid;
    }
}
