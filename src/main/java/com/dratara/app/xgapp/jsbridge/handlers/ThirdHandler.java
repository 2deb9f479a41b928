/*
 * Bridges the web page to sharing, third-party login and launching other installed apps. Share
 * calls go to one Third instance built in registerHandlers and shared by both share handlers, and
 * answer with status 1; login calls start WeixinApi or a dedicated activity and leave the result
 * to those; openApp checks that the target package is installed and either launches it through
 * AppContext or posts a toast to the Handler's thread. Every method catches and prints its own
 * exceptions, so a failure never propagates back to the bridge.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.api.Third;
import com.dratara.app.xgapp.api.third.ThirdGoogleActivity;
import com.dratara.app.xgapp.api.third.ThirdQQActivity;
import com.dratara.app.xgapp.api.third.WeixinApi;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.ThirdPartyHelper;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

public class ThirdHandler {
    public String logTag = "JSBridgeApi_ThirdHandle";
    private final Context context;
    private final Handler handler;
    private final WebViewJavascriptBridge bridge;
    private final AppContext appContext;

    public ThirdHandler(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        appContext = AppContext.getInstance();
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    /**
     * Does the same work as shareToCustomPlatform: the payload goes to
     * Third.shareToCustomPlatform, and the reply is status 1 wrapped in a 200 envelope once that
     * call returns.
     */
    private void showShareMenu(Third third, final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        try{
            LogUtils.logWithTag(logTag, "third.showShareMenu: " + data);
            third.shareToCustomPlatform(data);
            if(callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", 1);

                JSONObject dataObj = new JSONObject();

                dataObj.put("code", 200);
                dataObj.put("msg", "");
                dataObj.put("data", jsonObject);
                callback.respond(dataObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void shareToCustomPlatform(Third third, final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        try{
            LogUtils.logWithTag(logTag, "third.shareToCustomPlatform: " + data);
            // If the share call throws, the catch prints it and no reply is sent, so status 1 only
            // follows a call that returned normally.
            third.shareToCustomPlatform(data);
            if(callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", 1);

                JSONObject dataObj = new JSONObject();

                dataObj.put("code", 200);
                dataObj.put("msg", "");
                dataObj.put("data", jsonObject);
                callback.respond(dataObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 微信登录
     */
    private void weixinLogin(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        try{
            // A new WeixinApi is built for every call, and this method never answers the callback;
            // any login result travels by other means.
            WeixinApi mWeixinApi = new WeixinApi(context);
            mWeixinApi.login();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * QQ登录
     */
    private void qqLogin(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        try{
            Intent intent = new Intent(context, ThirdQQActivity.class);
            // The cast requires context to be an Activity; any other context throws
            // ClassCastException, which is caught and printed. The result goes back to that
            // activity under request code 10010.
            ActivityCompat.startActivityForResult((Activity)context, intent, 10010, null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * GOOGLE登录
     */
    private void googleLogin(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        try{
            Intent intent = new Intent(context, ThirdGoogleActivity.class);
            // Works like qqLogin but with ThirdGoogleActivity and request code 10011, so the
            // receiving activity can tell the two results apart.
            ActivityCompat.startActivityForResult((Activity)context, intent, 10011, null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 打开第三方客户端
     */
    private void openApp(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        try{
            JSONObject confObj = JSON.parseObject(JSON.toJSONString(data));
            String appName = confObj.getString("appName");
            // A missing appName does nothing and sends no reply.
            if(TextUtils.isEmpty(appName)) {
                return;
            }
            switch (appName) {
                case "qq":
                    // When the first package is absent the method returns without launching
                    // anything; the toast appears only when the alternate package checked next is
                    // missing too.
                    if(!appContext.isAppInstalled(context, "com.tencent.mobileqq")) {
                        if(!appContext.isAppInstalled(context, "com.tencent.tim")) {
                            // Toasts are posted to the Handler rather than shown here, so they run
                            // on the Handler's thread whatever thread the bridge called on.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtils.showToast(context, "手机没有安装QQ，请安装后再试");
                                }
                            });
                        }
                        return;
                    }
                    appContext.launchActivityMatching(context, "com.tencent.mobileqq");
                    break;
                case "weixin":
                    if(!appContext.isAppInstalled(context, "com.tencent.mm")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UiUtils.showToast(context, "手机没有安装微信，请安装后再试");
                            }
                        });

                        return;
                    }
                    // Started by package name through AppContext.launchActivityMatching, only
                    // after the install check has passed.
                    appContext.launchActivityMatching(context, "com.tencent.mm");
                    break;
                case "weibo":
                    if(!appContext.isAppInstalled(context, "com.sina.weibo")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UiUtils.showToast(context, "手机没有安装微博，请安装后再试");
                            }
                        });

                        return;
                    }
                    appContext.launchActivityMatching(context, "com.sina.weibo");
                    break;
                    // Any other appName is ignored without a reply.
                    default:
                        break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void registerHandlers(){
        // One Third instance, given this context and Handler, serves both share handlers for every
        // call after registration.
        Third third = new Third(context, handler);
        final ThirdPartyHelper mThirdPartyHelper = new ThirdPartyHelper(context);

        // 调取第三方分享
        bridge.registerHandler("third.showShareMenu", (data, function) -> {
            showShareMenu(third, data, function);
        });
        // 调取自定义第三方分享
        bridge.registerHandler("third.shareToCustomPlatform", (data, function) -> {
            shareToCustomPlatform(third, data, function);
        });
        // 调取微信登录
        bridge.registerHandler("third.weixinLogin", (data, function) -> {
            weixinLogin(data, function);
        });
        // 调取QQ登录
        bridge.registerHandler("third.qqLogin", (data, function) -> {
            qqLogin(data, function);
        });

        // 调取Google登录
        bridge.registerHandler("third.googleLogin", (data, function) -> {
            googleLogin(data, function);
        });

        // 调取新浪登录
        bridge.registerHandler("third.sinaLogin", (data, function) -> {
        });
        bridge.registerHandler("third.openApp", (data, function) -> {
            openApp(data, function);
        });

    }
}
