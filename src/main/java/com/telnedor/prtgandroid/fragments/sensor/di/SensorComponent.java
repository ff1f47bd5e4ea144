/*
 * Declares the sensor screen's component: it hands out a SensorPresenter through
 * PresenterComponent and can inject a SensorFragmentImpl.
 */
package com.telnedor.prtgandroid.fragments.sensor.di;

import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;
import com.telnedor.prtgandroid.fragments.sensor.SensorPresenter;
import com.telnedor.prtgandroid.framework.PresenterComponent;

@SensorScope
public interface SensorComponent extends PresenterComponent<SensorPresenter> {

	SensorFragmentImpl inject(SensorFragmentImpl fragment);

}
