package com.cydetia.system;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks the user for a runtime permission; the answer goes to the activity's onRequestPermissionsResult.
 */
public class PermissionUtils {

    public static void requestPermission(Activity activity, int requestId, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}
