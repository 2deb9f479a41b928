/*
 * Keeps one floating overlay view and its window parameters in static state, and adds or removes
 * the view through the system WindowManager. init must run first, because it builds the view and
 * parameters that show, hide, setIcon and setIconEventCallback use. The shown flag makes show add
 * the view only once and lets the removal methods remove it only once.
 */
package com.dratara.app.xgapp.floatball.control;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dratara.app.xgapp.floatball.view.FloatLayout;

public class FloatWindowManager {

    private static FloatLayout floatLayout;// 自定义的悬浮窗口布局
    private static WindowManager.LayoutParams layoutParams;// 布局控制参数
    private static WindowManager windowManager;// 窗口管理器
    /**
     * Set by show and cleared by either removal method, so the view is never added twice or
     * removed when it was never added.
     */
    private static boolean shown;// 是否已经显示出来了

    /**
     * 初始化悬浮窗口
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        layoutParams = new WindowManager.LayoutParams();
        ensureWindowManager(context);
        floatLayout = new FloatLayout(context);

        // Below API 24 a toast-type window is used when the overlay permission is not granted;
        // otherwise, and on every later level, the phone type is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            boolean hasOverlayPermission = (
                    PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, packageName));
            if (!hasOverlayPermission)
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            else
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // The window never takes key focus, so key input keeps going to the windows beneath it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int ScreenWidth = dm.widthPixels;
        int ScreenHeight = dm.heightPixels;
        float density = dm.density;
        // With gravity START|TOP these are offsets from the top-left corner: on a 1080x1920 screen
        // at density 3, x = 1080 - 180 = 900 and y = 1920 - 540 = 1380.
        layoutParams.x = ScreenWidth - (int) (60 * density);
        layoutParams.y = ScreenHeight - (int) (180 * density);
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        floatLayout.setParams(layoutParams);
    }

    private static void ensureWindowManager(Context context) {
        if (windowManager == null)
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Unlike hide, this skips the attachment check and removes synchronously; shown is cleared
     * even when nothing was removed.
     */
    public static void removeImmediately() {
        if (shown)
            windowManager.removeViewImmediate(floatLayout);
        shown = false;
    }

    /**
     * Removes the view only while it is both flagged as shown and still attached to a window,
     * and then clears shown.
     */
    public static void hide() {
        boolean attachedToWindow = floatLayout.isAttachedToWindow();
        if (shown && attachedToWindow) {
            if (windowManager != null)
                windowManager.removeView(floatLayout);
            shown = false;
        }
    }

    
    public static void setIcon(String icon) {
        if (floatLayout != null)
            floatLayout.setIcon(icon);
    }

    
    public static void setIconEventCallback(FloatActionListener.IconClickCallback callback) {
        if (floatLayout != null)
            floatLayout.setIconEventCallback(callback);
    }

    
    public static void show() {
        if (!shown) {
            windowManager.addView(floatLayout, layoutParams);
        }
        shown = true;
    }
}
