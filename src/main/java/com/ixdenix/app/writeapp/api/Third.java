/*
 * Bridge object for page JavaScript covering third-party login, status bar colours and sharing.
 * Status bar and share requests are not carried out here: their arguments are packed into a Bundle
 * and sent to the Handler given at construction, as a Message with what 999 or 998, and the
 * handler's owner does the UI work. The three login methods only pick a platform name and pass it
 * to thirdAuth, whose callback stores the returned uid, access token and name in KeyValueStore.
 */
package com.ixdenix.app.writeapp.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixdenix.app.writeapp.common.ThirdPartyHelper;
import com.ixdenix.app.writeapp.jsbridge.ResultCallback;
import com.ixdenix.app.writeapp.storage.local.KeyValueStore;

public class Third {
    private final Context context;
    private ThirdPartyHelper thirdHelper;
    private final Handler handler;

    public Third(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.thirdHelper = new ThirdPartyHelper(context);
    }

    /**
     * The login methods differ only in the platform name passed to thirdAuth, which also becomes
     * part of the storage keys.
     */
    @JavascriptInterface
    public void qqLogin() {
        String platform = "qq";
        thirdAuth(platform);
    }

    /**
     * Both colour strings are passed on without checks; the handler receives them under
     * "statusColor" and "fontColor".
     */
    @JavascriptInterface
    public void setStatusBarColor(String statusColor, String fontColor) {
        Bundle bundle = new Bundle();
        bundle.putString("statusColor", statusColor);
        bundle.putString("fontColor", fontColor);
        Message message = new Message();
        message.what = 999;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Every field is copied into the Bundle under its own name, and absent fields are stored as
     * null. Any exception while reading the fields or sending is printed and the call returns, so
     * JavaScript sees no error.
     */
    @JavascriptInterface
    public void shareToCustomPlatform(String pData) {
        try {
            JSONObject params = JSON.parseObject(JSON.toJSONString(pData));

            String shareTitle = params.getString("shareTitle");
            String shareDescr = params.getString("shareDescr");
            String sharePic = params.getString("sharePic");
            String shareUrl = params.getString("shareUrl");
            String shareType = params.getString("shareType");
            String platformString = params.getString("platformString");
            String streamDataUrl = params.getString("streamDataUrl");
            String path = params.getString("path");
            String userName = params.getString("userName");
            String resId = params.getString("resId");
            String resType = params.getString("resType");

            Bundle bundle = new Bundle();
            bundle.putString("shareTitle", shareTitle);
            bundle.putString("shareUrl", shareUrl);
            bundle.putString("shareDescr", shareDescr);
            bundle.putString("sharePic", sharePic);
            bundle.putString("shareType", shareType);
            bundle.putString("platformString", platformString);
            bundle.putString("streamDataUrl", streamDataUrl);
            bundle.putString("path", path);
            bundle.putString("userName", userName);
            bundle.putString("resId", resId);
            bundle.putString("resType", resType);
            Message message = new Message();
            message.what = 998;
            message.setData(bundle);
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void sinaLogin() {
        String platform = "sina";
        thirdAuth(platform);
    }

    @JavascriptInterface
    public void weixinLogin() {
        String platform = "weixin";
        thirdAuth(platform);
    }

    private void thirdAuth(final String platform) {
        // On a non-empty result, parses it as JSON and stores uid, accessToken and name under keys
        // built from the platform; for example, platform "qq" gives "third_qq_token_uid". An empty
        // result, or JSON that fails to parse, leaves storage unchanged.
        ResultCallback handler = new ResultCallback() {
            @Override
            public void onResult(String result) {
                if(TextUtils.isEmpty(result)){
                    return;
                }

                try {
                    JSONObject obj = JSON.parseObject(result);
                    String uid = obj.getString("uid");
                    String accessToken = obj.getString("accessToken");
                    String name = obj.getString("name");

                    KeyValueStore storage = KeyValueStore.getInstance(context);
                    storage.set("third_" + platform + "_token_uid", uid);
                    storage.set("third_" + platform + "_token_accessToken", accessToken);
                    storage.set("third_" + platform + "_token_name", name);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        if(!platform.equalsIgnoreCase("sina")){
            platform.equalsIgnoreCase("weixin");
        }

    }
}
