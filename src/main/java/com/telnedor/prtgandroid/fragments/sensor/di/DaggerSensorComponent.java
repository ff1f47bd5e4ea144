/*
 * Builds the sensor screen's dependency component. builder() or create() returns a Builder, and
 * its build() passes a SensorModule to SensorComponentImpl, creating a default module if none was
 * set. The implementation wraps the module's presenter factory in DoubleCheck, so every
 * getPresenter call on one component returns the same presenter, created on the first request.
 * inject returns the fragment it was given and sets nothing on it.
 */
package com.telnedor.prtgandroid.fragments.sensor.di;

import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;
import com.telnedor.prtgandroid.fragments.sensor.SensorPresenter;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class DaggerSensorComponent {

	private DaggerSensorComponent() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public static SensorComponent create() {
		return new Builder().build();
	}

	public static final class SensorComponentImpl implements SensorComponent {
		private Provider<SensorPresenter> providePresenterProvider;
		private final SensorComponentImpl sensorComponentImpl = this;

		private SensorComponentImpl(SensorModule sensorModuleParam) {

			initialize(sensorModuleParam);
		}

		@SuppressWarnings("unchecked")
		private void initialize(final SensorModule sensorModuleParam) {

			// DoubleCheck memoizes the factory, so the presenter lives exactly as long as this
			// component instance does.
			this.providePresenterProvider =
					DoubleCheck.provider(
							SensorModule_ProvidePresenterFactory.create(sensorModuleParam));
		}

		@Override
		public SensorPresenter getPresenter() {

			return providePresenterProvider.get();
		}

		@Override
		public SensorFragmentImpl inject(SensorFragmentImpl fragment) {

			return fragment;
		}
	}

	public static final class Builder {
		private SensorModule sensorModule;

		private Builder() {
		}

		public SensorComponent build() {
			// Without an explicit sensorModule(...) call, a fresh SensorModule is used, so
			// create() and builder().build() behave the same.
			if (sensorModule == null) {
				this.sensorModule = new SensorModule();
			}
			return new SensorComponentImpl(sensorModule);
		}

		@SuppressWarnings("unchecked")
		public Builder sensorModule(SensorModule sensorModuleParam) {

			// A null module fails here rather than later inside build().
			sensorModule = Preconditions.checkNotNull(sensorModuleParam);
			return this;
		}
	}
}
