/*
 * Section header row for a segmented list, showing a fixed title in the segmented_list_header
 * layout. createView inflates the row, caches its TextView in a ViewHolder stored as the view's
 * tag, and fills it. populateView reads the tag again, so a recycled header row can show another
 * title.
 */
package com.telnedor.prtgandroid.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.SegmentedListInterface;

public class SegmentedListHeader implements SegmentedListInterface {
    public static class ViewHolder {
        TextView title;

        private ViewHolder() {}
    }

    private ViewHolder mViewHolder;

    public String title;

    public SegmentedListHeader(String title) {
        this.title = title;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.segmented_list_header, null);
        mViewHolder = new ViewHolder();
        mViewHolder.title = (TextView) view.findViewById(R.id.textView);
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
        mViewHolder.title.setText(title);
    }
}
