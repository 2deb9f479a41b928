/*
 * Walks the reader. The home page calls reader.openReadChapter, and the ReadChapterActivity built
 * from the started intent loads the route and hands back the opening data through
 * customWindow.getPushWindowData. It reloads on customWindow.redirectTo and finishes on
 * reader.closeReadChapter. The second test starts the reader directly with only a url extra and
 * checks that redirect and close work with no data.
 */
package com.dratara.app.xgapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** reader.openReadChapter opens the reader; the reader redirects and closes itself. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ReadChapterActivityTest {

    @Test
    public void openRedirectAndCloseReader() {
        // The phone permission is held before the home screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WorkActivity home = Robolectric.buildActivity(WorkActivity.class).setup().get();
        new Page(home.findViewById(R.id.webview)).send("reader.openReadChapter",
                JSON.parseObject("{\"url\":\"/book/12/read/3\",\"data\":\"from-shelf\"}"));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ReadChapterActivity.class.getName(), intent.getComponent().getClassName());

        ReadChapterActivity reader = Robolectric.buildActivity(ReadChapterActivity.class, intent).setup().get();
        WebView webView = reader.findViewById(R.id.reader_webview);
        // The route is appended after '#' to the bundled asset index.
        assertEquals("file:///android_asset/apphtml/index.html#/book/12/read/3", shadowOf(webView).getLastLoadedUrl());
        Page page = new Page(webView);
        // The data given to openReadChapter comes back under the data key.
        assertEquals("from-shelf", page.callForObject("customWindow.getPushWindowData", null).getString("data"));

        page.send("customWindow.redirectTo", JSON.parseObject("{\"url\":\"/book/12/read/4\",\"data\":{\"font\":\"large size\"}}"));
        // Redirect data becomes a form-encoded query string after the route, so the space in large
        // size is sent as '+'.
        assertEquals("file:///android_asset/apphtml/index.html#/book/12/read/4?font=large+size",
                shadowOf(webView).getLastLoadedUrl());

        // An empty payload is enough to close.
        page.send("reader.closeReadChapter", new JSONObject());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void redirectWithoutDataAndCloseWithoutPayload() {
        // Only the url extra is set, and no data goes with it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadChapterActivity.class).putExtra("url", "/book/12/read/3");
        ReadChapterActivity reader = Robolectric.buildActivity(ReadChapterActivity.class, intent).setup().get();
        WebView webView = reader.findViewById(R.id.reader_webview);
        Page page = new Page(webView);
        page.send("customWindow.redirectTo", JSON.parseObject("{\"url\":\"/book/12/read/4\"}"));
        // Without data, the route is loaded with no query string.
        assertEquals("file:///android_asset/apphtml/index.html#/book/12/read/4", shadowOf(webView).getLastLoadedUrl());

        // A null payload closes the reader too.
        page.send("reader.closeReadChapter", null);
        assertTrue(reader.isFinishing());
    }
}
