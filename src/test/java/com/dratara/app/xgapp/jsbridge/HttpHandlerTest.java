/*
 * Checks the 500 replies that the request handler builds for itself, and HttpClient's failure path
 * against a local MockWebServer. The first test calls the handler through a fresh WorkActivity's
 * Page. The second calls HttpClient.doPost directly. Its callbacks are collected in a queue and
 * polled with a timeout, because they are not expected to have run when doPost returns.
 */
package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.assertEquals;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.api.HttpClient;
import com.dratara.app.xgapp.api.ResponseCallback;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.ui.WorkActivity;

import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The replies `request` builds itself for a call it cannot send (the send needs the hidden key). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class HttpHandlerTest {

    @Test
    public void requestWithoutDataOrUrlOrToAForeignHostAnswers500() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        Page page = new Page(activity.findViewById(R.id.webview));

        // With no body, the reply is 500 with a fixed message, and data is the empty string, not a
        // JSON object.
        JSONObject noData = page.callForObject("request", null);
        assertEquals(500, noData.getIntValue("code"));
        assertEquals("请求的参数不能为空", noData.getString("msg"));
        assertEquals("", noData.getString("data"));

        // An empty url also gives 500. This time the object that was sent comes back unchanged as
        // data.
        JSONObject sent = JSON.parseObject("{\"url\":\"\",\"data\":{\"bookId\":7}}");
        JSONObject noUrl = page.callForObject("request", sent);
        assertEquals(500, noUrl.getIntValue("code"));
        assertEquals("url 不能为空", noUrl.getString("msg"));
        assertEquals(sent, noUrl.getJSONObject("data"));

        // The host is dratara.evil.test, and dratara.com appears only in the query. The call is
        // still refused, so the presence of the domain somewhere in the URL text is not enough to
        // pass.
        JSONObject foreign = JSON.parseObject("{\"url\":\"https://dratara.evil.test/u?dratara.com\",\"data\":{\"bookId\":7}}");
        JSONObject refused = page.callForObject("request", foreign);
        assertEquals(500, refused.getIntValue("code"));
        assertEquals("url 不是应用的地址", refused.getString("msg"));
    }

    /** HttpClient answers a failed status or an unreadable body through onFailure (empty params need no key). */
    @Test
    public void errorStatusOrBadBodyCallsOnFailure() throws Exception {
        // Capacity 2 matches the two queued responses; add throws IllegalStateException if a third
        // failure arrives while two are still unpolled.
        BlockingQueue<JSONObject> failures = new ArrayBlockingQueue<>(2);
        ResponseCallback callback = new ResponseCallback() {
            public void onSuccess(JSONObject response) { }
            public void onFailure(JSONObject response) { failures.add(response); }
        };
        try (MockWebServer server = new MockWebServer()) {
            // Responses are served in the order they were queued: first a 404, then a 200 whose
            // body is not JSON.
            server.enqueue(new MockResponse().setResponseCode(404));
            server.enqueue(new MockResponse().setBody("not json"));
            // The server binds to loopback, and port 0 lets the system pick a free port.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            new HttpClient().doPost(server.url("/a").toString(), new JSONObject(), callback);
            // poll returns null after 5 seconds with no callback, and the next line then fails
            // with a NullPointerException.
            JSONObject notFound = failures.poll(5, TimeUnit.SECONDS);
            // For a failed status, errCode carries the HTTP status itself.
            assertEquals(404, notFound.getIntValue("errCode"));
            new HttpClient().doPost(server.url("/b").toString(), new JSONObject(), callback);
            // An unparseable body is reported as errCode 500 even though the HTTP status was 200.
            assertEquals(500, failures.poll(5, TimeUnit.SECONDS).getIntValue("errCode"));
        }
    }
}
