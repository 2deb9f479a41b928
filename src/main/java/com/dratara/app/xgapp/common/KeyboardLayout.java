/*
 * Provides a FrameLayout that infers soft-keyboard visibility from layout passes. A global layout
 * listener registered in the constructor runs after each layout. It compares the screen height
 * with the bottom of the window's visible frame and reports the result to the optional
 * KeyboardListener. getKeyboardHeight returns the last height seen while the keyboard counted as
 * visible.
 */
package com.dratara.app.xgapp.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class KeyboardLayout extends FrameLayout {

    private boolean keyboardVisible = false;
    /**
     * Updated only while the keyboard is judged visible, so it keeps the last height after the
     * keyboard hides.
     */
    private int keyboardHeight = 0;

    private KeyboardListener listener;

    public KeyboardLayout(Context context) {
        this(context, null, 0);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new GlobalLayoutListener());
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public KeyboardListener getKeyboardListener() {
        return listener;
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        int cachedHeight = 0;

        private int getScreenHeight() {
            // The screen height is looked up on first use and cached for later layouts.
            if (cachedHeight > 0) {
                return cachedHeight;
            }

            cachedHeight = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

            return cachedHeight;
        }

        public void onGlobalLayout() {
            Rect r = new Rect();

            // The view's context must be an Activity, otherwise this cast throws.
            Window window = ((Activity) getContext()).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(r);

            int screenHeight = getScreenHeight();
            int heightDifference = screenHeight - (r.bottom);

            // 可见区域比屏幕矮五分之一以上时视为键盘弹出
            boolean visible = false;
            // A difference above one fifth of the screen counts as a keyboard: on a 2000-pixel
            // screen a frame bottom of 1200 gives 800 > 400, visible, while 1900 gives 100, not
            // visible.
            if (Math.abs(heightDifference) > (screenHeight / 5)) {
                visible = true;

                keyboardHeight = heightDifference;
            }
            keyboardVisible = visible;

            if (listener != null) {
                // Called after every layout pass even when nothing changed, and with the raw
                // difference also when not visible.
                listener.onKeyboardChanged(visible, heightDifference);
            }
        }
    }

    public interface KeyboardListener {
        void onKeyboardChanged(boolean visible, int height);
    }
}
