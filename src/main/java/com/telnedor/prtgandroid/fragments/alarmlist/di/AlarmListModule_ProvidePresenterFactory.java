/*
 * Dagger factory that gets the AlarmListPresenter from AlarmListModule.providePresenter on every
 * get() call. It does no caching of its own.
 */
package com.telnedor.prtgandroid.fragments.alarmlist.di;

import com.telnedor.prtgandroid.fragments.alarmlist.AlarmListPresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AlarmListModule_ProvidePresenterFactory implements Provider<AlarmListPresenter> {
  private final AlarmListModule module;

  public AlarmListModule_ProvidePresenterFactory(AlarmListModule module) {
    this.module = module;
  }

  public static AlarmListModule_ProvidePresenterFactory create(AlarmListModule module) {
    return new AlarmListModule_ProvidePresenterFactory(module);
  }

  @Override
  public AlarmListPresenter get() {
    // A null from the module throws NullPointerException here instead of reaching an injected
    // field.
    return Preconditions.checkNotNullFromProvides(this.module.providePresenter());
  }
}
