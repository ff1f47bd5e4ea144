/*
 * Dagger factory that hands out LibraryModule.providePresenter's result on each get() call. It
 * caches nothing itself.
 */
package com.telnedor.prtgandroid.fragments.library.di;

import com.telnedor.prtgandroid.fragments.library.LibraryPresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryModule_ProvidePresenterFactory implements Provider<LibraryPresenter> {
  private final LibraryModule module;

  public LibraryModule_ProvidePresenterFactory(LibraryModule module) {
    this.module = module;
  }

  public static LibraryModule_ProvidePresenterFactory create(LibraryModule module) {
    return new LibraryModule_ProvidePresenterFactory(module);
  }

  @Override
  public LibraryPresenter get() {
    // A null presenter from the module throws NullPointerException here.
    return Preconditions.checkNotNullFromProvides(this.module.providePresenter());
  }
}
