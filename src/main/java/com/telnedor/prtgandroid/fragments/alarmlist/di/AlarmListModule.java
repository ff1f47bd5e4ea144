/*
 * Creates a new AlarmListPresenterImpl on each call; the generated component wraps this in
 * DoubleCheck, so each component keeps just one.
 */
package com.telnedor.prtgandroid.fragments.alarmlist.di;

import com.telnedor.prtgandroid.fragments.alarmlist.AlarmListPresenter;
import com.telnedor.prtgandroid.fragments.alarmlist.AlarmListPresenterImpl;

public class AlarmListModule {
    @AlarmListScope
    public AlarmListPresenter providePresenter() {
        return new AlarmListPresenterImpl();
    }
}
