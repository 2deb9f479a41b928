/*
 * Checks and requests the draw-over-other-apps permission on one vendor's ROM. From Android M
 * onward, the platform's Settings.canDrawOverlays gives the answer. Before that, the check calls
 * the hidden AppOpsManager.checkOp by reflection. The request opens the ROM's security app for
 * this package.
 */
package com.dratara.app.xgapp.control.permission.rom;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.dratara.app.xgapp.common.LogUtils;

import java.lang.reflect.Method;

/**
 * Overlay permission on Meizu ROMs: the check reads the app op, the grant goes through the ROM's
 * own app security screen.
 */
public class MeizuPermissionHelper {

    private static final String TAG = "MeizuPermissionHelper";

    // AppOpsManager.OP_SYSTEM_ALERT_WINDOW, hidden in the SDK
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    public static boolean hasPermission(Context context) {
        // Build.VERSION_CODES.M is API 23, the level where canDrawOverlays first exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Reflection is needed because this int-op checkOp overload is hidden; any lookup or
            // invoke failure lands in the catch and counts as not granted.
            Method checkOp = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
            // Only MODE_ALLOWED counts; MODE_IGNORED, MODE_ERRORED and MODE_DEFAULT all give
            // false.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            LogUtils.logWithTag(TAG, "hasPermission: " + e);
        }
        return false;
    }

    /**
     * Opens the ROM's permission screen for this app; a failure is only logged.
     */
    public static void applyPermission(Context context) {
        try {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
            intent.putExtra("packageName", context.getPackageName());
            // NEW_TASK lets a non-Activity context, such as the application context, start the
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.logWithTag(TAG, "applyPermission: " + e);
        }
    }
}
