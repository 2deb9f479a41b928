/*
 * Reports whether runtime permissions are granted to the app, checking each name with
 * ContextCompat.checkSelfPermission against the application context.
 */
package com.dratara.app.xgapp.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionChecker {

    private final Context context;

    public PermissionChecker(Context context) {
        // Only the application context is kept, so the checker holds no reference to the activity
        // that built it.
        this.context = context.getApplicationContext();
    }

    private boolean isDenied(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    public boolean hasDeniedPermission(String... permissions) {
        // Stops at the first denied name. An empty list returns false, so hasPermissions returns
        // true for it.
        for (String permission : permissions) {
            if (isDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPermissions(String... permissions) {
        return !hasDeniedPermission(permissions);
    }
}
