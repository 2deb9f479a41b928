/*
 * Debug-level logging under a given tag or the fixed "AppLog" tag; String.valueOf turns a null
 * message into "null".
 */
package com.dratara.app.xgapp.common;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "AppLog";

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logMessage(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
