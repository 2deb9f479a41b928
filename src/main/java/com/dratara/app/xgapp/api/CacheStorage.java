/*
 * Exposes the cache store to page JavaScript as a bridge object. Each call fetches the CacheDao
 * instance for the stored context and delegates to it, so the object holds no state beyond that
 * context.
 */
package com.dratara.app.xgapp.api;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.storage.CacheDao;

/**
 * 缓存存取
 */
public class CacheStorage {
    private Context context;

    public CacheStorage(Context context) {
        this.context = context;
    }

    /**
     * 清除全部缓存数据
     */
    @JavascriptInterface
    public void clearItem() {
        // Wipes every cached entry, not one key.
        CacheDao.getInstance(this.context).clear();
    }

    /**
     * 获取数据
     */
    @JavascriptInterface
    public String getItem(String key) {
        return CacheDao.getInstance(this.context).getItem(key);
    }

    /**
     * 移除指定缓存数据
     */
    @JavascriptInterface
    public void removeItem(String key) {
        CacheDao.getInstance(this.context).removeItem(key);
    }

    /**
     * 设置缓存
     */
    @JavascriptInterface
    public void setItem(String key, String value, String expire) {
        // expire：有效时长
        CacheDao.getInstance(this.context).setItem(key, value, StringUtils.toInt(expire));
    }
}
