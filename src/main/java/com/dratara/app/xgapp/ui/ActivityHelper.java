/*
 * Shared setup for the web-view activities. Each activity builds one helper with its handler and
 * bridge, then calls configureWebView and registerKeyboardListener in onCreate, routes
 * onActivityResult through it and calls callOnResume on every resume. Resume data moves between
 * windows through CacheDao under one fixed key: saveOnResumeData writes it, and the next window to
 * resume reads it once and removes it. The keyboard state and the user agent are also written to
 * process-wide stores, so the JS-facing APIs can read them later.
 */
package com.dratara.app.xgapp.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.api.CacheStorage;
import com.dratara.app.xgapp.api.DataStorage;
import com.dratara.app.xgapp.api.JsCacheBridge;
import com.dratara.app.xgapp.api.MsxfComm;
import com.dratara.app.xgapp.common.KeyboardLayout;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.permission.PermissionActivity;
import com.dratara.app.xgapp.permission.PermissionChecker;
import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.storage.DataStoreDao;
import com.dratara.app.xgapp.ui.web.ChromeWebClient;
import com.dratara.app.xgapp.ui.web.FileChooserState;

/**
 * 网页窗口共用的工具：键盘状态、电话权限、窗口恢复事件、扫码结果
 */
public class ActivityHelper {
    private final String tag = "ActivityHelper";

    // 关闭的窗口留给下层窗口的数据，存在CacheDao里，别的Activity的helper也能取到
    private static final String RESUME_DATA_KEY = "event_on_resume_data_key";

    private final Context context;
    private final Activity activity;
    private final Handler handler;
    private final WebViewJavascriptBridge bridge;

    // 上次保存的键盘状态，只在变化时写入
    private Boolean keyboardVisible;

    public ActivityHelper(Context context, Activity activity, Handler handler, WebViewJavascriptBridge bridge) {
        this.context = context;
        this.activity = activity;
        this.handler = handler;
        this.bridge = bridge;
    }

    /**
     * 配置浏览器：设置、用户代理、给JS使用的Android API和两个client（首页和新窗口共用）
     */
    public void configureWebView(WebView webView, WebViewClient webViewClient, WebChromeClient chromeClient) {
        WebSettings webSettings = webView.getSettings();

        webSettings.setDefaultTextEncodingName("UTF-8");
        // 开启javascript交互
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 开启文件间访问
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // 开启localStorage数据库存储
        webSettings.setDomStorageEnabled(true);
        //增加文本缩放的处理
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextZoom(100);

        // 设置用户代理
        String ua = webSettings.getUserAgentString() + " xsBookStore/" + AppContext.getInstance().getStoredValue("appVersionName");
        // Appends the stored appVersionName to the system user agent, e.g. "...
        // xsBookStore/1.1.13". The result is also saved under cn_msxf_app_useragent so that code
        // without this WebView can reuse the same string.
        webSettings.setUserAgentString(ua);
        AppContext.getInstance().saveValue("cn_msxf_app_useragent", ua);

        // 开启缓存
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);

        //去除滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // 隐藏掉js交互接口
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversalObject");

