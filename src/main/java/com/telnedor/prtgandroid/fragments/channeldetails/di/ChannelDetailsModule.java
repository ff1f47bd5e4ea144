/*
 * Supplies the channel details presenter by building a new ChannelDetailsPresenterImpl on every
 * call. The scoped provider in the component is what keeps a single instance.
 */
package com.telnedor.prtgandroid.fragments.channeldetails.di;

import com.telnedor.prtgandroid.fragments.channeldetails.ChannelDetailsPresenter;
import com.telnedor.prtgandroid.fragments.channeldetails.ChannelDetailsPresenterImpl;

public class ChannelDetailsModule {

    @ChannelDetailsScope
    public ChannelDetailsPresenter providePresenter() {
        return new ChannelDetailsPresenterImpl();
    }
}
