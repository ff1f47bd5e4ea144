package com.telnedor.prtgandroid.events;

/**
 * Tells observers that the settings have changed.
 */
public class SettingsChangedEvent {
}
