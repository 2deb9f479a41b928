/*
 * Shows or hides the floating ball when Home is pressed, reacting to the system's close-dialogs
 * broadcast. A static state string, shared by all receiver instances, flips on each recent-apps
 * event and is read on the next Home press. "show" shows the ball and anything else hides it,
 * after which the Home press resets the state to "hide".
 */
package com.dratara.app.xgapp.floatball.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.floatball.control.FloatActionController;

public class HomeWatcherReceiver extends BroadcastReceiver {
    /**
     * Starts empty, so a Home press before any recent-apps event hides the ball.
     */
    private static String floatIconState = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.logWithTag("HomeWatcherReceiver", "onReceive: action: " + action);
        LogUtils.logWithTag("HomeWatcherReceiver", "FLOAT_ICON_FUNC: " + floatIconState);
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            // android.intent.action.CLOSE_SYSTEM_DIALOGS
            String reason = intent.getStringExtra("reason");
            LogUtils.logWithTag("HomeWatcherReceiver", "from: " + reason);
            if ("homekey".equals(reason)) {
                // 短按Home键
                if (floatIconState.equals("show")) {
                    FloatActionController.getInstance().show();
                } else {
                    FloatActionController.getInstance().hide();
                }
                floatIconState = "hide";
            } else if ("recentapps".equals(reason)) {
                // 长按Home键 或者 activity切换键
                LogUtils.logWithTag("HomeWatcherReceiver", "long press home key or activity switch");
                // Toggles between "show" and "hide"; the initial empty state becomes "show".
                if (floatIconState.equals("show")) {
                    floatIconState = "hide";
                } else {
                    floatIconState = "show";
                }
            } else if ("lock".equals(reason)) {
                // 锁屏
                LogUtils.logWithTag("HomeWatcherReceiver", "lock");
            }
        }
    }
}
