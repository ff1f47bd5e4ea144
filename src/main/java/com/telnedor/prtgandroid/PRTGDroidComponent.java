/*
 * Declares the one entry point that injects a PRTGDroid's dependency fields.
 */
package com.telnedor.prtgandroid;

public interface PRTGDroidComponent {
    void inject(PRTGDroid pRTGDroid);
}
