/*
 * Dagger provider for the Account that PRTGDroidModule.provideAccount returns. Each get() calls
 * the module again, and this factory keeps no instance of its own.
 */
package com.telnedor.prtgandroid;

import com.telnedor.prtgandroid.models.Account;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PRTGDroidModule_ProvideAccountFactory implements Provider<Account> {
    private final PRTGDroidModule module;

    public PRTGDroidModule_ProvideAccountFactory(PRTGDroidModule pRTGDroidModule) {
        this.module = pRTGDroidModule;
    }

    /**
     * The static create method and the public constructor do the same thing; create only wraps the
     * constructor.
     */
    public static PRTGDroidModule_ProvideAccountFactory create(PRTGDroidModule pRTGDroidModule) {
        return new PRTGDroidModule_ProvideAccountFactory(pRTGDroidModule);
    }

    @Override
    public Account get() {
        // checkNotNullFromProvides throws a NullPointerException when the module returns null, so
        // get() never yields null.
        return Preconditions.checkNotNullFromProvides(this.module.provideAccount());
    }
}
