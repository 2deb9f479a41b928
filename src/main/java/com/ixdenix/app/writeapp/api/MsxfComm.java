/*
 * Bridge object whose @JavascriptInterface methods let page JavaScript read app, device, network
 * and stored values, start payments and APK downloads, and ask the native side to do work. Calls
 * arrive on the WebView's bridge thread, so work that must leave that thread is either started on
 * a new Thread or handed to the Handler given at construction, as a Message code or a posted
 * Runnable. Stored values are read through the AppContext singleton, CacheStore or KeyValueStore.
 * Several getters turn missing values into empty strings, so JavaScript never receives null from
 * them.
 */
package com.ixdenix.app.writeapp.api;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixdenix.app.writeapp.AppContext;
import com.ixdenix.app.writeapp.common.DeviceInfo;
import com.ixdenix.app.writeapp.common.FileUtil;
import com.ixdenix.app.writeapp.common.HashUtil;
import com.ixdenix.app.writeapp.common.LogUtil;
import com.ixdenix.app.writeapp.common.PayHelper;
import com.ixdenix.app.writeapp.common.StringUtil;
import com.ixdenix.app.writeapp.common.TimeUtil;
import com.ixdenix.app.writeapp.common.ToastUtil;
import com.ixdenix.app.writeapp.config.WebConfig;
import com.ixdenix.app.writeapp.permission.PermissionHelper;
import com.ixdenix.app.writeapp.storage.local.CacheStore;
import com.ixdenix.app.writeapp.storage.local.KeyValueStore;
import com.ixdenix.app.writeapp.update.ApkDownloader;

public class MsxfComm {
    private final String logTag = "MsxfCommAPI";

