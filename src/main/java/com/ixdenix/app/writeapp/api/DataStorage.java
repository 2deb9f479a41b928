/*
 * Gives page JavaScript get, set and remove access to KeyValueStore, looking up the store for the
 * held context on every call; unlike CacheStorage it has no duration argument and no clear.
 */
package com.ixdenix.app.writeapp.api;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.ixdenix.app.writeapp.storage.local.KeyValueStore;

public class DataStorage {
    private final Context context;

    public DataStorage(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getItem(String key) {
        String result = KeyValueStore.getInstance(this.context).get(key);
        return result;
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        KeyValueStore.getInstance(this.context).set(key, value);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        KeyValueStore.getInstance(this.context).remove(key);
    }
}
