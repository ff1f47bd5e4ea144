/*
 * Dagger members injector that sets AlarmListFragmentImpl's mPresenter field. injectMembers gets a
 * presenter from the provider and passes it to the static injectMPresenter, which can also be
 * called directly.
 */
package com.telnedor.prtgandroid.fragments.alarmlist;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AlarmListFragmentImpl_MembersInjector implements MembersInjector<AlarmListFragmentImpl> {
    private final Provider<AlarmListPresenter> mPresenterProvider;

    public AlarmListFragmentImpl_MembersInjector(Provider<AlarmListPresenter> provider) {
        this.mPresenterProvider = provider;
    }

    public static void injectMPresenter(AlarmListFragmentImpl instance, AlarmListPresenter presenter) {
        // Assigns the field directly, so mPresenter must stay non-private; any earlier value is
        // overwritten.
        instance.mPresenter = presenter;
    }

    @Override
    public void injectMembers(AlarmListFragmentImpl instance) {
        // Calls provider.get() on every injection; the provider's scope decides whether that
        // returns a new presenter.
        injectMPresenter(instance, this.mPresenterProvider.get());
    }
}