    private final Context context;
    private final Handler handler;
    AppContext appContext = AppContext.getInstance();
    public MsxfComm(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Looks up the platform dimension by name; if the name is absent the id is 0 and
     * getDimensionPixelSize throws Resources.NotFoundException.
     */
    private int getNavigationBarHeight() {
        Resources rs = appContext.getResources();
        int rid = rs.getIdentifier("navigation_bar_height", "dimen", "android");
        int value = rs.getDimensionPixelSize(rid);
        return value;
    }

    private int getScreenHeight() {
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    private float getScreenScale() {
        return appContext.getResources().getDisplayMetrics().density;
    }

    private int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Same lookup as getNavigationBarHeight, for the status bar dimension.
     */
    private int getStatusBarHeight() {
        Resources rs = appContext.getResources();
        int rid = rs.getIdentifier("status_bar_height", "dimen", "android");
        int value = rs.getDimensionPixelSize(rid);
        return value;
    }

    /**
     * When offline it shows a toast and returns without starting a payment. Otherwise PayHelper
     * gets this object's context and handler; any exception is only printed, so JavaScript gets no
     * sign of failure.
     */
    @JavascriptInterface
    public void alipay(String paramsString, float totalFee) {
        if(!appContext.isNetworkConnected()){
            ToastUtil.show(context, "网络已掉线，请先连接网络");
            return;
        }
        try {
            PayHelper alipayHelper = new PayHelper(context, handler);
            alipayHelper.alipay(paramsString, totalFee);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored user token, or "" when it is missing or reading it fails; it never
     * returns null.
     */
    @JavascriptInterface
    public String authGetToken() {
        String result = "";
        try {
            result = appContext.getValue("cn_msxf_app_user_token");
            if(TextUtils.isEmpty(result)){
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @JavascriptInterface
    public void debug(String logContent) {
        LogUtil.log(logContent);
    }

    /**
     * Runs the download on a new thread so the bridge call returns at once; ApkDownloader also
     * receives the handler.
     */
    @JavascriptInterface
    public void downApk(final String url) {
        new Thread() {
            @Override
            public void run() {
                ApkDownloader downloadHelper = new ApkDownloader(context, handler);
                downloadHelper.download(url);
            }
        }.start();
    }

    /**
     * Serialises DeviceInfo's app info to a JSON string; returns null if that throws
     * JSONException.
     */
    @JavascriptInterface
    public String getAppInfo() {
        try {
            return DeviceInfo.getInstance(this.context).getAppInfo().toJSONString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public String getAppName() {
        return appContext.getValue("appName");
    }

    @JavascriptInterface
    public String getAppWebProtocolSync() {
        LogUtil.d(logTag, "getAppWebProtocolSync: " + WebConfig.getInstance(context).getWebProtocol());
        return WebConfig.getInstance(context).getWebProtocol();
    }

    @JavascriptInterface
    public String getAppWebRootSync() {
        LogUtil.d(logTag, "getAppWebRootSync: " + WebConfig.getInstance(context).getWebRoot());
        return WebConfig.getInstance(context).getWebRoot();
    }

    @JavascriptInterface
    public int getBatteryLevelSync() {
        return 0;
    }

    @JavascriptInterface
    public String getChannel() {
        return appContext.getValue("appChannelName");
    }

    @JavascriptInterface
    public String getDeviceSystem() {
        return "Android";
    }

    /**
     * Same empty-string rule as authGetToken, for the stored device token.
     */
    @JavascriptInterface
    public String getDeviceTokenSync() {
        String result = "";
        try {

            result = appContext.getValue("cn_msxf_app_device_token");
            if(TextUtils.isEmpty(result)){
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @JavascriptInterface
    public String getNativeTypeSync() {
        return "android";
    }

    @JavascriptInterface
    public String getNetworkType() {
        return appContext.getNetworkType();
    }

    @JavascriptInterface
    public String getPackageName() {
        return appContext.getValue("appPackageName");
    }



    /**
     * Read-once value: a non-empty result is removed from CacheStore right after reading, so a
     * second call no longer finds it; empty results are left in place.
     */
    @JavascriptInterface
    public String getPushWindowDataSync() {
        CacheStore db = CacheStore.getInstance(appContext);
        String key = "event_on_pushwindow_data_key";
        String result = db.get(key);
        LogUtil.d(logTag, "getPushWindowDataSync: " + result);
        if(!StringUtil.isEmpty(result)){
            db.remove(key);
        }
        return result;
    }

    @JavascriptInterface
    public String getUUID() {
        return appContext.getUuid();
    }

    /**
     * The version code is stored as a string and converted with StringUtil.toInt.
     */
    @JavascriptInterface
    public int getVersionCode() {
        int versionCode = StringUtil.toInt(appContext.getValue("appVersionCode"));
        return versionCode;
    }

    @JavascriptInterface
    public String getVersionName() {
        return appContext.getValue("appVersionName");
    }

    /**
     * Answers "yes" or "no" for three rule names, ignoring case: "notify" checks whether
     * notifications are enabled, "album" checks the read-storage permission and "camera" checks
     * the camera permission. For example, "Camera" with the permission granted gives "yes".
     * Unknown names stay "no", and so does a null rule, because its NullPointerException is
     * caught.
     */
    @JavascriptInterface
    public String isDeviceRoleEnableSync(String rule) {
        String value = "no";
        try {
            if (rule.equalsIgnoreCase("notify")) {
                boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                if (enabled) {
                    value = "yes";
                }
            } else if (rule.equalsIgnoreCase("album")) {
                String[] permArray = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                PermissionHelper pm = new PermissionHelper(appContext);
                if (pm.hasPermissions(permArray)) {
                    value = "yes";
                }
            } else if (rule.equalsIgnoreCase("camera")) {
                String[] permArray = new String[]{Manifest.permission.CAMERA};
                PermissionHelper pm = new PermissionHelper(appContext);
                if (pm.hasPermissions(permArray)) {
                    value = "yes";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns the stored keyboard status, or "" when none is stored or reading fails.
     */
    @JavascriptInterface
    public String keyBoardStatus() {
        String result = "";
        try {
            String v = KeyValueStore.getInstance(this.context).get("config_keyboard_status");
            if (TextUtils.isEmpty(v)) {
                result = "";
            } else {
                result = v;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the id from a fixed prefix and the hash of the current time, so calls made at
     * different times get different ids.
     */
    @JavascriptInterface
    public String layerWindowMakeOnResumeEventId() {
        String time = String.valueOf(TimeUtil.currentTime());
        String key = "systemMakeOnResumeEventId_" + HashUtil.hash(time);
        return key;
    }

    @JavascriptInterface
    public String loadImageSrc(String url) {
        String result;
        try {
            String imagePath = FileUtil.getDirPath(appContext, "preloadImages") + HashUtil.hash(url) + ".jpg";
            boolean bl = FileUtil.exists(imagePath);
            if (bl) {
                result = "file://" + imagePath;
            } else {
                result = url;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = url;
        }
        return result;
    }

    @JavascriptInterface
    public String mobileNumber() {
        return appContext.getMobileNumber();
    }

    @JavascriptInterface
    public boolean onLine() {
        return appContext.isNetworkConnected();
    }

    /**
     * Sends an empty message with what 1000 to the handler; what happens next is up to that
     * handler.
     */
    @JavascriptInterface
    public void requestContact(){
        try {
            Message message = new Message();
            message.what = 1000;
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty messages are ignored; others are posted to the handler, so the toast is shown on the
     * handler's thread rather than the bridge thread.
     */
    @JavascriptInterface
    public void showMsg(final String msg){
        if(!StringUtil.isEmpty(msg)){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(context, msg);
                }
            });
        }
    }

    /**
     * Passes a fixed download URL to downApk, which starts its own thread, so the download itself
     * runs on a second new thread.
     */
    @JavascriptInterface
    public void updateApk() {
        new Thread() {
            @Override
            public void run() {
                downApk("https://downloads.example/apk.php?deviceType=android&appType=xsauthor");
            }
        }.start();
    }

    /**
     * Like alipay, it shows a toast and returns when offline. Otherwise the six arguments are
     * stored under lowercase keys, with orderPackage as "package" and orderSign as "sign", and the
     * object is passed to PayHelper.wxpay; exceptions are only printed.
     */
    @JavascriptInterface
    public void weixinpay(String partnerId, String prepayId, String nonceStr, String timestamp, String orderPackage, String orderSign) {
        if(!appContext.isNetworkConnected()){
            ToastUtil.show(context, "网络已掉线，请先连接网络");
            return;
        }

        JSONObject param = new JSONObject();
        try {
            param.put("partnerid", partnerId);
            param.put("prepayid", prepayId);
            param.put("noncestr", nonceStr);
            param.put("timestamp", timestamp);
            param.put("package", orderPackage);
            param.put("sign", orderSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            PayHelper alipayHelper = new PayHelper(context, handler);
            alipayHelper.wxpay(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
