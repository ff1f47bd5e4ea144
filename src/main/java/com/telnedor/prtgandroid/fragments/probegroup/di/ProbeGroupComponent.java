/*
 * Dagger component contract for the probe group screen: it hands out the presenter and fills the
 * injected members of a ProbeGroupFragmentImpl.
 */
package com.telnedor.prtgandroid.fragments.probegroup.di;

import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupPresenter;
import com.telnedor.prtgandroid.framework.PresenterComponent;

@ProbeGroupScope
public interface ProbeGroupComponent extends PresenterComponent<ProbeGroupPresenter> {
    ProbeGroupFragmentImpl inject(ProbeGroupFragmentImpl injectee);
}
