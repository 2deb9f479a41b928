/*
 * Exposes CacheStore to page JavaScript: each @JavascriptInterface method fetches the CacheStore
 * instance for the stored context and passes the call on to get, set, clear or remove.
 */
package com.ixdenix.app.writeapp.api;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.ixdenix.app.writeapp.common.StringUtil;
import com.ixdenix.app.writeapp.storage.local.CacheStore;

public class CacheStorage {
    private Context context;

    public CacheStorage(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getItem(String key) {
        String result = CacheStore.getInstance(this.context).get(key);

        return result;
    }

    /**
     * duration arrives from JavaScript as a string and is converted by StringUtil.toInt before
     * being passed to set.
     */
    @JavascriptInterface
    public void setItem(String key, String value, String duration) {
        CacheStore.getInstance(this.context).set(key, value, StringUtil.toInt(duration));
    }

    @JavascriptInterface
    public void clearItem() {
        CacheStore.getInstance(this.context).clear();
    }

    @JavascriptInterface
    public void removeItem(String key) {
        CacheStore.getInstance(this.context).remove(key);
    }
}
