/*
 * Shows a web page in a window anchored to the bottom of the screen, with a configurable height
 * and an optional native title bar and close button, all driven by JSON strings in the launching
 * intent. onCreate parses those extras, sizes the window, attaches clients and JavaScript
 * interfaces to the WebView, registers bridge handlers and then loads the page. One
 * WebViewJavascriptBridge and the Handler exposed by ActivityHandler are shared by the clients,
 * the handler registry, ActivityHelper and MsxfComm. Every close path goes through closeWindow,
 * which posts message 1004 to that handler and finishes. onDestroy unregisters the bridge handlers
 * and destroys the WebView.
 */
package com.dratara.app.xgapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.api.CacheStorage;
import com.dratara.app.xgapp.api.DataStorage;
import com.dratara.app.xgapp.api.JsCacheBridge;
import com.dratara.app.xgapp.api.MsxfComm;
import com.dratara.app.xgapp.common.CachedImageSpan;
import com.dratara.app.xgapp.common.DeviceUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.jsbridge.JsHandlerRegistry;
import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.ui.activity.ActivityHandler;
import com.dratara.app.xgapp.update.AppCoreManager;
import com.dratara.app.xgapp.ui.web.ChromeWebClient;
import com.dratara.app.xgapp.ui.web.FileChooserState;
import com.dratara.app.xgapp.ui.web.UrlWebViewClient;

import java.lang.reflect.Field;

@SuppressLint("SetJavaScriptEnabled")
public class LayerActivity extends BaseActivity {
    /**
     * Taken from ActivityHandler in onCreate and shared with MsxfComm, JsHandlerRegistry,
     * ActivityHelper and closeWindow, so it must exist before configureWebView runs.
     */
    private Handler handler;

    AppContext appContext = AppContext.getInstance();
    public String tag = "LayerActivity";
    private WebView webView;
    private ActivityHelper helper;
    private WebViewJavascriptBridge bridge;

    /**
     * Set only when windowConfig has "scrollEnabled" equal to "YES". It decides whether the
     * vertical scrollbar shows and whether a downward fling closes the window, so it must be set
     * before configureWebView and initGestureDetector read it.
     */
    private boolean scrollEnabled = false;

