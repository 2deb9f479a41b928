/*
 * Shows an agreement page: a toolbar whose title and agreement type come from the "agreeType"
 * extra, above a WebView that first loads a bundled HTML page. When that page finishes loading,
 * the WebViewClient calls loadAgreement. loadAgreement builds request parameters, percent-encodes
 * them, signs them and posts them. A successful reply's content goes back into the page through a
 * javascript: call to setAgreeContent. agreementType must be chosen in onCreate before initWebView
 * starts the load, and onDestroy nulls webView so that replies arriving later are dropped.
 */
package com.ixdenix.app.writeapp.agree;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixdenix.app.writeapp.AppContext;
import com.ixdenix.app.writeapp.R;
import com.ixdenix.app.writeapp.api.ApiClient;
import com.ixdenix.app.writeapp.api.ResponseCallback;
import com.ixdenix.app.writeapp.common.DeviceInfo;
import com.ixdenix.app.writeapp.common.LogUtil;
import com.ixdenix.app.writeapp.common.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private static final String logTag = PrivacyPolicyActivity.class.getSimpleName();



    /**
     * Application singleton; it supplies the stored version name and user token and the display
     * metrics used for the toolbar margin.
     */
    AppContext appContext = AppContext.getInstance();

    /**
     * Value sent as the agreementType request parameter; onCreate always overwrites it before the
     * page load that triggers the request.
     */
    private String agreementType = "user_id";
    /**
     * Set in onCreate and nulled in onDestroy; the null check in setAgreeContent depends on that.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agree_privacy_policy);

        webView = findViewById(R.id.web_view_container);

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        //去除默认Title显示
        ActionBar actionBar = getSupportActionBar();
        // requireNonNull fails at once if the theme gives no support action bar, instead of
        // failing later on a null.
        Objects.requireNonNull(actionBar).setDisplayShowTitleEnabled(false);

        tb.setBackgroundColor(Color.parseColor("#ffffff"));
        tb.setNavigationIcon(R.drawable.navigation_back);
        tb.setNavigationOnClickListener(this::onNavigationClicked);

        TextView tvTitle = findViewById(R.id.toolbar_title);
        String tx = getIntent().getStringExtra("agreeType");
        // The match ignores case, so "terms" and "TERMS" both give the terms title and "user_id";
        // every other value, including an empty one, gives the privacy title and "user_privacy".
        if(tx.equalsIgnoreCase("terms")){
            tvTitle.setText(R.string.privacy_page_terms_title);
            agreementType = "user_id";
        }
        else{
            tvTitle.setText(R.string.privacy_page_priv_title);
            agreementType = "user_privacy";
        }
        tvTitle.setTextColor(Color.parseColor("#000000"));

        lib.ui.statusbar.util.StatusBarUtil.setColor(this, Color.parseColor("#ffffff"));
        //设置状态栏是否为亮色，如果背景色是浅色，需要把状态栏文字设置成深色
        lib.ui.statusbar.util.StatusBarUtil.setLightMode(this, true);
        // Runs after setContentView so findViewById can find the frame, and after agreementType is
        // chosen so the request started by the page load uses it.
        applyToolbarMargin();
        initWebView();
    }

    /**
     * The back arrow first steps back through the WebView's own history and closes the screen only
     * when there is nothing left to go back to.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishPage();
        }
    }

    private void finishPage(){
        finish();
    }

    /**
     * JavaScript must be enabled because the agreement text is injected later by a javascript: URL
     * that calls the page's setAgreeContent; the client below starts the server request once the
     * bundled page finishes.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        //支持Js
        settings.setJavaScriptEnabled(true);
        //允许JS打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        //允许访问文件
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);

        //自动适应屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
        // Appends a fixed product tag and the stored version name to the platform user agent; for
        // example, version name 2.1.0 puts "/2.1.0" at the end.
        settings.setUserAgentString(settings.getUserAgentString() + " XSBookStore/" + appContext.getValue("appVersionName"));

        //不显示垂直和水平滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        //网页背景为透明
        webView.setBackgroundColor(0);
        //删除js接口
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversalObject");

        webView.setWebViewClient(new WebViewClient() {
            // Wraps loadAgreement because the encoding exception it declares can't be thrown out
            // of a WebViewClient callback; on that exception the stack trace is printed and no
            // request is sent.
            private void loadAgreementOnUi() {
                try {
                    loadAgreement(agreementType);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The request starts only after the bundled page has finished loading, so the
                // later javascript: call has a loaded page to run in.
                runOnUiThread(this::loadAgreementOnUi);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }
        });
        // Starts the first load; everything after it is driven by onPageFinished.
        webView.loadUrl("file:///android_asset/privacy_policy.html");

    }

    private void onNavigationClicked(View view) {
        goBackOrFinish();
    }

    //设置网页区域与标题栏的间距
    private void applyToolbarMargin() {
        // Moves the web frame down by the toolbar height. The height is the theme's actionBarSize
        // in pixels, or 56 times the screen density when that attribute can't be resolved; for
        // example, density 3.0 gives a 168 px top margin. A missing frame or any exception leaves
        // the layout unchanged.
        try {
            FrameLayout frameLayout = findViewById(R.id.webviewFrame);
            if (frameLayout != null) {
                int realHeight;
                TypedValue tv = new TypedValue();
                if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, appContext.getResources().getDisplayMetrics());
                    realHeight = actionBarHeight;
                } else {
                    realHeight = (int) (DeviceInfo.getInstance(this).getDensity() * 56.0F);
                }
                // New FrameLayout params are built from the current ones, so width and height stay
                // the same and only the top margin changes.
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(frameLayout.getLayoutParams());
                fp.setMargins(0, realHeight, 0, 0);//设置间距
                frameLayout.setLayoutParams(fp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request in three stages: agreementType plus the device parameters plus the stored
     * user token; then a percent-encoded copy of every value; then a signature over that copy. It
     * posts the result with a callback that injects the returned content into the page.
     */
    public void loadAgreement(String agreementTypeName) throws UnsupportedEncodingException {
        ResponseCallback agreementResposeHandler = new ResponseCallback() {
            @Override
            public void onFailure(JSONObject resultObj) {
                LogUtil.d(logTag, "onFailure");
            }

            @Override
            public void onSuccess(JSONObject resultObj) {
                // Null or empty replies, and replies with a non-zero errCode, are dropped after
                // logging; only a non-empty data.content string reaches the page.
                if (resultObj == null || resultObj.isEmpty())
                    return;
                int errCode = resultObj.getIntValue("errCode");
                if (errCode != 0) {
                    String msg = resultObj.getString("errMsg");
                    LogUtil.d(logTag, "errMsg: " + msg);
                    return;
                }
                JSONObject dataObj = resultObj.getJSONObject("data");
                if (!dataObj.isEmpty()) {
                    String content = dataObj.getString("content");
                    if (!TextUtils.isEmpty(content)) {
                        // The WebView is touched only through runOnUiThread, whatever thread
                        // delivers the reply.
                        runOnUiThread(() -> setAgreeContent(content));

                    }
                }
            }

            // JSON.toJSONString turns the text into a quoted JavaScript string literal; for
            // example, the text a"b becomes "a\"b", so quotes or line breaks in the content can't
            // end the call early.
            private void setAgreeContent(String value) {
                //页面已关闭（onDestroy置空了webView）时不再写入内容
                if (webView == null) return;
                //以转义后的JS字符串传入内容
                webView.loadUrl("javascript:setAgreeContent(" + JSON.toJSONString(value) + ");");
            }
        };

        JSONObject params = new JSONObject();
        params.put("agreementType", agreementTypeName);
        JSONObject p2 = DeviceInfo.getInstance(appContext).getRequestParams();
        // Device parameters are copied in as strings, with empty values stored as ""; p2 is
        // emptied once its entries are copied.
        for (String key : p2.keySet()) {
            String v = p2.getString(key);
            if(StringUtil.isEmpty(v)){
                v = "";
            }
            params.put(key, v);
        }
        p2.clear();

        String token = appContext.getValue("cn_msxf_app_user_token");
        // A missing token is sent as an empty string, so the token key is always present.
        if(TextUtils.isEmpty(token)){
            token = "";
        }
        params.put("token", token);


        // Each value is URL-encoded as UTF-8 and then changed from form encoding to percent
        // encoding. For example, "a b*~" becomes "a+b*%7E" from URLEncoder and then "a%20b%2A~". A
        // literal + in the input has already become "%2B", so the + replacement only touches
        // encoded spaces.
        JSONObject encodeParams = new JSONObject();
        for (String key : params.keySet()) {
            String v = params.getString(key);
            if (!TextUtils.isEmpty(v)) {
                v = URLEncoder.encode(v, "UTF-8");//字符串编码
                v = v.replace("*", "%2A");
                v = v.replace("+", "%20");
                v = v.replace("%7E", "~");
            } else {
                v = "";
            }
            encodeParams.put(key, v);
        }

        ApiClient apiClient = new ApiClient();
        String url = "https://agreement-api.example/agreement/doc";
        // The signature is computed before "sign" is added, so it covers exactly the encoded
        // parameters and not itself.
        String sign = apiClient.sign(url, encodeParams);
        encodeParams.put("sign", sign);
        apiClient.post(url, encodeParams, agreementResposeHandler);
    }

    //页面销毁
    @Override
    protected void onDestroy() {
        //WebView的移除工作
        super.onDestroy();
        // Detaching the clients first stops onPageFinished from starting another request during
        // teardown. The blank load, history clear and stop empty the view before destroy, and the
        // final null makes setAgreeContent ignore replies that arrive later.
        if (webView != null) {
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

}
