/*
 * Scope marker binding the global status presenter to its component, retained at runtime.
 */
package com.telnedor.prtgandroid.fragments.globalstatus.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GlobalStatusScope {
}