    UrlWebViewClient webViewClient;
    ChromeWebClient chromeClient;
    /**
     * Created only when scrollEnabled is true, and onTouchEvent uses it only under that same
     * condition.
     */
    private GestureDetector gestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layer);

        webView = findViewById(R.id.layer_webview);
        // 创建设置handler做跳转
        bridge = new WebViewJavascriptBridge(this, webView);
        // The bridge is built first because ActivityHandler takes it; the handler it exposes is
        // then passed to every collaborator below.
        handler = new ActivityHandler(this, this, bridge).handler;

        DeviceUtils deviceUtils = DeviceUtils.getInstance(this);
        // 屏幕宽度
        final int screenWidth = deviceUtils.getScreenWidth();

        Intent intent = getIntent();
        //有加载的地址
        String originalUrl = intent.getStringExtra("url");
        //有弹窗参数
        String windowConfig = intent.getStringExtra("windowConfig");
        //标题参数
        String titleConfig = intent.getStringExtra("titleConfig");
        //隐藏标题？
        String hideTitle = intent.getStringExtra("hideTitle");
        //是否有手势
        intent.getStringExtra("hasGestureClose");

        // Default height is 400dp. dpToPx multiplies by the screen density and truncates, so at
        // density 3.0 this is 1200 px.
        int windowHeight = dpToPx(400);

        JSONObject windowDict;
        if (!StringUtils.isEmpty(windowConfig)) {
            windowDict = JSON.parseObject(windowConfig);
            String heightStr = windowDict.getString("height");
            if (!StringUtils.isEmpty(heightStr))
                windowHeight = dpToPx(Integer.parseInt(heightStr));//必须用dp来换算
            String scroller = windowDict.getString("scrollEnabled");
            // Only the exact string "YES" enables scrolling; any other value, or a missing key,
            // leaves it false.
            scrollEnabled = "YES".equals(scroller);
        }
        JSONObject titleDict;
        // With hideTitle "YES", titleConfig is not read at all and the 44dp title bar height is
        // added to the window, e.g. 1200 + 132 = 1332 px at density 3.0.
        if ("YES".equals(hideTitle)) {
            windowHeight = windowHeight + dpToPx(44);//隐藏标题时加上标题栏的高度
        } else if (!StringUtils.isEmpty(titleConfig)) {
            titleDict = JSON.parseObject(titleConfig);
            String backgroundColor = titleDict.getString("backgroundColor");
            if (!StringUtils.isEmpty(backgroundColor)) {
                LinearLayout topView = findViewById(R.id.layer_TitleBox_Frame);
                // "transparent" is handled by name; any other value goes to Color.parseColor,
                // which accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
                // text it cannot parse.
                if (backgroundColor.equals("transparent")) {
                    topView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    topView.setBackgroundColor(Color.parseColor(backgroundColor));
                }
            }


            String titleFontSize = titleDict.getString("titleFontSize");
            String title = titleDict.getString("title");
            String titleAlign = titleDict.getString("titleAlign");

            TextView titleTextView = findViewById(R.id.layer_TitleBox_Title);
            // The title width is the screen width minus 54dp, which is exactly the close button's
            // width set below, so both fit on one row; e.g. 1080 px minus 162 px at density 3.0
            // leaves 918 px.
            titleTextView.setWidth(screenWidth - dpToPx(54));//留出关闭按钮的宽度
            int topHeight = dpToPx(44);
            titleTextView.setHeight(topHeight);
            titleTextView.setTextColor(Color.BLACK);
            titleTextView.setText(title);
            if (!StringUtils.isEmpty(titleFontSize))
                titleTextView.setTextSize(Float.parseFloat(titleFontSize));//标题文字大小
            // Only "left" aligns the title to the start; any other or missing value centres it.
            if ("left".equals(titleAlign)) {
                titleTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else {
                titleTextView.setGravity(Gravity.CENTER);
            }

            /*处理关闭按钮图标*/
            String closeTitle = titleDict.getString("closeTitle");
            String closeTitleFontSize = titleDict.getString("closeTitleFontSize");
            String closeIcon = titleDict.getString("closeIcon");
            TextView closeView = findViewById(R.id.layer_TitleBox_Close);
            closeView.setGravity(Gravity.CENTER);
            closeView.setTextColor(Color.BLACK);
            int closeWidth = dpToPx(54);
            int closeHeight = dpToPx(44);
            closeView.setWidth(closeWidth);
            closeView.setHeight(closeHeight);
            if (!StringUtils.isEmpty(closeIcon)) {
                // The name is lower-cased and prefixed, so closeIcon "Back" looks up the drawable
                // field navigation_back.
                String iconName = "navigation_" + closeIcon.toLowerCase();
                Bitmap navImage = BitmapFactory.decodeResource(getResources(), getResourceId(iconName));
                CachedImageSpan imageSpan = new CachedImageSpan(this, navImage, 1);
                SpannableString spannableString = new SpannableString("icon");
                // The span range 0 to 4 is the full length of "icon", so the image is drawn over
                // every character and no text shows.
                spannableString.setSpan(imageSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                closeView.setText(spannableString);
            } else {
                // Without an icon, the text falls back to "关闭" when closeTitle is empty, and
                // closeTitleFontSize is applied only in this text branch.
                if (StringUtils.isEmpty(closeTitle)) {
                    closeView.setText("关闭");
                } else {
                    closeView.setText(closeTitle);
                }
                if (!StringUtils.isEmpty(closeTitleFontSize))
                    closeView.setTextSize(Float.parseFloat(closeTitleFontSize));//标题文字大小
            }

            closeView.setOnClickListener(view -> onCloseClick(view));
        }//标题解析完毕

        // 设置弹窗的高度宽度
        configureWindow(screenWidth, windowHeight);

        if (scrollEnabled) {
            // 创建滑动手势检测
            initGestureDetector();
        }

        // 初始化webView相关的设置
        webViewClient = new UrlWebViewClient(this, this, bridge);
        // Both clients must exist before configureWebView, which attaches them to the WebView.
        chromeClient = new ChromeWebClient(this, this);

        configureWebView();

        // 绑定js处理器
        new JsHandlerRegistry(this, handler, bridge);

        // 加载地址
        String url = buildFullUrl(originalUrl);
        // buildFullUrl turns a relative route into a hash route on the web root before loading.
        webView.loadUrl(url);

        // 注册JS处理器
        registerHandlers();

        // 注册键盘监听器
        helper = new ActivityHelper(this, this, handler, bridge);
        helper.registerKeyboardListener();

        // 申请电话权限
        helper.requestPhonePermissions();
    }

    /*关闭按钮处理*/
    private void onCloseClick(View view) {

        // Every close path, whether button, fling or bridge call, ends here, so message 1004 is
        // always sent before the activity finishes.
        closeWindow();
    }

    /* 注册JS处理器
     */
    private void registerHandlers() {
        // Each bridge name maps to a private handler. unregisterHandlers removes the same four
        // names, so a handler added here needs a matching removal there.
        bridge.registerHandler("customWindow.getPushWindowData",
                (data, callback) -> handleGetPushWindowData(data, callback));

        bridge.registerHandler("customLayerWindow.closeLayerWindow",
                (data, callback) -> handleCloseLayerWindow(data, callback));

        bridge.registerHandler("customLayerWindow.setOnResumeEventId",
                (data, callback) -> handleSetOnResumeEventId(data, callback));

        bridge.registerHandler("customNavigation.setNavigationBar",
                (data, callback) -> handleSetNavigationBar(data, callback));
    }

    /**
     * 取消JS handler注册
     */
    private void unregisterHandlers() {
        bridge.removeHandler("customWindow.getPushWindowData");
        bridge.removeHandler("customLayerWindow.closeLayerWindow");
        bridge.removeHandler("customLayerWindow.setOnResumeEventId");
        bridge.removeHandler("customNavigation.setNavigationBar");
    }

    // JS调用查询窗体的初始化参数
    private void handleGetPushWindowData(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        CacheDao cacheDao = CacheDao.getInstance(appContext);
        // The stored data is read once: a successful read removes it, so a second call, or a call
        // with nothing stored, never invokes the callback.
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

    private void handleCloseLayerWindow(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            // Serialising and reparsing turns whatever object the bridge delivers into a
            // JSONObject; the null check covers a payload that parses to nothing.
            JSONObject jObj = JSON.parseObject(JSON.toJSONString(data));
            String jstr = jObj == null ? null : jObj.getString("data");
            if (!StringUtils.isEmpty(jstr)) {
                // A non-empty "data" string is handed to saveOnResumeData before the window
                // closes.
                this.helper.saveOnResumeData(jstr);
            }
            // If parsing throws, the catch only prints the trace and closeWindow is not reached,
            // so the window stays open.
            this.closeWindow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleSetOnResumeEventId(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        // Only logs; the callback is never called, so page script gets no reply.
        LogUtils.logWithTag(tag, "customLayerWindow.setOnResumeEventId 占位用的空方法");
    }

    private void handleSetNavigationBar(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        // Only logs; as with the handler above, no reply is sent.
        LogUtils.logWithTag(tag, "customNavigation.setNavigationBar 占位用的空方法");
    }

    private int getResourceId(String resourceName) {
        Field field = null;
        int resourceId = -1;
        try {
            // Reads the static int field of R.drawable with this name by reflection, e.g.
            // "navigation_back" yields the value of R.drawable.navigation_back. When lookup fails,
            // the trace is printed and -1 is returned, and that -1 is what reaches
            // BitmapFactory.decodeResource.
            field = R.drawable.class.getField(resourceName);
            resourceId = field.getInt(null);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return resourceId;
    }

    /*
     构建URL地址
    */
    private String buildFullUrl(String originalUrl) {
        String url = originalUrl;
        // Only the first four characters are compared, so "http", "https" and "file" URLs pass
        // through unchanged, and Math.min keeps substring in range for shorter strings. Anything
        // else, e.g. "book/detail?id=5", becomes rootUrl + "/index.html#book/detail?id=5".
        String scheme = url.substring(0, Math.min(4, url.length()));
        if (!scheme.equals("http") && !scheme.equals("file")) {
            // The root from AppCoreManager is used when non-empty; otherwise the route is appended
            // to the index.html bundled under the assets folder apphtml.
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

        //隐藏滚动条
        if (scrollEnabled) {
            // The vertical scrollbar follows scrollEnabled; the horizontal one is always off.
            webView.setVerticalScrollBarEnabled(true);
        } else {
            webView.setVerticalScrollBarEnabled(false);
        }
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.WHITE);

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

    // 设置窗体属性
    private void configureWindow(int width, int height) {
        Window dialogWindow = getWindow();
        // BOTTOM anchors the sized window to the screen bottom; zeroing the decor padding lets
        // lp.width span the whole screen width.
        dialogWindow.setGravity(Gravity.BOTTOM);//设置位置
        //这行代码用来去除padding
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = dialogWindow.getWindowManager();
        Display display = windowManager.getDefaultDisplay();  //获取屏幕宽高
        display.getMetrics(metrics);

        // The height and width are pixel values, not dp.
        lp.height = height;//设置窗口高度，高度的单位是像素（pixel）
        lp.width = width;//设置窗口宽度
        dialogWindow.setAttributes(lp);
    }

    private int dpToPx(int dpValue) {
        DeviceUtils deviceUtils = DeviceUtils.getInstance(this);
        // Truncates instead of rounding: 45dp at density 2.75 gives 123.75, which becomes 123 px.
        return (int) (dpValue * deviceUtils.getScreenDensity());
    }

    /*
        初始化点击手势
    */
    private void initGestureDetector() {

        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                    // Flings with a vertical speed under 100 px/s are consumed and do nothing.
                    if (Math.abs(velocityY) < 100.0) {
                        return true;//对于很慢的滑动，就不管了
                    }

                    // A downward swipe of more than 200 px in raw screen coordinates closes the
                    // window, e.g. from y 300 to 600 gives +300. An equal upward swipe is consumed
                    // without action, and anything shorter falls through to the default handling.
                    if (e2.getRawY() - e1.getRawY() > 200.0) {
                        //向下滑动
                        closeWindow();
                        return true;
                    }

                    if (e1.getRawY() - e2.getRawY() > 200.0) {
                        return true;
                    }

                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });
        }
    }

    /*
        关闭窗体
    */
    private void closeWindow() {
        Message message = new Message();
        // The message is sent before finish, so it is queued while the activity is still alive.
        message.what = 1004;
        handler.sendMessage(message);
        LayerActivity.this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A pending file-chooser callback takes priority and gets every result, whatever the
        // request code. Otherwise, request 10001 with a non-empty "codedContent" extra (the code
        // and key ScanActivity uses) goes to helper.handleScanResult.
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
        // Bridge handlers go first, and the clients are detached before the blank load and stop so
        // those steps no longer reach this activity's clients.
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
        // This only replaces the stored intent: onCreate already read its extras, so a new url or
        // config does not change the open page.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // The WebView is paused and resumed together with the activity.
        if (null != webView)
            webView.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (null != webView)
            webView.onResume();

        super.onResume();
        // Runs after super.onResume on every resume, including the first one after onCreate, when
        // helper has already been created.
        helper.callOnResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector exists only when scrollEnabled is true, so the same flag guards this call;
        // the event still reaches super whatever the detector does.
        if (scrollEnabled)
            gestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event);
    }
}
