/*
 * Exposes two more bridge methods to page JavaScript, neither of which does UI work itself. Each
 * packs its arguments into a Bundle and sends a Message to the given handler, whose owner applies
 * it. The what code tells the receiver the kind of request, 999 for status bar colours and 998 for
 * sharing. The sender and receiver must agree on those codes and on the Bundle keys.
 */
package com.dratara.app.xgapp.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class Third {
    private final Context context;
    private final Handler handler;

    public Third(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * 设置状态栏颜色及字体颜色
     */
    @JavascriptInterface
    public void setStatusBarColor(String statusColor, String fontColor) {
        // The colour strings are passed on unparsed; the handler's owner interprets statusColor
        // and fontColor.
        Bundle bundle = new Bundle();
        bundle.putString("statusColor", statusColor);
        bundle.putString("fontColor", fontColor);

        Message message = new Message();
        message.what = 999;
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    /**
     * 将分享参数交给Handler处理
     */
    @JavascriptInterface
    public void shareToCustomPlatform(Object data) {
        try {
            // Serialises the script-supplied object and parses it back so its fields can be read
            // by name whatever its runtime type. A missing field comes back as null and is put
            // into the Bundle as null.
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(data));

            String shareTitle = jsonObject.getString("shareTitle");
            String shareDescr = jsonObject.getString("shareDescr");
            String sharePic = jsonObject.getString("sharePic");
            String shareUrl = jsonObject.getString("shareUrl");
            String shareType = jsonObject.getString("shareType");
            String platformString = jsonObject.getString("platformString");
            String streamDataUrl = jsonObject.getString("streamDataUrl");
            String path = jsonObject.getString("path");
            String userName = jsonObject.getString("userName");
            String resId = jsonObject.getString("resId");
            String resType = jsonObject.getString("resType");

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
            this.handler.sendMessage(message);
        } catch (Exception e) {
            // Any serialisation or parse failure is printed, and no message is sent.
            e.printStackTrace();
        }
    }
}
