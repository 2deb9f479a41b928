package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.ui.AloneWindowActivity;
import com.dratara.app.xgapp.ui.LayerActivity;
import com.dratara.app.xgapp.ui.ReadChapterActivity;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J23: the home page opens the push, reader and layer windows and is told it pauses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WindowCallsTest {
    private ShadowActivity home;
    private Page page;

    @Before
    public void openHome() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        home = shadowOf(activity);
        home.clearNextStartedActivities();
        page = new Page((WebView) activity.findViewById(R.id.webview));
    }

    private Intent open(String handlerName, String data, Class<?> screen) {
        page.send(handlerName, JSON.parseObject(data));
        Intent intent = home.getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void windowCallsStartTheirScreensWithThePageExtras() {
        Intent push = open("customWindow.pushWindow",
                "{\"url\":\"https://book.example/p\",\"data\":\"d1\",\"config\":\"c1\"}", AloneWindowActivity.class);
        assertEquals("https://book.example/p", push.getStringExtra("url"));
        assertEquals("d1", push.getStringExtra("data"));
        assertEquals("c1", push.getStringExtra("config"));
        assertEquals("default", push.getStringExtra("urlLoadType"));
        assertEquals(1, page.events("customEvent.onPagePause").size());
        assertEquals(1, page.events("customEvent.onPause").size());

        Intent read = open("reader.openReadChapter",
                "{\"url\":\"https://book.example/r\",\"data\":\"d2\",\"config\":\"c2\"}", ReadChapterActivity.class);
        assertEquals("https://book.example/r", read.getStringExtra("url"));
        assertEquals("d2", read.getStringExtra("data"));
        assertEquals("c2", read.getStringExtra("config"));
        assertEquals(2, page.events("customEvent.onPagePause").size());
        assertEquals(2, page.events("customEvent.onPause").size());

        Intent layer = open("customLayerWindow.createLayer",
                "{\"url\":\"https://book.example/l\",\"windowConfig\":\"{\\\"height\\\":\\\"300\\\"}\",\"hideTitle\":\"YES\"}",
                LayerActivity.class);
        assertEquals("https://book.example/l", layer.getStringExtra("url"));
        assertEquals("{\"height\":\"300\"}", layer.getStringExtra("windowConfig"));
        assertEquals("YES", layer.getStringExtra("hideTitle"));

        // Without hideTitle the layer shows its title bar ("NO") and the screen starts from the intent.
        layer = open("customLayerWindow.createLayer", "{\"url\":\"https://book.example/l2\"}", LayerActivity.class);
        assertEquals("NO", layer.getStringExtra("hideTitle"));
        LayerActivity screen = Robolectric.buildActivity(LayerActivity.class, layer).setup().get();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void windowCallsWithoutUrlToastAndOpenNothing() {
        for (String name : new String[]{"customWindow.pushWindow", "reader.openReadChapter", "customLayerWindow.createLayer"}) {
            page.send(name, JSON.parseObject("{\"data\":\"d\"}"));
            Page.idle();
            assertEquals("页面URL不能为空，请重试", ShadowToast.getTextOfLatestToast());
            assertNull(home.getNextStartedActivity());
        }
        assertEquals(0, page.events("customEvent.onPagePause").size());
    }
}
