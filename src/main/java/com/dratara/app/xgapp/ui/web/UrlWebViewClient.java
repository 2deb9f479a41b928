/*
 * Decides, for each navigation in a WebView, whether the app handles it or the WebView loads it.
 * URLs starting with wvjbscheme drive the JavaScript bridge. Web and file URLs are loaded in the
 * same WebView or handed to an external viewer, depending on openMode and isAppUrl. Other schemes
 * go to an installed app when one resolves. Both shouldOverrideUrlLoading overloads funnel into
 * handleUrlLoading, and onPageFinished sets the shared FileChooserState.pageFinished flag.
 */
package com.dratara.app.xgapp.ui.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 拦截自定义跳转, WebViewJavascriptBridge 回调注入
 */
public class UrlWebViewClient extends WebViewClient {
    private final String tag = "MyWebViewClient";

    private final Context context;
    private final WebViewJavascriptBridge bridge;
    private final Activity activity;
    /**
     * Stays "default" unless the four-argument constructor sets it. "browser" sends every web URL
     * out, "native" keeps every one in this WebView, and any other value decides per URL with
     * isAppUrl.
     */
    private String openMode = "default";

    public UrlWebViewClient(Context context, Activity activity, WebViewJavascriptBridge bridge) {
        this.context = context;
        this.activity = activity;
        this.bridge = bridge;
    }

    public UrlWebViewClient(Context context, Activity activity, WebViewJavascriptBridge bridge, String openMode) {
        this.context = context;
        this.activity = activity;
        this.bridge = bridge;
        this.openMode = openMode;
    }

    /**
     * Returns true when the app took the URL, so the WebView does not load it itself; it returns
     * false only for a URL outside the bridge and web schemes that has no host, no scheme or no
     * matching app.
     */
    private boolean handleUrlLoading(WebView view, String url) {
        boolean isHandled = false;
        if (url.startsWith("wvjbscheme")) {        //WVJB Native Dispatch
            // The marker only has to appear somewhere after the start of the URL; any other bridge
            // URL is logged and still treated as handled.
            if (url.indexOf("__bridge_loaded__") > 0) {
                bridge.injectJavascriptFile();
                isHandled = true;
            } else if (url.indexOf("__wvjb_queue_message__") > 0) {
                bridge.flushMessageQueue();
                isHandled = true;
            } else {
                LogUtils.logWithTag(tag, "UnkownMessage:" + url);
                isHandled = true;
            }
        } else if (url.startsWith("http") || url.startsWith("https") || url.startsWith("file")) {
            isHandled = true;       // 交给浏览器或由本WebView打开，都不再由WebView自己加载
            Intent intent;
            if (openMode.equals("browser")){
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } else if (openMode.equals("native") || isAppUrl(url)) {        // 在当前WebView中打开
                // Loading the URL here while reporting it as handled keeps the navigation in this
                // WebView.
                view.loadUrl(url);
                isHandled = true;
            } else {
                // Any other web URL opens in whatever app takes ACTION_VIEW for it.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
        } else {
            // 其他scheme交给能处理的应用
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            // Both a host and a scheme are required; an opaque URL such as mailto:x has no host
            // and is left to the WebView.
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(scheme)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Resolution is checked first; when no app matches, the URL stays unhandled.
                if (canResolveIntent(intent)) {
                    activity.startActivity(intent);
                    isHandled = true;
                }
            }
        }

        return isHandled;
    }

    /**
     * 是否应用自己的地址: 网址的二级域名是 hlread / xsread / dratara, 或在代码中服务器所用的保留域 .example 下;
     * 本地文件看路径中是否有这些名字
     */
    public static boolean isAppUrl(String url) {
        List<String> names = Arrays.asList("hlread", "xsread", "dratara");
        if (url == null) {
            return false;
        } else if (url.startsWith("file")) {
            for (String name : names) {
                if (url.contains(name)) {
                    return true;
                }
            }
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // The host is lowercased and split on dots. The labels m, dratara, com match through the
        // second-to-last label, and api, example match through the last label; a single-label host
        // never matches.
        String[] labels = host.toLowerCase(Locale.ROOT).split("\\.");
        return labels.length > 1 && (names.contains(labels[labels.length - 2]) || labels[labels.length - 1].equals("example"));
    }

    private boolean canResolveIntent(Intent intent) {
        boolean result;
        try {
            PackageManager packageManager = AppContext.getInstance().getPackageManager();
            // MATCH_DEFAULT_ONLY counts only activities that accept implicit starts, which is how
            // startActivity resolves this intent.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            result = list.size() > 0;
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Set to true once any page finishes; nothing in this class resets it.
        FileChooserState.pageFinished = true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        int errorCode = error.getErrorCode();
        String description = String.valueOf(error.getDescription());
        String requestUrl = request.getUrl().toString();
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * The overload WebView calls on API 24 and later; both overloads route into handleUrlLoading,
     * so older and newer WebViews behave the same.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        return handleUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrlLoading(view, url);
    }
}
