/*
 * Exposes a persistent key–value cache to the web page over the bridge, backed by the CacheDao
 * singleton fetched once in registerHandlers and shared by all four handlers. Each handler reads
 * its arguments from the payload, calls CacheDao directly on whatever thread the bridge invokes
 * it, and replies with an envelope of code, msg and data, where 200 means success. Read and write
 * failures answer 500 with a message; remove and clear failures are only printed, leaving the page
 * without a reply.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

public class CacheStoreHandler {
    public String logTag = "JSBridgeApi_StoreHandle";
    private final Context context;
    private final WebViewJavascriptBridge bridge;
    private Handler handler;
    private final AppContext appContext;

    public CacheStoreHandler(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        appContext = AppContext.getInstance();
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }
    public void registerHandlers(){
        // Fetched once here so every lambda below works on the same instance.
        CacheDao cacheDao = CacheDao.getInstance(this.context);
        // 获取
        this.bridge.registerHandler("cacheStore.getItem", (data, function) -> {
            try{
                // Round-tripping through a JSON string yields a JSONObject from the map-like
                // payload the bridge delivers.
                JSONObject confObj = JSON.parseObject(JSON.toJSONString(data));
                String key = confObj.getString("name");
                // A missing or empty name returns without answering, so a page awaiting the reply
                // gets nothing.
                if(TextUtils.isEmpty(key)) {
                    return;
                }
                String cacheVal = cacheDao.getItem(key);


                if(function != null) {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("code", 200);
                    jsonObject.put("msg", "");
                    // cacheVal goes back as-is, including whatever getItem returns for a key that
                    // was never stored.
                    jsonObject.put("data", cacheVal);

                    function.respond(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(function != null) {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("code", 500);
                    jsonObject.put("msg", "读取失败");
                    jsonObject.put("data", "");
                    function.respond(jsonObject);
                }
            }
        });
        // 保存
        this.bridge.registerHandler("cacheStore.setItem", (data, function) -> {
            try{
                JSONObject confObj = JSON.parseObject(JSON.toJSONString(data));
                String key = confObj.getString("name");
                if(TextUtils.isEmpty(key)) {
                    return;
                }
                String val = confObj.getString("value");
                // A missing value is stored as the empty string rather than skipped, so setItem
                // with no value still overwrites the key.
                if(TextUtils.isEmpty(val)) {
                    val = "";
                }
                String expirTime = confObj.getString("expirTime");
                // expirTime arrives as text and is converted by StringUtils.toInt; when absent the
                // string "99999999" is converted instead, so an item saved without it gets that
                // expiry value.
                cacheDao.setItem(key, val,StringUtils.toInt(TextUtils.isEmpty(expirTime) ? "99999999" : expirTime));

                if(function != null) {
                    JSONObject status = new JSONObject();
                    // Success data here is an object with status 1, unlike getItem, whose data is
                    // the stored string.
                    status.put("status", 1);

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("code", 200);
                    jsonObject.put("msg", "");
                    jsonObject.put("data", status);
                    function.respond(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(function != null) {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("code", 500);
                    jsonObject.put("msg", "保存失败");
                    jsonObject.put("data", "");
                    function.respond(jsonObject);
                }
            }
        });
        // 删除
        this.bridge.registerHandler("cacheStore.removeItem", (data, function) -> {
            try{
                JSONObject confObj = JSON.parseObject(JSON.toJSONString(data));
                String key = confObj.getString("name");
                if(TextUtils.isEmpty(key)) {
                    return;
                }
                // Removal answers success as soon as removeItem returns; no check is made that the
                // key existed.
                cacheDao.removeItem(key);

                if(function != null) {
                    JSONObject status = new JSONObject();
                    status.put("status", 1);

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("code", 200);
                    jsonObject.put("msg", "");
                    jsonObject.put("data", status);
                    function.respond(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // 清空
        this.bridge.registerHandler("cacheStore.clearItem", (data, function) -> {
            try{
                // Empties the whole store in one call; the payload is not read.
                cacheDao.clear();

                if(function != null) {
                    JSONObject status = new JSONObject();
                    status.put("status", 1);

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("code", 200);
                    jsonObject.put("msg", "");
                    jsonObject.put("data", status);

                    function.respond(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
