/*
 * Declares the scoped component for the channel details screen. Besides the presenter getter
 * inherited from PresenterComponent, it offers an inject method that takes a fragment and returns
 * it.
 */
package com.telnedor.prtgandroid.fragments.channeldetails.di;

import com.telnedor.prtgandroid.fragments.channeldetails.ChannelDetailsFragmentImpl;
import com.telnedor.prtgandroid.fragments.channeldetails.ChannelDetailsPresenter;
import com.telnedor.prtgandroid.framework.PresenterComponent;

@ChannelDetailsScope
public interface ChannelDetailsComponent extends PresenterComponent<ChannelDetailsPresenter> {

    ChannelDetailsFragmentImpl inject(ChannelDetailsFragmentImpl fragment);
}
