/*
 * Named map entry shown as a single-text row of json_list_item. createView inflates the row, keeps
 * its TextView in a ViewHolder set as the view's tag, and fills it through populateView.
 * populateView reads the tag back, so it can also refill a recycled row. toString returns the name
 * for default text display.
 */
package com.telnedor.prtgandroid.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.SegmentedListInterface;

public class MapItem implements SegmentedListInterface {
    public static class ViewHolder {
        TextView text;

        private ViewHolder() {}
    }

    private transient ViewHolder mViewHolder;

    public String name;
    public int objid;

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.json_list_item, null);
        mViewHolder = new ViewHolder();
        mViewHolder.text = (TextView) view.findViewById(R.id.textView);
        view.setTag(mViewHolder);
        populateView(view);
        return view;
    }

    @Override
    public void initialize(Context context) {

    }

    @Override
    public void populateView(View view) {
        // The view must come from createView, since the cast expects the ViewHolder stored in its
        // tag.
        mViewHolder = (ViewHolder) view.getTag();
        mViewHolder.text.setText(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
