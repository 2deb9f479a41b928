/*
 * Handles three bridge calls from page JavaScript: opening the QR scanner, reading the phone
 * contact list and opening a URL in an external app. Scanner and contacts first check permissions
 * with PermissionChecker. When any permission is denied, they only launch PermissionActivity with
 * request code 6000 and send no reply, so the page must retry after the user grants access.
 * registerHandlers must be called once to bind the names.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.ContactUtil;
import com.dratara.app.xgapp.common.PhoneListCallback;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.permission.PermissionActivity;
import com.dratara.app.xgapp.permission.PermissionChecker;
import com.dratara.app.xgapp.ui.ScanActivity;

public class OtherHandle {

    private final AppContext appContext;
    private final Context context;
    public String logTag;
    private Handler handler;
    private final WebViewJavascriptBridge bridge;

    public OtherHandle(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        appContext = AppContext.getInstance();
        logTag = "JSBridgeApi_OtherHandle";
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    private void scanQRCode(Object paramJson, WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            String[] permissions = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (new PermissionChecker(appContext).hasDeniedPermission(permissions)) {
                // context is cast to Activity here and below; any other Context throws
                // ClassCastException, which is printed.
                PermissionActivity.startPermissionRequest((Activity) context, 6000, permissions);
            } else {
                Intent intent = new Intent(context, ScanActivity.class);
                // The scan result goes to the host Activity's onActivityResult under request code
                // 10001, not to this callback. This method never answers the callback.
                ActivityCompat.startActivityForResult((Activity) context, intent, 10001, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 请求联系人列表
    public void requestContact(Object paramJson,
                               WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            // The listener wraps whatever JSON string ContactUtil produces, unchanged, as data in
            // a code 200 reply. It is built before the permission check but only passed on when
            // permission is already granted.
            PhoneListCallback phoneListCallback = new PhoneListCallback() {
                @Override
                public void onResult(String json) {
                    try {
                        if (callback != null) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 200);
                            jsonObject.put("msg", "");
                            jsonObject.put("data", json);
                            callback.respond(jsonObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            String[] permissions = {Manifest.permission.READ_CONTACTS};
            if (new PermissionChecker(appContext).hasDeniedPermission(permissions)) {
                // In the denied branch the listener is dropped, so no reply reaches the page.
                PermissionActivity.startPermissionRequest((Activity) context, 6000, permissions);
            } else {
                try {
                    ContactUtil contactUtil = new ContactUtil(appContext);
                    contactUtil.fetchPhoneContacts(phoneListCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openUrlWithBrowser(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(data));
            String stringUrl = jsonObject.getString("url");
            // An empty or missing url does nothing. Otherwise an ACTION_VIEW intent lets the
            // system pick an app, and if none can handle it the exception is printed.
            if (!TextUtils.isEmpty(stringUrl)) {
                Uri url = Uri.parse(stringUrl);
                Intent intent = new Intent("android.intent.action.VIEW", url);
                ContextCompat.startActivity(context, intent, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerHandlers() {
        bridge.registerHandler("scanQRCode", (data, callback) -> scanQRCode(data, callback));
        bridge.registerHandler("requestContact", (data, callback) -> requestContact(data, callback));
        bridge.registerHandler("openUrlWithBrowser", (data, callback) -> openUrlWithBrowser(data, callback));
    }
}
