/*
 * Static helpers for checking and requesting location permission, used by PermissionsActivity.
 */
package org.velrolia.meteor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    public static final int PERMISSIONS_REQUEST_LOCATION = 3;

    /**
     * Runtime permissions start at Android 6.0, so below it every check passes; hasBackground is
     * set the same way against Android 10.
     */
    public static boolean hasAll = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    public static boolean hasBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

    /**
     * True when the user refused fine location earlier and the system suggests explaining why.
     */
    public static boolean userDeniedPermissionBefore(Activity ctx) {
        return ActivityCompat.shouldShowRequestPermissionRationale(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasPermissionLocationBackground(Context ctx) {
        return hasPermissionLocation(ctx);
    }

    /**
     * Either fine or coarse location counts as granted.
     */
    public static boolean hasPermissionLocation(Context ctx) {
        if (hasAll) {
            return true;
        }
        return (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * Asks only for fine location; the answer comes back to the activity's
     * onRequestPermissionsResult tagged with PERMISSIONS_REQUEST_LOCATION.
     */
    public static void askPermissionLocation(Activity ac) {
        ActivityCompat.requestPermissions(ac,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
    }
}
