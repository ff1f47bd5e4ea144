/*
 * Renders one ticket status filter choice (open, resolved or closed) as a row of the
 * ticket_menu_item layout. initialize loads the three localized labels from string resources, and
 * populateView picks the label that matches mType. initialize must therefore run before a row is
 * populated, or the text is set from a null label. createView inflates the row, stores a
 * ViewHolder as its tag and populates it right away.
 */
package com.telnedor.prtgandroid.models;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.SegmentedListInterface;

public class SegmentedTicketMenuItem implements SegmentedListInterface {

    public enum MenuItemType {
        OPEN, RESOLVED, CLOSED;
    }

    public static class ViewHolder {
        TextView title;

        private ViewHolder() {}
    }

    private ViewHolder mViewHolder;

    /**
     * Set only by initialize and null until it runs.
     */
    private String mOpen;
    private String mResolved;
    private String mClosed;

    public MenuItemType mType;

    public SegmentedTicketMenuItem(MenuItemType type) {
        mType = type;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.ticket_menu_item, null);
        mViewHolder = new ViewHolder();
        mViewHolder.title = (TextView) view.findViewById(R.id.textView);
        view.setTag(mViewHolder);
        populateView(view);
        return view;
    }

    @Override
    public void initialize(Context context) {
        Resources resources = context.getResources();
        mOpen = resources.getString(R.string.filter_status_open);
        mResolved = resources.getString(R.string.filter_status_resolved);
        mClosed = resources.getString(R.string.filter_status_closed);
    }

    @Override
    public void populateView(View view) {
        mViewHolder = (ViewHolder) view.getTag();
        // Example: type RESOLVED shows the filter_status_resolved string in the title.
        switch (mType) {
            case OPEN:
                mViewHolder.title.setText(mOpen);
                break;
            case RESOLVED:
                mViewHolder.title.setText(mResolved);
                break;
            case CLOSED:
                mViewHolder.title.setText(mClosed);
                break;
            // Fixed fallback text for any value not covered by the three cases above.
            default:
                mViewHolder.title.setText("UNKNOWN!");
                break;
        }
    }
}
