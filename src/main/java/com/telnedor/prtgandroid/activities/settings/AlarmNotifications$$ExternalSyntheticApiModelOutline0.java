/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.telnedor.prtgandroid.activities.settings;

public abstract class AlarmNotifications$$ExternalSyntheticApiModelOutline0 {
}
