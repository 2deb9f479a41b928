/*
 * Exposes a persistent key/value store to page JavaScript, with get, set and remove delegating
 * straight to the DataStoreDao instance for the given context. Unlike the cache bridge, it takes
 * no expiry and has no clear-all.
 */
package com.dratara.app.xgapp.api;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dratara.app.xgapp.storage.DataStoreDao;

/**
 * 数据存取
 */
public class DataStorage {
    private final Context context;

    public DataStorage(Context context) {
        this.context = context;
    }

    /**
     * 获取数据
     */
    @JavascriptInterface
    public String getItem(String key) {
        return DataStoreDao.getInstance(this.context).getItem(key);
    }

    /**
     * 移除指定数据
     */
    @JavascriptInterface
    public void removeItem(String key) {
        DataStoreDao.getInstance(this.context).removeItem(key);
    }

    /**
     * 设置数据
     */
    @JavascriptInterface
    public void setItem(String key, String value) {
        DataStoreDao.getInstance(this.context).setItem(key, value);
    }
}
