/*
 * A title-less dialog around the privacy layout; the window and cancel behaviour are fixed at
 * construction, and button wiring is left to the caller.
 */
package com.dratara.app.xgapp.agree;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.dratara.app.xgapp.R;

/**
 * 隐私协议弹窗。布局在构造时设置，调用方在 show() 之前查找 tv_privacy_tips、btn_exit、btn_enter；
 * 只有这两个按钮能关闭它。
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        // 返回键和点击外部都不关闭
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
