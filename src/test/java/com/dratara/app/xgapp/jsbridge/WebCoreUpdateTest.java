package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.ui.WorkActivity;
import com.dratara.app.xgapp.update.AppCoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** J24: system.forceUpdateAppVersion downloads the web core zip, checks its MD5 and serves it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WebCoreUpdateTest {
    private final MockWebServer server = new MockWebServer();
    private WorkActivity activity;
    private Page page;

    @Before
    public void openHome() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        AppContext.getInstance().saveValue("appVersionCode", "10113");
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        page = new Page((WebView) activity.findViewById(R.id.webview));
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private JSONObject update(String supportNativeVersion, int version, String hash) {
        JSONObject config = new JSONObject();
        config.put("support_native_version", supportNativeVersion);
        config.put("app_zip_name", "core");
        config.put("app_zip_version", String.valueOf(version));
        config.put("app_zip_hash", hash);
        config.put("app_zip_down_dir", "zips/");
        config.put("app_zip_down_domain", server.url("/").toString());
        JSONObject data = new JSONObject();
        data.put("config", config);
        return page.callForObject("system.forceUpdateAppVersion", data);
    }

    private static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Page.idle();
            if (text.equals(ShadowToast.getTextOfLatestToast())) return;
            Thread.sleep(50);
        }
        fail("no toast: " + text + " (last: " + ShadowToast.getTextOfLatestToast() + ")");
    }

    @Test
    public void forceUpdateInstallsOnlyAZipWithTheRightHash() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<p>new core</p>".getBytes(StandardCharsets.UTF_8));
        }
        byte[] zip = bytes.toByteArray();
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(zip)) md5.append(String.format("%02x", b & 0xff));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));

        AppCoreManager core = AppCoreManager.getInstance(activity);
        String oldRoot = core.getWebRootUrl();
        int version = core.getCurrentVersion() + 1;

        assertEquals(200, update("10113", version, "0123456789abcdef0123456789abcdef").getIntValue("code"));
        awaitToast("文件Hash效验不一至");
        assertTrue(server.takeRequest().getPath().startsWith("/zips/core.zip?ver="));
        assertEquals(oldRoot, core.getWebRootUrl());
        assertEquals(version - 1, core.getCurrentVersion());

        update("10113", version, md5.toString().toUpperCase());
        awaitToast("内核更新成功");
        String root = core.getWebRootUrl();
        assertTrue(root, root.startsWith("file://") && root.endsWith("/webroot/" + version));
        File index = new File(root.substring("file://".length()), "index.html");
        assertEquals("<p>new core</p>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void forceUpdateWithoutConfigOrForANewerAppDownloadsNothing() {
        assertEquals(200, page.callForObject("system.forceUpdateAppVersion", new JSONObject()).getIntValue("code"));
        Page.idle();
        assertEquals("更新版本的数据为空", ShadowToast.getTextOfLatestToast());

        update("10114", 99999, "0123456789abcdef0123456789abcdef");
        Page.idle();
        assertEquals("当前App Native不支持运行待更新的版本", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
        assertFalse(AppCoreManager.getInstance(activity).getCurrentVersion() >= 99999);
    }
}
