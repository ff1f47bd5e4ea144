/*
 * Creates the library presenter as a new LibraryPresenterImpl, marked LibraryScope so each
 * component keeps only one.
 */
package com.telnedor.prtgandroid.fragments.library.di;

import com.telnedor.prtgandroid.fragments.library.LibraryPresenter;
import com.telnedor.prtgandroid.fragments.library.LibraryPresenterImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class LibraryModule {
  @Provides
  @LibraryScope
  public LibraryPresenter providePresenter() {
    return new LibraryPresenterImpl();
  }
}
