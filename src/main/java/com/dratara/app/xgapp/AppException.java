/*
 * Turns low-level failures into one checked exception type. The message names the kind ("network",
 * "http" or "json") and the cause keeps the original exception. The file also builds an
 * uncaught-exception handler that logs first and then delegates.
 */
package com.dratara.app.xgapp;

import android.util.Log;

import com.dratara.app.xgapp.common.LogUtils;

/**
 * 应用异常: wraps a network, HTTP or JSON failure as a checked exception.
 */
public class AppException extends Exception {

    /**
     * Private, so instances come only from the three factories, and each factory fixes the
     * message.
     */
    private AppException(String type, Exception cause) {
        super(type, cause);
    }

    public static AppException network(Exception e) {
        return new AppException("network", e);
    }

    public static AppException http(Exception e) {
        return new AppException("http", e);
    }

    public static AppException json(Exception e) {
        return new AppException("json", e);
    }

    /**
     * Logs an uncaught exception, then hands it on to the handler that was installed before.
     */
    public static Thread.UncaughtExceptionHandler getAppExceptionHandler() {
        // Captured when getAppExceptionHandler is called, so installing the result chains to
        // whatever handler was default at that moment; when none was set, the exception is only
        // logged.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                LogUtils.logWithTag("AppException", "uncaught in " + thread.getName() + ": " + Log.getStackTraceString(ex));
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        };
    }
}
