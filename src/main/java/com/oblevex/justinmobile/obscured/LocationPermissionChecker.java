/*
 * Decides whether a BLE scan needs the location permission and whether the app holds it.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** BLE scans need the location permission from Android 6 up to Android 11. */
public final class LocationPermissionChecker {
    private LocationPermissionChecker() {
    }

    public static boolean isRequired(Context context) {
        // Depends only on the SDK level: true for API 23 through 30 and false from 31 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    public static boolean isGranted(Context context) {
        // Either the coarse or the fine location grant is enough.
        return granted(context, "android.permission.ACCESS_COARSE_LOCATION")
                || granted(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    private static boolean granted(Context context, String permission) {
        // checkCallingOrSelfPermission checks the app itself or the IPC caller it is serving.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
