/*
 * Declares the library component, which hands out the LibraryPresenter through PresenterComponent
 * and takes a LibraryFragmentImpl for injection.
 */
package com.telnedor.prtgandroid.fragments.library.di;

import com.telnedor.prtgandroid.fragments.library.LibraryFragmentImpl;
import com.telnedor.prtgandroid.fragments.library.LibraryPresenter;
import com.telnedor.prtgandroid.framework.PresenterComponent;

@LibraryScope
public interface LibraryComponent extends PresenterComponent<LibraryPresenter> {
  LibraryFragmentImpl inject(LibraryFragmentImpl fragment);
}
