/*
 * Fetches app content from the remote API in the background and caches it on the device. Each
 * public method copies the device's common parameters plus the stored user token, percent-encodes
 * every value, and signs the set with HttpClient.signUrl. It then adds the signature as sign and
 * posts through HttpClient.request, and the ResponseCallback stores the result. Preload images go
 * to hash-named files in one cache directory, page data goes to CacheStorage with its key pushed
 * onto a queue that JavaScript can read, and welcome-back images are saved and recorded through
 * WellComDao.
 */
package com.dratara.app.xgapp.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.AppException;
import com.dratara.app.xgapp.common.DeviceUtils;
import com.dratara.app.xgapp.common.FileUtils;
import com.dratara.app.xgapp.common.HashHelper;
import com.dratara.app.xgapp.common.ImageUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.update2.WelcomeImage;
import com.dratara.app.xgapp.storage.WellComDao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ImageCacheApi {

    /**
     * Only failures while building the request surface as AppException. An HTTP or network failure
     * reaches onFailure, which just logs it, and the download loop runs later on OkHttp's callback
     * thread.
     */
    public static void cacheAppImages(final AppContext context) throws AppException {
        try {
            // 创建ResponseCallback对象
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // HttpClient passes an empty object when the body was empty or parsed to null, so
                    // there is nothing to store.
                    if (null == response || response.isEmpty()) return;

                    // A non-zero errCode means the data is not used.
                    int errCode = response.getIntValue("errCode");
                    if (errCode != 0) {
                        LogUtils.logWithTag("ApiClient", "errMsg: " + response.getString("errMsg"));
                        return;
                    }

                    JSONObject data = response.getJSONObject("data");
                    JSONArray urls = data.getJSONArray("urls");
                    // The file name is appended to this path with no separator added here.
                    String savePath = FileUtils.getCacheSubDir(context, "preloadImages");

                    for (int i = 0; i < urls.size(); i++) {
                        String imageUrl = urls.getString(i);
                        if (StringUtils.isEmpty(imageUrl)) continue;

                        Bitmap bitmap;
                        // Naming the file by the URL's hash maps the same URL to the same file, so
                        // the existence check skips images saved earlier and only new URLs are
                        // downloaded.
                        String fileHashName = HashHelper.hash(imageUrl);
                        String imagePath = savePath + fileHashName + ".jpg";

                        if(FileUtils.fileExists(imagePath)) continue;

                        // A failed download or save is printed, and the loop goes on to the next
                        // URL.
                        try {
                            bitmap = downloadBitmap(imageUrl);
                            ImageUtils.saveBitmap(context, imagePath, bitmap, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(JSONObject error) {
                    LogUtils.logWithTag("ApiClient", "onFailure");
                }
            };

            JSONObject jsonObject = new JSONObject();
            JSONObject groupParams = DeviceUtils.getInstance(context).getCommonParams();
            // 遍历JSONObject groupParams
            Iterator<String> keys = groupParams.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = groupParams.getString(key);
                jsonObject.put(key, StringUtils.isEmpty(value) ? "" : value);
            }
            groupParams.clear();
            // 添加token到请求参数
            String token = context.getStoredValue("cn_msxf_app_user_token");
            // Without a stored token, the request carries token as an empty string.
            jsonObject.put("token", TextUtils.isEmpty(token) ? "" : token);

            // Each value is encoded before signing, so signUrl hashes the same encoded text that
            // doPost encrypts. For example, '1 2*' becomes '1+2*' from URLEncoder and then
            // '1%202%2A'; empty values stay empty.
            JSONObject params = new JSONObject();
            Set<String> keySet = jsonObject.keySet();
            for (String key : keySet) {
                String value = jsonObject.getString(key);
                if (TextUtils.isEmpty(value)) {
                    params.put(key, "");
                } else {
                    value = URLEncoder.encode(value, "UTF-8");
                    // 手动处理额外字符
                    value = value.replace("*", "%2A")       // 替换星号
                            .replace("+", "%20")       // 替换加号
                            .replace("%7E", "~");      // 替换波浪号
                    // 添加到JSONObject
                    params.put(key, value);
                }
            }

            HttpClient http = new HttpClient();
            String baseUrl = "https://api.reader.example/apk/AppCacheImg";
            // The signature covers every parameter except sign itself, because sign is added only
            // after it is computed.
            String sign = http.signUrl(baseUrl, params);
            params.put("sign", sign);

            http.request(baseUrl, params, callback);
        } catch (Exception e) {
            LogUtils.logWithTag("ApiClient", "Exception: " + e.getMessage());
            throw AppException.network(e);
        }
    }

    /**
     * pageType picks the cache key and the endpoint. A null pageType makes the switch throw, which
     * surfaces as AppException.network, and an unlisted value returns without sending any request.
     */
    public static void fetchPageData(final AppContext context, String pageType) throws AppException {
        try {
            String pageKeyId = null;
            String apiPath = null;

            switch (pageType) {
                case "mm":
                case "boy":
                case "dm":
                case "xy":
                    // For example, 'mm' gives the key MSXF_BOOKSTORE_PAGE_MM on the home data
                    // endpoint.
                    pageKeyId = "MSXF_BOOKSTORE_PAGE_" + pageType.toUpperCase();
                    apiPath = "https://api.reader.example/home/data";
                    break;
                case "bookshelf":
                    pageKeyId = "MSXF_BOOKSHELF_PAGE_1";
                    apiPath = "https://api.reader.example/shelf/gets";
                    break;
                case "discovery":
                    // 'discovery' gives the key MSXF_BOOKSTORE_PAGELIST_DISCOVERY.
                    pageKeyId = "MSXF_BOOKSTORE_PAGELIST_" + pageType.toUpperCase();
                    apiPath = "https://api.reader.example/homelist/data";
                    break;
            }

            if (TextUtils.isEmpty(pageKeyId)) return;
            // The anonymous callback below can only capture a final variable, so the key is copied
            // here.
            final String cacheKey = pageKeyId;

            // 创建ResponseCallback对象
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (null == response || response.isEmpty()) return;

                    int errCode = response.getIntValue("errCode");
                    if (errCode != 0) {
                        LogUtils.logWithTag("ApiClient", "errMsg: " + response.getString("errMsg"));
                        return;
                    }

                    // data may be a JSONArray, a JSONObject, or the raw string that HttpClient
                    // could not parse; toString stores each of them as text.
                    Object res = response.get("data");
                    if (res == null) return;

                    CacheStorage storage = new CacheStorage(context);
                    String items = res.toString();
                    String expire = "31536000";
                    storage.setItem(cacheKey, items, expire);

                    // The key is queued on MSXF_CACHE_QUEUE only after setItem returns, through
                    // the same QueueDao that the JavaScript side reads via JsCacheBridge.getItems.
                    JsCacheBridge bridge = new JsCacheBridge(context);
                    bridge.pushItem("MSXF_CACHE_QUEUE", cacheKey);
                }

                @Override
                public void onFailure(JSONObject error) {
                    LogUtils.logWithTag("ApiClient", "onFailure");
                }
            };

            JSONObject jsonObject = new JSONObject();
            JSONObject groupParams = DeviceUtils.getInstance(context).getCommonParams();
            // 遍历JSONObject groupParams
            Iterator<String> keys = groupParams.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = groupParams.getString(key);
                jsonObject.put(key, StringUtils.isEmpty(value) ? "" : value);
            }
            groupParams.clear();
            // 添加token到请求参数
            String token = context.getStoredValue("cn_msxf_app_user_token");
            jsonObject.put("token", TextUtils.isEmpty(token) ? "" : token);
            // The page type itself is sent, under homeListModuleKey for discovery and under pageId
            // for every other type.
            String paramKey = pageType.equalsIgnoreCase("discovery") ? "homeListModuleKey" : "pageId";
            jsonObject.put(paramKey, pageType);

            JSONObject params = new JSONObject();
            Set<String> keySet = jsonObject.keySet();
            for (String key : keySet) {
                String value = jsonObject.getString(key);
                if (TextUtils.isEmpty(value)) {
                    params.put(key, "");
                } else {
                    value = URLEncoder.encode(value, "UTF-8");
                    // 手动处理额外字符
                    value = value.replace("*", "%2A")       // 替换星号
                            .replace("+", "%20")       // 替换加号
                            .replace("%7E", "~");      // 替换波浪号
                    // 添加到JSONObject
                    params.put(key, value);
                }
            }

            HttpClient http = new HttpClient();
            String sign = http.signUrl(apiPath, params);
            params.put("sign", sign);

            http.request(apiPath, params, callback);
        } catch (Exception e) {
            LogUtils.logWithTag("ApiClient", "Exception: " + e.getMessage());
            throw AppException.network(e);
        }
    }

    /**
     * The server returns welcome-back image records as an array. Each image is downloaded into the
     * wellcomeback cache directory and then recorded through WellComDao with its saved file name.
     */
    public static void downloadWelcomeBackImages(final AppContext context) throws AppException {
        try {
            // 创建ResponseCallback对象
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (null == response || response.isEmpty()) return;

                    int errCode = response.getIntValue("errCode");
                    if (errCode != 0) {
                        LogUtils.logWithTag("ApiClient", "errMsg: " + response.getString("errMsg"));
                        return;
                    }

                    // Here data is read as an array, not as an object holding a urls array.
                    JSONArray data = response.getJSONArray("data");

                    for (int i = 0; i < data.size(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        WelcomeImage image = WelcomeImage.fromJson(item);
                        Bitmap bitmap;

                        String savePath = FileUtils.getCacheSubDir(context, "wellcomeback");
                        // Items without a download URL are skipped before any name is built.
                        if (StringUtils.isEmpty(image.getDownloadUrl())) continue;
                        String imageUrl = image.getDownloadUrl();
                        // The name joins keyId, the start date and the end date with hyphens,
                        // after removing the hyphens inside each date, so a changed date range
                        // gives a new name.
                        String fileName = image.getKeyId() + "-" + image.getStartDate().replace("-", "") + "-" + image.getEndDate().replace("-", "");

                        // 判断为最新图片，跳出，不再重新下载
                        List<File> list = FileUtils.listFilesRecursive(savePath);
                        // If the first file listed in the directory already has this name, the
                        // whole loop stops, not just this item, so later items in the array are
                        // not downloaded.
                        if (!list.isEmpty() && list.get(0).getName().equalsIgnoreCase(fileName + ".jpg")) break;

                        try {
                            bitmap = downloadBitmap(imageUrl);
                            ImageUtils.saveBitmap(context, savePath + fileName + ".jpg", bitmap, 100);
                            // fileName is added to the item only after the image is saved, and the
                            // item is then stored.
                            item.put("fileName", fileName + ".jpg");
                            WellComDao.getInstance(context).setItem(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(JSONObject error) {
                    LogUtils.logWithTag("ApiClient", "onFailure");
                }
            };
            JSONObject jsonObject = new JSONObject();
            JSONObject groupParams = DeviceUtils.getInstance(context).getCommonParams();
            // 遍历JSONObject groupParams
            Iterator<String> keys = groupParams.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = groupParams.getString(key);
                jsonObject.put(key, StringUtils.isEmpty(value) ? "" : value);
            }
            groupParams.clear();
            // 添加token到请求参数
            String token = context.getStoredValue("cn_msxf_app_user_token");
            jsonObject.put("token", TextUtils.isEmpty(token) ? "" : token);
            JSONObject params = new JSONObject();
            Set<String> keySet = jsonObject.keySet();
            for (String key : keySet) {
                String value = jsonObject.getString(key);
                if (TextUtils.isEmpty(value)) {
                    params.put(key, "");
                } else {
                    value = URLEncoder.encode(value, "UTF-8");
                    // 手动处理额外字符
                    value = value.replace("*", "%2A")       // 替换星号
                            .replace("+", "%20")       // 替换加号
                            .replace("%7E", "~");      // 替换波浪号
                    params.put(key, value);
                }
            }
            HttpClient http = new HttpClient();
            String baseUrl = "https://api.reader.example/apk/wellbackimg";
            String sign = http.signUrl(baseUrl, params);
            params.put("sign", sign);
            http.request(baseUrl, params, callback);
        } catch (Exception e) {
            LogUtils.logWithTag("ApiClient", "Exception: " + e.getMessage());
            throw AppException.network(e);
        }
    }

    /**
     * Makes up to three attempts with a one-second pause between them. A failure on the last
     * attempt is printed and thrown, as AppException.http for a malformed URL and as
     * AppException.network for other I/O errors.
     */
    public static Bitmap downloadBitmap(String imageUrl) throws AppException {
        Bitmap bitmap = null;
        int retries = 3;
        for (int i = 0; i < retries; i++) {
            HttpURLConnection connection = null;
            try {
                // 1. 创建 URL 对象
                URL url = new URL(imageUrl);

                // 2. 打开 HTTP 连接
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Only the read timeout is set; connecting uses the connection's default timeout.
                connection.setReadTimeout(5000); // 设置读取超时时间为5秒

                // 3. 获取图片的 InputStream
                InputStream inputStream = connection.getInputStream();

                // 4. 解码 InputStream 为 Bitmap
                bitmap = BitmapFactory.decodeStream(inputStream);

                // 5. 关闭资源
                inputStream.close();
                return bitmap;
            } catch (MalformedURLException e) {
                if (i == retries - 1) {
                    e.printStackTrace();
                    throw AppException.http(e);
                }
            } catch (IOException e) {
                if (i == retries - 1) {
                    e.printStackTrace();
                    throw AppException.network(e);
                }
            } finally {
                // 断开连接，同时关闭未读完的流
                if (connection != null) connection.disconnect();
            }

            // This pause is reached only after a failed attempt that was not the last one. An
            // interrupted sleep is printed, and the next attempt still runs.
            try {
                Thread.sleep(1000); // 等待1秒再重试
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

}
