/*
 * Dagger provider that builds a CoreNetwork by asking the CoreAPI provider for its value and
 * passing it to PRTGDroidModule.provideCoreNetwork. The CoreAPI dependency is resolved lazily,
 * inside each get().
 */
package com.telnedor.prtgandroid;

import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PRTGDroidModule_ProvideCoreNetworkFactory implements Provider<CoreNetwork> {
    /**
     * Held as a Provider rather than a CoreAPI, so it is only resolved when a CoreNetwork is
     * requested.
     */
    private final Provider<CoreAPI> coreAPIProvider;
    private final PRTGDroidModule module;

    public PRTGDroidModule_ProvideCoreNetworkFactory(PRTGDroidModule pRTGDroidModule, Provider<CoreAPI> provider) {
        this.module = pRTGDroidModule;
        this.coreAPIProvider = provider;
    }

    public static PRTGDroidModule_ProvideCoreNetworkFactory create(PRTGDroidModule pRTGDroidModule, Provider<CoreAPI> provider) {
        return new PRTGDroidModule_ProvideCoreNetworkFactory(pRTGDroidModule, provider);
    }

    @Override
    public CoreNetwork get() {
        // The CoreAPI provider runs first, on every call. Whether it returns the same CoreAPI each
        // time is decided by that provider's own scope. A null from the module throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(this.module.provideCoreNetwork(this.coreAPIProvider.get()));
    }
}
