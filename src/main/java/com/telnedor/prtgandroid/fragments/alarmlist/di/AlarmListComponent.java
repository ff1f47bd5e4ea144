/*
 * Injection contract for the alarm-list screen: it hands out the presenter through
 * PresenterComponent and fills an AlarmListFragmentImpl, returning that same fragment.
 */
package com.telnedor.prtgandroid.fragments.alarmlist.di;

import com.telnedor.prtgandroid.fragments.alarmlist.AlarmListFragmentImpl;
import com.telnedor.prtgandroid.fragments.alarmlist.AlarmListPresenter;
import com.telnedor.prtgandroid.framework.PresenterComponent;

@AlarmListScope
public interface AlarmListComponent extends PresenterComponent<AlarmListPresenter> {

  AlarmListFragmentImpl inject(AlarmListFragmentImpl fragment);
}
