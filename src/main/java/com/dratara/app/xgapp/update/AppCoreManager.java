/*
 * Keeps a downloadable bundle of web content up to date on disk and tells callers where to load it
 * from. checkVersionUpdate asks the server for the latest bundle details, while updateAppHtml
 * takes those details from the caller. Both build a download URL and call downloadAppHtml, which
 * fetches the zip on a background thread, checks its MD5 against the expected hash and unzips it
 * into webroot/<version>. After that it records the version in AppVersionDataManager, raises the
 * stored current version and deletes older webroot folders. getWebRootUrl and getWebProtocol then
 * serve the current version's folder, and fall back to an empty URL with "http" when no newer
 * unpacked bundle exists.
 */
package com.dratara.app.xgapp.update;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.api.HttpClient;
import com.dratara.app.xgapp.api.ResponseCallback;
import com.dratara.app.xgapp.common.DateUtils;
import com.dratara.app.xgapp.common.DeviceUtils;
import com.dratara.app.xgapp.common.FileUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.common.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AppCoreManager {
    /**
     * A single instance holds the first Context passed to getInstance for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppCoreManager instance;
    private final AppContext appContext;
    private final Context context;

    private final String tag = "AppCoreManager";
    /**
     * Set just before each download starts: false for the background server check, true for a
     * caller-triggered update. The worker thread reads it only when it finishes, so a later call
     * can change what a running download reports.
     */
    private boolean notifyResult;

    private AppCoreManager(Context context) {
        appContext = AppContext.getInstance();
        this.context = context;
    }

    public static AppCoreManager getInstance(Context context) {
        if(instance == null) {
            instance = new AppCoreManager(context);
        }
        return instance;
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory. Exceptions are printed and swallowed; one inside the loop stops that
     * directory's loop and skips its own delete.
     */
    private void deleteRecursively(File file) {
        try {
            SecurityManager checker = new SecurityManager();
            checker.checkDelete(file.toString());
            if (file.isDirectory()) {
                String[] fileList = file.list();
                try {
                    if (null != fileList) {
                        for (String childName : fileList) {
                            File child = new File(file.toString() + "/" + childName);
                            if (child.isDirectory()) {
                                deleteRecursively(child);
                            } else {
                                child.delete();
                            }
                        }
                    }
                    file.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if(file.isFile()){
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses at most the ten newest rows below the given version, so a single call may leave further
     * old folders behind.
     */
    private void cleanOldVersions(int version) {
        try {
            JSONArray versions = AppVersionDataManager.getInstance(context).getOldVersions(version);
            if (versions != null) {
                for (int i = 0; i < versions.size(); i++) {
                    int appHtmlVersion = versions.getInteger(i);
                    // This repeats the query's filter as a guard on each value, so version 0 or
                    // negative values never build a path.
                    if (appHtmlVersion > 0 && appHtmlVersion < version) {
                        String webrootDirString = context.getDir("appHTML", Context.MODE_PRIVATE) + File.separator + "webroot" + File.separator + appHtmlVersion;
                        File webrootDir = new File(webrootDirString);
                        // A row is deleted only while its folder still exists, so a row whose
                        // folder is already gone stays in the table.
                        if (webrootDir.exists()) {
                            deleteRecursively(webrootDir);
                            AppVersionDataManager.getInstance(context).deleteVersion(appHtmlVersion);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preconditions: downUrl is non-empty and starts with "http". version names both the zip file
     * and the target folder, and hash is the expected MD5 hex string, compared case-insensitively.
     * Folders are created on the calling thread, but the download and every later step run on a
     * new thread, so this returns before the update finishes.
     */
    private void downloadAppHtml(final String downUrl, final String version, final String hash) {
        if(StringUtils.isEmpty(downUrl)) {
            showToast("下载URL为空，不可下载");
            return;
        }
        if(!downUrl.substring(0, 4).equals("http")) {
            showToast("下载URL格式错误");
            return;
        }
        File appHTML = context.getDir("appHTML", Context.MODE_PRIVATE); //在data/data目录下创建的以appHTML为档名的档案夹，以绝对路径获取这个档案夹的抽象档案
        if(!appHTML.exists()){   //如果档案夹不存在，建立它
            appHTML.mkdirs();
        }
        String zipDirString = appHTML + File.separator + "zip";
        final File zipDir = new File(zipDirString);
        if(!zipDir.exists()){   //如果档案夹不存在，建立它
            zipDir.mkdirs();
        }
        String webrootDirString = appHTML + File.separator + "webroot";
        File webrootDir = new File(webrootDirString);
        if(!webrootDir.exists()){   //如果档案夹不存在，建立它
            webrootDir.mkdirs();
        }
        // Example: version "10120" unpacks into appHTML/webroot/10120, and the zip is saved as
        // appHTML/zip/10120.zip.
        final String zipTargetDirString = webrootDirString + File.separator + version;
        // Offline, this returns silently, with no toast even when notifyResult is true, after the
        // folders have already been created.
        if(!appContext.isNetworkConnected()) {
            return;
        }
        LogUtils.logWithTag(tag, "downNewAppHtmlVersion zipTargetDirString: " + zipTargetDirString);
        new Thread() {
            @Override
            public void run() {
                try {
                    String fileName = version + ".zip";
                    File file = new File(zipDir, fileName);
                    // An earlier zip of the same version is removed first, including a partial one
                    // left by a failed download.
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    URL url = new URL(downUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // Copies the body in 1 KB chunks until read returns -1 at the end of the
                    // stream.
                    while ((len = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    bis.close();
                    is.close();
                    conn.disconnect();
                    // 对文件进行Hash 校验，决定文件是否解压到位置路径
                    String fileMd5 = FileUtils.md5(file);
                    // An empty MD5 result counts as a mismatch, so the zip is deleted and nothing
                    // is unpacked.
                    if(!StringUtils.isEmpty(fileMd5) && fileMd5.equalsIgnoreCase(hash)) {
                        // 箬可按Hash 值校验成功，解压文件到位置路径
                        boolean zipStatus = ZipUtil.unzip(file, zipTargetDirString);
                        LogUtils.logWithTag(tag, "downNewAppHtmlVersion zipStatus: " + zipStatus);
                        if(zipStatus) {
                            // The order matters: the version row is recorded, the stored current
                            // version is raised, and only then are older ones cleaned. On success
                            // the zip stays in the zip folder until the same version is downloaded
                            // again.
                            int versionCode = StringUtils.toInt(version);
                            AppVersionDataManager.getInstance(context).insertVersion(versionCode);
                            setCurrentVersion(versionCode);
                            LogUtils.logWithTag(tag, "downNewAppHtmlVersion 内核更新成功");
                            if(notifyResult) {
                                showToast("内核更新成功");
                            }
                            // The new version is the upper bound, so the folder just unpacked and
                            // any higher ones are kept.
                            cleanOldVersions(versionCode);
                        } else {
                            LogUtils.logWithTag(tag, "downNewAppHtmlVersion 压缩包解压失败");
                            if(notifyResult) {
                                showToast("压缩包解压失败");
                            }
                        }
                    } else {
                        LogUtils.logWithTag(tag, "downNewAppHtmlVersion 文件Hash效验不一至");
                        file.delete();
                        if(notifyResult) {
                            showToast("文件Hash效验不一至");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtils.logWithTag(tag, "downNewAppHtmlVersion 文件下载失败");
                    if(notifyResult) {
                        showToast("文件下载失败");
                    }
                }
            }
        }.start();
    }

    private void showToast(String msg) {
        UiUtils.showToast(context, msg);
    }

    /**
     * Builds the request from the stored user token plus the device's common parameters,
     * URL-encodes every value, signs the set and posts it. The reply is handled in the callback. A
     * download starts only when errCode is 0, support_native_version is present and not above the
     * stored appVersionCode, and app_zip_version is higher than getCurrentVersion. Exceptions
     * raised while building the request are printed and swallowed.
     */
    public void checkVersionUpdate() {
        try {
            JSONObject params = new JSONObject();
            String userToken = appContext.getStoredValue("cn_msxf_app_user_token");
            // A missing token is sent as an empty string, so the key is always part of the signed
            // parameters.
            params.put("token", StringUtils.isEmpty(userToken) ? "" : userToken);
            JSONObject commonParams = DeviceUtils.getInstance(context).getCommonParams();
            for(String key : commonParams.keySet()){
                String val = commonParams.getString(key);
                if(StringUtils.isEmpty(val)) {
                    val = "";
                }
                params.put(key, val);
            }
            commonParams.clear();
            // 编码参数
            JSONObject urlEncodeParams = new JSONObject();
            for(String key : params.keySet()){
                String val = params.getString(key);
                if(!StringUtils.isEmpty(val)) {
                    // Form encoding is changed to percent-encoding: "*" becomes "%2A", the "+" for
                    // a space becomes "%20", and "%7E" goes back to "~". Example: "a b*~" encodes
                    // to "a+b*%7E" and ends as "a%20b%2A~".
                    val = URLEncoder.encode(val, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
                } else {
                    val = "";
                }
                urlEncodeParams.put(key, val);
            }
            HttpClient httpClient = new HttpClient();
            // The signature is computed over the already encoded values before "sign" itself is
            // added, so it does not cover itself.
            urlEncodeParams.put("sign", httpClient.signUrl("https://appapi.example/release/checkVersionInfo", urlEncodeParams));
            httpClient.doPost("https://appapi.example/release/checkVersionInfo", urlEncodeParams, new ResponseCallback() {
                @Override
                public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                    LogUtils.logWithTag(tag, "appHtmlVersionUpdate onResultSuccess: " + result);
                    // A non-zero errCode shows the server's errMsg as a toast, even though this
                    // check otherwise runs silently.
                    if(result.getIntValue("errCode") != 0) {
                        String errMsg = result.getString("errMsg");
                        showToast(errMsg);
                    } else {
                        JSONObject data = result.getJSONObject("data");
                        if(data != null && !data.isEmpty()) {
                            String supportNativeVersion = data.getString("support_native_version");
                            if(StringUtils.isEmpty(supportNativeVersion)) {
                                return;
                            }
                            int appVersion = StringUtils.toInt(appContext.getStoredValue("appVersionCode"));
                            LogUtils.logWithTag(tag, "appVersion: " + appVersion + " supportNativeVersion: " + supportNativeVersion);
                            // Example: a stored appVersionCode of "120" with
                            // support_native_version "118" passes, while "125" ends the check
                            // without any message.
                            if(appVersion >= StringUtils.toInt(supportNativeVersion)) {
                                String appZipName = data.getString("app_zip_name");
                                String appZipHash = data.getString("app_zip_hash");
                                String appZipVersion = data.getString("app_zip_version");
                                String appZipDownDir = data.getString("app_zip_down_dir");
                                String downloadDomain = data.getString("app_zip_down_domain");
                                if(StringUtils.isEmpty(downloadDomain)) {
                                    // Without a domain a built-in base is used. app_zip_down_dir
                                    // is appended exactly as given, so it must carry its own
                                    // trailing slash: domain D, dir "v2/" and name "core" give D +
                                    // "v2/core.zip?ver=" plus the current seconds.
                                    downloadDomain = "https://res.example/static/apphtml/release/main/";
                                }
                                String downUrl = downloadDomain;
                                if(!StringUtils.isEmpty(appZipDownDir)) {
                                    downUrl = downUrl + appZipDownDir;
                                }
                                // The current time in seconds makes each download URL differ from
                                // the previous one.
                                downUrl = downUrl + appZipName + ".zip?ver=" + DateUtils.currentTimeSeconds();
                                int currentVersion = getCurrentVersion();
                                LogUtils.logWithTag(tag, "downUrl: " + downUrl + " currentVersion: " + currentVersion + " appZipVersion: " + appZipVersion);
                                // Only a strictly higher version is downloaded, and with
                                // notifyResult false the outcome is logged, not shown.
                                if(StringUtils.toInt(appZipVersion) > currentVersion) {
                                    notifyResult = false;
                                    downloadAppHtml(downUrl, appZipVersion, appZipHash);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(com.alibaba.fastjson.JSONObject errorInfo) {
                    LogUtils.logWithTag(tag, "appHtmlVersionUpdate onResultFailure");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts any object that fastjson can serialize with the same keys as the server's data
     * object, converting it through a JSON string. Unlike checkVersionUpdate, this does not
     * compare against the current version. An equal or older bundle is still downloaded, unpacked
     * and inserted as a row, but setCurrentVersion will not lower the stored version.
     */
    public void updateAppHtml(Object options) {
        if(options == null) {
            return;
        }
        JSONObject data = JSON.parseObject(JSON.toJSONString(options));
        String supportNativeVersion = data.getString("support_native_version");
        if(StringUtils.isEmpty(supportNativeVersion)) {
            return;
        }
        int appVersion = StringUtils.toInt(appContext.getStoredValue("appVersionCode"));
        if(appVersion >= StringUtils.toInt(supportNativeVersion)) {
            String appZipName = data.getString("app_zip_name");
            String appZipHash = data.getString("app_zip_hash");
            String appZipVersion = data.getString("app_zip_version");
            String appZipDownDir = data.getString("app_zip_down_dir");
            String downloadDomain = data.getString("app_zip_down_domain");
            if(StringUtils.isEmpty(downloadDomain)) {
                downloadDomain = "https://res.example/static/apphtml/release/main/";
            }
            String downUrl = downloadDomain;
            if(!StringUtils.isEmpty(appZipDownDir)) {
                downUrl = downUrl + appZipDownDir;
            }
            downUrl = downUrl + appZipName + ".zip?ver=" + DateUtils.currentTimeSeconds();
            // This toast appears before the download starts, even when the device is offline and
            // downloadAppHtml then returns without any other message.
            showToast("正在更新版本中，更新完成以后重启App");
            notifyResult = true;
            downloadAppHtml(downUrl, appZipVersion, appZipHash);
        } else {
            showToast("当前App Native不支持运行待更新的版本");
        }
    }

    /**
     * Derived from getWebRootUrl, so "file" is returned exactly when a local root URL exists.
     */
    public String getWebProtocol() {
        String webRootUrl = getWebRootUrl();
        return StringUtils.isEmpty(webRootUrl) ? "http" : "file";
    }

    public String getWebRootUrl() {
        String webRootUrl = "";
        int currentVersion = getCurrentVersion();
        LogUtils.logWithTag(tag, "appHtmlWebRoot currentVersion: " + currentVersion);
        if(currentVersion > 10113) {
            String appHtmlWebRootString = context.getDir("appHTML", Context.MODE_PRIVATE) + File.separator + "webroot" + File.separator + currentVersion;
            File appHtmlWebRoot = new File(appHtmlWebRootString);
            if(appHtmlWebRoot.exists()) {
                webRootUrl = "file://" + appHtmlWebRootString;
            }
            LogUtils.logWithTag(tag, "appHtmlWebRoot : " + webRootUrl);
        }
        return webRootUrl;
    }

    public int getCurrentVersion() {
        String currentVersion = appContext.getStoredValue("appCoreHTMLVersion");
        LogUtils.logWithTag(tag, "getCurrentAppHtmlVersion currentVersion: " + currentVersion);
        // When nothing is stored, the default 10113 is returned, so a bundle needs a higher
        // version to be downloaded or served.
        if(!StringUtils.isEmpty(currentVersion)) {
            return StringUtils.toInt(currentVersion);
        }
        return 10113;
    }

    public void setCurrentVersion(int version) {
        int currentVersion = getCurrentVersion();
        LogUtils.logWithTag(tag, "setCurrentAppHtmlVersion currentVersion: " + currentVersion + " version: " + version);
        // Only raises the stored version; an equal or lower value is ignored, so this method never
        // lowers it.
        if (version > currentVersion) {
            appContext.saveValue("appCoreHTMLVersion", String.valueOf(version));
        }
    }
}
