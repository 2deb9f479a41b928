/*
 * Registers bridge handlers that open new page windows and drive an audio window and its floating
 * icon. Windows start as activities through the Activity cast from the given context, with the URL
 * and options passed as Intent extras; hideAudioWindow and exitAudioWindow instead send numeric
 * Message codes to the supplied Handler for its owner to act on. The floating icon lives in the
 * FloatActionController singleton: several handlers hide it, while hideAudioWindow shows it and
 * wires a click that reopens audio when the stored audioIsShow value is "yes". No handler here
 * replies through responseCallback.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.floatball.control.FloatActionController;
import com.dratara.app.xgapp.floatball.control.FloatActionListener;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.ui.AloneWindowActivity;
import com.dratara.app.xgapp.ui.AudioReusmeActivity;
import com.dratara.app.xgapp.ui.AudioWindowActivity;

public class WindowJsApi {

    /**
     * Source of the stored audioIsShow value that gates both showAudioWindow and the floating icon
     * click.
     */
    AppContext appContext = AppContext.getInstance();

    public String logTag = "JSBridgeApi_WindowHandle";

    private Context context;

    private Activity activity;

    private WebViewJavascriptBridge bridge;

    private Handler handler;

    public WindowJsApi(Context context, Handler handler,WebViewJavascriptBridge bridge) {
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
        // The cast throws ClassCastException unless context is an Activity; activity is used for
        // every startActivity call below.
        this.activity = (Activity) context;
    }

    public void registerHandlers() {

        this.bridge.registerHandler("customWindow.pushWindow", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {
                // Round-trips the payload through fastjson so fields can be read by key.
                JSONObject dataObj = JSON.parseObject(JSON.toJSONString(data));

                // 页面URL
                String pageUrl = dataObj.getString("url");

                // A missing url shows a toast and returns before any pause event or navigation.
                if (StringUtils.isEmpty(pageUrl)) {
                    UiUtils.showToast(context, "页面URL不能为空，请重试");

                    return;
                }
                LogUtils.logWithTag(logTag, "url: " + pageUrl);

                // 页面data
                String pageData = dataObj.getString("data");

                // Non-empty data is also stored in CacheDao under a fixed key, besides going into
                // the Intent.
                if (StringUtils.isEmpty(pageData)) {
                    pageData = "";
                } else {
                    CacheDao.getInstance(context).setItem("event_on_pushwindow_data_key", pageData, 300);
                }
                LogUtils.logWithTag(logTag, "data: " + pageData);

                // 窗口配置
                String pageConfig = dataObj.getString("config");
                pageConfig = StringUtils.isEmpty(pageConfig) ? "" : pageConfig;
                LogUtils.logWithTag(logTag, "config: " + pageConfig);

                // The current page is told it is pausing only after the url check passes, and
                // before the new activity starts.
                bridge.callHandler("customEvent.onPagePause");

                bridge.callHandler("customEvent.onPause");

                // 获取 urlLoadType
                String pageUrlLoadType = dataObj.getString("urlLoadType");
                // A missing urlLoadType is sent as "default".
                pageUrlLoadType = StringUtils.isEmpty(pageUrlLoadType) ? "default" : pageUrlLoadType;

                // 跳转对应界面
                Intent intent = new Intent(context, AloneWindowActivity.class);
                intent.putExtra("url", pageUrl);
                intent.putExtra("data", pageData);
                intent.putExtra("config", pageConfig);
                intent.putExtra("urlLoadType", pageUrlLoadType);

                ContextCompat.startActivity(activity, intent, null);
            }
        });

        // 设置音频弹窗浮动图标
        this.bridge.registerHandler("customWindow.setAudioWindowFloatData", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {

                JSONObject dataObj = JSON.parseObject(JSON.toJSONString(data));

                // Only a non-empty cover changes the icon; otherwise the call does nothing.
                String coverUrl = dataObj.getString("cover");
                if (!StringUtils.isEmpty(coverUrl)) {
                    FloatActionController.getInstance().setIcon(coverUrl);
                }
            }
        });

        // 隐藏浮动窗口
        this.bridge.registerHandler("customWindow.hideFloatWindow", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {
                stopFloatAudio();
            }
        });

        this.bridge.registerHandler("customWindow.pushAudioWindow", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {

                // 关闭相关服务
                stopFloatAudio();

                JSONObject dataObj = JSON.parseObject(JSON.toJSONString(data));
                String url = dataObj.getString("url");

                if (StringUtils.isEmpty(url)) {
                    UiUtils.showToast(context, "页面URL不能为空，请重试");
                    return;
                }

                LogUtils.logWithTag(logTag, "customWindow.pushAudioWindow url: " + url);

                Intent intent = new Intent(context, AudioWindowActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("action", "push");
                // NEW_TASK together with CLEAR_TASK clears the target task before the audio
                // activity starts, so it becomes the only activity there.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ContextCompat.startActivity(activity, intent, null);
            }
        });

        // 打开音频弹窗
        this.bridge.registerHandler("customWindow.showAudioWindow", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {

                // 关闭相关服务
                stopFloatAudio();

                // Opens the audio activity without a url, only when this value is "yes".
                String audioIsShow = appContext.getStoredValue("audioIsShow");
                // The window opens only for the exact string "yes" (null before any audio window).
                if ("yes".equals(audioIsShow)) {
                    Intent intent = new Intent(context, AudioWindowActivity.class);
                    intent.putExtra("action", "show");
                    ContextCompat.startActivity(activity, intent, null);
                }
            }
        });

        // 隐藏音频弹窗
        this.bridge.registerHandler("customWindow.hideAudioWindow", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {
                // The meaning of what = 1005 lies with the Handler's owner; this class only sends
                // it, then shows the floating icon.
                Message message = new Message();
                message.what = 1005;

                handler.sendMessage(message);

                setupAudioCallback();
            }
        });

        // 退出音频弹窗
        this.bridge.registerHandler("customWindow.exitAudioWindow", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {

                // 关闭相关服务
                stopFloatAudio();

                // The icon is hidden first, then code 1007 is sent for the Handler's owner to act
                // on.
                Message message = new Message();
                message.what = 1007;

                handler.sendMessage(message);
            }
        });
    }

    /**
     * @Description: 关闭悬浮播放器
     **/
    private void stopFloatAudio() {
        FloatActionController.getInstance().hide();
    }

    /**
     * @Description: 跳转音频播放器
     **/
    private void setupAudioCallback() {
        // 显示浮动图标
        FloatActionController.getInstance().show();

        // Each call replaces the previous click callback. A click acts only while audioIsShow is
        // "yes": it opens AudioReusmeActivity and hides the icon; otherwise the click does nothing
        // and the icon stays.
        FloatActionController.getInstance().setIconEventCallback(new FloatActionListener.IconClickCallback() {
            @Override
            public void onClick() {
                String audioIsShow = appContext.getStoredValue("audioIsShow");
                if ("yes".equals(audioIsShow)) {
                    Intent intent = new Intent(context, AudioReusmeActivity.class);
                    intent.putExtra("action", "show");
                    ContextCompat.startActivity(activity, intent, null);
                    // 关闭 悬浮图标
                    stopFloatAudio();
                }
            }
        });
    }
}
