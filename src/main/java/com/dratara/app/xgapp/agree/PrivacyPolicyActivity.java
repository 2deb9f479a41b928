/*
 * Shows either the terms or the privacy agreement. onCreate picks the agreement type from the
 * intent's agreeType extra, styles the toolbar, and loads a bundled HTML shell into the WebView.
 * Each time that page finishes loading, the WebView client calls loadAgreement, which builds
 * encoded, signed request parameters and fetches the document text over HTTP. The response
 * callback pushes the text into the page by calling the page's JavaScript function
 * setAgreeContent. onDestroy tears the WebView down and nulls the field, and the callback checks
 * that field so a late response does nothing.
 */
package com.dratara.app.xgapp.agree;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.api.HttpClient;
import com.dratara.app.xgapp.api.ResponseCallback;
import com.dratara.app.xgapp.common.DeviceUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;

import com.common.ui.statusbar.StatusBarHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private static final String TAG = PrivacyPolicyActivity.class.getSimpleName();
    AppContext appContext;
    private WebView webView;
    /**
     * Sent as agreementType in the request. onCreate overwrites it with user_id for the terms page
     * or user_privacy for anything else.
     */
    private String agreementType;

    public PrivacyPolicyActivity() {
        appContext = AppContext.getInstance();
        agreementType = "user_id";
    }

    /**
     * Back navigation steps through WebView history first; the activity finishes only when there
     * is no history left.
     */
    private void handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            closeActivity();
        }
    }

    private void closeActivity() {
        PrivacyPolicyActivity.this.finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = this.webView.getSettings();

        // 设置WebView的一些列参数
        webSettings.setDefaultTextEncodingName("UTF-8");
        // JavaScript must stay enabled, because the agreement text is injected by calling
        // setAgreeContent in the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextZoom(100);

        webSettings.setUserAgentString(webSettings.getUserAgentString() + " XSBookStore/" + appContext.getStoredValue("appVersionName"));

        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setBackgroundColor(Color.TRANSPARENT);

        // Drops bridge objects that some system WebView builds register on their own, so page
        // script sees only the interfaces the app adds.
        this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        this.webView.removeJavascriptInterface("accessibility");
        this.webView.removeJavascriptInterface("accessibilityTraversalObject");

        this.webView.setWebViewClient(new WebViewClient() {
            private void requestAgreement() {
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
                // Fires on every finished page load, so the agreement is requested each time. The
                // request waits for the page so that setAgreeContent already exists when the
                // response arrives.
                PrivacyPolicyActivity.this.runOnUiThread(() -> requestAgreement());
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        // 加载内容
        this.webView.loadUrl("file:///android_asset/privacy_policy.html");
    }

    private void onNavigationClick(View v) {
        handleBack();
    }

    private void adjustContentTopMargin() {
        try {
            FrameLayout webFrame = findViewById(R.id.webviewFrame);
            if (webFrame != null) {
                int actionBarHeight;
                TypedValue tv = new TypedValue();
                // Uses the theme's actionBarSize, converted to pixels. If that attribute can't be
                // resolved it falls back to 56dp, e.g. density 3.0 gives 168 px.
                if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, appContext.getResources().getDisplayMetrics());
                } else {
                    actionBarHeight = (int) (DeviceUtils.getInstance(this).getScreenDensity() * 56.0f);
                }

                // Copies the existing layout params so size and gravity survive, then sets only a
                // top margin equal to the toolbar height, with the other margins 0.
                FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(webFrame.getLayoutParams());
                newLayoutParams.setMargins(0, actionBarHeight, 0, 0);
                webFrame.setLayoutParams(newLayoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request for one agreement type and sends it without blocking; the result arrives
     * in the callback below. Parameters are the type, every common device parameter and the stored
     * user token; each value is then percent-encoded and a signature is added.
     */
    public void loadAgreement(String agreeType) throws UnsupportedEncodingException {
        ResponseCallback callback = new ResponseCallback() {
            // Runs on the UI thread. JSON-serialising the text yields a quoted, escaped JavaScript
            // string literal. U+2028 and U+2029 are escaped as well, because JSON allows them raw
            // but older JavaScript treats them as line breaks that would cut the literal.
            private void setAgreementContent(String content) {
                // 页面已关闭（onDestroy置空了webView）时不再写入内容
                if (webView == null) return;
                String jsLiteral = JSON.toJSONString(content)
                        .replace("\u2028", "\\u2028")
                        .replace("\u2029", "\\u2029");
                String jsCode = String.format("setAgreeContent(%s);", jsLiteral);
                webView.evaluateJavascript(jsCode, null);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The page changes only for a non-empty response with errCode 0 (a missing errCode
                // reads as 0) and a non-empty data.content. Every other case leaves the page as it
                // is and at most logs errMsg.
                if (jsonObject != null && !jsonObject.isEmpty()) {
                    int errCode = jsonObject.getIntValue("errCode");
                    if (errCode != 0) {
                        String errMsg = jsonObject.getString("errMsg");
                        LogUtils.logWithTag(TAG, "errMsg: " + errMsg);
                        return;
                    }

                    JSONObject data = jsonObject.getJSONObject("data");
                    if (!data.isEmpty()) {
                        String content = data.getString("content");
                        if (!TextUtils.isEmpty(content)) {
                            // The callback thread isn't assumed to be the UI thread, so the
                            // WebView call is posted to it.
                            runOnUiThread(() -> setAgreementContent(content));
                        }
                    }
                }
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                LogUtils.logWithTag(TAG, "onFailure");
            }
        };

        JSONObject params = new JSONObject();
        params.put("agreementType", agreeType);

        // 添加默认参数;
        JSONObject commonParams = DeviceUtils.getInstance(this.appContext).getCommonParams();
        // Copies every common parameter and sends null or empty values as "", so no key is
        // dropped.
        for (String attr : commonParams.keySet()) {
            String value = commonParams.getString(attr);
            if (StringUtils.isNullOrEmpty(value)) {
                value = "";
            }
            params.put(attr, value);
        }
        commonParams.clear();

        //添加登录凭证
        String authToken = this.appContext.getStoredValue("cn_msxf_app_user_token");
        if (TextUtils.isEmpty(authToken)) {
            authToken = "";
        }
        params.put("token", authToken);

        JSONObject encodedParams = new JSONObject();
        for (String attr : params.keySet()) {
            String value = params.getString(attr);
            if (!TextUtils.isEmpty(value)) {
                // Produces RFC 3986 style encoding from URLEncoder's form encoding: spaces become
                // %20, * becomes %2A and ~ stays literal. For example "a b*~" becomes "a+b*%7E"
                // and then "a%20b%2A~".
                value = URLEncoder.encode(value, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
            } else {
                value = "";
            }
            encodedParams.put(attr, value);
        }

        HttpClient client = new HttpClient();
        // The signature is computed over the encoded parameters before sign itself is added, so it
        // covers every field except its own. Changing any value after this line would make it no
        // longer match.
        encodedParams.put("sign", client.signUrl("https://api.example/agreement/doc", encodedParams));
        client.request("https://api.example/agreement/doc", encodedParams, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree_privacy_policy);

        this.webView = findViewById(R.id.web_view_container);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        super.setSupportActionBar(toolbar);

        // 自定义标图
        Objects.requireNonNull(super.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setBackgroundColor(Color.parseColor("#FFFFFF"));
        toolbar.setNavigationIcon(R.drawable.navigation_back);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // Only an agreeType of "terms" (in any case) shows the terms title and requests user_id.
        // Any other value shows the privacy title and requests user_privacy.
        String agreeType = super.getIntent().getStringExtra("agreeType");
        if (agreeType.equalsIgnoreCase("terms")) {
            toolbarTitle.setText(R.string.privacy_page_terms_title);
            this.agreementType = "user_id";
        } else {
            toolbarTitle.setText(R.string.privacy_page_priv_title);
            this.agreementType = "user_privacy";
        }
        toolbarTitle.setTextColor(Color.parseColor("#000000"));

        // 适配沉浸状态栏
        StatusBarHelper.setStatusBarColor(this, Color.parseColor("#FFFFFF"));
        StatusBarHelper.setLightStatusBar(this, true);

        // 调整内容区域顶部边距
        adjustContentTopMargin();

        // Must run after agreementType is set, because the page load it starts triggers
        // loadAgreement with that field.
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the client first so no further onPageFinished callbacks request agreements,
        // then blanks, stops and destroys the WebView. Nulling the field makes a response that
        // arrives later return early in setAgreementContent.
        if (this.webView != null) {
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            this.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            this.webView.clearHistory();
            this.webView.stopLoading();
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
    }
}
