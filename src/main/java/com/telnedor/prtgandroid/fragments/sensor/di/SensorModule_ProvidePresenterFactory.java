/*
 * Dagger provider that calls SensorModule.providePresenter on each get and returns its
 * SensorPresenter. Nothing is cached, so the module decides whether one presenter is shared.
 */
package com.telnedor.prtgandroid.fragments.sensor.di;

import com.telnedor.prtgandroid.fragments.sensor.SensorPresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SensorModule_ProvidePresenterFactory implements Provider<SensorPresenter> {
	private final SensorModule module;

	public SensorModule_ProvidePresenterFactory(SensorModule module) {
		this.module = module;
	}

	public static SensorModule_ProvidePresenterFactory create(SensorModule module) {
		return new SensorModule_ProvidePresenterFactory(module);
	}

	@Override
	public SensorPresenter get() {
		// If the module returns null, this fails here rather than later in the fragment.
		return Preconditions.checkNotNullFromProvides(this.module.providePresenter());
	}
}
