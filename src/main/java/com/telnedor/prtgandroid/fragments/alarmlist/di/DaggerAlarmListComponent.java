/*
 * Builds the alarm-list component. Builder takes an optional module and substitutes a new one when
 * none was given, then build creates AlarmListComponentImpl. That implementation wraps the
 * module's presenter factory in DoubleCheck once at construction, so inject and getPresenter both
 * hand out the same presenter for the life of that component instance. Separate component
 * instances, such as two create() calls, each get their own presenter.
 */
package com.telnedor.prtgandroid.fragments.alarmlist.di;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.telnedor.prtgandroid.fragments.alarmlist.AlarmListFragmentImpl;
import com.telnedor.prtgandroid.fragments.alarmlist.AlarmListFragmentImpl_MembersInjector;
import com.telnedor.prtgandroid.fragments.alarmlist.AlarmListPresenter;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAlarmListComponent {
  private DaggerAlarmListComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static AlarmListComponent create() {
    return new Builder().build();
  }

  public static final class Builder {
    private AlarmListModule alarmListModule;

    private Builder() {
    }

    public Builder alarmListModule(AlarmListModule alarmListModule) {
      this.alarmListModule = Preconditions.checkNotNull(alarmListModule);
      return this;
    }

    public AlarmListComponent build() {
      // An unset module is allowed and replaced here; an explicit null is already rejected by
      // checkNotNull in alarmListModule.
      if (alarmListModule == null) {
        this.alarmListModule = new AlarmListModule();
      }
      return new AlarmListComponentImpl(alarmListModule);
    }
  }

  public static final class AlarmListComponentImpl implements AlarmListComponent {
    private Provider<AlarmListPresenter> providePresenterProvider;

    private final AlarmListComponentImpl alarmListComponentImpl = this;

    private AlarmListComponentImpl(AlarmListModule alarmListModuleParam) {

      initialize(alarmListModuleParam);
    }

    private void initialize(final AlarmListModule alarmListModuleParam) {
      // DoubleCheck memoizes the first value under double-checked locking, which gives the
      // presenter its per-component lifetime.
      this.providePresenterProvider = DoubleCheck.provider(AlarmListModule_ProvidePresenterFactory.create(alarmListModuleParam));
    }

    @Override
    public AlarmListFragmentImpl inject(AlarmListFragmentImpl fragment) {
      injectAlarmListFragmentImpl(fragment);
      return fragment;
    }

    @CanIgnoreReturnValue
    private AlarmListFragmentImpl injectAlarmListFragmentImpl(AlarmListFragmentImpl instance) {
      // Hands the cached presenter to the fragment, so re-injecting a fragment into the same
      // component reuses the existing presenter.
      AlarmListFragmentImpl_MembersInjector.injectMPresenter(instance, providePresenterProvider.get());
      return instance;
    }

    @Override
    public AlarmListPresenter getPresenter() {
      // Returns the same instance that inject gave the fragment.
      return providePresenterProvider.get();
    }
  }
}
