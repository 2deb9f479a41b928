/*
 * Hosts the audio player page in a WebView. onCreate reads a "url" extra, turns it into a full
 * address with buildUrl, configures the WebView, attaches JS interfaces and bridge handlers, and
 * starts the player service and the floating window. Native actions requested from the page come
 * back as messages on the shared handler: code 1005 moves the task to the back, and code 1007
 * stops the floating service and finishes. The "audioIsShow" value in AppContext is set to "yes"
 * after setup and back to "no" in onDestroy, so it tracks whether this window is alive.
 */
package com.dratara.app.xgapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.api.CacheStorage;
import com.dratara.app.xgapp.api.DataStorage;
import com.dratara.app.xgapp.api.MsxfComm;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.floatball.control.FloatActionController;
import com.dratara.app.xgapp.floatball.permission.FloatPermissionManager;
import com.dratara.app.xgapp.jsbridge.JsHandlerRegistry;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.player.AudioPlayerController;
import com.dratara.app.xgapp.ui.toolbar.ToolbarController;
import com.dratara.app.xgapp.ui.web.ChromeWebClient;
import com.dratara.app.xgapp.ui.web.UrlWebViewClient;
import com.dratara.app.xgapp.update.AppCoreManager;

/**
 *  播放窗口的显示
 */
public class AudioWindowActivity extends AppCompatActivity {
    // 当前webview
    private WebView webView;
    // 当前jsbridge
    private WebViewJavascriptBridge jsBridge;
    //当前activity的管理工具类
    private ActivityHelper pageController;
    //top导航条功能实现.
    ToolbarController navigationBarHandler;
    //webViewClient
    UrlWebViewClient webViewClient;
    //webViewChromeClient
    ChromeWebClient webChromeClient;
    /**
     * Application-wide singleton, used here to read the version name and to store the user agent
     * and the "audioIsShow" flag.
     */
    AppContext appContext = AppContext.getInstance();

    private String tag = "AudioWindowActivity";
    /**
     * Created in the constructor without an explicit looper, so it binds to the thread that builds
     * the activity, which is the main thread. The same handler is passed to MsxfComm,
     * JsHandlerRegistry and ActivityHelper, so any of them can send codes 1005 and 1007.
     */
    private Handler handler;

