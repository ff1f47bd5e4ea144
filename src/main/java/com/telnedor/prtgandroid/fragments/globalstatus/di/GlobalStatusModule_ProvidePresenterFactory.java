/*
 * Dagger factory that asks GlobalStatusModule.providePresenter for a GlobalStatusPresenter each
 * time get() runs. It stores only the module.
 */
package com.telnedor.prtgandroid.fragments.globalstatus.di;

import com.telnedor.prtgandroid.fragments.globalstatus.GlobalStatusPresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GlobalStatusModule_ProvidePresenterFactory implements Provider<GlobalStatusPresenter> {
  private final GlobalStatusModule module;

  public GlobalStatusModule_ProvidePresenterFactory(GlobalStatusModule module) {
    this.module = module;
  }

  public static GlobalStatusModule_ProvidePresenterFactory create(GlobalStatusModule module) {
    return new GlobalStatusModule_ProvidePresenterFactory(module);
  }

  @Override
  public GlobalStatusPresenter get() {
    // A null from the module fails fast with NullPointerException instead of being injected.
    return Preconditions.checkNotNullFromProvides(this.module.providePresenter());
  }
}
