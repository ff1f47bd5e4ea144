/*
 * Screen contract the alarm-list presenter uses to hand menu entries to its view.
 */
package com.telnedor.prtgandroid.fragments.alarmlist;

import com.telnedor.prtgandroid.framework.BaseFragment;

import java.util.List;

public interface AlarmListFragment extends BaseFragment {

    void setItems(List<AlarmListItem> items);
}
