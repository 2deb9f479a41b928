/*
 * Android Application subclass that records itself as a process-wide static instance when created
 * and installs a default uncaught-exception handler, then offers device and app helpers. It reads
 * the active connection from ConnectivityManager to classify it or report whether it is up, looks
 * up this or another package through PackageManager, reads the line number only when a phone
 * permission is granted, starts matching launcher activities, builds a numeric id from
 * build-property lengths, and passes key-value reads and writes to PropertyStore. getInstance()
 * returns null until onCreate has run.
 */
package com.dratara.app.xgapp;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.dratara.app.xgapp.common.LogUtils;

import java.util.List;

public class AppContext extends Application {
    /**
     * Set only in onCreate, so any static access before the system creates the Application sees
     * null.
     */
    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Returns false for a null or empty name without calling PackageManager; otherwise true
     * exactly when getApplicationInfo finds the package and false when it throws
     * NameNotFoundException.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        boolean installed;
        if (packageName != null && !"".equals(packageName)) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
        } else {
            installed = false;
        }
        return installed;
    }

    /**
     * 获取连接的网络类型
     * NetworkType : 5g/4g/3g/2g/none/unknown/wifi
     * Note : 只能获取当前的网络类型
     */
    public String getNetworkType() {
        // Stays "none" when there is no active network or it is not fully connected, and for
        // connected types other than Wi-Fi or mobile, such as ethernet.
        String networkType = "none";
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if ((networkInfo != null) && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = "wifi";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                final String subTypeName = networkInfo.getSubtypeName();
                LogUtils.logWithTag("AppContext", "Network getSubtypeName : " + subTypeName);
                final int networkTypeId = networkInfo.getSubtype();
                // Maps the numeric mobile subtype to a generation, for example NETWORK_TYPE_LTE
                // gives "4g" and HSPA gives "3g"; only unlisted subtypes fall through to the name
                // check below.
                switch (networkTypeId) {
                    case TelephonyManager.NETWORK_TYPE_NR:
                        networkType = "5g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = "3g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        networkType = "2g";
                        break;
                    default:
                        // Unlisted subtypes are still reported as "3g" when the carrier's subtype
                        // name, compared without case, is one of these three 3G standards; any
                        // other name gives "unknown".
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA") ||
                                subTypeName.equalsIgnoreCase("WCDMA") ||
                                subTypeName.equalsIgnoreCase("CDMA2000")) {
                            networkType = "3g";
                        } else {
                            networkType = "unknown";
                        }
                        break;
                }
                LogUtils.logWithTag("AppContext", "Network getSubtype : " + Integer.valueOf(networkTypeId).toString());
            }
        }

        LogUtils.logWithTag("AppContext", "Network Type : " + networkType);
        return networkType;
    }

    /**
     * Never returns null: if the lookup fails, the caller gets an empty PackageInfo whose fields
     * hold their default values, so versionName can be null.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            PackageManager pm = this.getPackageManager();
            pi = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        if (pi == null) {
            pi = new PackageInfo();
        }
        return pi;
    }

    public String getStoredValue(String key) {
        return PropertyStore.getInstance(this).getValue(key);
    }

    /**
     * Unlike getNetworkType, this also counts a network that is still connecting, so during
     * connection it can return true while getNetworkType returns "none".
     */
    public boolean isNetworkConnected() {
        //获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnect = false;
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            isConnect = true;
        }
        LogUtils.logWithTag("AppContext", "isNetworkConnected isConnect:" + isConnect);
        return isConnect;
    }

    @SuppressLint("HardwareIds")
    public String getPhoneNumber() {
        String number;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            // Any one of these permissions is enough to read the line number
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_NUMBERS") != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                // Returning before getLine1Number avoids a SecurityException when no permission is
                // granted; the caller gets "" in that case, the same value as after any exception.
                return "";
            }
            number = telephonyManager.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
            number = "";
        }
        return number;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        android.content.pm.ApplicationInfo ai = null;
        try {
            ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Same rule as getPackageInfo(): an empty ApplicationInfo instead of null.
        if (ai == null) {
            ai = new ApplicationInfo();
        }
        return ai;
    }

    /**
     * Launches every launcher activity whose package name contains packageNamePart, not just the first
     * match. An empty packageNamePart matches all of them.
     */
    public void launchActivityMatching(Context context, String packageNamePart) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = context.getApplicationContext().getPackageManager();

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
        // Sorting by display label makes the matching activities start in label order rather than
        // the order PackageManager returned.
        resolveInfos.sort(new ResolveInfo.DisplayNameComparator(packageManager));

        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;
            if (pkgName.contains(packageNamePart)) {
                final ComponentName componentName = new ComponentName(pkgName, className);
                Intent intent = new Intent();
                intent.setComponent(componentName);
                // The activity is started from the Application rather than the passed context, and
                // starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    public void saveValue(String key, String value) {
        PropertyStore.getInstance(this).setValue(key, value);
    }

    /**
     * Always 15 characters when it succeeds: the fixed "10", then two digits per line for six
     * lines, then one digit for Build.USER.
     */
    public String getDeviceUuid() {
        String deviceId;
        try {
            deviceId = "10";
            // Each digit is a property's length modulo 10, for example a 7-character BOARD and a
            // 6-character BRAND append "76". The leading "" makes the + join the two digits as
            // text; without it they would be added as numbers and append 13.
            deviceId += "" + Build.BOARD.length() % 10 +  Build.BRAND.length() % 10;
            deviceId += "" + Build.HARDWARE.length() % 10 +  Build.DEVICE.length() % 10;
            deviceId += "" + Build.DISPLAY.length() % 10 +  Build.HOST.length() % 10;
            deviceId += "" + Build.ID.length() % 10 +  Build.MANUFACTURER.length() % 10;
            deviceId += "" + Build.MODEL.length() % 10 +  Build.PRODUCT.length() % 10;
            deviceId += "" + Build.TAGS.length() % 10 +  Build.TYPE.length() % 10;
            deviceId += Build.USER.length() % 10 ;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading the build properties yields an empty id instead of a
            // partial one.
            deviceId = "";
        }

        return deviceId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any code calls getInstance(), which only returns this value.
        instance = this;
        // Replaces the default handler for every thread that has no handler of its own with the
        // one AppException supplies.
        Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
    }
}
