/*
 * Supplies the sensor screen's presenter, building a new SensorPresenterImpl on every direct call
 * to providePresenter.
 */
package com.telnedor.prtgandroid.fragments.sensor.di;

import com.telnedor.prtgandroid.fragments.sensor.SensorPresenter;
import com.telnedor.prtgandroid.fragments.sensor.SensorPresenterImpl;

public class SensorModule {

	@SensorScope
	public SensorPresenter providePresenter() {

		return new SensorPresenterImpl();
	}
}
