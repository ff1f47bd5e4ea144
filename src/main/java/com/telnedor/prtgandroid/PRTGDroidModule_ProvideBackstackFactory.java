/*
 * Dagger provider for the Backstack that PRTGDroidModule.provideBackstack builds. Every get() goes
 * back to the module, and nothing is cached here.
 */
package com.telnedor.prtgandroid;

import com.telnedor.prtgandroid.backstack.Backstack;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PRTGDroidModule_ProvideBackstackFactory implements Provider<Backstack> {
    private final PRTGDroidModule module;

    public PRTGDroidModule_ProvideBackstackFactory(PRTGDroidModule pRTGDroidModule) {
        this.module = pRTGDroidModule;
    }

    /**
     * Equivalent to calling the constructor; the component may use either.
     */
    public static PRTGDroidModule_ProvideBackstackFactory create(PRTGDroidModule pRTGDroidModule) {
        return new PRTGDroidModule_ProvideBackstackFactory(pRTGDroidModule);
    }

    @Override
    public Backstack get() {
        // A null result from the module fails here with NullPointerException, so a null never
        // reaches the object being injected.
        return Preconditions.checkNotNullFromProvides(this.module.provideBackstack());
    }
}
