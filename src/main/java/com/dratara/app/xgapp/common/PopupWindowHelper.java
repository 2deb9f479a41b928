/*
 * Builder collects a layout, size, focus, outside-touch and dim settings, and build() inflates the
 * layout into a PopupWindow. showAtLocation anchors the popup to the Builder context's window, and
 * getView looks up views in the inflated layout. The dismissedByCaller flag tells dismiss() apart
 * from other closes, and only those other closes answer the shared FileChooserState callback.
 */
package com.dratara.app.xgapp.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dratara.app.xgapp.ui.web.FileChooserState;

/**
 * A PopupWindow around one inflated layout, made through Builder. While it shows, the activity
 * given to setBackgroundAlpha is dimmed to that alpha; dismissing restores it. A touch outside
 * that closes it answers a pending page file chooser with nothing (the upload popup's cancel).
 */
public class PopupWindowHelper {

    private final Context context;
    private final View contentView;
    private final PopupWindow popupWindow;
    private final Activity dimActivity;
    private final float backgroundAlpha;
    /**
     * Set by dismiss() before the window closes, so the dismiss listener, which runs however the
     * window closes, can tell a button close from an outside touch; it is never reset afterwards.
     */
    private boolean dismissedByCaller;

    private PopupWindowHelper(Builder builder) {
        this.context = builder.context;
        this.dimActivity = builder.dimActivity;
        this.backgroundAlpha = builder.backgroundAlpha;
        // Inflating with a null root drops the layout root's own layout params, so the PopupWindow
        // width and height decide the size.
        this.contentView = LayoutInflater.from(context).inflate(builder.layoutRes, null);
        // The fourth argument makes the popup focusable, which it needs to take key input such as
        // text entry.
        this.popupWindow = new PopupWindow(contentView, builder.width, builder.height, builder.focusable);
        this.popupWindow.setOutsideTouchable(builder.outsideTouchable);
        // 设置背景后，点击外部才能关闭
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Runs whenever the popup closes and always restores alpha 1.0 before anything else.
        this.popupWindow.setOnDismissListener(() -> {
            setWindowAlpha(1.0f);
            // 点击外部关闭时，网页的选择文件回调按取消回答；按钮用dismiss()关闭，由它们自己回答
            if (!dismissedByCaller && FileChooserState.filePathCallback != null) {
                FileChooserState.filePathCallback.onReceiveValue(null);
                FileChooserState.filePathCallback = null;
            }
        });
    }

    /**
     * parentLayoutRes names the caller's layout; the popup is anchored to the window of the
     * activity it was built with (the Builder's context), whatever layout that activity shows.
     */
    public PopupWindowHelper showAtLocation(int parentLayoutRes, int gravity, int x, int y) {
        // The cast means the Builder context must be an Activity; any other context throws
        // ClassCastException here.
        View parent = ((Activity) context).getWindow().getDecorView();
        // Dims before showing; setWindowAlpha does nothing when setBackgroundAlpha was never
        // called, and the default alpha of 1.0 leaves the activity unchanged.
        setWindowAlpha(backgroundAlpha);
        popupWindow.showAtLocation(parent, gravity, x, y);
        return this;
    }

    public View getView(int id) {
        return contentView.findViewById(id);
    }

    public void dismiss() {
        dismissedByCaller = true;
        popupWindow.dismiss();
    }

    private void setWindowAlpha(float alpha) {
        if (dimActivity == null) {
            return;
        }
        // Alpha is the whole window's opacity, from 0.0 transparent to 1.0 opaque; for example 0.5
        // makes the activity half see-through behind the popup, and setAttributes is what applies
        // the change.
        WindowManager.LayoutParams lp = dimActivity.getWindow().getAttributes();
        lp.alpha = alpha;
        dimActivity.getWindow().setAttributes(lp);
    }

    public static class Builder {
        private Context context;
        private int layoutRes;
        /**
         * Defaults: the size wraps the content, the popup is neither focusable nor
         * outside-touchable, and there is no dimming.
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private boolean focusable;
        private boolean outsideTouchable;
        private Activity dimActivity;
        private float backgroundAlpha = 1.0f;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        /**
         * The dimmed activity can differ from the anchor context; a null activity turns dimming
         * off whatever the alpha.
         */
        public Builder setBackgroundAlpha(Activity activity, float alpha) {
            this.dimActivity = activity;
            this.backgroundAlpha = alpha;
            return this;
        }

        public PopupWindowHelper build() {
            return new PopupWindowHelper(this);
        }
    }
}
