/*
 * Supplies the probe group presenter; each call makes a new ProbeGroupPresenterImpl, and the
 * component holds the single cached one.
 */
package com.telnedor.prtgandroid.fragments.probegroup.di;

import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupPresenter;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupPresenterImpl;

public class ProbeGroupModule {

    @ProbeGroupScope
    public ProbeGroupPresenter providePresenter() {
        return new ProbeGroupPresenterImpl();
    }

}
