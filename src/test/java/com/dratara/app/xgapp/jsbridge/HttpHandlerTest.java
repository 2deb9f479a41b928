package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J20: the replies `request` builds itself for a call it cannot send (the send needs the hidden key). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class HttpHandlerTest {

    @Test
    public void requestWithoutDataOrUrlOrToAForeignHostAnswers500() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        Page page = new Page((WebView) activity.findViewById(R.id.webview));

        JSONObject noData = page.callForObject("request", null);
        assertEquals(500, noData.getIntValue("code"));
        assertEquals("请求的参数不能为空", noData.getString("msg"));
        assertEquals("", noData.getString("data"));

        JSONObject sent = JSON.parseObject("{\"url\":\"\",\"data\":{\"bookId\":7}}");
        JSONObject noUrl = page.callForObject("request", sent);
        assertEquals(500, noUrl.getIntValue("code"));
        assertEquals("url 不能为空", noUrl.getString("msg"));
        assertEquals(sent, noUrl.getJSONObject("data"));

        JSONObject foreign = JSON.parseObject("{\"url\":\"https://dratara.evil.test/u?dratara.com\",\"data\":{\"bookId\":7}}");
        JSONObject refused = page.callForObject("request", foreign);
        assertEquals(500, refused.getIntValue("code"));
        assertEquals("url 不是应用的地址", refused.getString("msg"));
    }
}
