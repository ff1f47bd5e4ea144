/*
 * Declares the global status component: it exposes the presenter through PresenterComponent and
 * injects a GlobalStatusFragmentImpl, returning that same fragment.
 */
package com.telnedor.prtgandroid.fragments.globalstatus.di;

import com.telnedor.prtgandroid.fragments.globalstatus.GlobalStatusFragmentImpl;
import com.telnedor.prtgandroid.fragments.globalstatus.GlobalStatusPresenter;
import com.telnedor.prtgandroid.framework.PresenterComponent;

@GlobalStatusScope
public interface GlobalStatusComponent extends PresenterComponent<GlobalStatusPresenter> {
    GlobalStatusFragmentImpl inject(GlobalStatusFragmentImpl fragment);
}
