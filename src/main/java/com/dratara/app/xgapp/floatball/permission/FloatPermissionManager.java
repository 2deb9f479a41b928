/*
 * Checks whether the app may draw over other apps and, when it may not, asks the user in a
 * confirmation dialog before sending them to the matching settings screen.
 * checkOrRequestPermission is the entry point: it returns true only when the permission is already
 * held. Otherwise it starts the request and returns false, so callers must check again later. A
 * ROM detected by RomTypeDetector takes its own helper path for both the check and the request,
 * and every other ROM uses the platform overlay setting from API 23 on.
 */
package com.dratara.app.xgapp.floatball.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.control.permission.rom.MeizuPermissionHelper;
import com.dratara.app.xgapp.control.permission.rom.RomTypeDetector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FloatPermissionManager {

    private Dialog dialog;

    private void requestPermission(Context context) {
        requestSystemOverlayPermission(context);
    }

    private boolean hasPermission(Context context) {
        return canDrawOverlays(context);
    }

    private void requestSystemOverlayPermission(final Context context) {
        // On other ROMs below API 23 no request is made, matching canDrawOverlays, which reports
        // true there.
        if (RomTypeDetector.isMeizuRom()) {
            requestRomPermission(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showPermissionDialog(context, new PermissionResultCallback() {
                    @Override
                    public void onResult(boolean isOk) {
                        if (!isOk)
                            return;
                        // The settings action is read by reflection; any failure is logged and no
                        // screen opens.
                        try {
                            Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
                            Intent intent = new Intent(field.get(null).toString());
                            // NEW_TASK is needed when the context is not an Activity; the package:
                            // URI points the settings screen at this app.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Log.e("FloatPermissionManager", Log.getStackTraceString(e));
                        }
                    }
                });
        }
    }

    private boolean canDrawOverlays(Context context) {
        if (RomTypeDetector.isMeizuRom()) {
            return hasRomPermission(context);
        }
        // Starts at true, so API levels below 23 report the permission as held, and a failed
        // reflective call also leaves it true after logging.
        Boolean result = Boolean.TRUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class clazz = Settings.class;
                Method canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) canDrawOverlays.invoke(null, context);
            } catch (Exception e) {
                Log.e("FloatPermissionManager", Log.getStackTraceString(e));
            }
        }
        return result;
    }

    /**
     * volatile together with the double check in getInstance makes a fully built instance visible
     * to every thread, while locking happens only around first creation.
     */
    private static volatile FloatPermissionManager instance;

    public static FloatPermissionManager getInstance() {
        if (instance == null) {
            synchronized (FloatPermissionManager.class) {
                if (instance == null) {
                    instance = new FloatPermissionManager();
                }
            }
        }
        return instance;
    }

    private boolean hasRomPermission(Context context) {
        return MeizuPermissionHelper.hasPermission(context);
    }

    private void requestRomPermission(final Context context) {
        showPermissionDialog(context, new PermissionResultCallback() {
                @Override
                public void onResult(boolean isOk) {
                    if (isOk)
                        MeizuPermissionHelper.applyPermission(context);
                    else Log.e("FloatPermissionManager",
                            "ROM:meizu, user manually refuse OVERLAY_PERMISSION");
                }
            }
        );
    }

    private interface PermissionResultCallback {
        void onResult(boolean isOk);
    }

    private void showPermissionDialog(Context context, final PermissionResultCallback callback) {
        showDialog(context, "您的手机没有授予悬浮窗权限，请开启后再试", callback);
    }

    private void showDialog(Context context, String message, final PermissionResultCallback callback) {
        // Only one dialog is kept: a dialog still showing is dismissed before the new one replaces
        // it in the field.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Because the dialog is cancelable, back or an outside tap closes it without calling the
        // callback, so neither outcome is reported.
        dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setCancelable(true)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton("现在去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("暂不开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(false);
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    
    public boolean checkOrRequestPermission(Context context) {
        if (hasPermission(context)) {
            return true;
        }
        requestPermission(context);
        return false;
    }
}
