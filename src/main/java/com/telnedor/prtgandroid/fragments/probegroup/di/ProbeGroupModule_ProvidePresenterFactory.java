/*
 * Dagger provider that asks ProbeGroupModule for a new ProbeGroupPresenter on each get. The
 * constructor and create only wrap the module; nothing is cached here.
 */
package com.telnedor.prtgandroid.fragments.probegroup.di;

import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupPresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProbeGroupModule_ProvidePresenterFactory implements Provider<ProbeGroupPresenter> {
  private final ProbeGroupModule module;

  public ProbeGroupModule_ProvidePresenterFactory(ProbeGroupModule module) {
    this.module = module;
  }

  public static ProbeGroupModule_ProvidePresenterFactory create(ProbeGroupModule module) {
    return new ProbeGroupModule_ProvidePresenterFactory(module);
  }

  @Override
  public ProbeGroupPresenter get() {
    // If providePresenter returns null, this throws here instead of handing null to the fragment.
    return Preconditions.checkNotNullFromProvides(this.module.providePresenter());
  }
}
