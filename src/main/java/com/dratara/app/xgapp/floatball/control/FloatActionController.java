/*
 * Lazily created single controller that forwards show, hide, icon and icon-click calls to the
 * FloatActionListener set last, and starts or stops FloatMonkService through an explicit intent.
 * Until setListener is called, every forwarding method returns without effect, so the listener
 * must be registered before these calls do anything.
 */
package com.dratara.app.xgapp.floatball.control;

import android.content.Context;
import android.content.Intent;

import com.dratara.app.xgapp.floatball.service.FloatMonkService;

public class FloatActionController {

    private String tag = "FloatActionController";

    private static FloatActionController instance;

    public static FloatActionController getInstance() {
        if (instance == null) {
            instance = new FloatActionController();
        }
        return instance;
    }

    public void show() {
        if (listener == null) return;
        listener.show();
    }

    private FloatActionListener listener;

    
    /**
     * Replaces any earlier listener; passing null turns the forwarding methods back into no-ops.
     */
    public void setListener(FloatActionListener listener) {
        this.listener = listener;
    }

    
    public void setIcon(String icon) {
        if (listener == null) return;
        listener.setIcon(icon);
    }

    
    public void setIconEventCallback(FloatActionListener.IconClickCallback callback) {
        if (listener == null) return;
        listener.setIconEventCallback(callback);
    }

    
    public void hide() {
        if (listener == null) return;
        listener.hide();
    }

    
    public void startFloatService(Context context) {
        Intent intent = new Intent(context, FloatMonkService.class);
        context.startService(intent);
    }

    
    public void stopFloatService(Context context) {
        Intent intent = new Intent(context, FloatMonkService.class);
        context.stopService(intent);
    }
}
