/*
 * Lets page JavaScript open a LayerActivity that shows another URL. Window, title and gesture
 * settings are passed through as intent extras. registerHandlers binds the single bridge name, and
 * nothing is returned to the page.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.ui.LayerActivity;

public class LayerHandle {

    private Context context;
    public String logTag;
    private Handler handler;
    private WebViewJavascriptBridge bridge;

    public LayerHandle(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        logTag = "JSBridgeApi_LayerHandle";
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    // 打开弹出窗口页面
    private void openLayerWindow(Object paramJson, WebViewJavascriptBridge.JsResponseCallback callback) {
        // There is no try/catch here, so a parse failure propagates to the bridge.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(paramJson));
        String url = jsonObject.getString("url");
        // An empty url stops the call with a toast and no activity is started.
        if (StringUtils.isEmpty(url)) {
            UiUtils.showToast(context, "页面URL不能为空，请重试");
            return;
        } else {
            LogUtils.logWithTag(logTag, "url: " + url);
        }

        // windowConfig and titleConfig are read with getString and forwarded as strings, leaving
        // their parsing to LayerActivity.
        String windowConfig = jsonObject.getString("windowConfig");
        LogUtils.logWithTag(logTag, "windowConfig: " + windowConfig);

        String titleConfig = jsonObject.getString("titleConfig");
        LogUtils.logWithTag(logTag, "titleConfig: " + titleConfig);

        String hideTitle = jsonObject.getString("hideTitle");
        // hideTitle defaults to "NO" when absent. hasGestureClose is passed as is and may be null,
        // so LayerActivity decides its default.
        if (StringUtils.isEmpty(hideTitle)) {
            hideTitle = "NO";
        }

        String hasGestureClose = jsonObject.getString("hasGestureClose");

        Intent intent = new Intent(context, LayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("windowConfig", windowConfig);
        intent.putExtra("titleConfig", titleConfig);
        intent.putExtra("hideTitle", hideTitle);
        intent.putExtra("hasGestureClose", hasGestureClose);

        // The callback is never answered, so page code waiting for a reply gets none.
        ContextCompat.startActivity(context, intent, null);
    }

    public void registerHandlers() {
        bridge.registerHandler("customLayerWindow.createLayer", (data, callback) -> openLayerWindow(data, callback));
    }
}
