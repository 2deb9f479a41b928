/*
 * Builds JSON parameter objects from values held by AppContext, android.os.Build constants and the
 * display metrics of the context it is given. getCommonParams produces the shared app and device
 * fields. getDeviceInfoJson adds screen metrics to a fresh copy of those fields, and the two
 * getters each read a single metric directly.
 */
package com.dratara.app.xgapp.common;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;

/**
 * App and device fields for requests and pages, read from the values AppStart stores and from the
 * device.
 */
public class DeviceUtils {
    private final Context context;

    private DeviceUtils(Context context) {
        this.context = context;
    }

    /**
     * Each call wraps the given context in a new instance, so the metrics always come from that
     * context's resources.
     */
    public static DeviceUtils getInstance(Context context) {
        return new DeviceUtils(context);
    }

    /**
     * A new object on every call: callers copy the fields and then clear it.
     */
    public JSONObject getCommonParams() {
        AppContext appContext = AppContext.getInstance();
        JSONObject params = new JSONObject();
        params.put("appName", appContext.getStoredValue("appName"));
        params.put("appVersionCode", appContext.getStoredValue("appVersionCode"));
        params.put("appVersionName", appContext.getStoredValue("appVersionName"));
        params.put("appPackageName", appContext.getStoredValue("appPackageName"));
        params.put("appChannelName", appContext.getStoredValue("appChannelName"));
        // A fixed value; the brand, model and OS fields below come from android.os.Build.
        params.put("deviceType", "android");
        params.put("deviceUUID", appContext.getDeviceUuid());
        params.put("deviceBrand", Build.BRAND);
        params.put("deviceModel", Build.MODEL);
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("networkType", appContext.getNetworkType());
        return params;
    }

    /**
     * The common fields plus the screen size, for the page's getAppInfo.
     */
    public JSONObject getDeviceInfoJson() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Starts from a newly built common-params object, so adding the screen fields never
        // touches another caller's copy.
        JSONObject info = getCommonParams();
        info.put("screenWidth", dm.widthPixels);
        info.put("screenHeight", dm.heightPixels);
        // Density is the scale factor, such as 2.0 or 3.0, not a dpi value; widthPixels and
        // heightPixels follow the current orientation.
        info.put("screenDensity", dm.density);
        return info;
    }

    /**
     * In px.
     */
    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public float getScreenDensity() {
        return context.getResources().getDisplayMetrics().density;
    }
}
