/*
 * Acts as the main JavaScript bridge for the app's WebView pages. Page script calls these
 * annotated methods to read app, device and network details, stored tokens and cache entries, and
 * to start payments, APK downloads, toasts and contact requests. Bridge methods run on a WebView
 * background thread, so work for the hosting screen goes to the supplied handler, either as a
 * posted Runnable or as a Message whose what code the handler's owner interprets. Several yes/no
 * answers are returned as the strings "yes" and "no" rather than as booleans.
 */
package com.dratara.app.xgapp.api;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.DateUtils;
import com.dratara.app.xgapp.common.DeviceUtils;
import com.dratara.app.xgapp.common.FileUtils;
import com.dratara.app.xgapp.common.HashHelper;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.PaymentHelper;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.ui.web.UrlWebViewClient;
import com.dratara.app.xgapp.update2.ApkUpdater;
import com.dratara.app.xgapp.permission.PermissionChecker;
import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.storage.DataStoreDao;
import com.dratara.app.xgapp.update.AppCoreManager;

public class MsxfComm {
    private final String logTag = "MsxfCommAPI";

    private final Context context;
    private final Handler handler;
    AppContext appContext;

    public MsxfComm(Context context, Handler handler) {
        this.appContext = AppContext.getInstance();
        this.context = context;
        this.handler = handler;
    }

    /**
     * 获取底部导航栏高度
     */
    private int getNavigationBarHeight() {
        Resources resources = appContext.getResources();
        // Looks the dimension up by name in the system android package. getIdentifier returns 0
        // when the platform defines no such name, and getDimensionPixelSize then throws
        // Resources.NotFoundException.
        return resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
    }

