/*
 * Alarm-category menu row: an id from AlarmListPresenter's constants and a string resource id.
 * getString returns null because the text exists only as a resource.
 */
package com.telnedor.prtgandroid.fragments.alarmlist;

import com.telnedor.prtgandroid.recyclerview.adapter.RecyclerArrayAdapter;

public class AlarmListItem implements RecyclerArrayAdapter.Item {

    private int mId;
    private int mNameRes;

    public AlarmListItem(int id, int nameRes) {
        mId = id;
        mNameRes = nameRes;
    }

    public int getId() {
        return mId;
    }

    @Override
    public String getString() {
        return null;
    }

    @Override
    public int getStringRes() {
        return mNameRes;
    }
}
