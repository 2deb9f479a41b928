/*
 * Full-screen reading page that hosts one WebView, set up like LayerActivity's but with a
 * transparent background and without a native title bar or window sizing. onCreate builds the
 * bridge and the ActivityHandler handler, configures the WebView, loads the url extra and
 * registers the bridge handlers. Through those handlers, page script can close the activity,
 * navigate in place with customWindow.redirectTo, or fetch the one-time push-window data. Closing
 * posts message 1004 to the handler before finish, and onDestroy unregisters the handlers and
 * destroys the WebView.
 */
package com.dratara.app.xgapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.api.CacheStorage;
import com.dratara.app.xgapp.api.DataStorage;
import com.dratara.app.xgapp.api.JsCacheBridge;
import com.dratara.app.xgapp.api.MsxfComm;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.jsbridge.JsHandlerRegistry;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.ui.activity.ActivityHandler;
import com.dratara.app.xgapp.ui.web.ChromeWebClient;
import com.dratara.app.xgapp.ui.web.FileChooserState;
import com.dratara.app.xgapp.ui.web.UrlWebViewClient;
import com.dratara.app.xgapp.update.AppCoreManager;

import java.io.UnsupportedEncodingException;

@SuppressLint("SetJavaScriptEnabled")
public class ReadChapterActivity extends AppCompatActivity {
    private Handler handler;

    AppContext appContext = AppContext.getInstance();
    public String tag = "ReadChapterActivity";
    private WebView webView;
    private ActivityHelper helper;
    private WebViewJavascriptBridge bridge;

