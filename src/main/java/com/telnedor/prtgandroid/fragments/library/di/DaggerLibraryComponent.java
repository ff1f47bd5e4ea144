/*
 * Builds the library screen's component. The builder takes an optional LibraryModule and makes a
 * default one if none is given. The component wraps the module's presenter factory in DoubleCheck,
 * so getPresenter returns the same LibraryPresenter on every call to one component instance.
 */
package com.telnedor.prtgandroid.fragments.library.di;

import com.telnedor.prtgandroid.fragments.library.LibraryFragmentImpl;
import com.telnedor.prtgandroid.fragments.library.LibraryPresenter;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerLibraryComponent {
  private DaggerLibraryComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static LibraryComponent create() {
    return new Builder().build();
  }

  public static final class Builder {
    private LibraryModule libraryModule;

    private Builder() {
    }

    public LibraryComponent build() {
      if (libraryModule == null) {
        this.libraryModule = new LibraryModule();
      }
      return new LibraryComponentImpl(libraryModule);
    }

    public Builder libraryModule(LibraryModule libraryModule) {
      // A null module fails here at once, not later in build.
      this.libraryModule = Preconditions.checkNotNull(libraryModule);
      return this;
    }
  }

  public static final class LibraryComponentImpl implements LibraryComponent {
    private final LibraryComponentImpl libraryComponentImpl = this;

    private Provider<LibraryPresenter> providePresenterProvider;

    private LibraryComponentImpl(LibraryModule libraryModule) {

      initialize(libraryModule);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final LibraryModule libraryModule) {
      // DoubleCheck caches the first result, so providePresenter runs at most once per component.
      // Separately built components each get their own presenter.
      this.providePresenterProvider = DoubleCheck.provider(LibraryModule_ProvidePresenterFactory.create(libraryModule));
    }

    @Override
    public LibraryPresenter getPresenter() {
      return providePresenterProvider.get();
    }

    @Override
    public LibraryFragmentImpl inject(LibraryFragmentImpl fragmentImpl) {
      // No members are injected; the same fragment is returned as passed in.
      return fragmentImpl;
    }
  }
}
