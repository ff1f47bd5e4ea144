/*
 * Dagger members injector that sets GlobalStatusFragmentImpl's mPresenter from its provider.
 * injectMembers wraps the static injectMPresenter, which writes the field.
 */
package com.telnedor.prtgandroid.fragments.globalstatus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GlobalStatusFragmentImpl_MembersInjector implements MembersInjector<GlobalStatusFragmentImpl> {
	private final Provider<GlobalStatusPresenter> mPresenterProvider;

	public GlobalStatusFragmentImpl_MembersInjector(Provider<GlobalStatusPresenter> provider) {
		this.mPresenterProvider = provider;
	}

	public static void injectMPresenter(GlobalStatusFragmentImpl instance, GlobalStatusPresenter presenter) {
		// A direct field write, so mPresenter must not be private; a second injection replaces the
		// first presenter.
		instance.mPresenter = presenter;
	}

	@Override
	public void injectMembers(GlobalStatusFragmentImpl instance) {
		// Asks the provider once per injected fragment instance.
		injectMPresenter(instance, this.mPresenterProvider.get());
	}
}
