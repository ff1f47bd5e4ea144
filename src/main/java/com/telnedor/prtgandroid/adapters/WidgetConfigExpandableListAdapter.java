package com.telnedor.prtgandroid.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.Account;

import java.util.List;

/**
 * Expandable list of the widget settings: group 0 lists the accounts, group 1 the sensor states
 * (down, down acknowledged, partially down, warning, unusual, up, paused, unknown). Each child is a
 * check row with the id checkedTextView; the activities toggle it on click and keep the selection.
 */
public class WidgetConfigExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * The states a widget shows until the user changes them; the same defaults as the widget
     * tables.
     */
    public static boolean filterDownDefault = true;
    public static boolean filterDownAckDefault = true;
    public static boolean filterDownPartDefault = true;
    public static boolean filterWarningDefault = true;
    public static boolean filterUnusualDefault = true;
    public static boolean filterUpDefault = false;
    public static boolean filterPausedDefault = false;
    public static boolean filterUnknownDefault = false;

    public static String[] widgetSettingsCategories = {"Accounts", "Sensor states"};

    private List<String> mTitles;
    private List<Pair<String, List<Object>>> mDetails;
    private LayoutInflater mInflater;
    /**
     * The check mark of every child. The activities toggle only the row they were given; a row
     * moving to the list's scrap heap hands its mark back here, so a collapsed and expanded group
     * shows what was chosen.
     */
    private boolean[][] mChecked;

    public WidgetConfigExpandableListAdapter(Context context, List<String> titles,
                                             List<Pair<String, List<Object>>> details) {
        super();
        mTitles = titles;
        mDetails = details;
        mInflater = LayoutInflater.from(context);
        mChecked = new boolean[details.size()][];
        for (int i = 0; i < details.size(); i++) {
            mChecked[i] = new boolean[details.get(i).second.size()];
            // Accounts start checked, as the activities start with every account selected.
            for (int j = 0; j < mChecked[i].length; j++) mChecked[i][j] = i == 0 || stateDefault(j);
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(mTitles.get(groupPosition));
        return convertView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDetails.get(groupPosition).second.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mDetails.get(groupPosition).second.size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            convertView.setId(R.id.checkedTextView);
            ((AbsListView) parent).setRecyclerListener(view -> {
                int[] position = (int[]) view.getTag();
                if (position != null) mChecked[position[0]][position[1]] = ((Checkable) view).isChecked();
            });
        }
        CheckedTextView view = (CheckedTextView) convertView;
        Object child = getChild(groupPosition, childPosition);
        view.setTag(new int[]{groupPosition, childPosition});
        view.setText(child instanceof Account ? ((Account) child).getName() : child.toString());
        view.setChecked(mChecked[groupPosition][childPosition]);
        return view;
    }

    private static boolean stateDefault(int position) {
        switch (position) {
            case 0: return filterDownDefault;
            case 1: return filterDownAckDefault;
            case 2: return filterDownPartDefault;
            case 3: return filterWarningDefault;
            case 4: return filterUnusualDefault;
            case 5: return filterUpDefault;
            case 6: return filterPausedDefault;
            default: return filterUnknownDefault;
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The child click listener only fires for selectable children.
        return true;
    }
}
