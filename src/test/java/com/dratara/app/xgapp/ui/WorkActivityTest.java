/*
 * Robolectric tests build the home screen, WorkActivity, and check four things: what it puts in
 * its WebView, where deep links send the user, which URLs its WebViewClient keeps, and what the
 * JavaScript bridge answers. RecordingWebView is installed as the WebView shadow, so each test can
 * read back loaded URLs, added interfaces and the callback of the last evaluated script. Page
 * wraps the home WebView to read the events the bridge sent and to make bridge calls. Each test
 * builds its own activity, so nothing is shared between tests except the permission granted before
 * each one.
 */
package com.dratara.app.xgapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.api.CacheStorage;
import com.dratara.app.xgapp.api.DataStorage;
import com.dratara.app.xgapp.api.JsCacheBridge;
import com.dratara.app.xgapp.api.MsxfComm;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen and the deep links it hands to OutsideCallHandler. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WorkActivityTest {

    @Before
    public void grantPhone() {
        // Granted before any activity is built, so the home screen starts with the phone-state
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void homeLoadsBundledPageWithBridgeAndInterfaces() {
        // setup() runs create, start, post-create, resume and visible, so the page load and the
        // resume event have already happened when get() returns.
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        // The home page is loaded from the app's bundled assets, not from the network.
        assertEquals("file:///android_asset/apphtml/index.html", web.getLastLoadedUrl());
        // Each name is the global the page's script sees; instanceof also fails on null, so a
        // missing interface fails here too.
        assertTrue(web.getJavascriptInterface("dataStorage") instanceof DataStorage);
        assertTrue(web.getJavascriptInterface("cacheStorage") instanceof CacheStorage);
        assertTrue(web.getJavascriptInterface("queueStorage") instanceof JsCacheBridge);
        assertTrue(web.getJavascriptInterface("msxfAPI") instanceof MsxfComm);

        Page page = new Page(webView);
        // Queued before the bridge loaded, sent once it did.
        assertEquals(1, page.events("customEvent.onResume").size());
        // The answer is read as a JSON object whose data object holds nativeType, which must be
        // android.
        assertEquals("android", page.callForObject("getNativeType", null).getJSONObject("data").getString("nativeType"));
    }

    @Test
    public void deepLinksOpenTheirPagesAndNothingWithoutId() {
        // The Intent given to buildActivity is the launch intent, so this first link is handled
        // during setup().
        ActivityController<WorkActivity> controller =
                Robolectric.buildActivity(WorkActivity.class, link("action=openBook&bookId=12")).setup();
        // getNextStartedActivity removes the oldest started Intent it returns, so each check
        // consumes one and later checks see only newer starts.
        Intent book = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AloneWindowActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("/book/12", book.getStringExtra("url"));
        // The book window gets the relative url /book/12 from bookId 12, plus a JSON config whose
        // isCreateNavigationBar is yes.
        assertEquals("yes", JSON.parseObject(book.getStringExtra("config")).getString("isCreateNavigationBar"));


        // singleTask: later links arrive through onNewIntent
        controller.newIntent(link("action=OPENCHAPTER&bookId=12&chapterId=3"));
        Intent chapter = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ReadChapterActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals("/book/12/read/3", chapter.getStringExtra("url"));

        // Links missing a required id start nothing: openBook has no bookId, and openChapter has a
        // bookId but no chapterId.
        controller.newIntent(link("action=openBook"));
        controller.newIntent(link("action=openChapter&bookId=12"));
        // One null check covers both links above, because neither of them queued a started Intent.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Comic, radio and share follow one pattern: for example, action=openradio&radioId=5 must
        // give the url /radio/5.
        for (String type : new String[] {"comic", "radio", "share"}) {
            controller.newIntent(link("action=open" + type + "&" + type + "Id=5"));
            assertEquals("/" + type + "/5", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("url"));
        }
    }

    @Test
    public void onlyTheAppsOwnSitesOpenInTheHomeWebViewOtherLinksOnlyInAnotherApp() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Drops what setup started, so the later null check sees only what the client itself
        // started.
        shadowOf(activity).clearNextStartedActivities();

        // A link on m.dratara.com is taken over and loaded in the same WebView, and no other
        // activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.dratara.com/book/1"));
        assertEquals("https://m.dratara.com/book/1", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A host that only contains dratara is not the app's site: the WebView keeps its last URL,
        // and the link goes out as a started Intent carrying the same Uri.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://dratara.other.test/xsread"));
        assertEquals("https://m.dratara.com/book/1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Uri.parse("https://dratara.other.test/xsread"), shadowOf(activity).getNextStartedActivity().getData());

        // Registers another app as the handler for a VIEW of this custom-scheme link, so that the
        // link resolves to an activity.
        ResolveInfo otherApp = new ResolveInfo();
        otherApp.activityInfo = new ActivityInfo();
        otherApp.activityInfo.packageName = "org.example.other";
        otherApp.activityInfo.name = "org.example.other.Main";
        Uri appLink = Uri.parse("otherapp://open/book?id=3");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, appLink), otherApp);
        // The custom-scheme link is also taken over, and it is passed on as a started Intent with
        // the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, appLink.toString()));
        assertEquals(appLink, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void checkJSHandlerIsRegisterHandsOnThePagesLaterAnswer() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        // A fresh WebView apart from the home one, so the last evaluated script is this bridge's
        // own query.
        WebView webView = new WebView(activity);
        WebViewJavascriptBridge bridge = new WebViewJavascriptBridge(activity, webView);
        List<Object> answers = new ArrayList<>();
        // The answer is not returned: it reaches the listener only when the script's evaluation
        // callback fires, fired by hand just below.
        bridge.checkJSHandlerIsRegister("scanQRCode", answers::add);
        // The page's reply comes as a JSON string literal with its quotes; "YES" must turn into
        // true and "NO" into false, kept in call order.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"YES\"");
        bridge.checkJSHandlerIsRegister("requestContact", answers::add);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"NO\"");
        assertEquals(Arrays.asList(true, false), answers);
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("dratara://open?" + query));
    }
}
