/*
 * Serves system-level bridge calls: version checks and updates through AppCoreManager, clearing
 * the WebView cache, and fetching the server time. getServerTime builds a parameter set from the
 * stored token and the device's common parameters, percent-encodes each value, signs the set with
 * HttpClient and posts it; the asynchronous reply becomes the usual code/msg/data envelope, with
 * respondFailure producing its 500 form. Handlers run on whatever thread the bridge calls them on.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.api.HttpClient;
import com.dratara.app.xgapp.api.ResponseCallback;
import com.dratara.app.xgapp.common.DeviceUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.update.AppCoreManager;

import java.net.URLEncoder;

public class SystemHandler {
    public String logTag = "JSBridgeApi_SystemHandle";
    private final Context context;
    private final WebViewJavascriptBridge bridge;
    private Handler handler;
    private final AppContext appContext;

    public SystemHandler(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        appContext = AppContext.getInstance();
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    private void releaseUpdateAppVersion(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        // The 200 reply is sent once checkVersionUpdate returns and carries no result from it.
        AppCoreManager.getInstance(context).checkVersionUpdate();

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("code", 200);
        jsonObject.put("msg", "");
        jsonObject.put("data", "");
        callback.respond(jsonObject);
    }
    private void forceUpdateAppVersion(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        JSONObject confObj = JSON.parseObject(JSON.toJSONString(data));
        Object config = confObj.get("config");

        // A missing config only shows a toast; the reply below still reports 200.
        if(config != null) {
            AppCoreManager.getInstance(context).updateAppHtml(config);
        } else {
            UiUtils.showToast(context, "更新版本的数据为空");
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("code", 200);
        jsonObject.put("msg", "");
        jsonObject.put("data", "");
        callback.respond(jsonObject);
    }
    private void getServerTime(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            JSONObject confObj = new JSONObject();
            String token = appContext.getStoredValue("cn_msxf_app_user_token");
            // A missing token is sent as an empty string, so the key is always present in the
            // signed set.
            confObj.put("token", StringUtils.isEmpty(token) ? "" : token);

            JSONObject commonParams = DeviceUtils.getInstance(context).getCommonParams();
            // Common device parameters merge into the same object; a key named token would replace
            // the stored one, and empty values become empty strings.
            for(String key : commonParams.keySet()) {
                String val = commonParams.getString(key);
                confObj.put(key, !StringUtils.isEmpty(val) ? val : "");
            }


            commonParams.clear();
            JSONObject signParams = new JSONObject();

            for(String key : confObj.keySet()) {
                String val = confObj.getString(key);
                // URLEncoder writes a space as +, leaves * and encodes ~, so the three replaces
                // reshape its output: "a b*~" becomes "a+b*%7E" and then "a%20b%2A~". Empty values
                // stay empty and are not encoded.
                signParams.put(key, !StringUtils.isEmpty(val) ? URLEncoder.encode(val, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~") : "");
            }
            final HttpClient httpClient =  new HttpClient();
            String url = "https://api.example/common/serverTime";
            // The signature is computed before the sign key is added, so sign itself is not part
            // of its input.
            signParams.put("sign", httpClient.signUrl(url, signParams));

            httpClient.doPost(url, signParams, new ResponseCallback() {

                @Override
                public void onSuccess(JSONObject object) {
                    // getIntValue yields 0 when errCode is absent, so such a reply counts as
                    // success.
                    if(object.getIntValue("errCode") != 0) {
                        String msg = object.getString("errMsg");

                        showToast(msg);
                        respondFailure(callback, msg);
                        return;
                    }
                    if(callback != null) {
                        // The data field is read as an array and passed through unchanged.
                        JSONArray args = object.getJSONArray("data");
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("code", 200);
                        jsonObject.put("msg", "");
                        jsonObject.put("data", args);
                        callback.respond(jsonObject);
                    }
                }

                @Override
                public void onFailure(JSONObject object) {
                    LogUtils.logWithTag(logTag, "system.getServerTime onFailure");
                    // Failures are logged and answered with 500 and the server's errMsg, or an
                    // empty message when it has none.
                    respondFailure(callback, object.getString("errMsg"));
                }
            });

        } catch (Exception e){
            // Errors while building or sending the request are only printed; the page then gets no
            // reply.
            e.printStackTrace();
        }
    }




    private void respondFailure(final WebViewJavascriptBridge.JsResponseCallback callback, String msg) {
        // With no callback there is nobody to answer, so nothing is built.
        if(callback == null) return;
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("code", 500);
        jsonObject.put("msg", StringUtils.isEmpty(msg) ? "" : msg);
        jsonObject.put("data", "");
        callback.respond(jsonObject);
    }

    private void showToast(String message){
        UiUtils.showToast(this.context, message);
    }

    public void registerHandlers(){
        bridge.registerHandler("system.releaseUpdateAppVersion", (data, function) -> {
           releaseUpdateAppVersion(data, function);
        });
        bridge.registerHandler("system.forceUpdateAppVersion", (data, function) -> {
          forceUpdateAppVersion(data, function);
        });

        bridge.registerHandler("system.clearWebviewCache", (data, function) -> {
            // clearCache(true) drops disk files as well as the in-memory cache; no reply is sent.
            bridge.getWebView().clearCache(true);
        });

        bridge.registerHandler("system.logReport", (data, function) -> {


        });
        // 获取服务器时间
        bridge.registerHandler("system.getServerTime", (data, function) -> {
          getServerTime(data, function);
        });
    }
}
