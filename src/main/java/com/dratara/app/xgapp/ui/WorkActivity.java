/*
 * The home screen. It uses the same setup as the secondary window but without a toolbar, and loads
 * index.html from the web root or, when there is none, from the bundled assets. A URI in the
 * starting intent, or in any later intent that reaches onNewIntent, is passed to
 * OutsideCallHandler. ActivityHelper handles the keyboard, the phone permission, activity results
 * and resume events, and the WebView is destroyed in onDestroy.
 */
package com.dratara.app.xgapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dratara.app.xgapp.OutsideCallHandler;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.jsbridge.JsHandlerRegistry;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.ui.activity.ActivityHandler;
import com.dratara.app.xgapp.ui.web.ChromeWebClient;
import com.dratara.app.xgapp.ui.web.UrlWebViewClient;
import com.dratara.app.xgapp.update.AppCoreManager;

/**
 * 首页，外部链接 dratara://...?action=... 也从这里进入
 */
@SuppressLint("SetJavaScriptEnabled")
public class WorkActivity extends AppCompatActivity {
    private Handler handler;

    public String tag = "WorkActivity";
    private WebView webView;
    private ActivityHelper helper;
    private WebViewJavascriptBridge bridge;

    UrlWebViewClient webViewClient;
    ChromeWebClient chromeClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work);

        webView = findViewById(R.id.webview);
        // 首页不显示导航栏
        FrameLayout toolbarFrame = findViewById(R.id.toolbarFrame);
        // The toolbar frame is hidden only if the layout has one; otherwise this step is skipped.
        if (null != toolbarFrame) {
            toolbarFrame.setVisibility(View.GONE);
        }
        // 创建设置handler做跳转
        bridge = new WebViewJavascriptBridge(this, webView);
        handler = new ActivityHandler(this, this, bridge).handler;

        // 初始化webView相关的设置
        webViewClient = new UrlWebViewClient(this, this, bridge);
        chromeClient = new ChromeWebClient(this, this);

        helper = new ActivityHelper(this, this, handler, bridge);
        helper.configureWebView(webView, webViewClient, chromeClient);

        // 绑定js处理器
        new JsHandlerRegistry(this, handler, bridge);

        // 加载首页
        webView.loadUrl(buildHomeUrl());

        // 注册键盘监听器
        helper.registerKeyboardListener();

        // 申请电话权限
        helper.requestPhonePermissions();

        // 外部链接
        handleOutsideCall(getIntent());
    }

    /*
     首页地址
    */
    private String buildHomeUrl() {
        String url;
        String rootUrl = AppCoreManager.getInstance(this).getWebRootUrl();
        // For example, web root R gives R + "/index.html", and an empty root falls back to the
        // packaged copy.
        if (!StringUtils.isEmpty(rootUrl)) {
            url = rootUrl + "/index.html";
        } else {
            url = "file:///android_asset/apphtml/index.html";
        }

        LogUtils.logWithTag(tag, "homeUrl: " + url);
        return url;
    }

    /*
     外部链接打开对应页面
    */
    private void handleOutsideCall(Intent intent) {
        Uri uri = intent.getData();
        // Intents without data, such as a plain launcher start, are ignored.
        if (uri != null) {
            LogUtils.logWithTag(tag, "outside call: " + uri);
            new OutsideCallHandler(this).handleUri(uri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        helper.onActivityResult(chromeClient, requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        if (null != webView) {
            ActivityHelper.destroyWebView(webView);
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs first so that getIntent() returns this intent later. The URI is then
        // handled, so links that arrive while the home screen already exists still open their
        // page.
        setIntent(intent);
        handleOutsideCall(intent);
    }

    @Override
    protected void onPause() {
        if (null != webView)
            webView.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (null != webView)
            webView.onResume();

        super.onResume();
        // helper is always set in onCreate here, so no null check is needed.
        helper.callOnResume();
    }
}
