/*
 * Presenter contract for the alarm menu; the four ids from 1 to 4 are what items carry and onClick
 * switches on.
 */
package com.telnedor.prtgandroid.fragments.alarmlist;

import android.content.Context;

import com.telnedor.prtgandroid.framework.Presenter;

public interface AlarmListPresenter extends Presenter<AlarmListFragment>{

    int ALARM_LIST_ALL = 1;
    int ALARM_LIST_ERRORS = 2;

    int ALARM_LIST_WARNINGS = 3;
    int ALARM_LIST_UNUSUALS = 4;

    void onClick(Context context, AlarmListItem item);
}
