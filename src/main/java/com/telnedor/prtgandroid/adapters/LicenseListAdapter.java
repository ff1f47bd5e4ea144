/*
 * Feeds an expandable list in which each group row shows a library name and its author, and its
 * single child row shows the full license text for that library. The texts of the four license
 * types are read from raw resources by loadLicenses and kept in memory. Group and child rows both
 * read the same LicenseItem at the group position. The child view picks one of the cached texts by
 * the item's license type. loadLicenses has to run before children are shown, because until then
 * the cached texts are null.
 */
package com.telnedor.prtgandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Adapter listing the used libraries together with their license texts
 */
public class LicenseListAdapter extends BaseExpandableListAdapter {

    // <editor-fold desc="members">

    // the data we're going to work with and display
    private ArrayList<LicenseItem> mItems;

    /**
     * Cached license texts, one per LicenseType; they stay null until loadLicenses runs.
     */
    private String mMITLicense;
    private String mApacheLicense;
    private String mBSDLicense;
    private String mLGPLLicense;

    // for inflating views
    private LayoutInflater mInflater;
    // </editor-fold desc="members">

    // <editor-fold desc="initialization">
    public LicenseListAdapter(Context context,
                              ArrayList<LicenseItem> items) {
        super();
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Loads all four texts at once from the given context's resources; call it before the list can
     * expand a group.
     */
    public void loadLicenses(Context c) {
        mApacheLicense = loadFile(c, R.raw.license_apache_2);
        mBSDLicense = loadFile(c, R.raw.license_bsd);
        mMITLicense = loadFile(c, R.raw.license_mit);
        mLGPLLicense = loadFile(c, R.raw.license_lgpl);
    }

    /**
     * Copies the raw resource into memory in 1024-byte chunks until read returns -1, then decodes
     * the bytes with the platform default charset. A read failure returns a fixed message instead
     * of the text.
     */
    private String loadFile(Context c, int id) {
        InputStream inputStream = c.getResources()
                .openRawResource(id);

        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, len);
            }
            byteArrayOutputStream.close();
            inputStream.close();

        } catch (IOException e) {
            return "Could not load license";
        }
        return byteArrayOutputStream.toString();
    }
    // </editor-fold desc="initialization">

    // <editor-fold desc="adapter methods (group)">
    @Override
    public Object getGroup(int groupPosition) {
        // The group object is the LicenseItem itself.
        return mItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are simply the positions, so they follow the order of the item list.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition,
                             boolean isExpanded,
                             View convertView,
                             ViewGroup parent) {

        GroupViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the new holder is stored as the view's tag so recycled
            // views skip the lookups.
            convertView = mInflater.inflate(R.layout.license_header, null);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        LicenseItem item = mItems.get(groupPosition);
        holder.libraryName.setText(item.libraryName);
        holder.authorName.setText(item.primaryAuthor);

        return convertView;
    }

    /**
     * Holds the header row's views; ButterKnife fills the annotated fields in the constructor.
     */
    public static class GroupViewHolder {
        @BindView(R.id.libraryName)
        TextView libraryName;

        @BindView(R.id.authorTextView)
        TextView authorName;

        public GroupViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    // </editor-fold desc="adapter methods (group)">

    // <editor-fold desc="adapter methods (children)">
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has one child, so the child object is the group's LicenseItem whatever the
        // child position.
        return mItems.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView,
                             ViewGroup parent) {

        ChildViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.license_text, null);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // The text is chosen per group, since the child position is always 0.
        LicenseItem item = mItems.get(groupPosition);

        // The item's licenseType must not be null, because a switch on a null enum throws
        // NullPointerException.
        switch (item.licenseType) {
            case MIT:
                holder.licenseText.setText(mMITLicense);
                break;
            case APACHE_2:
                holder.licenseText.setText(mApacheLicense);
                break;
            case BSD:
                holder.licenseText.setText(mBSDLicense);
                break;
            case LGPL:
                holder.licenseText.setText(mLGPLLicense);
                break;
            default:
                holder.licenseText.setText("License text not found");
        }

        return convertView;
    }

    public static class ChildViewHolder {
        @BindView(R.id.licenseText)
        TextView licenseText;

        public ChildViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    // </editor-fold desc="adapter methods (children)">

    // <editor-fold desc="ExpandableListAdapter methods">
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // License text rows cannot be selected.
        return false;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group expands to exactly one child, the license text.
        return 1;
    }

    // </editor-fold desc="ExpandableListAdapter methods">

    // <editor-fold desc="inner classes">
    public enum LicenseType {
        APACHE_2, BSD, MIT, LGPL
    }

    /**
     * Describes one library: its name, its primary author and which cached license text belongs to
     * it.
     */
    public static class LicenseItem {
        public String libraryName;
        public String primaryAuthor;
        public LicenseType licenseType;

        public LicenseItem(String libraryName, String primaryAuthor,
                           LicenseType licenseType) {
            this.libraryName = libraryName;
            this.primaryAuthor = primaryAuthor;
            this.licenseType = licenseType;
        }
    }
    // </editor-fold desc="inner classes">
}
