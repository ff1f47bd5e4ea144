/*
 * Runtime-retained scope annotation that marks bindings held once per library component.
 */
package com.telnedor.prtgandroid.fragments.library.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface LibraryScope {
}
