/*
 * Runtime-retained marker on the probe group component and its presenter provider.
 */
package com.telnedor.prtgandroid.fragments.probegroup.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ProbeGroupScope {
}
