/*
 * Runs native actions that web pages ask for. A caller posts a Message whose what code picks the
 * action and whose data Bundle (or obj, for payment) carries the arguments. The handler changes
 * the activity's window and status bar, shows toasts and opens the system share sheet. For contact
 * requests it sends the result back to the page through the bridge. No looper is passed, so the
 * handler is bound to the looper of the thread that builds the ActivityHandler; unknown codes are
 * ignored.
 */
package com.dratara.app.xgapp.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.common.ui.statusbar.StatusBarHelper;

import com.alibaba.fastjson.JSON;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.jsbridge.handlers.OtherHandle;
import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.pay.model.PayResult;

import java.util.Map;

public class ActivityHandler {
    /**
     * Log tag for the status bar and share cases.
     */
    private String tag = "HandlerListener";
    private final Context context;
    private final Activity activity;
    private final WebViewJavascriptBridge bridge;

    /**
     * Application context, used only to get the input method service in case 1004.
     */
    AppContext appContext = AppContext.getInstance();

    public ActivityHandler(Context context, Activity activity, WebViewJavascriptBridge bridge){
        this.context = context;
        this.activity = activity;
        this.bridge = bridge;
    }

    /**
     * Returns false, so Handler's own handleMessage also runs after this callback.
     */
    public Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            // getData never returns null; with no Bundle set it yields an empty one, so the cases
            // below read missing keys as null or 0.
            Bundle  data = msg.getData();
            switch(msg.what){
                // msg.obj must be a Map of payment result fields; an object that is not a Map
                // fails the cast with a ClassCastException.
                case 889:
                    // 支付结果
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parse();
                    payResult.verify();
                    String resultString = payResult.getMessage();
                    // A null or empty message falls back to the generic "processing" toast.
                    boolean isEmpty = StringUtils.isEmpty(resultString);
                    UiUtils.showToast(context, isEmpty ? "正在处理中..." : resultString);
                    break;

                case 999:
                    // 状态栏颜色与字体颜色
                    String statusColor = data.getString("statusColor");
                    String fontColor = data.getString("fontColor");
                    LogUtils.logWithTag(tag, "Handler_StatusBar statusColor:" + statusColor + " fontColor: " +fontColor);
                    // An absent or empty statusColor leaves the bar colour unchanged, and the
                    // literal "transparent" is handled before any parsing.
                    if (!StringUtils.isEmpty(statusColor)) {
                        if (statusColor.equals("transparent")) {
                            StatusBarHelper.setTransparent(activity, true);
                        } else {
                            try {
                                // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and
                                // some colour names; anything else throws
                                // IllegalArgumentException.
                                StatusBarHelper.setStatusBarColor(activity, Color.parseColor(statusColor));
                            } catch (IllegalArgumentException e) {     // 页面给的颜色无法解析，状态栏颜色不变
                                e.printStackTrace();
                            }
                        }
                    }
                    // Only the exact string "black" turns light-status-bar mode on; any other
                    // value, or none, turns it off, so every 999 message sets this mode one way or
                    // the other.
                    if (fontColor!= null && fontColor.equals("black")) {
                        StatusBarHelper.setLightStatusBar(activity, true);
                    } else {
                        StatusBarHelper.setLightStatusBar(activity, false);
                    }
                    break;

                case 998:
                    LogUtils.logWithTag(tag, "Handler_ShowShare: " + data);
                    // Share fields are read from the Bundle and the chooser is opened in
                    // cacheShareParams.
                    cacheShareParams(data);
                    break;

                case 1000:
                    // msxfAPI.requestContact：同页面调用 requestContact，联系人交给页面的 requestContact
                    new OtherHandle(activity, handler, bridge).requestContact(null,
                            result -> bridge.callHandler("requestContact", JSON.toJSONString(result)));
                    break;

                case 1001:
                    // 屏幕亮度 0-255
                    int value =  data.getInt("value");
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.screenBrightness = value / 255.0F;
                    // The changed params take effect only once they are passed back through
                    // setAttributes.
                    activity.getWindow().setAttributes(lp);
                    break;
                case 1002:
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 1003:
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 1004:
                    InputMethodManager im = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // peekDecorView returns null if the window has no decor view yet; with no
                    // window token, nothing is hidden.
                    View view = activity.getWindow().peekDecorView();
                    if (view != null) {
                        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    break;
                case 1008:
                    // 显示/隐藏状态栏
                    String status = data.getString("status");
                    LogUtils.logWithTag(tag, "Handler_StatusBar_Display: " + status);
                    // Only "hide" enters full screen. Any other or missing status shows the bar
                    // again, and both paths set the window flag and the decor view's system UI
                    // visibility together.
                    if (status != null && status.equals("hide")) {
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Reads the share fields from the Bundle, caches the resource id and type, then opens the
     * system chooser with a plain-text ACTION_SEND. Any exception is printed and swallowed,
     * including one from a failed startActivity, so the handler keeps running.
     */
    private void cacheShareParams(Bundle data){
        try {
            String shareTitle = data.getString("shareTitle");
            String shareUrl = data.getString("shareUrl");
            String shareDescr = data.getString("shareDescr");
            String sharePic = data.getString("sharePic");
            String shareType = data.getString("shareType");
            String videoDataUrl = data.getString("streamDataUrl");
            String resId = data.getString("resId");
            String resType = data.getString("resType");
            // Both values must be non-empty; otherwise nothing is written and any values cached
            // earlier stay.
            if (!StringUtils.isEmpty(resId) && !StringUtils.isEmpty(resType)){
                CacheDao.getInstance(context).setItem("share_res_id", resId, 100);
                CacheDao.getInstance(context).setItem("share_res_type", resType, 100);
            }
            boolean isVideo = TextUtils.isEmpty(shareType);
            String picUrl = "";
            if (!TextUtils.isEmpty(sharePic)) {
                picUrl = sharePic;
            }
            String platformString = data.getString("platformString");
            // 系统分享面板：标题、描述和链接
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            // Without a description the text is just the URL; with one it is the description, a
            // newline, then the URL, for example "Read this" on one line and the link on the next.
            intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(shareDescr) ? shareUrl : shareDescr + "\n" + shareUrl);
            // The share title also serves as the chooser's heading.
            activity.startActivity(Intent.createChooser(intent, shareTitle));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
