/*
 * Supplies the global status presenter; each call creates a new GlobalStatusPresenterImpl, and
 * sharing comes only from the component's caching provider.
 */
package com.telnedor.prtgandroid.fragments.globalstatus.di;

import com.telnedor.prtgandroid.fragments.globalstatus.GlobalStatusPresenter;
import com.telnedor.prtgandroid.fragments.globalstatus.GlobalStatusPresenterImpl;

public class GlobalStatusModule {

    @GlobalStatusScope
    public GlobalStatusPresenter providePresenter() {
        return new GlobalStatusPresenterImpl();
    }
}
