/*
 * Drives the home screen's device and window bridge calls under Robolectric and checks each JSON
 * reply against the Android state the call should change. Each test gets a fresh WorkActivity from
 * openHome, and its webview is wrapped in a Page. Calls go through data, which fails the test
 * unless the reply code is 200 and returns the reply's "data" object. Window, status bar and
 * notification checks are made only after Page.idle, so that work the handlers queued has run
 * before its effects are read.
 */
package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import org.robolectric.shadows.ShadowNetworkInfo;

/** Device calls through the home screen's bridge, the window calls through ActivityHandler. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DeviceHandlerTest {
    /**
     * A new activity is built for every test; its window, decor view and system services are what
     * the assertions inspect.
     */
    private WorkActivity activity;
    private Page page;

    @Before
    public void openHome() {
        // setup() takes the activity through create, start and resume, so the webview and its
        // bridge exist before Page wraps them.
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        page = new Page(activity.findViewById(R.id.webview));
    }

    /**
     * A null json string sends a null body, not an empty object. The assertion makes any non-200
     * reply fail the calling test at this point.
     */
    private JSONObject data(String handler, String json) {
        JSONObject reply = page.callForObject(handler, json == null ? null : JSON.parseObject(json));
        assertEquals(200, reply.getIntValue("code"));
        return reply.getJSONObject("data");
    }

    @Test
    public void deviceInfoNetworkAndPasteboard() {
        // The UUID must be "10" followed by exactly 13 digits, 15 characters in all, for example
        // "10" then "1234567890123".
        assertTrue(data("getDeviceUUID", null).getString("deviceUUID").matches("10\\d{13}"));
        // The connectivity shadow reports a connected TYPE_WIFI network, so getNetworkType has a
        // known answer, which must be "wifi".
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", data("getNetworkType", null).getString("networkType"));
        // setPasteboard takes the text under "msg", and getPasteboard returns it under the same
        // key, so this is a round trip through the clipboard.
        data("setPasteboard", "{\"msg\":\"copied text\"}");
        assertEquals("copied text", data("getPasteboard", null).getString("msg"));
    }

    @Test
    public void goAppStoreOpensTheAppsStorePage() {
        // Clears the activities launched during startup, so the next started activity can only be
        // the one goAppStore launched.
        shadowOf(activity).clearNextStartedActivities();
        page.send("goAppStore", null);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.dratara.app.xgapp"), store.getData());
    }

    /**
     * Notification settings are checked first: with notifications enabled the answer is "yes".
     * With them off, the answer depends on whether the permission named by roleName is granted.
     * "camera" turns to "yes" once CAMERA is granted, "album" stays "no", and a body without
     * roleName answers "no".
     */
    @Test
    public void notificationEnabledAnswersByNotificationsThenByTheRolePermission() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(true);
        assertEquals("yes", data("isUserNotificationEnable", "{\"roleName\":\"camera\"}").getString("isEnable"));
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("no", data("isUserNotificationEnable", "{\"roleName\":\"camera\"}").getString("isEnable"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("yes", data("isUserNotificationEnable", "{\"roleName\":\"camera\"}").getString("isEnable"));
        assertEquals("no", data("isUserNotificationEnable", "{\"roleName\":\"album\"}").getString("isEnable"));
        assertEquals("no", data("isUserNotificationEnable", "{}").getString("isEnable"));
    }

    @Test
    public void windowCallsReachTheWindowAndNotifyMsgPostsANotification() {
        // The value arrives as the string "51", and the expected screenBrightness is 51 / 255 =
        // 0.2.
        data("setBrightness", "{\"value\":\"51\"}");
        // No body is needed; the call only sets FLAG_KEEP_SCREEN_ON on the window.
        data("setKeepScreenOn", null);
        // "#FF0000" must become Color.RED, and fontColor "black" must set
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark status-bar content.
        data("setStatusColor", "{\"statusColor\":\"#FF0000\",\"fontColor\":\"black\"}");
        Page.idle();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        assertEquals(0.2f, lp.screenBrightness, 0.001f);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // a colour that does not parse leaves the bar's colour; the font colour still applies
        data("setStatusColor", "{\"statusColor\":\"#GG0000\",\"fontColor\":\"white\"}");
        Page.idle();
        // The colour is still Color.RED from the earlier call, which shows that the unparseable
        // "#GG0000" was skipped.
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        // fontColor "white" must clear the light-status-bar flag even though the colour in the
        // same call was rejected.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // The title and body must reach the posted notification unchanged.
        data("setNotifyMsg", "{\"title\":\"New chapter\",\"body\":\"Chapter 9 is out\"}");
        Page.idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The handler posts the notification under id 1, so a second setNotifyMsg would replace
        // this one instead of adding another.
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("New chapter", shadowOf(notification).getContentTitle());
        assertEquals("Chapter 9 is out", shadowOf(notification).getContentText());
    }
}
