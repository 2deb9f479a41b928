/*
 * Round-trips a token through the home screen's bridge: Page.callForObject sends auth.setToken
 * with t-42 and expects code 200, then sends auth.getToken and reads the token back from the
 * reply. RecordingWebView shadows the WebView so that Page can carry the calls and their replies.
 */
package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.assertEquals;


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

/** The page stores its token and reads it back through the home screen's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AuthHandlerTest {

    @Test
    public void setTokenThenGetTokenReturnsIt() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        Page page = new Page(activity.findViewById(R.id.webview));
        JSONObject set = page.callForObject("auth.setToken", JSON.parseObject("{\"token\":\"t-42\"}"));
        assertEquals(200, set.getIntValue("code"));
        // getToken takes no arguments, and the reply nests the token inside its data object rather
        // than at the top level.
        JSONObject got = page.callForObject("auth.getToken", null);
        assertEquals("t-42", got.getJSONObject("data").getString("token"));
    }
}
