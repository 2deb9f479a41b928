/*
 * Exposes named queues held by QueueDao to JavaScript in a WebView through @JavascriptInterface
 * methods. Each method looks up QueueDao with the stored context and forwards the call, and
 * getItems returns the queue as JSON text.
 */
package com.dratara.app.xgapp.api;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dratara.app.xgapp.storage.QueueDao;

public class JsCacheBridge {

    private final Context context;

    public JsCacheBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getItems(String name) {
        return QueueDao.getInstance(this.context).getItems(name).toJSONString();
    }

    @JavascriptInterface
    public void clearItem() {
        QueueDao.getInstance(this.context).clear();
    }

    @JavascriptInterface
    public void removeItemById(String id) {
        // A non-numeric id makes Integer.parseInt throw NumberFormatException.
        QueueDao.getInstance(this.context).removeItemById(Integer.parseInt(id));
    }

    @JavascriptInterface
    public void removeItemByKey(String name) {
        QueueDao.getInstance(this.context).removeItemsByName(name);
    }

    @JavascriptInterface
    public void pushItem(String name, String item) {
        QueueDao.getInstance(this.context).pushItem(name, item);
    }

}
