/*
 * Carries the version string of an available app update.
 */
package com.telnedor.prtgandroid.events;

public class AppUpdateAvailableEvent {
    public String newVersion;

    public AppUpdateAvailableEvent(String newVersion) {
        this.newVersion = newVersion;
    }
}
