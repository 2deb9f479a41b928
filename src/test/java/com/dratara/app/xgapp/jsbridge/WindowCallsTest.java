/*
 * Checks the three window handlers. Each one starts its own screen with the page's fields copied
 * into intent extras, and each start makes the home page receive customEvent.onPagePause and
 * customEvent.onPause. open sends a call and takes the next intent started from the home
 * activity's shadow, asserting its target class. Without a url, nothing starts, a toast appears,
 * and no pause events are sent.
 */
package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.*;
import com.dratara.app.xgapp.ui.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** The home page opens the push, reader and layer windows and is told it pauses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WindowCallsTest {
    private ShadowActivity home;
    private Page page;

    @Before
    public void openHome() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        home = shadowOf(activity);
        // Drops any starts made during setup, so getNextStartedActivity only sees screens the page
        // itself opens.
        home.clearNextStartedActivities();
        page = new Page(activity.findViewById(R.id.webview));
    }

    /**
     * Fails if the call started nothing, because the intent is then null, or if it started another
     * screen.
     */
    private Intent open(String handlerName, String data, Class<?> screen) {
        page.send(handlerName, JSON.parseObject(data));
        Intent intent = home.getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void windowCallsStartTheirScreensWithThePageExtras() {
        Intent push = open("customWindow.pushWindow", "{\"url\":\"https://book.example/p\",\"data\":\"d1\",\"config\":\"c1\"}",
                AloneWindowActivity.class);
        // pushWindow adds urlLoadType "default", although the page sent none.
        assertEquals("https://book.example/p d1 c1 default", push.getStringExtra("url") + " " + push.getStringExtra("data")
                + " " + push.getStringExtra("config") + " " + push.getStringExtra("urlLoadType"));
        // The event counts accumulate over the test, one onPagePause and one onPause for each
        // window opened.
        assertEquals(1, page.events("customEvent.onPagePause").size());
        assertEquals(1, page.events("customEvent.onPause").size());

        Intent read = open("reader.openReadChapter", "{\"url\":\"https://book.example/r\",\"data\":\"d2\",\"config\":\"c2\"}",
                ReadChapterActivity.class);
        assertEquals("https://book.example/r d2 c2", read.getStringExtra("url") + " " + read.getStringExtra("data")
                + " " + read.getStringExtra("config"));
        assertEquals(2, page.events("customEvent.onPagePause").size());
        assertEquals(2, page.events("customEvent.onPause").size());

        Intent layer = open("customLayerWindow.createLayer", "{\"url\":\"https://book.example/l\",\"hideTitle\":\"YES\"}",
                LayerActivity.class);
        // hideTitle is passed on exactly as the page sent it.
        assertEquals("https://book.example/l YES", layer.getStringExtra("url") + " " + layer.getStringExtra("hideTitle"));
        // without hideTitle the layer keeps its title bar ("NO") and the screen starts
        layer = open("customLayerWindow.createLayer", "{\"url\":\"https://book.example/l\"}", LayerActivity.class);
        assertEquals("NO", layer.getStringExtra("hideTitle"));
        // A layer built from the "NO" intent stays open, so that default is accepted by
        // LayerActivity.
        assertFalse(Robolectric.buildActivity(LayerActivity.class, layer).setup().get().isFinishing());
    }

    @Test
    public void windowCallsWithoutUrlToastAndOpenNothing() {
        // All three handlers are checked for the same refusal: data present but no url.
        for (String name : new String[]{"customWindow.pushWindow", "reader.openReadChapter", "customLayerWindow.createLayer"}) {
            page.send(name, JSON.parseObject("{\"data\":\"d\"}"));
            Page.idle();
            assertEquals("页面URL不能为空，请重试", ShadowToast.getTextOfLatestToast());
            assertNull(home.getNextStartedActivity());
        }
        // Refused calls never pause the home page.
        assertEquals(0, page.events("customEvent.onPagePause").size());
    }
}
