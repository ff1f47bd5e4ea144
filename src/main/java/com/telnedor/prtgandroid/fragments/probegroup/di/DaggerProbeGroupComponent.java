/*
 * Creates ProbeGroupComponent instances. The Builder takes an optional ProbeGroupModule, falls
 * back to a new default one, and hands it to ProbeGroupComponentImpl. That class wraps the
 * module's presenter factory in a DoubleCheck provider once, at construction. Both getPresenter
 * and inject then read that one provider, so a fragment injected by a component gets the same
 * presenter that the component's getPresenter returns.
 */
package com.telnedor.prtgandroid.fragments.probegroup.di;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl_MembersInjector;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupPresenter;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerProbeGroupComponent {
  private DaggerProbeGroupComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static ProbeGroupComponent create() {
    // Same as builder().build() with no module set, so a default ProbeGroupModule is used.
    return new Builder().build();
  }

  public static final class Builder {
    private ProbeGroupModule probeGroupModule;

    private Builder() {
    }

    public ProbeGroupComponent build() {
      if (probeGroupModule == null) {
        this.probeGroupModule = new ProbeGroupModule();
      }
      return new ProbeGroupComponentImpl(probeGroupModule);
    }

    public Builder probeGroupModule(ProbeGroupModule probeGroupModule) {
      // A null module throws here, at the call, rather than later in build.
      this.probeGroupModule = Preconditions.checkNotNull(probeGroupModule);
      return this;
    }
  }

  public static final class ProbeGroupComponentImpl implements ProbeGroupComponent {
    private final ProbeGroupComponentImpl probeGroupComponentImpl = this;

    private Provider<ProbeGroupPresenter> providePresenterProvider;

    private ProbeGroupComponentImpl(ProbeGroupModule probeGroupModuleParam) {

      initialize(probeGroupModuleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final ProbeGroupModule probeGroupModuleParam) {
      // DoubleCheck caches the first presenter the factory yields, so every later get on this
      // component returns that same instance.
      this.providePresenterProvider = DoubleCheck.provider(ProbeGroupModule_ProvidePresenterFactory.create(probeGroupModuleParam));
    }

    @CanIgnoreReturnValue
    private ProbeGroupFragmentImpl injectProbeGroupFragmentImpl(ProbeGroupFragmentImpl instance) {

      ProbeGroupFragmentImpl_MembersInjector.injectMPresenter(instance, providePresenterProvider.get());
      return instance;
    }

    @Override
    public ProbeGroupPresenter getPresenter() {
      return providePresenterProvider.get();
    }

    @Override
    public ProbeGroupFragmentImpl inject(ProbeGroupFragmentImpl injectee) {

      injectProbeGroupFragmentImpl(injectee);
      return injectee;
    }
  }
}
