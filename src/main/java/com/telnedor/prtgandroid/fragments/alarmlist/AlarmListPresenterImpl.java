/*
 * Builds the four alarm-category items on create and hands them to the screen. On a tap it opens
 * the sensor list with id -1, the item's text as subtitle and a status filter that depends on the
 * category.
 */
package com.telnedor.prtgandroid.fragments.alarmlist;

import android.content.Context;
import android.os.Bundle;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;
import com.telnedor.prtgandroid.framework.BasePresenter;

import java.util.ArrayList;

public class AlarmListPresenterImpl extends BasePresenter<AlarmListFragment> implements AlarmListPresenter {

    @Override
    public void onClick(Context context, AlarmListItem item) {

        // Id -1 is passed in place of one object's id; the filter alone selects the sensors.
        final SensorsListFragment.Bundler bundler = new SensorsListFragment.Bundler();
        bundler.withId(-1);
        bundler.withName(context.getString(item.getStringRes()));
        String filter = null;
        // The all-alarms filter is the union of the other three status filters. An id outside 1 to
        // 4 sets no filter and navigates without one.
        switch (item.getId()) {
            case ALARM_LIST_ALL:
                filter = "&filter_status=5&filter_status=4&filter_status=10&filter_status=13&filter_status=14";
                bundler.withFilter(filter);
                break;
            case ALARM_LIST_ERRORS:
                filter = "&filter_status=5&filter_status=13&filter_status=14";
                bundler.withFilter(filter);
                break;
            case ALARM_LIST_WARNINGS:
                filter = "&filter_status=4";
                bundler.withFilter(filter);
                break;
            case ALARM_LIST_UNUSUALS:
                filter = "&filter_status=10";
                bundler.withFilter(filter);
                break;
        }

        // 3 is the navigation target for the sensor list
        PRTGDroid.getInstance().getNavigationService()
                .navigateWithDelay(3, bundler.bundle());
    }

    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);

        // The order items are added is the order they are shown; setItems receives the list
        // synchronously from onCreate.
        final ArrayList<AlarmListItem> alarmListItems = new ArrayList<>();
        alarmListItems.add(new AlarmListItem(ALARM_LIST_ALL, R.string.alarm_list_menu_all_alarms));
        alarmListItems.add(new AlarmListItem(ALARM_LIST_ERRORS, R.string.alarm_list_menu_error_alarms));
        alarmListItems.add(new AlarmListItem(ALARM_LIST_WARNINGS, R.string.alarm_list_menu_warning_alarms));
        alarmListItems.add(new AlarmListItem(ALARM_LIST_UNUSUALS, R.string.alarm_list_menu_unusual_alarms));

        ((AlarmListFragment) mScreen).setItems(alarmListItems);
    }
}
