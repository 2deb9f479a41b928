/*
 * A secondary web window, opened by an intent that carries a url, an optional config JSON and a
 * urlLoadType. onCreate wires the bridge, the ActivityHandler, both clients and the
 * ActivityHelper, then loads the URL; a relative route is placed under the web root or the bundled
 * assets. It then sets up the toolbar and registers the navigation handlers that pages use to
 * change it. onDestroy removes those handlers before the WebView is destroyed, and each resume
 * passes any saved resume data to the page.
 */
package com.dratara.app.xgapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.jsbridge.JsHandlerRegistry;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.ui.activity.ActivityHandler;
import com.dratara.app.xgapp.ui.toolbar.ToolbarController;
import com.dratara.app.xgapp.ui.web.ChromeWebClient;
import com.dratara.app.xgapp.ui.web.UrlWebViewClient;
import com.dratara.app.xgapp.update.AppCoreManager;

/**
 * 新窗口（customWindow.pushWindow、启动广告链接、外部链接）
 */
@SuppressLint("SetJavaScriptEnabled")
public class AloneWindowActivity extends AppCompatActivity {
    private Handler handler;

    /**
     * The application singleton; handleGetPushWindowData uses it as the CacheDao context.
     */
    AppContext appContext = AppContext.getInstance();
    public String tag = "AloneWindowActivity";
    private WebView webView;
    private ActivityHelper helper;
    private WebViewJavascriptBridge bridge;
    //top导航条功能实现.
    ToolbarController navigationBarHandler;

