package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.api.MsxfComm;
import com.dratara.app.xgapp.permission.PermissionActivity;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.ui.WorkActivity;
import com.dratara.app.xgapp.update.AppCacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Image calls through the home screen's bridge, images served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ImageHandleTest {
    /**
     * Decoded with android.util.Base64 into the body of every response except the ".txt" ones.
     */
    private static final String PNG_1X1 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Each test instance has its own server; openHomeAndServeImages starts it and stopServer shuts
     * it down.
     */
    private final MockWebServer server = new MockWebServer();
    private WorkActivity activity;
    private Page page;

    @Before
    public void openHomeAndServeImages() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only a path ending in ".txt" gets text, so a test can ask for a URL that
                // downloads but does not decode as an image.
                if (request.getPath().endsWith(".txt")) return new MockResponse().setBody("not an image");
                return new MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(new Buffer().write(Base64.decode(PNG_1X1, Base64.DEFAULT)));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        page = new Page(activity.findViewById(R.id.webview));
        // Each getNextStartedActivity call removes the intent it returns, so this empty loop
        // drains every launch made during startup. The permission screen the save test expects
        // then cannot be confused with one started earlier.
        while (shadowOf(activity).getNextStartedActivity() != null) { } // the phone permission asked at start
    }

    @After
    public void stopServer() throws Exception {
        // Shutting down frees the port and the server thread before the next test starts its own
        // server.
        server.shutdown();
    }

    @Test
    public void saveToAlbumDownloadsAndToastsOrAsksForStorage() throws Exception {
        // Without storage permission, the call must start PermissionActivity instead of
        // downloading anything.
        page.send("imageUrlSaveToAlbum", JSON.parseObject("{\"url\":\"" + server.url("/cover.png") + "\"}"));
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        // The permissions asked for travel as a String array extra under "maco.permission".
        assertTrue(Arrays.asList(ask.getStringArrayExtra("maco.permission")).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Zero requests proves that nothing was fetched before permission was granted.
        assertEquals(0, server.getRequestCount());

        // Both write and read storage are granted before the save is retried.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        JSONObject reply = page.callForObject("imageUrlSaveToAlbum", JSON.parseObject("{\"url\":\"" + server.url("/cover.png") + "\"}"));
        assertEquals(200, reply.getIntValue("code"));
        // Polls up to 100 times at 50 ms, about 5 seconds. The main looper is idled each round so
        // that a toast posted from the download can show.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            Page.idle();
        }
        assertEquals("图片保存成功！", ShadowToast.getTextOfLatestToast());
        // The image is written under DCIM/Camera in external storage, and exactly one file must be
        // there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        // a URL that answers with text decodes to no bitmap (as on a device): nothing saved, and it says so
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        page.send("imageUrlSaveToAlbum", JSON.parseObject("{\"url\":\"" + server.url("/note.txt") + "\"}"));
        // This loop waits for the failure text itself, because the latest toast is still the
        // earlier success text.
        for (int i = 0; i < 100 && !"图片保存失败！".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            Page.idle();
        }
        assertEquals("图片保存失败！", ShadowToast.getTextOfLatestToast());
        // The count is still 1, so the failed save wrote no file.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles().length);
    }

    @Test
    public void preloadSyncAndQueuedThenClear() {
        // The object registered as the "msxfAPI" JavaScript interface is how the page resolves a
        // URL to its cached copy.
        MsxfComm msxf = (MsxfComm) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("msxfAPI");
        String now = server.url("/now.png").toString();
        String later = server.url("/later.png").toString();

        // In "sync" mode the download finishes before send returns, because loadImageSrc is asked
        // right after with no idle or wait.
        page.send("image.preloadImages", JSON.parseObject("{\"mode\":\"sync\",\"urls\":[\"" + now + "\"]}"));
        String local = msxf.loadImageSrc(now);
        assertTrue(local.startsWith("file://") && new File(local.substring(7)).length() > 0);
        String noMode = server.url("/nomode.png").toString();
        // A body without "mode" behaves like "sync": the image is already local right after send.
        page.send("image.preloadImages", JSON.parseObject("{\"urls\":[\"" + noMode + "\"]}"));
        assertTrue(msxf.loadImageSrc(noMode).startsWith("file://"));

        page.send("image.preloadImages", JSON.parseObject("{\"mode\":\"async\",\"urls\":[\"" + later + "\"]}"));
        // "async" only queues the URL, so until the queue is processed the URL comes back
        // unchanged.
        assertEquals(later, msxf.loadImageSrc(later));
        // AppCacheManager keeps the application it was first made with; each test has a new one
        ReflectionHelpers.setStaticField(AppCacheManager.class, "instance", null);
        // cacheImages processes the queued URL, after which later resolves to a local file.
        AppCacheManager.getInstance(activity).cacheImages(10);
        assertTrue(msxf.loadImageSrc(later).startsWith("file://"));

        // A clear removes cached images from both modes: now (sync) and later (async) both resolve
        // to their original URLs again.
        page.send("image.clearPreloadImages", JSON.parseObject("{\"urls\":[\"" + now + "\",\"" + later + "\"]}"));
        assertEquals(now, msxf.loadImageSrc(now));
        assertEquals(later, msxf.loadImageSrc(later));

        // queued again after the clear, it is fetched again
        page.send("image.preloadImages", JSON.parseObject("{\"mode\":\"async\",\"urls\":[\"" + later + "\"]}"));
        // This fetch shows that the clear also dropped the record that later had been fetched,
        // otherwise re-queuing it would not give a new local file.
        AppCacheManager.getInstance(activity).cacheImages(10);
        assertTrue(msxf.loadImageSrc(later).startsWith("file://"));
    }

    @Test
    public void previewImageOpensTheViewer() {
        // current is 1 with two URLs in the list, so the second image is the one selected.
        page.send("image.previewImage", JSON.parseObject("{\"current\":1,\"urls\":[\"" + server.url("/p1.png") + "\",\"" + server.url("/p2.png") + "\"]}"));
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // The dialog's content view must hold an ImageView as its first child.
        assertTrue(((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
    }
}
