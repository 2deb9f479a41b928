/*
 * Lets page script save and read one session token in app storage through the bridge names
 * auth.setToken and auth.getToken. Both use the same storage key, so the value one writes is the
 * value the other returns. Each handler replies with the envelope {code, msg, data}. Failures are
 * printed and swallowed, so a caller that hits an exception gets no reply.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

/**
 * 用户权限相关 方法 权限模块
 */
public class AuthHandler {
    public String TAG = "JSBridgeApi_AuthHandle";

    private final AppContext appContext;
    private Context context;
    private Handler handler;
    private final WebViewJavascriptBridge bridge;

    public AuthHandler(final Context context, final Handler handler, final WebViewJavascriptBridge bridge) {
        this.appContext = AppContext.getInstance();
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    /**
     * 设置 token
     */
    private void setToken(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
        try {
            // Round-trips the bridge payload through a JSON string so any payload shape becomes a
            // JSONObject; a payload with no token key yields null here.
            JSONObject json = JSON.parseObject(JSON.toJSONString(data));
            String token = json.getString("token");

            // A missing or empty token is stored as an empty string, so calling setToken without a
            // token clears the saved value instead of keeping it.
            if (TextUtils.isEmpty(token)) {
                token = "";
            }

            // 存储
            appContext.saveValue("cn_msxf_app_user_token", token);

            // The token is stored before the callback check, so a call made without a callback
            // still saves it.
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
     * 获取 token
     * @param responseCallback 统一 返回体 {code:200, msg:"",data:{网页端请求的时候可以自定义内容}}
     */
    private void getToken(final Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback){
        try {
            String token;
            // Reads the key written by setToken. If nothing is stored, the page gets an empty
            // token, e.g. data {token:""}, and never null.
            token = appContext.getStoredValue("cn_msxf_app_user_token");
            if (TextUtils.isEmpty(token)) {
                token = "";
            }

            if (responseCallback != null) {
                JSONObject response_data = new JSONObject();
                response_data.put("token", token);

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
     * Binds both bridge names to the private methods. The incoming data is passed straight
     * through, and getToken never reads it.
     */
    public void registerHandlers() {
        // 设置 token
        bridge.registerHandler("auth.setToken", (data, responseCallback) -> {
            setToken(data, responseCallback);
        });

        // 获取 token
        bridge.registerHandler("auth.getToken", (data, responseCallback) -> {
            getToken(data, responseCallback);
        });
    }

}
