/*
 * Builds the channel details component. The Builder takes an optional module and falls back to a
 * fresh one when none is given. The component wraps the module's presenter factory in a
 * DoubleCheck provider. Because of that wrapper, every getPresenter call on one component returns
 * the same presenter, which is created on the first call. Separate components each get their own
 * presenter.
 */
package com.telnedor.prtgandroid.fragments.channeldetails.di;

import com.telnedor.prtgandroid.fragments.channeldetails.ChannelDetailsFragmentImpl;
import com.telnedor.prtgandroid.fragments.channeldetails.ChannelDetailsPresenter;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerChannelDetailsComponent {
  private DaggerChannelDetailsComponent() {}

  public static Builder builder() {
    return new Builder();
  }

  public static ChannelDetailsComponent create() {
    return new Builder().build();
  }

  public static final class Builder {
    private ChannelDetailsModule channelDetailsModule;

    private Builder() {}

    public ChannelDetailsComponent build() {
      if (channelDetailsModule == null) {
        this.channelDetailsModule = new ChannelDetailsModule();
      }
      return new ChannelDetailsComponentImpl(channelDetailsModule);
    }

    public Builder channelDetailsModule(ChannelDetailsModule channelDetailsModule) {
      // Passing null fails here through checkNotNull, rather than later when the presenter is
      // first requested.
      this.channelDetailsModule = Preconditions.checkNotNull(channelDetailsModule);
      return this;
    }
  }

  public static final class ChannelDetailsComponentImpl implements ChannelDetailsComponent {
    private Provider<ChannelDetailsPresenter> providePresenterProvider;
    private final ChannelDetailsComponentImpl channelDetailsComponentImpl = this;

    private ChannelDetailsComponentImpl(ChannelDetailsModule channelDetailsModule) {

      initialize(channelDetailsModule);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ChannelDetailsModule channelDetailsModule) {

      this.providePresenterProvider =
          DoubleCheck.provider(ChannelDetailsModule_ProvidePresenterFactory.create(channelDetailsModule));
    }

    @Override
    public ChannelDetailsPresenter getPresenter() {
      return providePresenterProvider.get();
    }

    @Override
    public ChannelDetailsFragmentImpl inject(ChannelDetailsFragmentImpl fragment) {
      // Sets nothing on the fragment and hands it back as received.
      return fragment;
    }
  }
}
