/*
 * Gives page JavaScript a named, persistent queue store backed by QueueDao. The page can read all
 * items under a name, append a value, remove items by id or by name, and clear the store.
 * registerHandlers fetches the QueueDao instance once, and every registered handler captures it,
 * so all calls through this bridge share one store. Replies use code 200 with an empty msg; reads
 * return the item array as data and writes return {status: 1}.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.storage.QueueDao;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

public class StoreHandle {

    private final AppContext appContext;
    public String logTag;
    private final Context context;
    private Handler handler;
    private final WebViewJavascriptBridge bridge;

    public StoreHandle(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        appContext = AppContext.getInstance();
        logTag = "JSBridgeApi_StoreHandle";
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    public void registerHandlers() {
        // Obtained once at registration and captured by every handler below, so it must be
        // available before any bridge call arrives.
        final QueueDao queueDao = QueueDao.getInstance(context);

        // 查询
        bridge.registerHandler("queueStore.getItems", (data, callback) -> {
            try {
                JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(data));
                String name = jsonObject.getString("name");
                // A missing name ends the call with no reply at all, so a page waiting on the
                // callback gets nothing.
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                // The array from queueDao.getItems is sent unchanged as the reply's data.
                JSONArray jsonArray = queueDao.getItems(name);

                if (callback != null) {
                    JSONObject json = new JSONObject();
                    json.put("code", 200);
                    json.put("msg", "");
                    json.put("data", jsonArray);
                    callback.respond(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // 入列
        bridge.registerHandler("queueStore.pushItem", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
                try {
                    JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(data));
                    String name = jsonObject.getString("name");
                    if (TextUtils.isEmpty(name)) {
                        return;
                    }
                    String value = jsonObject.getString("value");
                    // A null or empty value is stored as an empty string, so an item is always
                    // pushed once name is present.
                    if (TextUtils.isEmpty(value)) {
                        value = "";
                    }
                    queueDao.pushItem(name, value);

                    if (callback != null) {
                        JSONObject dataJson = new JSONObject();
                        dataJson.put("status", 1);

                        JSONObject json = new JSONObject();
                        json.put("code", 200);
                        json.put("msg", "");
                        json.put("data", dataJson);
                        callback.respond(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 出列
        bridge.registerHandler("queueStore.removeItem", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
                try {
                    JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(data));
                    String dataId = jsonObject.getString("dataId");
                    // dataId and name work independently: giving both removes the one id and then
                    // every item under name. dataId must parse as an int; "12" removes item 12,
                    // while "abc" throws NumberFormatException, which skips the name removal and
                    // the reply.
                    if (!TextUtils.isEmpty(dataId)) {
                        queueDao.removeItemById(Integer.parseInt(dataId));
                    }
                    String name = jsonObject.getString("name");
                    if (!TextUtils.isEmpty(name)) {
                        queueDao.removeItemsByName(name);
                    }

                    // The reply is sent even when neither key was given and nothing was removed.
                    if (callback != null) {
                        JSONObject dataJson = new JSONObject();
                        dataJson.put("status", 1);

                        JSONObject json = new JSONObject();
                        json.put("code", 200);
                        json.put("msg", "");
                        json.put("data", dataJson);
                        callback.respond(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 清除
        bridge.registerHandler("queueStore.clearItem", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
                try {
                    // data is ignored, and queueDao.clear() takes no name, so the call is not
                    // limited to a single queue name.
                    queueDao.clear();

                    if (callback != null) {
                        JSONObject dataJson = new JSONObject();
                        dataJson.put("status", 1);

                        JSONObject json = new JSONObject();
                        json.put("code", 200);
                        json.put("msg", "");
                        json.put("data", dataJson);
                        callback.respond(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
