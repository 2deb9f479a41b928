/*
 * Builds WorkActivity and takes the three objects its WebView registers under dataStorage,
 * cacheStorage and queueStorage, then calls them directly as the page's JavaScript would. Each
 * block checks one store: overwrite and remove for the plain key-value store; lifetime, null
 * value, remove and clear for the cache; and per-key queues whose entries carry ids for the queue
 * store.
 */
package com.dratara.app.xgapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** window.dataStorage, window.cacheStorage and window.queueStorage as the home screen hands them to its page. */
@RunWith(RobolectricTestRunner.class)
public class JsStorageInterfacesTest {

    @Test
    public void pageStorageInterfacesKeepAndDropValues() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));

        DataStorage data = (DataStorage) web.getJavascriptInterface("dataStorage");
        // An empty string is set first and dark after it, which checks that a later value replaces
        // an earlier one.
        data.setItem("theme", "");
        data.setItem("theme", "dark");
        assertEquals("dark", data.getItem("theme"));
        data.setItem("theme", "light");
        assertEquals("light", data.getItem("theme"));
        data.removeItem("theme");
        // A removed key reads back as an empty string, not null, unlike cacheStorage below.
        assertEquals("", data.getItem("theme"));

        CacheStorage cache = (CacheStorage) web.getJavascriptInterface("cacheStorage");
        cache.setItem("k1", "v1", "60");
        cache.setItem("k2", "v2", "60");
        // A lifetime of 0 leaves nothing readable, while 60 keeps the other values alive for the
        // rest of the test.
        cache.setItem("gone", "v", "0");
        // A null value is set first and v3 after it under k3; the second set must win.
        cache.setItem("k3", null, "60");
        cache.setItem("k3", "v3", "60");
        assertEquals("v3", cache.getItem("k3"));
        assertEquals("v1", cache.getItem("k1"));
        assertNull(cache.getItem("gone"));
        cache.removeItem("k1");
        assertNull(cache.getItem("k1"));
        // clearItem drops every key, including k2, which was never removed on its own.
        cache.clearItem();
        assertNull(cache.getItem("k2"));

        JsCacheBridge queue = (JsCacheBridge) web.getJavascriptInterface("queueStorage");
        queue.pushItem("jq", "a");
        queue.pushItem("jq", "b");
        queue.pushItem("jq2", "c");
        // getItems returns a JSON array in push order for one key only, so jq holds a and b but
        // not jq2's c; each entry carries a dataId and a value.
        JSONArray items = JSON.parseArray(queue.getItems("jq"));
        assertEquals(2, items.size());
        // Removing the first entry's dataId, which holds a, leaves b at the front of the queue.
        queue.removeItemById(items.getJSONObject(0).getString("dataId"));
        assertEquals("b", JSON.parseArray(queue.getItems("jq")).getJSONObject(0).getString("value"));
        queue.removeItemByKey("jq");
        assertEquals("[]", queue.getItems("jq"));
        // clearItem empties every queue, jq2 included.
        queue.clearItem();
        assertEquals("[]", queue.getItems("jq2"));
    }
}