    public AudioWindowActivity(){
        //处理消息
        this.handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case 1005:
                        //最小化本窗口.
                        hideWindow();
                        break;
                    case 1007:
                        //关闭窗口.
                        exitWindow();
                        break;
                }
                // Returning false lets Handler's own handleMessage run as well. Codes other than
                // 1005 and 1007 fall through and are ignored.
                return false;
            }
        });
    }

    private void closeWindow(){
        //mini播放窗口结束
        FloatActionController.getInstance().stopFloatService(this);
        //播放页面结束
        finish();
    }
    /**
     * 构造页面的全路径， 以  http或者 file:///android_asset/apphtml/ 开头
     *
     * @param url
     * @return
     */
    private String buildUrl(String url) {
        // Math.min keeps substring in range for addresses shorter than four characters, and "http"
        // also matches https addresses. For example, "play/1" gives "play", is treated as
        // relative, and becomes rootUrl + "/index.html#play/1", or the bundled asset page with the
        // same fragment when no root URL is set. url must be non-null; onCreate rejects empty
        // values before calling this.
        String first4 = url.substring(0, Math.min(4, url.length()));
        if (!first4.equals("http") && !first4.equals("file"))  {
            String rootUrl = AppCoreManager.getInstance(this).getWebRootUrl();
            if (!StringUtils.isEmpty(rootUrl)) {
                url = rootUrl + "/index.html#" + url;
            } else {
                // 加载本地页面
                url = "file:///android_asset/apphtml/index.html#" + url;
            }
        }
        LogUtils.logWithTag(tag, "fullUrl: " + url);
        return url;
    }

    /**
     * 配置WEBVIEW，增加原生接口
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // Must run after webViewClient and webChromeClient are assigned, because it installs both
        // fields on the WebView.
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        //设置支持javascript脚本
        settings.setJavaScriptEnabled(true);
        //设置允许JS弹窗
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置允许读取文件
        settings.setAllowFileAccess(true);
        //设置允许访问内容提供者
        settings.setAllowContentAccess(true);
        //设置媒体需手动启动
        settings.setMediaPlaybackRequiresUserGesture(true);

        //开启local storage支持
        settings.setDomStorageEnabled(true);
        //该属性可设置是否支持viewport属性，默认值为false
        settings.setUseWideViewPort(true);
        //缩小内容以适应屏幕宽度
        settings.setLoadWithOverviewMode(true);
        //设置默认字体缩放大小
        settings.setTextZoom(100);

        // Appends an app marker and the stored version name to the default agent. The resulting
        // agent is also saved in AppContext under "cn_msxf_app_useragent".
        String userAgent = settings.getUserAgentString() + " " + "xsBookStore/" + appContext.getStoredValue("appVersionName");
        settings.setUserAgentString(userAgent);
        appContext.saveValue("cn_msxf_app_useragent", userAgent);

        // 设置自动加载图片
        settings.setLoadsImagesAutomatically(true);
        // 设置缓存
        settings.setAppCacheEnabled(true);
        // 使用默认缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 启用数据库
        settings.setDatabaseEnabled(true);

        //取消滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // 透明背景
        webView.setBackgroundColor(Color.TRANSPARENT);

        // 移除系统默认注入的接口
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversalObject");
        //windows.dataStorage
        webView.addJavascriptInterface(new DataStorage(this),"dataStorage");
        //windows.cacheStorage
        webView.addJavascriptInterface(new CacheStorage(this),"cacheStorage");
        //windows.msxfAPI.
        webView.addJavascriptInterface(new MsxfComm(this, handler), "msxfAPI");

        //webview添加客户端
        webView.setWebViewClient(webViewClient);
        //webview添加客户端
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * 注册jsBridge处理函数
     */
    private void registerBridgeHandlers() {
        //前端页面修改导航栏内容.
        jsBridge.registerHandler("customNavigation.setNavigationBar", new WebViewJavascriptBridge.JsMessageHandler() {
            @Override
            public void handle(final Object data, WebViewJavascriptBridge.JsResponseCallback jsCallback) {
                // Posting runs the toolbar update on the handler's main-thread looper, whatever
                // thread the bridge calls from. navigationBarHandler is read only when the
                // runnable runs; onCreate creates it before this handler is registered.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //显示顶部导航条
                        navigationBarHandler.setTitleBar(data);
                    }
                });
            }
        });
    }

    /**
     * The permission check is evaluated first, so it runs, and may prompt, on every Android
     * version. Below 7.0 the float service starts even when the check returns false.
     */
    private void startFloatWindow(){
        // 7.0 以上需要动态申请权限
        if (FloatPermissionManager.getInstance().checkOrRequestPermission(this)
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // 开启悬浮球
            FloatActionController.getInstance().startFloatService(this);
        }
    }

    /**
     * 初始化播放控件
     */
    private void initPlayer(){
        //初始化播放器
        AudioPlayerController.getInstance().startService(this);
    }

    /**
     * 初始化播放控件,和相关的服务, 如:迷你播放窗口；
     */
    private void initServices(){
        initPlayer();
        //浮动窗口
        startFloatWindow();
    }

    /**
     * 取消注册jsBridge处理函数
     */
    private void unregisterBridgeHandlers(){
        // jsBridge is still null when onCreate returned early for a missing url, and onDestroy
        // runs on that path too.
        if (jsBridge != null) {
            jsBridge.removeHandler("customNavigation.setNavigationBar");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alone_window);
        webView = findViewById(R.id.webview);
        Intent intent = getIntent();
        String urlParam = intent.getStringExtra("url");
        String optionParam = intent.getStringExtra("action");
        //显示播放窗口
        LogUtils.logWithTag(tag, "onCreate action: "+optionParam);
        // singleTask：窗口还在时 show 经 onNewIntent 到达；到这里没有 url 就没有可显示的页面
        if( StringUtils.isEmpty(urlParam) ){
            UiUtils.showToast(this, "界面加载失败，请重试");
            // closeWindow stops the floating service and finishes, so onDestroy follows without
            // any of the setup below having run.
            closeWindow();
            return ;
        }
        FrameLayout toolbarFrame = findViewById(R.id.toolbarFrame);
        // The null check allows layouts without this frame.
        if (null != toolbarFrame) {
            toolbarFrame.setVisibility(View.GONE);
        }
        initServices();
        //audioIsShow 是否显示音乐窗口
        appContext.saveValue("audioIsShow","yes");
        //创建jsBridge
        this.jsBridge = new WebViewJavascriptBridge(this, webView);
        //实例化Client
        this.webViewClient = new UrlWebViewClient(this,this, jsBridge);
        // Both clients must exist before initWebView, which installs them on the WebView.
        this.webChromeClient = new ChromeWebClient(this,this);
        //构造WebView配置
        initWebView();
        // 注册默认的 jsHandler.
        new JsHandlerRegistry(this, handler, jsBridge);
        //页面调用
        String fullUrl = buildUrl(urlParam);
        //加载webview.
        webView.loadUrl(fullUrl);
        //创建顶部导航条
        navigationBarHandler = new ToolbarController(this,this, jsBridge);
        //注册jsbridge handler
        registerBridgeHandlers();
        //注册键盘事件监听
        pageController = new ActivityHelper(this, this, handler, jsBridge);
        // pageController must be non-null by the time onResume calls callOnResume, so it is
        // created here at the end of setup.
        pageController.registerKeyboardListener();
        //请求手机权限
        pageController.requestPhonePermissions();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Clients are detached first so that loading the blank page and stopping do not call
            // back into this activity. The WebView is then cleared, destroyed and its field
            // nulled.
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        // Mirrors the "yes" set in onCreate. It is also written on the early-return path, where
        // "yes" was never set.
        appContext.saveValue("audioIsShow","no");
        //取消注册jsHandler
        unregisterBridgeHandlers();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent. The page is not reloaded
        // here, so a new "url" extra does not change what is shown.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
        pageController.callOnResume();
    }

    /**
     *  退出窗口，
     */
    public void exitWindow(){
        LogUtils.logWithTag(tag, "exitWindow");
        closeWindow();
    }

    /**
     *  隐藏窗口
     */
    public void hideWindow(){
        LogUtils.logWithTag(tag, "hideWindow");
        // moveTaskToBack(true) moves the whole task back even when this is not the root activity.
        // Unlike exitWindow, the activity, WebView, player and float service keep running.
        moveTaskToBack(true);
    }
}
