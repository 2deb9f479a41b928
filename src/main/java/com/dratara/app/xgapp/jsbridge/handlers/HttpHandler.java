/*
 * Lets page script make POST requests through the app. request checks the payload, then merges the
 * page's data object with device parameters and the stored token. It percent-encodes every value,
 * signs the result with HttpClient and posts it. Replies use the envelope {code, msg, data}:
 * failed checks and thrown exceptions answer code 500, success wraps the server JSON as data with
 * code 200, and a server failure is forwarded as the server's own JSON.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.api.HttpClient;
import com.dratara.app.xgapp.api.ResponseCallback;
import com.dratara.app.xgapp.common.DeviceUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.ui.web.UrlWebViewClient;

import java.net.URLEncoder;

/**
 * 网络请求 交互
 */
public class HttpHandler {
    private final AppContext appContext;
    private final Context context;
    private Handler handler;
    private final WebViewJavascriptBridge bridge;
    public String TAG = "JSBridgeApi_HttpHandle";

    public HttpHandler(final Context context, final Handler handler, final WebViewJavascriptBridge bridge) {
        this.appContext = AppContext.getInstance();
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    private void request(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            // A null payload is rejected before parsing; the reply carries empty data.
            if (data == null) {
                if (callback != null) {
                    JSONObject response = new JSONObject();
                    response.put("code", 500);
                    response.put("msg", "请求的参数不能为空");
                    response.put("data", "");
                    callback.respond(response);
                }

                return;
            }

            // Expected payload shape is {url, data}, where data is an optional object of form
            // fields.
            JSONObject json = JSON.parseObject(JSON.toJSONString(data));
            String url = json.getString("url");

            if (TextUtils.isEmpty(url)) {
                if (callback != null) {
                    JSONObject response = new JSONObject();
                    response.put("code", 500);
                    response.put("msg", "url 不能为空");
                    // This check and the next one echo the original payload back as data in their
                    // 500 reply.
                    response.put("data", data);
                    callback.respond(response);
                }

                return;
            }

            if (!UrlWebViewClient.isAppUrl(url)) {  // token 与设备参数只发往应用自己的服务器
                if (callback != null) {
                    JSONObject response = new JSONObject();
                    response.put("code", 500);
                    response.put("msg", "url 不是应用的地址");
                    response.put("data", data);
                    callback.respond(response);
                }

                return;
            }

            // A missing or empty data object starts a fresh form; otherwise the parsed object is
            // filled in directly.
            JSONObject sendData = json.getJSONObject("data");

            if (sendData == null || sendData.isEmpty()) {
                sendData = new JSONObject();
            }

            final JSONObject deviceParams = DeviceUtils.getInstance(context).getCommonParams();

            // Device parameters are written over the page's fields, so a page key with the same
            // name is overwritten. Null or empty values become empty strings.
            for (String key : deviceParams.keySet()) {
                String value = deviceParams.getString(key);

                if (StringUtils.isEmpty(value)) {
                    value = "";
                }

                sendData.put(key, value);
            }

            deviceParams.clear();

            // 请求中插入 token
            String token = appContext.getStoredValue("cn_msxf_app_user_token");

            if (TextUtils.isEmpty(token)) {
                token = "";
            }

            // Put last, so it replaces any token the page supplied. A missing stored token is sent
            // as an empty string.
            sendData.put("token", token);


            // 参数值 URL 编码, 空值传 ""
            JSONObject formSendData = new JSONObject();

            // Every value is read back as a string, so a nested object is sent as its JSON text
            // before encoding.
            for (String key : sendData.keySet()) {
                String value = sendData.getString(key);

                if (!TextUtils.isEmpty(value)) {
                    // Turns form encoding into RFC 3986 style. Example: "a b*~" encodes to
                    // "a+b*%7E" and then becomes "a%20b%2A~". A literal plus was already turned
                    // into %2B, so only spaces become %20.
                    String encodeValue = URLEncoder.encode(value, "UTF-8");
                    encodeValue = encodeValue.replace("*", "%2A");
                    encodeValue = encodeValue.replace("+", "%20");
                    encodeValue = encodeValue.replace("%7E", "~");
                    formSendData.put(key, encodeValue);
                } else {
                    formSendData.put(key, "");
                }
            }

            HttpClient httpClient = new HttpClient();
            // The signature is computed over the encoded fields before sign itself is added, so
            // sign is never part of its own input.
            formSendData.put("sign", httpClient.signUrl(url, formSendData));

            // HttpClient delivers the result through this callback, and request returns before the
            // page gets any answer.
            httpClient.doPost(url, formSendData, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // 返回 结果
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", 200);
                        result.put("msg", "");
                        result.put("data", response);
                        callback.respond(result);
                    }
                }

                @Override
                public void onFailure(JSONObject response) {
                    LogUtils.logWithTag(TAG, "onResultFailure: " + response);
                    try {
                        if (callback != null) {
                            // A null or empty failure body produces no reply at all. A non-empty
                            // one is passed through as it is, not wrapped in the usual envelope.
                            if (response != null && !response.isEmpty()) {
                                callback.respond(response);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception ex) {
            // Covers parse and encoding failures before the post. These answer code 500 with empty
            // data.
            ex.printStackTrace();
            if (callback != null) {
                JSONObject response = new JSONObject();
                response.put("code", 500);
                response.put("msg", "请求失败");
                response.put("data", "");
                callback.respond(response);
            }
        }

    }

    public void registerHandlers() {
        // Binds the single bridge name request.
        bridge.registerHandler("request", (data, responseCallback) -> {
            request(data, responseCallback);
        });
    }

}
