/*
 * Dagger factory for ChannelDetailsPresenter. Each get() delegates to
 * ChannelDetailsModule.providePresenter, so whether one instance is shared depends on the module
 * or an enclosing scope.
 */
package com.telnedor.prtgandroid.fragments.channeldetails.di;

import com.telnedor.prtgandroid.fragments.channeldetails.ChannelDetailsPresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ChannelDetailsModule_ProvidePresenterFactory implements Provider<ChannelDetailsPresenter> {
  private final ChannelDetailsModule module;

  public ChannelDetailsModule_ProvidePresenterFactory(ChannelDetailsModule module) {
    this.module = module;
  }

  public static ChannelDetailsModule_ProvidePresenterFactory create(ChannelDetailsModule module) {
    return new ChannelDetailsModule_ProvidePresenterFactory(module);
  }

  @Override
  public ChannelDetailsPresenter get() {
    // Preconditions turns a null result from the module into a NullPointerException at this point.
    return Preconditions.checkNotNullFromProvides(this.module.providePresenter());
  }
}
