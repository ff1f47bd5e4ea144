package com.telnedor.prtgandroid.utility;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.telnedor.prtgandroid.gcm.GCMUtilities;

public class PermissionsUtilities {
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED_NO_HARDWARE = 1;
    public static final int PERMISSION_DENIED_BY_USER = 2;

    /**
     * Returns {@link #PERMISSION_GRANTED} if the application can access the camera,
     * {@link #PERMISSION_DENIED_NO_HARDWARE} if there's no Camera or Firebase is not available and
     * {@link #PERMISSION_DENIED_BY_USER} if the app was denied access by the user.
     */
    public static int canAccessCamera(Context context) {
        // Checks run in order: hardware, then user permission, then Firebase. A missing Firebase
        // is therefore reported as no hardware only once the permission is granted.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) return PERMISSION_DENIED_NO_HARDWARE;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) return PERMISSION_DENIED_BY_USER;
        if (!GCMUtilities.isFirebaseAvailable(context)) return PERMISSION_DENIED_NO_HARDWARE;

        return PERMISSION_GRANTED;
    }

    /**
     * Returns {@link #PERMISSION_GRANTED} if the application can access the external storage, {@link #PERMISSION_DENIED_BY_USER}
     * otherwise.
     */
    public static int canAccessFilesystem(Context context) {
        // Only the write permission is checked, and PERMISSION_DENIED_NO_HARDWARE is never
        // returned here.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
            return PERMISSION_DENIED_BY_USER;

        return PERMISSION_GRANTED;
    }

    /**
     * isIgnoringBatteryOptimizations exists from API 23, so callers must check the SDK level
     * first.
     */
    @TargetApi(23)
    public static boolean isWhitelisted(Context context) {
        PowerManager pM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pM.isIgnoringBatteryOptimizations(context.getApplicationContext().getPackageName());
    }
}