    UrlWebViewClient webViewClient;
    ChromeWebClient chromeClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar so the reader content uses the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reader);

        webView = findViewById(R.id.reader_webview);
        // 创建设置handler做跳转
        bridge = new WebViewJavascriptBridge(this, webView);
        // The bridge comes first because ActivityHandler takes it; the handler is then shared with
        // MsxfComm, JsHandlerRegistry and ActivityHelper.
        handler = new ActivityHandler(this, this, bridge).handler;

        Intent intent = getIntent();
        //有加载的地址
        String originalUrl = intent.getStringExtra("url");
        //阅读参数
        intent.getStringExtra("config");

        // 初始化webView相关的设置
        webViewClient = new UrlWebViewClient(this, this, bridge);
        // Both clients must exist before configureWebView, which attaches them.
        chromeClient = new ChromeWebClient(this, this);

        configureWebView();

        // 绑定js处理器
        new JsHandlerRegistry(this, handler, bridge);

        // 加载地址
        String url = buildFullUrl(originalUrl);
        // buildFullUrl turns a relative route into a hash route on the web root.
        webView.loadUrl(url);

        // 注册JS处理器
        registerHandlers();

        // 注册键盘监听器
        helper = new ActivityHelper(this, this, handler, bridge);
        helper.registerKeyboardListener();

        // 申请电话权限
        helper.requestPhonePermissions();
    }

    //关闭Activity
    private void closeActivity() {
        Message message = new Message();
        message.what = 1004;
        // The message is queued before finish, the same sequence that LayerActivity's closeWindow
        // uses.
        handler.sendMessage(message);
        ReadChapterActivity.this.finish();
    }

    /*
     * 注册JS处理器
     */
    private void registerHandlers() {
        bridge.registerHandler("customWindow.getPushWindowData", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
                CacheDao cacheDao = CacheDao.getInstance(appContext);
                // The data is read once: a successful read removes it, so later calls, or calls
                // with nothing stored, never get a callback.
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
        });

        //关闭阅读页面
        bridge.registerHandler("reader.closeReadChapter", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
                try {
                    // Reparsing turns any bridge payload into a JSONObject; a non-empty "data"
                    // string is saved through the helper before the activity closes.
                    JSONObject jObj = JSON.parseObject(JSON.toJSONString(data));
                    String jstr = jObj == null ? null : jObj.getString("data");
                    if (!StringUtils.isEmpty(jstr)) {
                        helper.saveOnResumeData(jstr);
                    }
                    closeActivity();
                } catch (Exception ex) {
                    // If parsing throws, only the trace is printed and the activity stays open.
                    ex.printStackTrace();
                }
            }
        });

        //跳转
        bridge.registerHandler("customWindow.redirectTo", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
                JSONObject jObj = JSON.parseObject(JSON.toJSONString(data));
                String url = jObj.getString("url");
                // "url" is required; when it is empty a toast is shown and the handler returns
                // without any reply.
                if (StringUtils.isEmpty(url)) {
                    UiUtils.showToast(appContext, "页面URL不能为空，请重试");
                    return;
                }

                LogUtils.logWithTag(tag, "orig url: " + url);

                JSONObject paramObj = jObj.getJSONObject("data");
                if (paramObj != null && !paramObj.isEmpty()) {
                    try {
                        // Entries of the "data" object are appended to the url as parameters; if
                        // encoding throws, the url is loaded without them.
                        url = StringUtils.appendParams(url, paramObj);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                LogUtils.logWithTag(tag, "param url: " + url);
                LogUtils.logWithTag(tag, "paramObj: " + paramObj);

                // The new route loads in this same WebView instead of opening another activity,
                // with relative routes expanded as in onCreate.
                webView.loadUrl(buildFullUrl(url));
            }
        });

        //下面这个方法,在本页面没起作用
        bridge.registerHandler("customNavigation.setNavigationBar", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
            }
        });
    }

    /**
     * 取消JS handler注册
     */
    private void unregisterHandlers() {
        // These names must match the ones registered in registerHandlers.
        bridge.removeHandler("customWindow.getPushWindowData");
        bridge.removeHandler("reader.closeReadChapter");
        bridge.removeHandler("customWindow.redirectTo");
        bridge.removeHandler("customNavigation.setNavigationBar");
    }

    /*
     构建URL地址
    */
    private String buildFullUrl(String originalUrl) {
        String url = originalUrl;
        // Only the first four characters are compared, so "http", "https" and "file" URLs pass
        // unchanged; any other route such as "chapter?id=3" becomes the web root, or the bundled
        // asset page, plus "/index.html#chapter?id=3".
        String scheme = url.substring(0, Math.min(4, url.length()));
        if (!scheme.equals("http") && !scheme.equals("file")) {
            String rootUrl = AppCoreManager.getInstance(this).getWebRootUrl();
            if (!StringUtils.isEmpty(rootUrl)) {
                url = rootUrl + "/index.html#" + url;
            } else {
                url = "file:///android_asset/apphtml/index.html#" + url;
            }
        }

        LogUtils.logWithTag(tag ,"fullUrl: " + url);
        return url;
    }

    /*
        配置浏览器
    */
    private void configureWebView() {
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
        // 包括localStorage和sessionStorage
        webSettings.setDomStorageEnabled(true);
        //增加文本缩放的处理
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextZoom(100);

        // 设置用户代理
        String ua = webSettings.getUserAgentString() + " xsBookStore/" + appContext.getStoredValue("appVersionName");
        webSettings.setUserAgentString(ua);
        appContext.saveValue("cn_msxf_app_useragent", ua);

        // 开启缓存
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);

        //去除滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // A transparent background lets whatever the layout draws behind the WebView show through.
        webView.setBackgroundColor(Color.TRANSPARENT);//能去掉webView白色的背景颜色

        // 隐藏掉js交互接口
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversalObject");

        // 注册Android API到webview，给JS使用
        webView.addJavascriptInterface(new DataStorage(this), "dataStorage");
        webView.addJavascriptInterface(new CacheStorage(this), "cacheStorage");
        webView.addJavascriptInterface(new JsCacheBridge(this), "queueStorage");
        webView.addJavascriptInterface(new MsxfComm(this, handler), "msxfAPI");

        //WebView里并没有提供JS打开对话框的方法，需要自行在WebChromeClient中处理JS请求才行
        //如果要WebView支持JS提交，必须要提示WebChromeClient
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A pending file-chooser callback gets every result first. Otherwise request 10001 with a
        // non-empty "codedContent" extra goes to the helper as a scan result.
        if (FileChooserState.filePathCallback != null) {
            chromeClient.onActivityResult(requestCode, resultCode, intent);
        } else if (requestCode == 10001) {
            if (intent != null) {
                String codedContent = intent.getStringExtra("codedContent");
                if (!TextUtils.isEmpty(codedContent)) {
                    helper.handleScanResult(codedContent);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Handlers are removed before teardown, and the clients are detached before the blank load
        // so those steps no longer reach them.
        unregisterHandlers();
        if (null != webView) {
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            // Clearing the field makes the null checks in onPause and onResume skip the destroyed
            // view.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stored intent is replaced; the page loaded in onCreate is not reloaded.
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
        if (null != webView)
            webView.onResume();

        super.onResume();
        // Called on every resume after super.onResume; helper is created in onCreate, so it is set
        // by then.
        helper.callOnResume();
    }
}