    UrlWebViewClient webViewClient;
    ChromeWebClient chromeClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alone_window);

        webView = findViewById(R.id.webview);
        // 创建设置handler做跳转
        bridge = new WebViewJavascriptBridge(this, webView);
        // The bridge must exist before ActivityHandler, which takes it as an argument. The handler
        // built here is the one that the helper, the JS registry and the navigation handlers post
        // to.
        handler = new ActivityHandler(this, this, bridge).handler;

        Intent intent = getIntent();
        //有加载的地址
        String originalUrl = intent.getStringExtra("url");
        // With a null or empty url the window shows a toast and closes before any further setup.
        // helper and navigationBarHandler therefore stay unset, and onResume checks helper before
        // using it.
        if (StringUtils.isEmpty(originalUrl)) {
            UiUtils.showToast(this, "界面加载失败，请重试");
            finish();
            return;
        }
        //窗口配置
        String config = intent.getStringExtra("config");
        // The bar stays hidden unless the config has isCreateNavigationBar set to "yes". For
        // example, {"isCreateNavigationBar":"yes"} gives "show", while "no" or a missing key gives
        // "hide".
        String showNavigationBar = "hide";
        if (!StringUtils.isEmpty(config)) {
            JSONObject configObj = JSON.parseObject(config);
            if ("yes".equals(configObj.getString("isCreateNavigationBar"))) {
                showNavigationBar = "show";
            }
        }
        //打开链接的方式
        String urlLoadType = intent.getStringExtra("urlLoadType");
        if (urlLoadType == null) {
            // A missing urlLoadType becomes "default" before it reaches UrlWebViewClient.
            urlLoadType = "default";
        }

        // 初始化webView相关的设置
        webViewClient = new UrlWebViewClient(this, this, bridge, urlLoadType);
        chromeClient = new ChromeWebClient(this, this);

        // The clients are built first because configureWebView installs them.
        helper = new ActivityHelper(this, this, handler, bridge);
        helper.configureWebView(webView, webViewClient, chromeClient);

        // 绑定js处理器
        new JsHandlerRegistry(this, handler, bridge);

        // 加载地址
        webView.loadUrl(buildFullUrl(originalUrl));

        //创建顶部导航条
        navigationBarHandler = new ToolbarController(this, this, bridge);
        navigationBarHandler.setToolbarVisible(showNavigationBar);
        // 导航条作为窗口的ActionBar，返回图标关闭窗口
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar() returns its
        // bar here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.navigation_back);
        // The back icon finishes this window, so the window below resumes and receives any saved
        // resume data.
        toolbar.setNavigationOnClickListener(v -> finish());

        // 注册JS处理器
        registerHandlers();

        // 注册键盘监听器
        helper.registerKeyboardListener();

        // 申请电话权限
        helper.requestPhonePermissions();
    }

    /*
     * 注册JS处理器
     */
    private void registerHandlers() {
        // getPushWindowData runs directly inside the bridge callback. The toolbar changes are
        // posted through handler instead, and none of them answer their callback.
        bridge.registerHandler("customWindow.getPushWindowData",
                (data, callback) -> handleGetPushWindowData(data, callback));

        //前端页面修改导航栏内容.
        bridge.registerHandler("customNavigation.setNavigationBar",
                (data, callback) -> handler.post(() -> navigationBarHandler.setTitleBar(data)));

        //前端页面设置右上角菜单、隐藏/显示菜单、弹出菜单.
        bridge.registerHandler("customNavigation.setOptionButton",
                (data, callback) -> handler.post(() -> navigationBarHandler.setOptionConfig(data)));
        bridge.registerHandler("customNavigation.setMenuHidden",
                (data, callback) -> handler.post(() -> navigationBarHandler.setMenuHidden(String.valueOf(data))));
        bridge.registerHandler("customNavigation.showPopMenu",
                (data, callback) -> handler.post(() -> navigationBarHandler.showPopMenu(data)));
    }

    /**
     * 取消JS handler注册
     */
    private void unregisterHandlers() {
        // Does nothing when the bridge was never built. The names here must match registerHandlers
        // exactly, or that handler stays registered.
        if (bridge != null) {
            bridge.removeHandler("customWindow.getPushWindowData");
            bridge.removeHandler("customNavigation.setNavigationBar");
            bridge.removeHandler("customNavigation.setOptionButton");
            bridge.removeHandler("customNavigation.setMenuHidden");
            bridge.removeHandler("customNavigation.showPopMenu");
        }
    }

    // JS调用查询窗体的初始化参数
    private void handleGetPushWindowData(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        // Push data is one-shot: it is removed once read, so a second call gets no answer. An
        // empty value also leaves the callback unanswered.
        CacheDao cacheDao = CacheDao.getInstance(appContext);
        String jstr = cacheDao.getItem("event_on_pushwindow_data_key");
        LogUtils.logWithTag(tag, "customWindow.getPushWindowData: " + jstr);
        if (!StringUtils.isEmpty(jstr)) {
            cacheDao.removeItem("event_on_pushwindow_data_key");
            if (callback != null) {
                JSONObject obj = new JSONObject();
                obj.put("code", 200);
                obj.put("msg", "");
                obj.put("data", jstr);
                callback.respond(obj);
            }
        }
    }

    /*
     构建URL地址
    */
    private String buildFullUrl(String originalUrl) {
        String url = originalUrl;
        if (!url.startsWith("http") && !url.startsWith("file")) {
            String rootUrl = AppCoreManager.getInstance(this).getWebRootUrl();
            if (!StringUtils.isEmpty(rootUrl)) {
                url = rootUrl + "/index.html#" + url;
            } else {
                url = "file:///android_asset/apphtml/index.html#" + url;
            }
        }

        LogUtils.logWithTag(tag, "fullUrl: " + url);
        return url;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added only while menuHidden is false; returning true lets the menu show either
        // way.
        if (!navigationBarHandler.menuHidden)
            navigationBarHandler.setOptionMenu(menu);
        return true;
    }

    // 点击的菜单项序号发给页面，同弹出菜单；preventDefault时不再走默认处理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The page receives the item id as index, e.g. {"index":2}.
        JSONObject resultJson = new JSONObject();
        resultJson.put("index", item.getItemId());
        bridge.callHandler("customNavigation.showPopMenuOnClickLinstener", resultJson.toJSONString());
        // When preventDefault is set, this returns true and the superclass never sees the item;
        // otherwise default handling decides.
        return navigationBarHandler.preventDefault || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The superclass runs first, then the helper routes file chooser or scan results.
        helper.onActivityResult(chromeClient, requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // The handlers go before the WebView is destroyed. The reference is then cleared, so any
        // later onPause or onResume sees null and skips the WebView.
        unregisterHandlers();
        if (null != webView) {
            ActivityHelper.destroyWebView(webView);
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This only replaces what getIntent() returns; the new url is not loaded.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        if (null != webView)
            webView.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The WebView is resumed before the page receives the resume events below.
        if (null != webView)
            webView.onResume();

        super.onResume();
        // 地址为空时窗口已在onCreate里关闭
        if (null != helper)
            helper.callOnResume();
    }
}
