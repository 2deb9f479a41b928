/*
 * Builds WorkActivity with RecordingWebView as the WebView shadow, wraps its WebView in Page, and
 * takes the msxfAPI object the activity registers. Page.call and Page.send act as the page, and
 * Page.events reads what was sent back to it. One test checks the synchronous answers, one checks
 * the contact request with and without the permission, and one follows an APK download through
 * MockWebServer to the notification and the install intent.
 */
package com.dratara.app.xgapp.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.common.HashHelper;
import com.dratara.app.xgapp.jsbridge.OtherHandleTest;
import com.dratara.app.xgapp.permission.PermissionActivity;
import com.dratara.app.xgapp.testing.*;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The msxfAPI object the home screen hands to its WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MsxfCommTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WorkActivity activity;
    private Page page;
    private MsxfComm msxf;

    @Before
    public void openHome() {
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        page = new Page(webView);
        // The cast fixes the type of the registered interface, so a different object under msxfAPI
        // fails here rather than later.
        msxf = (MsxfComm) shadowOf(webView).getJavascriptInterface("msxfAPI");
    }

    @Test
    public void syncCallsAnswerThePage() throws Exception {
        JSONObject info = JSON.parseObject(msxf.getAppInfo());
        // getAppInfo's deviceUUID must equal getUUID, and its screenWidth must equal the display's
        // pixel width.
        assertEquals(msxf.getUUID(), info.getString("deviceUUID"));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, info.getIntValue("screenWidth"));

        // A token set through the bridge call is what authGetToken returns, so both paths read the
        // same store.
        page.call("auth.setToken", JSON.parseObject("{\"token\":\"t-29\"}"));
        assertEquals("t-29", msxf.authGetToken());

        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // A connected wifi network reads as wifi; with no active network, the answer is none.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", msxf.getNetworkType());
        cm.setActiveNetworkInfo(null);
        assertEquals("none", msxf.getNetworkType());

        // the data a page hands to pushWindow is read once by the new window
        page.send("customWindow.pushWindow", JSON.parseObject("{\"url\":\"https://book.example/p\",\"data\":\"d-29\"}"));
        assertEquals("d-29", msxf.getPushWindowDataSync());
        assertNull(msxf.getPushWindowDataSync());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting CAMERA and denying READ_EXTERNAL_STORAGE gives yes for camera and no for album.
        assertEquals("yes", msxf.isDeviceRoleEnableSync("camera"));
        assertEquals("no", msxf.isDeviceRoleEnableSync("album"));

        String src = "https://img.example/cover.jpg";
        // With no cached file, the source URL comes back unchanged.
        assertEquals(src, msxf.loadImageSrc(src));
        // The cache file name is HashHelper.hash of the URL plus .jpg under preloadImages; once
        // that file exists, a file URL to it is returned.
        File cached = new File(app.getCacheDir(), "preloadImages/" + HashHelper.hash(src) + ".jpg");
        Files.write(cached.toPath(), new byte[]{1});
        assertEquals("file://" + cached.getAbsolutePath(), msxf.loadImageSrc(src));

        // An empty message shows no toast, so after these two calls the count is 1.
        msxf.showMsg("");
        msxf.showMsg("hello");
        // Runs the queued main-thread work before the toasts are counted.
        Page.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("hello"));
    }

    @Test
    public void requestContactAsksForThePermissionThenSendsTheContactsToThePage() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        // Cleared first, so the next started activity is the one requestContact starts and not one
        // left over from setup.
        shadowOf(activity).clearNextStartedActivities();
        // With READ_CONTACTS denied, the call opens PermissionActivity and sends the page nothing.
        msxf.requestContact();
        Page.idle();
        assertEquals(PermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.events("requestContact").isEmpty());

        // OtherHandleTest.Contacts is registered as the contacts provider, so the granted call
        // reads its rows.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new OtherHandleTest.Contacts());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        msxf.requestContact();
        // No idle is needed here: the first requestContact event already holds code 200 and a data
        // string that parses as an array of contacts with names.
        JSONObject sent = JSON.parseObject((String) page.events("requestContact").get(0));
        assertEquals(200, sent.getIntValue("code"));
        assertEquals("Ann", JSON.parseArray(sent.getString("data")).getJSONObject(0).getString("name"));
    }

    @Test
    public void downApkDownloadsNotifiesAndStartsTheInstall() throws Exception {
        // Any five bytes will do; the saved file must equal them byte for byte.
        byte[] apk = {'P', 'K', 3, 4, 42};
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        // Port 0 lets the server pick a free port, which is then read back for the proxy setting.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // the app's download host is reached through this machine's server, set as the HTTP proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            shadowOf(activity).clearNextStartedActivities();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Only the second URL reaches the server: the request count must be 1, and the request
            // line names the second host.
            msxf.downApk("http://evil.test/dratara.apk");
            msxf.downApk("http://res.example/app.apk");
            Intent install = null;
            // Polls up to 200 times at 50 ms each, ten seconds in all, idling the main looper on
            // each pass so the download's callback can start the install.
            for (int i = 0; i < 200 && install == null; i++) {
                Thread.sleep(50);
                Page.idle();
                install = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals("GET http://res.example/app.apk HTTP/1.1", server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
            assertEquals(1, server.getRequestCount());
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install data is a content URI from the app's file provider, and its last path
            // segment names the file under getFilesDir.
            assertEquals("com.dratara.app.xgapp.fileprovider", install.getData().getAuthority());
            File file = new File(app.getFilesDir(), install.getData().getLastPathSegment());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

            // One more idle, so that the notification posted with the install is there to be
            // counted.
            Page.idle();
            List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            assertEquals(1, shown.size());
            assertEquals("下载完成，请点击安装APP", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
            // The notification's content intent carries the same URI as the install intent, so a
            // tap opens the same file.
            assertEquals(install.getData(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getData());
        } finally {
            // The properties are cleared in finally so the proxy setting does not carry over to
            // other tests in the same JVM.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.shutdown();
        }
    }
}
