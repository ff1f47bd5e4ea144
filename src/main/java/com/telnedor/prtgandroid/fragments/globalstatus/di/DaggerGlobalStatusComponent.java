/*
 * Builds the dependency container for the global status screen. The builder takes a
 * GlobalStatusModule, or creates a default one when none was set. The component wraps the module's
 * presenter factory in DoubleCheck, so getPresenter and every fragment injection on the same
 * component receive one shared presenter. Injection writes that presenter into the fragment's
 * mPresenter field and returns the same fragment.
 */
package com.telnedor.prtgandroid.fragments.globalstatus.di;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.telnedor.prtgandroid.fragments.globalstatus.GlobalStatusFragmentImpl;
import com.telnedor.prtgandroid.fragments.globalstatus.GlobalStatusFragmentImpl_MembersInjector;
import com.telnedor.prtgandroid.fragments.globalstatus.GlobalStatusPresenter;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerGlobalStatusComponent {
  private DaggerGlobalStatusComponent() {}

  public static Builder builder() {
    return new Builder();
  }

  public static GlobalStatusComponent create() {
    return new Builder().build();
  }

  public static final class Builder {
    private GlobalStatusModule globalStatusModule;

    private Builder() {}

    public GlobalStatusComponent build() {
      // Without a call to globalStatusModule(...), a fresh default module is used, so create() and
      // builder().build() behave the same.
      if (globalStatusModule == null) {
        this.globalStatusModule = new GlobalStatusModule();
      }
      return new GlobalStatusComponentImpl(globalStatusModule);
    }

    public Builder globalStatusModule(GlobalStatusModule globalStatusModule) {
      // A null module is rejected here, before any factory is built.
      this.globalStatusModule = Preconditions.checkNotNull(globalStatusModule);
      return this;
    }
  }

  public static final class GlobalStatusComponentImpl implements GlobalStatusComponent {
    private final GlobalStatusComponentImpl globalStatusComponentImpl = this;

    private Provider<GlobalStatusPresenter> providePresenterProvider;

    private GlobalStatusComponentImpl(GlobalStatusModule globalStatusModuleParam) {

      initialize(globalStatusModuleParam);
    }

    private void initialize(final GlobalStatusModule globalStatusModuleParam) {
      // DoubleCheck memoises the factory: the first get() calls providePresenter, and later calls
      // return that same object for the life of this component.
      this.providePresenterProvider =
          DoubleCheck.provider(
              GlobalStatusModule_ProvidePresenterFactory.create(globalStatusModuleParam));
    }

    @Override
    public GlobalStatusPresenter getPresenter() {
      return providePresenterProvider.get();
    }

    @CanIgnoreReturnValue
    private GlobalStatusFragmentImpl injectGlobalStatusFragmentImpl(
        GlobalStatusFragmentImpl instance) {
      GlobalStatusFragmentImpl_MembersInjector.injectMPresenter(
          instance, providePresenterProvider.get());
      return instance;
    }

    @Override
    public GlobalStatusFragmentImpl inject(GlobalStatusFragmentImpl target) {
      return injectGlobalStatusFragmentImpl(target);
    }
  }
}
