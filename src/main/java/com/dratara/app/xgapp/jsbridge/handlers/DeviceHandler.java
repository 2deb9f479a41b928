/*
 * Exposes device, screen, clipboard, notification and status-bar functions to page script by
 * binding bridge names to private methods in registerHandlers. Read-style calls answer at once
 * with the envelope {code:200, msg, data}. UI-changing calls never touch views themselves: they
 * post a Message with a numeric what and an optional Bundle to the shared Handler, then report
 * status 1 without waiting for it to be handled. Several names are stubs that only answer with a
 * message text, and a few handlers never answer. Every handler prints and swallows its exceptions,
 * so a failure usually means no reply.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.DeviceUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.permission.PermissionChecker;

/**
 * 设备信息相关方法 设备信息模块
 */
public class DeviceHandler {
    public String TAG = "JSBridgeApi_DeviceHandle";

    private final Context context;
    /**
     * Every UI change in this class is sent to this Handler as a Message, so the what codes used
     * here have to match the ones its owner handles.
     */
    private final Handler handler;
    private final WebViewJavascriptBridge bridge;
    /**
     * Singleton used here for stored values, the device UUID, the network type and permission
     * checks.
     */
    private final AppContext appContext;

    /**
     * 构造方法,创建的时候需要上下文和 webview 对象
     */
    public DeviceHandler(final Context context, final Handler handler, final WebViewJavascriptBridge bridge){
        this.appContext = AppContext.getInstance();
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    /**
     * 设备信息
     */
    private void getAppInfo(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        // Without a callback there is nothing to report, so the device info is not even gathered.
        if (responseCallback != null ) {
            try {
                // The JSON from DeviceUtils is returned as data unchanged, so its fields decide
                // what the page sees.
                JSONObject device_info_json = DeviceUtils.getInstance(context).getDeviceInfoJson();

                JSONObject response_result = new JSONObject();
                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", device_info_json);

                responseCallback.respond(response_result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 收起键盘
     */
    private void hideKeyboard(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback){
        try {
            // Posts a bare message with what 1004 and no data. Success is reported as soon as the
            // message is queued, not when the handler has acted on it.
            Message message = new Message();
            message.what = 1004;
            this.handler.sendMessage(message);

            if (responseCallback != null) {
                JSONObject response_data = new JSONObject();
                response_data.put("status", 1);

                JSONObject response_result = new JSONObject();
                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", response_data);
                responseCallback.respond(response_result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置屏幕常亮
     */
    private void setKeepScreenOn(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback){
        try {
            Message message = new Message();
            // Same pattern as hideKeyboard with what 1002. Data is never read, so every call posts
            // the identical message.
            message.what = 1002;
            this.handler.sendMessage(message);

            if (responseCallback != null) {
                JSONObject response_data = new JSONObject();
                response_data.put("status", 1);

                JSONObject response_result = new JSONObject();
                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", response_data);
                responseCallback.respond(response_result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设备唯一标识
     */
    private void getDeviceUuid(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        // Answers only when a callback exists. The value from AppContext is returned unchanged
        // under the key deviceUUID.
        if (responseCallback != null) {
            try {
                String deviceUuid = appContext.getDeviceUuid();
                JSONObject response_data = new JSONObject();
                response_data.put("deviceUUID", deviceUuid);

                JSONObject response_result = new JSONObject();
                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", response_data);
                responseCallback.respond(response_result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 获取亮度
     */
    private void getBrightness(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback){
        try {
            // Starts at 0 so that a failed read still produces a reply: if the setting cannot be
            // read, the page receives brightness 0.
            int value = 0;
            ContentResolver resolver = context.getContentResolver();
            try {
                // Reads the global system setting with the platform's integer getter, which throws
                // when the setting is absent. The inner catch keeps that from skipping the reply.
                value = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (responseCallback != null) {
                JSONObject response_data = new JSONObject();
                response_data.put("brightness", value);

                JSONObject response_result = new JSONObject();
                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", response_data);
                responseCallback.respond(response_result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置亮度
     */
    private void setBrightness(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback){
        try {
            // The payload must parse to an object with a value key; a number or a string both come
            // back from getString as text.
            JSONObject json = JSON.parseObject(JSON.toJSONString(data));
            String value = json.getString("value");

            // An empty or missing value returns early: no message is posted and no reply is sent.
            if (StringUtils.isEmpty(value)) {
                return;
            }

            // Example: {value:"128"} becomes int 128, carried in the Bundle under key value with
            // what 1001; the range is not checked here.
            int brightness = StringUtils.toInt(value);
            // 传递的参数
            Bundle bundle = new Bundle();
            bundle.putInt("value", brightness);
            // The Bundle is attached with setData, so the receiver has to read it from the
            // message's data under the key value.
            Message message = new Message();
            message.what = 1001;
            message.setData(bundle);
            handler.sendMessage(message);

            if (responseCallback != null) {
                JSONObject response_data = new JSONObject();
                response_data.put("status", 1);

                JSONObject response_result = new JSONObject();
                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", response_data);
                responseCallback.respond(response_result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 系统通知是否开启
     */
    private void isUserNotificationEnabled(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        if (responseCallback != null) {
            try {
                // Defaults to no. The answer is the string yes or no, not a boolean.
                String isEnable = "no";
                JSONObject json = JSON.parseObject(JSON.toJSONString(data));
                String roleName = json.getString("roleName");

                // 未指定 roleName 时直接返回 "no"
                if (!StringUtils.isEmpty(roleName)) {
                    try {
                        // When app notifications are enabled the answer is yes whatever roleName
                        // says; only when they are off does the role's runtime permission decide.
                        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                            isEnable = "yes";
                        } else {
                            // 1.相册  2.相机
                            try {
                                // Example: notifications off, roleName ALBUM (case is ignored) and
                                // storage read permission granted gives yes. Any role other than
                                // album or camera stays no.
                                if (roleName.equalsIgnoreCase("album")) { // 相册
                                    String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
                                    if (new PermissionChecker(appContext).hasPermissions(permission)) {
                                        isEnable = "yes";
                                    }
                                } else if (roleName.equalsIgnoreCase("camera")) { // 相机
                                    String[] permission = {Manifest.permission.CAMERA};
                                    if (new PermissionChecker(appContext).hasPermissions(permission)) {
                                        isEnable = "yes";
                                    }

                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                JSONObject response_data = new JSONObject();
                response_data.put("isEnable", isEnable);

                JSONObject response_result = new JSONObject();
                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", response_data);
                responseCallback.respond(response_result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 跳转到应用管理界面
     */
    private void goToAppSystemSetting(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        try {
            // Opens the system app-details screen for the package name saved under appPackageName,
            // not the running context's package. No reply is sent, whether or not the screen
            // opens.
            Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.parse("package:" + appContext.getStoredValue("appPackageName")));
            ContextCompat.startActivity(context, localIntent, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置状态栏颜色 显示&颜色
     */
    private void setStatusColor(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        try {
            LogUtils.logWithTag(TAG, "setStatusColor data: " + data);
            // Missing keys come through as null strings and still go into the Bundle, so the
            // receiver of what 999 has to cope with a null fontColor or statusColor.
            JSONObject json = JSON.parseObject(JSON.toJSONString(data));
            String fontColor = json.getString("fontColor");
            String statusColor = json.getString("statusColor");

            Bundle bundle = new Bundle();
            bundle.putString("statusColor", statusColor);
            bundle.putString("fontColor", fontColor);
            Message message = new Message();
            message.what = 999;
            message.setData(bundle);
            handler.sendMessage(message);

            if (responseCallback != null) {
                JSONObject response_data = new JSONObject();
                response_data.put("status", 1);

                JSONObject response_result = new JSONObject();
                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", response_data);
                responseCallback.respond(response_result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置状态栏 字体颜色
     */
    private void setStatusFontColor(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        try {
            LogUtils.logWithTag(TAG, "setStatusFontColor data: " + data);
            JSONObject json = JSON.parseObject(JSON.toJSONString(data));
            String fontColor = json.getString("fontColor");

            Bundle bundle = new Bundle();
            bundle.putString("fontColor", fontColor);
            Message message = new Message();
            // Reuses what 999 with only fontColor in the Bundle, so the receiver gets no
            // statusColor key. Unlike setStatusColor, this sends no reply.
            message.what = 999;
            message.setData(bundle);
            handler.sendMessage(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置状态栏 是否显示
     */
    private void setStatusBarDisplay(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        try {
            LogUtils.logWithTag(TAG, "setStatusBarDisplay data: " + data);
            JSONObject json = JSON.parseObject(JSON.toJSONString(data));
            String status = json.getString("status");

            Bundle bundle = new Bundle();
            bundle.putString("status", status);
            Message message = new Message();
            // status is forwarded as the raw string under what 1008. Its values are not checked
            // here, and no reply is sent.
            message.what = 1008;
            message.setData(bundle);
            handler.sendMessage(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置系统通知消息
     */
    private void setNotifyMessage(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        try {
            JSONObject json = JSON.parseObject(JSON.toJSONString(data));
            String title = json.getString("title");
            String body = json.getString("body");

            // Title and body are passed exactly as read, possibly null. Success is reported once
            // this call returns without throwing.
            UiUtils.sendAutoCancelBroadcast(context, title, body, 1, 0);

            if (responseCallback != null) {
                JSONObject response_data = new JSONObject();
                response_data.put("status", 1);
                JSONObject response_result = new JSONObject();
                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", response_data);
                responseCallback.respond(response_result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 获取剪切板 内容
     */
    private void getPasteboard(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            String msg = "";
            // Only the first clip item is read. An empty clipboard, or a first item with no text
            // such as a URI, yields an empty msg.
            if (clipboard.hasPrimaryClip()) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    CharSequence text = clip.getItemAt(0).getText();
                    msg = text == null ? "" : text.toString();
                    if (TextUtils.isEmpty(msg)) {
                        msg = "";
                    }
                }
            }

            if (responseCallback != null) {
                JSONObject response_data = new JSONObject();
                response_data.put("msg", msg);
                JSONObject response_result = new JSONObject();
                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", response_data);
                responseCallback.respond(response_result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *  写入 剪切板
     */
    private void setPasteboard(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        try {
            JSONObject json = JSON.parseObject(JSON.toJSONString(data));
            String msg = json.getString("msg");

            // The clip label is always the fixed text Label; only the text comes from the page.
            ClipData clip = ClipData.newPlainText("Label", msg);
            // 获取剪贴板管理器：
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // 设置剪切板内容
            clipboardManager.setPrimaryClip(clip);

            if (responseCallback != null) {
                JSONObject response_data = new JSONObject();
                response_data.put("status", 1);
                JSONObject response_result = new JSONObject();

                response_result.put("code", 200);
                response_result.put("msg", "");
                response_result.put("data", response_data);
                responseCallback.respond(response_result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds every bridge name. Several names differ from their methods (setNotifyMsg,
     * keyboardHide, isUserNotificationEnable), and page script has to call these exact strings.
     */
    public void registerHandlers(){
        // H5获取deviceUUID
        bridge.registerHandler("getDeviceUUID", (data, responseCallback) -> {
            getDeviceUuid(data, responseCallback);
        });

        // Stub: always replies code 200 with an unsupported-method message and empty data, so
        // callers have to read msg to tell it apart from success.
        bridge.registerHandler("setBadgeNumber", (data, responseCallback) -> {
            if (responseCallback != null) {
                try {
                    JSONObject response_result = new JSONObject();
                    response_result.put("code", 200);
                    response_result.put("msg", "不支持的方法");
                    response_result.put("data", "");
                    responseCallback.respond(response_result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        bridge.registerHandler("setNotifyMsg", (data, responseCallback) -> {
            setNotifyMessage(data, responseCallback);
        });

        // 获取 剪切板 内容
        bridge.registerHandler("getPasteboard", (data, responseCallback) -> {
            getPasteboard(data, responseCallback);
        });

        // 写入 剪切板
        bridge.registerHandler("setPasteboard", (data, responseCallback) -> {
            setPasteboard(data, responseCallback);
        });

        bridge.registerHandler("getAppInfo", (data, responseCallback) -> {
            getAppInfo(data, responseCallback);
        });

        bridge.registerHandler("goAppStore", (data, responseCallback) -> {
            // 跳转 到商店
            try {
                // Uses the running context's package name, unlike goToAppSystemSetting. If no app
                // can open the market link, the exception is caught. No reply is sent in either
                // case.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                ContextCompat.startActivity(context, intent, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        bridge.registerHandler("jsDebug", (data, responseCallback) -> {
            //打日志
            try {
                // Writes the page's msg to the log under the fixed tag jsDebug; no reply is sent.
                JSONObject json = JSON.parseObject(JSON.toJSONString(data));
                String msg = json.getString("msg");
                LogUtils.logWithTag("jsDebug", msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // 收起键盘
        bridge.registerHandler("keyboardHide", (data, responseCallback) -> {
            hideKeyboard(data, responseCallback);
        });

        // 网页端设置屏幕常亮
        bridge.registerHandler("setKeepScreenOn", (data, responseCallback) -> {
            setKeepScreenOn(data, responseCallback);
        });

        // 获取网络类型
        bridge.registerHandler("getNetworkType", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {
                try {
                    // Returns whatever string AppContext gives for the network type; it is fetched
                    // even when no callback will receive it.
                    String networkType = appContext.getNetworkType();

                    if (responseCallback != null) {
                        JSONObject response_data = new JSONObject();
                        response_data.put("networkType", networkType);

                        JSONObject response_result = new JSONObject();
                        response_result.put("code", 200);
                        response_result.put("msg", "");
                        response_result.put("data", response_data);
                        responseCallback.respond(response_result);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // 获取亮度
        bridge.registerHandler("getBrightness", (data, responseCallback) -> {
           getBrightness(data, responseCallback);
        });

        // 设置亮度
        bridge.registerHandler("setBrightness", (data, responseCallback) -> {
            setBrightness(data, responseCallback);
        });

        // 获取原生平台类型
        bridge.registerHandler("getNativeType", (data, responseCallback) -> {
            if (responseCallback != null) {
                try {
                    JSONObject response_data = new JSONObject();
                    // Constant answer android, independent of the payload.
                    response_data.put("nativeType", "android");

                    JSONObject response_result = new JSONObject();
                    response_result.put("code", 200);
                    response_result.put("msg", "");
                    response_result.put("data", response_data);
                    responseCallback.respond(response_result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // 键盘设置
        bridge.registerHandler("setKeyboardConfig", (data, responseCallback) -> {
            // Stub: replies code 200 and status 1 with a not-supported message, so a caller that
            // reads only status sees success.
            if (responseCallback != null) {
                try {
                    JSONObject response_data = new JSONObject();
                    response_data.put("status", 1);

                    JSONObject response_result = new JSONObject();
                    response_result.put("code", 200);
                    response_result.put("msg", "暂不支持本方法");
                    response_result.put("data", response_data);
                    responseCallback.respond(response_result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // 设备通知权限
        bridge.registerHandler("isUserNotificationEnable", (data, responseCallback) -> {
            isUserNotificationEnabled(data, responseCallback);
        });

        // 跳转到应用管理界面
        bridge.registerHandler("goToAppSystemSetting", (data, responseCallback) -> {
            goToAppSystemSetting(data, responseCallback);
        });

        // 设置 状态栏 显示&颜色
        bridge.registerHandler("setStatusColor", (data, responseCallback) -> {
            setStatusColor(data, responseCallback);
        });

        // 设置 状态栏  仅设置 字体颜色
        bridge.registerHandler("setStatusFontColor", (data, responseCallback) -> {
            setStatusFontColor(data, responseCallback);
        });

        // 设置 状态栏  仅设置 是否显示
        bridge.registerHandler("setStatusBarDisplay", (data, responseCallback) -> {
            setStatusBarDisplay(data, responseCallback);
        });

        // 页面滚动距离
        bridge.registerHandler("setPageScrollOffset", (data, responseCallback) -> {
            try {
                // Parsing throws on a malformed payload, and then no reply is sent. Otherwise the
                // reply is always the not-supported message with empty data.
                JSONObject json = JSON.parseObject(JSON.toJSONString(data));
                String height = json.getString("height");

                if (responseCallback != null) {
                    JSONObject response_result = new JSONObject();
                    response_result.put("code", 200);
                    response_result.put("msg", "暂不支持本方法");
                    response_result.put("data", "");
                    responseCallback.respond(response_result);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }
}
