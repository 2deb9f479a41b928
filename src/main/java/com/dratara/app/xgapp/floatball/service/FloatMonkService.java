/*
 * Owns the floating ball's lifecycle as a started service. On creation it registers itself as the
 * listener of the FloatActionController singleton. The controller's show, hide, setIcon and
 * callback calls therefore arrive here and are forwarded to static FloatWindowManager methods. It
 * also registers a HomeWatcherReceiver for close-dialogs broadcasts, which drives the same
 * controller, and only then initializes the window manager. onDestroy hides the window and
 * unregisters the receiver.
 */
package com.dratara.app.xgapp.floatball.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dratara.app.xgapp.floatball.control.FloatActionController;
import com.dratara.app.xgapp.floatball.control.FloatActionListener;
import com.dratara.app.xgapp.floatball.control.FloatWindowManager;
import com.dratara.app.xgapp.floatball.receiver.HomeWatcherReceiver;

public class FloatMonkService extends Service implements FloatActionListener {
    private String tag = "FloatMonkService";
    private HomeWatcherReceiver homeWatcher;

    private void initFloatBall() {
        FloatWindowManager.init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null gives bind requests no interface.
        return null;
    }

    @Override//Service创建时调用
    public void onCreate() {
        super.onCreate();
        // 将当前对象赋值到FloatActionController中
        FloatActionController.getInstance().setListener(this);

        // 将 Home 键监听添加到系统广播监听中
        homeWatcher = new HomeWatcherReceiver();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeWatcher, intentFilter);
        initFloatBall();
    } //@ end : public void onCreate(){


    //Service销毁时调用
    @Override
    public void onDestroy() {
        super.onDestroy();
        FloatWindowManager.hide();
        if (homeWatcher != null) {
            unregisterReceiver(homeWatcher);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    ///////////////接口实现 FloatActionListener
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void setIconEventCallback(IconClickCallback callback) {
        FloatWindowManager.setIconEventCallback(callback);
    }

    @Override
    public void show() {
        FloatWindowManager.show();
    }

    @Override
    public void setIcon(String iconUrl) {
        FloatWindowManager.setIcon(iconUrl);
    }

    @Override
    public void hide() {
        // Removes the view immediately, unlike onDestroy, which goes through
        // FloatWindowManager.hide.
        FloatWindowManager.removeImmediately();
    }
}