    /**
     * 获取屏幕高度
     */
    private int getScreenHeight() {
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 获取屏幕的缩放比例.
     */
    private float getScreenScale() {
        return appContext.getResources().getDisplayMetrics().density;
    }

    /**
     * 获取屏幕宽度
     */
    private int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 获取当前状态栏的高度
     */
    private int getStatusBarHeight() {
        Resources resources = appContext.getResources();
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    }

    /**
     * 支付宝支付
     */
    @JavascriptInterface
    public void alipay(String payLog, float fee) {
        // The offline check comes before any payment helper is created; when offline, only a toast
        // is shown.
        if (!appContext.isNetworkConnected()) {
            UiUtils.showToast(this.context, "网络已掉线，请先连接网络");
            return;
        }

        // 发起支付请求
        try {
            // Any exception from creating or starting the payment is printed and swallowed, so
            // script gets no failure signal from this call.
            PaymentHelper helper = new PaymentHelper(this.context, this.handler);
            helper.payWithAlipay(payLog, fee);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户鉴权令牌
     */
    @JavascriptInterface
    public String authGetToken() {
        // Starting from "" means that an empty stored token and an exception while reading both
        // return "".
        String token = "";
        try {
            token = appContext.getStoredValue("cn_msxf_app_user_token");
            if (TextUtils.isEmpty(token)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return token;
    }

    /**
     * 调试输出
     */
    @JavascriptInterface
    public void debug(String msg) {
        LogUtils.logMessage(msg);
    }

    /**
     * 下载apk
     */
    @JavascriptInterface
    public void downApk(String url) {
        // Downloads only URLs accepted by UrlWebViewClient.isAppUrl and returns silently for any
        // other. The update runs on a new thread so the bridge call returns at once.
        if (!UrlWebViewClient.isAppUrl(url)) {  // 只下载应用自己服务器上的安装包
            return;
        }
        new Thread() {
            @Override
            public void run() {
                ApkUpdater apkUpdater = new ApkUpdater(context, handler);
                apkUpdater.startUpdate(url);
            }
        }.start();
    }

    /**
     * 获取App信息
     */
    @JavascriptInterface
    public String getAppInfo() {
        // Stays null if building or serialising the device info throws JSONException, so script
        // then receives null.
        String deviceInfo = null;

        try {
            JSONObject jsonObject = DeviceUtils.getInstance(this.context).getDeviceInfoJson();
            deviceInfo = jsonObject.toJSONString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }

    /**
     * 获取App名字
     */
    @JavascriptInterface
    public String getAppName() {
        return appContext.getStoredValue("appName");
    }

    /**
     * 同步返回当前 App 所使用的协议
     */
    @JavascriptInterface
    public String getAppWebProtocolSync() {
        LogUtils.logWithTag(this.logTag, "getAppWebProtocolSync: " + AppCoreManager.getInstance(this.context).getWebProtocol());
        return AppCoreManager.getInstance(this.context).getWebProtocol();
    }

    /**
     * 同步返回当前 App 使用的最新的 Web 根路径
     */
    @JavascriptInterface
    public String getAppWebRootSync() {
        LogUtils.logWithTag(this.logTag, "getAppWebRootSync: " + AppCoreManager.getInstance(this.context).getWebRootUrl());
        return AppCoreManager.getInstance(this.context).getWebRootUrl();
    }

    /**
     * 手机电池电量，固定返回0
     */
    @JavascriptInterface
    public int getBatteryLevelSync() {
        // Always 0, whatever the real battery state.
        return 0x00;
    }

    /**
     * 获取渠道号
     */
    @JavascriptInterface
    public String getChannel() {
        return appContext.getStoredValue("appChannelName");
    }

    /**
     * 获取设备系统
     */
    @JavascriptInterface
    public String getDeviceSystem() {
        return "Android";
    }

    /**
     * 同步返回与设备相关的唯一标识
     * 设备Id
     */
    @JavascriptInterface
    public String getDeviceTokenSync() {
        // Follows the same pattern as authGetToken: an empty or failed read gives "", and the
        // value is logged before it is returned.
        String token = "";
        try {
            token = appContext.getStoredValue("cn_msxf_app_device_token");
            if (TextUtils.isEmpty(token)) {
                token = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtils.logWithTag(this.logTag, "getDeviceTokenSync: " + token);
        return token;
    }

    /**
     * 同步获取应用的主要版本类型（android、ios）
     */
    @JavascriptInterface
    public String getNativeTypeSync() {
        return "android";
    }

    /**
     * 获取联网方式
     */
    @JavascriptInterface
    public String getNetworkType() {
        return appContext.getNetworkType();
    }

    /**
     * 获取apk包名
     */
    @JavascriptInterface
    public String getPackageName() {
        return appContext.getStoredValue("appPackageName");
    }

    /**
     * 获取通知窗数据
     */
    @JavascriptInterface
    public String getPushWindowDataSync() {
        CacheDao cacheDatabase = CacheDao.getInstance(this.appContext);
        // Read-once: a non-empty value is deleted after it is read, so the next call no longer
        // sees it until it is stored again. An empty value is left in place.
        String pushData = cacheDatabase.getItem("event_on_pushwindow_data_key");
        LogUtils.logWithTag(this.logTag, "getPushWindowDataSync: " + pushData);
        if (!StringUtils.isNullOrEmpty(pushData)) {
            cacheDatabase.removeItem("event_on_pushwindow_data_key");
        }
        return pushData;
    }

    /**
     * 获取设备唯一识别码
     */
    @JavascriptInterface
    public String getUUID() {
        return appContext.getDeviceUuid();
    }

    /**
     * 获取版本号；
     */
    @JavascriptInterface
    public int getVersionCode() {
        return StringUtils.toInt(appContext.getStoredValue("appVersionCode"));
    }

    /**
     * 获取版本名称；
     */
    @JavascriptInterface
    public String getVersionName() {
        return appContext.getStoredValue("appVersionName");
    }

    /**
     * 同步返回设备角色是否可用
     */
    @JavascriptInterface
    public String isDeviceRoleEnableSync(String roleName) {
        // Recognised role names, compared without case, are notify (notifications enabled), album
        // (READ_EXTERNAL_STORAGE granted) and camera (CAMERA granted). Any other name, or an
        // exception, gives "no".
        String isEnable = "no";
        try {
            if (roleName.equalsIgnoreCase("notify")) {
                if (NotificationManagerCompat.from(this.context).areNotificationsEnabled()) {
                    isEnable = "yes";
                }
            } else if (roleName.equalsIgnoreCase("album")) {
                String[] permissions = new String[1];
                permissions[0] = "android.permission.READ_EXTERNAL_STORAGE";
                PermissionChecker checker = new PermissionChecker(appContext);
                if (checker.hasPermissions(permissions)) {
                    isEnable = "yes";
                }
            } else if (roleName.equalsIgnoreCase("camera")) {
                String[] permissions = new String[1];
                permissions[0] = "android.permission.CAMERA";
                PermissionChecker checker = new PermissionChecker(appContext);
                if (checker.hasPermissions(permissions)) {
                    isEnable = "yes";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isEnable;
    }

    /**
     * 同步判断 nativeType 类型是否对应当前的系统版本。例如: 检测当前系统是否为 android
     */
    @JavascriptInterface
    public String isNativeTypeSync(String queryType) {
        String isEqual = "no";
        // Only "android", in any case, gives "yes".
        if (queryType.equalsIgnoreCase("android")) {
            isEqual = "yes";
        }
        return isEqual;
    }

    /**
     * 判断三方登录是否可用
     */
    @JavascriptInterface
    public String isThirdLoginEnableSync(String thirdName) {
        String isAllow = "no";
        // Of the listed names only google gives "yes"; unknown names also fall through to "no".
        if (thirdName.equalsIgnoreCase("qq")) {
            isAllow = "no";
        } else if (thirdName.equalsIgnoreCase("weixin")) {
            isAllow = "no";
        } else if (thirdName.equalsIgnoreCase("weibo")) {
            isAllow = "no";
        } else if (thirdName.equalsIgnoreCase("google")) {
            isAllow = "yes";
        }

        LogUtils.logWithTag(this.logTag, "thirdName: " + thirdName + " isAllow: " + isAllow);
        return isAllow;
    }

    /**
     * 键盘状态
     */
    @JavascriptInterface
    public String keyBoardStatus() {
        String keyBoardStatus = "";
        try {
            // Reads the persistent store, not the cache. An empty or failed read returns "".
            keyBoardStatus = DataStoreDao.getInstance(this.context).getItem("config_keyboard_status");
            if (TextUtils.isEmpty(keyBoardStatus)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyBoardStatus;
    }

    /**
     * 生成页面恢复事件标识
     */
    @JavascriptInterface
    public String layerWindowMakeOnResumeEventId() {
        // Hashes the current time in whole seconds, so two calls within the same second return the
        // same id.
        String eventId = "systemMakeOnResumeEventId_" + HashHelper.hash(String.valueOf(DateUtils.currentTimeSeconds()));
        return eventId;
    }

    /**
     * 本地图片
     */
    @JavascriptInterface
    public String loadImageSrc(String imageSrc) {
        String localSrc = imageSrc;

        try {
            String cacheDir = FileUtils.getCacheSubDir(this.appContext, "preloadImages");
            String fileName = HashHelper.hash(imageSrc) + ".jpg";
            String filePath = cacheDir + fileName;
            if (FileUtils.fileExists(filePath)) {
                localSrc = "file://" + filePath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return localSrc;
    }

    /**
     * 手机号码
     */
    @JavascriptInterface
    public String mobileNumber() {
        return appContext.getPhoneNumber();
    }

    /**
     * 检查在线状态
     */
    @JavascriptInterface
    public boolean onLine() {
        return appContext.isNetworkConnected();
    }

    /**
     * 手机联系人
     */
    @JavascriptInterface
    public void requestContact() {
        try {
            // Sends only the what code 1000 with no data; the handler's owner decides what
            // follows.
            Message message = new Message();
            message.what = 1000;
            this.handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示提示消息
     */
    @JavascriptInterface
    public void showMsg(String toastMsg) {
        if (!StringUtils.isNullOrEmpty(toastMsg)) {
            // Posts the toast to the handler so it shows on the handler's thread. Null or empty
            // messages are ignored.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showToast(context, toastMsg);
                }
            });
        }
    }

    /**
     * 下载安卓更新包
     */
    @JavascriptInterface
    public void updateApk() {
        // Runs downApk on a new thread. downApk checks the fixed URL with isAppUrl and then starts
        // another thread for the update itself.
        new Thread() {
            @Override
            public void run() {
                downApk("https://res.example/apk.php?deviceType=android&appType=sample");
            }
        }.start();
    }

    /**
     * 发起微信支付请求
     */
    @JavascriptInterface
    public void weixinpay(String partnerid, String prepayid, String noncestr, String timestamp, String packageValue, String sign) {
        if (!appContext.isNetworkConnected()) {
            UiUtils.showToast(this.context, "网络已掉线，请先连接网络");
            return;
        }

        // 封装请求参数
        JSONObject payParams = new JSONObject();
        // packageValue is stored under the key package, a word Java can't use as a parameter name.
        try {
            payParams.put("partnerid", partnerid);
            payParams.put("prepayid", prepayid);
            payParams.put("noncestr", noncestr);
            payParams.put("timestamp", timestamp);
            payParams.put("package", packageValue);
            payParams.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 发起支付请求
        try {
            // As in alipay, failures are printed and swallowed.
            PaymentHelper helper = new PaymentHelper(this.context, this.handler);
            helper.payWithWechat(payParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
