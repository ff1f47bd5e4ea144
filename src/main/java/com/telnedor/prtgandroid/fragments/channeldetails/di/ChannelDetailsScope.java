/*
 * Marker annotation, kept at run time, that tags the channel details component and its presenter
 * provider method.
 */
package com.telnedor.prtgandroid.fragments.channeldetails.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ChannelDetailsScope {

}
