/*
 * Adapts PRTGDroidModule.provideCoreAPI to the Provider interface. get asks the account provider
 * for an Account and passes it, with the module, to the static provideCoreAPI, which checks the
 * result.
 */
package com.telnedor.prtgandroid;

import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PRTGDroidModule_ProvideCoreAPIFactory implements Provider {
    private final Provider<Account> accountProvider;
    private final PRTGDroidModule module;

    public PRTGDroidModule_ProvideCoreAPIFactory(PRTGDroidModule pRTGDroidModule, Provider<Account> provider) {
        this.module = pRTGDroidModule;
        this.accountProvider = provider;
    }

    public static PRTGDroidModule_ProvideCoreAPIFactory create(PRTGDroidModule pRTGDroidModule, Provider<Account> provider) {
        return new PRTGDroidModule_ProvideCoreAPIFactory(pRTGDroidModule, provider);
    }

    public static CoreAPI provideCoreAPI(PRTGDroidModule pRTGDroidModule, Account account) {
        // checkNotNullFromProvides throws a NullPointerException if the module returns null, so
        // get never yields null.
        return (CoreAPI) Preconditions.checkNotNullFromProvides(pRTGDroidModule.provideCoreAPI(account));
    }

    @Override
    public CoreAPI get() {
        // Calls the module anew on each get; caching comes only from a wrapping DoubleCheck.
        return provideCoreAPI(this.module, this.accountProvider.get());
    }
}