        // 注册Android API到webview，给JS使用
        webView.addJavascriptInterface(new DataStorage(activity), "dataStorage");
        // Page scripts call these objects by the names dataStorage, cacheStorage, queueStorage and
        // msxfAPI, so renaming one breaks every page that uses it.
        webView.addJavascriptInterface(new CacheStorage(activity), "cacheStorage");
        webView.addJavascriptInterface(new JsCacheBridge(activity), "queueStorage");
        webView.addJavascriptInterface(new MsxfComm(activity, handler), "msxfAPI");

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * 监听软键盘，状态 "show" / "hide" 存到 config_keyboard_status（msxfAPI.keyBoardStatus 读取）
     */
    public void registerKeyboardListener() {
        KeyboardLayout keyboardLayout = new KeyboardLayout(activity);
        keyboardLayout.setKeyboardListener(new KeyboardLayout.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean visible, int height) {
                // Drops repeated notifications. The first call always writes, because
                // keyboardVisible starts as null; after that, a write happens only when the
                // visibility flips.
                if (keyboardVisible != null && keyboardVisible == visible) {
                    return;
                }
                keyboardVisible = visible;
                DataStoreDao.getInstance(context).setItem("config_keyboard_status", visible ? "show" : "hide");
            }
        });
        // 放进窗口的内容视图才能收到布局变化
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The 0 by 0 layout params keep the listener view invisible.
        content.addView(keyboardLayout, new ViewGroup.LayoutParams(0, 0));
    }

    /**
     * 电话权限被拒绝时申请
     */
    public void requestPhonePermissions() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        PermissionChecker checker = new PermissionChecker(context);
        // Nothing is requested when PermissionChecker finds READ_PHONE_STATE not denied.
        if (checker.hasDeniedPermission(permissions)) {
            PermissionActivity.startPermissionRequest(activity, 6000, permissions);
        }
    }

    /**
     * 关闭窗口前保存数据，下层窗口恢复时交给它的页面
     */
    public void saveOnResumeData(String data) {
        // There is one key for all windows, so a later save overwrites any value not yet read. 300
        // is the lifetime handed to CacheDao.
        CacheDao.getInstance(context).setItem(RESUME_DATA_KEY, data, 300);
    }

    /**
     * 窗口恢复：发送 customEvent.onPageResume 和 customEvent.onResume，有保存的数据就一起带上
     */
    public void callOnResume() {
        CacheDao cacheDao = CacheDao.getInstance(context);
        String data = cacheDao.getItem(RESUME_DATA_KEY);
        // An empty value becomes null, so the page gets no data instead of an empty string. Only a
        // real value is removed, which means it is delivered to exactly one resume.
        if (StringUtils.isEmpty(data)) {
            data = null;
        } else {
            cacheDao.removeItem(RESUME_DATA_KEY);
        }
        LogUtils.logWithTag(tag, "callOnResume data: " + data);
        // Both events carry the same data and are sent in this order.
        bridge.callHandler("customEvent.onPageResume", data);
        bridge.callHandler("customEvent.onResume", data);
    }

    /**
     * 扫码结果通过 scanQRCode 交给页面
     */
    public void handleScanResult(String result) {
        LogUtils.logWithTag(tag, "handleScanResult: " + result);
        // Builds {"code":200,"msg":"","data":result}, the same shape that
        // customWindow.getPushWindowData responds with.
        JSONObject obj = new JSONObject();
        obj.put("code", 200);
        obj.put("msg", "");
        obj.put("data", result);
        bridge.callHandler("scanQRCode", obj.toJSONString());
    }

    /**
     * 选择文件的结果交给ChromeWebClient，扫码结果(10001)交给页面
     */
    public void onActivityResult(ChromeWebClient chromeClient, int requestCode, int resultCode, Intent intent) {
        // A pending file chooser callback takes priority. While one is set, every result,
        // including a 10001 scan result, goes to the ChromeWebClient.
        if (FileChooserState.filePathCallback != null) {
            chromeClient.onActivityResult(requestCode, resultCode, intent);
        } else if (requestCode == 10001) {
            // A scan result with no intent or an empty codedContent is dropped without telling the
            // page.
            if (intent != null) {
                String codedContent = intent.getStringExtra("codedContent");
                if (!TextUtils.isEmpty(codedContent)) {
                    handleScanResult(codedContent);
                }
            }
        }
    }

    /**
     * 窗口销毁时释放浏览器
     */
    public static void destroyWebView(WebView webView) {
        // The clients are detached first, so the blank page load below triggers none of their
        // callbacks. Loading is then stopped, history and cache (disk files included, through the
        // true flag) are cleared, and the view is destroyed. Callers must not use the WebView
        // afterwards.
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webView.stopLoading();
        webView.clearHistory();
        webView.clearCache(true);
        webView.removeAllViews();
        webView.destroy();
    }
}
