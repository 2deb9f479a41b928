/*
 * Tests the third.* bridge calls: opening another app, sharing, and the WeChat, QQ and Google
 * login screens. openHome gives a fresh WorkActivity and clears the launches made during its
 * startup. install registers a launcher activity for a package with the package manager shadow, so
 * the app finds that package installed. Login results go to CacheDao under "thirdLoginInfo"; the
 * tests remove that key first and check that it is written only on a WeChat success.
 */
package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.api.third.ThirdGoogleActivity;
import com.dratara.app.xgapp.api.third.ThirdQQActivity;
import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.testing.*;
import com.dratara.app.xgapp.ui.WorkActivity;
import com.dratara.app.xgapp.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** third.* calls: open another app, share, and the WeChat, QQ and Google logins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ThirdHandlerTest {
    private WorkActivity activity;
    private ShadowActivity home;
    private Page page;

    @Before
    public void openHome() {
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        home = shadowOf(activity);
        home.clearNextStartedActivities();
        page = new Page(activity.findViewById(R.id.webview));
    }

    /**
     * Adds an activity named after the package plus ".Launcher", with a MAIN/LAUNCHER filter. That
     * is what third.openApp resolves and launches for the package.
     */
    private static void install(String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(launcher);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void openAppLaunchesAnInstalledAppAndToastsWhenNone() {
        Application app = RuntimeEnvironment.getApplication();
        // "weixin" refers to com.tencent.mm. Before it is installed, the call only shows a toast
        // and starts nothing.
        page.send("third.openApp", JSON.parseObject("{\"appName\":\"weixin\"}"));
        Page.idle();
        assertEquals("手机没有安装微信，请安装后再试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.tencent.mm");
        page.send("third.openApp", JSON.parseObject("{\"appName\":\"weixin\"}"));
        // The launch is recorded on the application's shadow rather than on the home activity's.
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.Launcher"), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void shareOpensTheShareSheetWithThePageUrl() {
        JSONObject reply = page.callForObject("third.shareToCustomPlatform",
                JSON.parseObject("{\"shareUrl\":\"https://book.example/s\",\"resId\":\"42\",\"resType\":\"book\"}"));
        // status 1 is returned while the share itself is carried out by the home screen.
        assertEquals(1, reply.getJSONObject("data").getIntValue("status"));
        // message 998: ActivityHandler keeps the shared resource and opens the system share sheet
        assertEquals("42", CacheDao.getInstance(activity).getItem("share_res_id"));
        assertEquals("book", CacheDao.getInstance(activity).getItem("share_res_type"));
        // The chooser wraps an ACTION_SEND intent whose EXTRA_TEXT contains the share URL.
        Intent chooser = home.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://book.example/s"));
    }

    @Test
    public void weixinLoginAnswerStoresTheCodeOnlyOnSuccess() {
        CacheDao cache = CacheDao.getInstance(activity);
        // The test starts with no stored login, so a value found later can only come from this
        // test.
        cache.removeItem("thirdLoginInfo");
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXEntryActivity screen = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // A cancelled answer finishes the screen, shows a toast, and stores nothing.
        screen.onResp(cancelled);
        assertTrue(screen.isFinishing());
        Page.idle();
        assertEquals("用户取消登陆", ShadowToast.getTextOfLatestToast());
        assertNull(cache.getItem("thirdLoginInfo"));

        SendAuth.Resp ok = new SendAuth.Resp();
        ok.code = "wx-code-7";
        ok.state = "wechat_android";
        // A success answer with code "wx-code-7" and state "wechat_android" stores a JSON object
        // whose "code" is that code.
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(ok);
        assertEquals("wx-code-7", JSON.parseObject(cache.getItem("thirdLoginInfo")).getString("code"));
    }

    @Test
    public void loginsEndWithoutSigningAnyoneIn() {
        CacheDao.getInstance(activity).removeItem("thirdLoginInfo");
        // With WeChat not installed, weixinLogin only shows a toast.
        page.send("third.weixinLogin", null);
        Page.idle();
        assertEquals("当前手机未安装微信", ShadowToast.getTextOfLatestToast());

        page.send("third.qqLogin", null);
        Intent qq = home.getNextStartedActivity();
        assertEquals(ThirdQQActivity.class.getName(), qq.getComponent().getClassName());
        // QQ is installed before ThirdQQActivity is built from the captured intent; the screen
        // still finishes at once and reports that QQ login is not available.
        install("com.tencent.mobileqq");
        assertTrue(Robolectric.buildActivity(ThirdQQActivity.class, qq).setup().get().isFinishing());
        Page.idle();
        assertEquals("QQ login is not available", ShadowToast.getTextOfLatestToast());

        page.send("third.googleLogin", null);
        Intent google = home.getNextStartedActivity();
        assertEquals(ThirdGoogleActivity.class.getName(), google.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ThirdGoogleActivity.class, google).setup().get();
        // ThirdGoogleActivity starts an activity of its own. Feeding that launch RESULT_OK with an
        // empty Intent makes the screen finish with the failure toast.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertTrue(screen.isFinishing());
        Page.idle();
        assertEquals("登陆失败，请重试", ShadowToast.getTextOfLatestToast());

        // None of the three logins stored anything under "thirdLoginInfo".
        assertNull(CacheDao.getInstance(activity).getItem("thirdLoginInfo"));
    }
}
