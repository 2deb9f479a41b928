/*
 * Tests cacheStore, a name-to-value store with an optional lifetime, and queueStore, lists of
 * pushed items kept per name, each item with a store-assigned dataId. Every test opens a fresh
 * WorkActivity and Page. data returns the reply's raw "data": a string for getItem, null when the
 * item is missing, and a JSONArray for getItems.
 */
package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** cacheStore.* and queueStore.* through the home screen's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StoreHandlersTest {
    private Page page;

    @Before
    public void openHome() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        page = new Page(activity.findViewById(R.id.webview));
    }

    /**
     * Returns Object because the type of "data" depends on the handler. Every call here passes a
     * body, "{}" at the least.
     */
    private Object data(String handler, String json) {
        return page.callForObject(handler, JSON.parseObject(json)).get("data");
    }

    @Test
    public void cacheStoreKeepsItemsUntilRemovedClearedOrExpired() {
        // Only this first call checks for code 200; the rest look only at data.
        assertEquals(200, page.callForObject("cacheStore.setItem", JSON.parseObject("{\"name\":\"c1\",\"value\":\"v1\"}")).getIntValue("code"));
        // expirTime is passed as the string "60", and the item is still readable right after being
        // set.
        data("cacheStore.setItem", "{\"name\":\"c2\",\"value\":\"v2\",\"expirTime\":\"60\"}");
        assertEquals("v1", data("cacheStore.getItem", "{\"name\":\"c1\"}"));
        data("cacheStore.removeItem", "{\"name\":\"c1\"}");
        // A removed item reads back as null data.
        assertNull(data("cacheStore.getItem", "{\"name\":\"c1\"}"));
        assertEquals("v2", data("cacheStore.getItem", "{\"name\":\"c2\"}"));
        // clearItem removes every item, so c2, still within its lifetime, is gone as well.
        data("cacheStore.clearItem", "{}");
        assertNull(data("cacheStore.getItem", "{\"name\":\"c2\"}"));
        // an empty value is replaced by the next one
        data("cacheStore.setItem", "{\"name\":\"draft\",\"value\":\"\"}");
        data("cacheStore.setItem", "{\"name\":\"draft\",\"value\":\"chapter one\"}");
        assertEquals("chapter one", data("cacheStore.getItem", "{\"name\":\"draft\"}"));
        // a lifetime already over: the item is gone
        data("cacheStore.setItem", "{\"name\":\"c3\",\"value\":\"v3\",\"expirTime\":\"-1\"}");
        assertNull(data("cacheStore.getItem", "{\"name\":\"c3\"}"));
    }

    @Test
    public void queueStoreKeepsEveryPushedItem() {
        data("queueStore.pushItem", "{\"name\":\"q\",\"value\":\"a\"}");
        data("queueStore.pushItem", "{\"name\":\"q\",\"value\":\"b\"}");
        // getItems returns a name's items in the order they were pushed.
        JSONArray items = (JSONArray) data("queueStore.getItems", "{\"name\":\"q\"}");
        assertEquals(2, items.size());
        assertEquals("a", items.getJSONObject(0).getString("value"));
        assertEquals("b", items.getJSONObject(1).getString("value"));

        // removeItem with a dataId removes only that one item; the id is read back from getItems.
        data("queueStore.removeItem", "{\"dataId\":\"" + items.getJSONObject(0).getString("dataId") + "\"}");
        items = (JSONArray) data("queueStore.getItems", "{\"name\":\"q\"}");
        assertEquals(1, items.size());
        assertEquals("b", items.getJSONObject(0).getString("value"));

        data("queueStore.pushItem", "{\"name\":\"other\",\"value\":\"c\"}");
        // removeItem with a name drops every item under "q" and leaves the other queue alone.
        data("queueStore.removeItem", "{\"name\":\"q\"}");
        assertEquals(0, ((JSONArray) data("queueStore.getItems", "{\"name\":\"q\"}")).size());
        assertEquals(1, ((JSONArray) data("queueStore.getItems", "{\"name\":\"other\"}")).size());
        // clearItem empties every queue whatever its name.
        data("queueStore.clearItem", "{}");
        assertEquals(0, ((JSONArray) data("queueStore.getItems", "{\"name\":\"other\"}")).size());
    }
}
