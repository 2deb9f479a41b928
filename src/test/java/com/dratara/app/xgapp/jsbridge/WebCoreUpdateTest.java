/*
 * Tests system.clearWebviewCache and system.forceUpdateAppVersion against a MockWebServer bound to
 * loopback. The update config points app_zip_down_domain at that server, and the test checks three
 * outcomes. A support_native_version the app does not match is refused before any download. A zip
 * whose MD5 differs from app_zip_hash is fetched but not installed. A matching zip is unpacked
 * under a new webroot directory that AppCoreManager then serves. Outcomes surface as toasts, which
 * awaitToast polls for, idling the main looper between short sleeps.
 */
package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.*;
import com.dratara.app.xgapp.ui.WorkActivity;
import com.dratara.app.xgapp.update.AppCoreManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** system.forceUpdateAppVersion downloads the web core zip, checks its MD5 and serves it; clearWebviewCache. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WebCoreUpdateTest {
    /**
     * Each test gets its own server; stopServer shuts it down after every test.
     */
    private final MockWebServer server = new MockWebServer();
    private AppCoreManager core;
    private Page page;
    private WebView webView;

    @Before
    public void openHome() throws Exception {
        // Port 0 lets the system pick a free port; server.url("/") later yields the real address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // This stored native version is what support_native_version is compared with: "10114" is
        // refused below and "10113" accepted.
        AppContext.getInstance().saveValue("appVersionCode", "10113");
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        page = new Page(webView);
        core = AppCoreManager.getInstance(activity);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the config around the mock server's root, so downloads request
     * "/zips/core.zip?ver=…", and returns the reply code from Page's blocking call.
     */
    private int update(String supportNativeVersion, int version, String hash) {
        String config = String.format("{\"support_native_version\":\"%s\",\"app_zip_name\":\"core\",\"app_zip_version\":\"%d\","
                + "\"app_zip_hash\":\"%s\",\"app_zip_down_dir\":\"zips/\",\"app_zip_down_domain\":\"%s\"}",
                supportNativeVersion, version, hash, server.url("/"));
        return page.callForObject("system.forceUpdateAppVersion", JSON.parseObject("{\"config\":" + config + "}")).getIntValue("code");
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so toasts
     * posted from asynchronous work get shown; on a timeout the assert reports the last toast
     * seen.
     */
    private static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            Page.idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearWebviewCacheClearsThePagesWebView() {
        // Null data sends the message with no data key at all.
        page.send("system.clearWebviewCache", null);
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        // The cache clear must include disk files, not just memory.
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
    }

    @Test
    public void forceUpdateInstallsOnlyASupportedZipWithTheRightHash() throws Exception {
        // A one-entry zip is built in memory, so the test knows both its bytes and their MD5.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>new core</p>".getBytes());
        }
        StringBuilder md5 = new StringBuilder();
        // The MD5 is written as 32 uppercase hex characters, two per byte ("%02X"); the wrong hash
        // below is lowercase and differs anyway.
        for (byte b : MessageDigest.getInstance("MD5").digest(zip.toByteArray())) md5.append(String.format("%02X", b));
        // Two identical responses are queued, one for the bad-hash attempt and one for the good
        // one; the refused attempt takes none.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        String oldRoot = core.getWebRootUrl();
        // The new version is one above the installed one, and it also names the expected webroot
        // directory.
        int version = core.getCurrentVersion() + 1;

        update("10114", version, md5.toString());
        Page.idle();
        // The refusal happens before any download: its toast is already set after one idle, and
        // the server has seen no request.
        assertEquals("当前App Native不支持运行待更新的版本", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        // The reply is 200 even though the hash will fail, because the hash check finishes only
        // after the reply.
        assertEquals(200, update("10113", version, "0123456789abcdef0123456789abcdef"));
        awaitToast("文件Hash效验不一至");
        assertTrue(server.takeRequest().getPath().startsWith("/zips/core.zip?ver="));
        // A hash mismatch leaves the served web root where it was.
        assertEquals(oldRoot, core.getWebRootUrl());

        update("10113", version, md5.toString());
        awaitToast("内核更新成功");
        String root = core.getWebRootUrl();
        assertTrue(root, root.startsWith("file://") && root.endsWith("/webroot/" + version));
        File index = new File(root.substring("file://".length()), "index.html");
        assertEquals("<p>new core</p>", new String(Files.readAllBytes(index.toPath())));
    }
}
