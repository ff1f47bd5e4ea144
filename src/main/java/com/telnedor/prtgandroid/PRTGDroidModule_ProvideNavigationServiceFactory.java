/*
 * Adapts PRTGDroidModule.provideNavigationService to the Provider interface. On each get it
 * fetches a Backstack from its provider and hands it, with the module, to the static
 * provideNavigationService.
 */
package com.telnedor.prtgandroid;

import com.telnedor.prtgandroid.backstack.Backstack;
import com.telnedor.prtgandroid.framework.NavigationService;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PRTGDroidModule_ProvideNavigationServiceFactory implements Provider {
    private final Provider<Backstack> backstackProvider;
    private final PRTGDroidModule module;

    public PRTGDroidModule_ProvideNavigationServiceFactory(PRTGDroidModule pRTGDroidModule, Provider<Backstack> provider) {
        this.module = pRTGDroidModule;
        this.backstackProvider = provider;
    }

    public static PRTGDroidModule_ProvideNavigationServiceFactory create(PRTGDroidModule pRTGDroidModule, Provider<Backstack> provider) {
        return new PRTGDroidModule_ProvideNavigationServiceFactory(pRTGDroidModule, provider);
    }

    public static NavigationService provideNavigationService(PRTGDroidModule pRTGDroidModule, Backstack backstack) {
        // Throws a NullPointerException when the module returns null instead of passing null on to
        // consumers.
        return (NavigationService) Preconditions.checkNotNullFromProvides(pRTGDroidModule.provideNavigationService(backstack));
    }

    @Override
    public NavigationService get() {
        // A new NavigationServiceImpl is built on each call unless a DoubleCheck wrapper caches
        // it, as the component does.
        return provideNavigationService(this.module, this.backstackProvider.get());
    }
}
