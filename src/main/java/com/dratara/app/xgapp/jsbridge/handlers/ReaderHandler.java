/*
 * Opens a chapter page in ReadChapterActivity when the web page calls reader.openReadChapter. The
 * method checks the url, stores the page data in CacheDao and also passes it in the intent, tells
 * the current page it is pausing, then starts the activity.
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
import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.ui.ReadChapterActivity;

public class ReaderHandler {
    public String logTag = "JSBridgeApi_RadioHandle";
    private final Context context;
    private final WebViewJavascriptBridge bridge;
    private Handler handler;


    public ReaderHandler(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    private void openReadChapter(final Object data, final WebViewJavascriptBridge.JsResponseCallback callback) {

        JSONObject confObj = JSON.parseObject(JSON.toJSONString(data));

        String url = confObj.getString("url");
        if(StringUtils.isEmpty(url)) {
            // Without a url the user sees a toast and no activity starts; the page gets no reply.
            UiUtils.showToast(context, "页面URL不能为空，请重试");
            return;
        }
        LogUtils.logWithTag(logTag, "url: " + url);


        String pageData = confObj.getString("data");
        if(!StringUtils.isEmpty(pageData)) {
            // The data is cached under a fixed key with an expiry argument of 5 * 60 = 300, so it
            // is available from the store as well as from the intent extra; empty data is not
            // cached.
            CacheDao.getInstance(context).setItem("event_on_pushwindow_data_key", pageData, 5 * 60);
        } else {
            pageData = "";
        }
        LogUtils.logWithTag(logTag, "data: " + pageData);
        String config = confObj.getString("config");
        if(StringUtils.isEmpty(config)) {
            config = "";
        }
        LogUtils.logWithTag(logTag, "config: " + config);
        // Both events reach the current page before the new activity starts, so it hears of the
        // pause ahead of the switch.
        bridge.callHandler("customEvent.onPagePause");
        bridge.callHandler("customEvent.onPause");
        Intent intent = new Intent(this.context, ReadChapterActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("data", pageData);
        intent.putExtra("config", config);

        ContextCompat.startActivity(context, intent, null);
    }

    public void registerHandlers(){

        bridge.registerHandler("reader.openReadChapter", (data, function) -> {
            openReadChapter(data, function);
        });


    }
}
