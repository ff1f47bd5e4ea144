/*
 * Sets the presenter field of a ProbeGroupFragmentImpl for Dagger. injectMembers takes one
 * presenter from the provider given at construction and stores it through injectMPresenter, which
 * can also be called directly.
 */
package com.telnedor.prtgandroid.fragments.probegroup;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProbeGroupFragmentImpl_MembersInjector implements MembersInjector<ProbeGroupFragmentImpl> {
    private final Provider<ProbeGroupPresenter> mPresenterProvider;

    public ProbeGroupFragmentImpl_MembersInjector(Provider<ProbeGroupPresenter> provider) {
        this.mPresenterProvider = provider;
    }

    public static void injectMPresenter(ProbeGroupFragmentImpl instance, ProbeGroupPresenter presenter) {
        instance.mPresenter = presenter;
    }

    @Override
    public void injectMembers(ProbeGroupFragmentImpl instance) {
        // Each call asks the provider again, so one presenter is shared only if the provider
        // shares it.
        injectMPresenter(instance, this.mPresenterProvider.get());
    }
}
