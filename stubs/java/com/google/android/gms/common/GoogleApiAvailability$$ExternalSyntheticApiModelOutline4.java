// Stand-in for a compiler-made outline class that the served play-services jars do not hold:
// it makes the NotificationChannel that the app's call stands for.
package com.google.android.gms.common;

import android.app.NotificationChannel;

public final class GoogleApiAvailability$$ExternalSyntheticApiModelOutline4 {
    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
