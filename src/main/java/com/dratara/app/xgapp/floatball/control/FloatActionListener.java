/*
 * Operations the float controller forwards: show, hide, icon change and icon-click callback.
 */
package com.dratara.app.xgapp.floatball.control;

public interface FloatActionListener {

    void hide();

    void show();

    void setIcon(String icon);

    void setIconEventCallback(FloatActionListener.IconClickCallback callback);

    interface IconClickCallback {
        void onClick();
    }
}
