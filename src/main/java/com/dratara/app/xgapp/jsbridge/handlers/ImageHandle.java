/*
 * Exposes four image actions to page JavaScript through the bridge: saving a remote image into the
 * camera folder, opening a full-screen preview, caching images ahead of use, and deleting those
 * cached copies. registerHandlers must be called once after construction to bind each bridge name
 * to its private method. Each handler turns the incoming data into a fastjson object by
 * serializing and reparsing it, and prints and swallows its own exceptions. The preload and clear
 * handlers both store a URL in the preloadImages cache directory under its hash plus ".jpg", so
 * the two must keep the same naming.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.msxf.macopreview.viewer.ImagePreview;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.api.ImageCacheApi;
import com.dratara.app.xgapp.update.CacheDataManager;
import com.dratara.app.xgapp.common.FileUtils;
import com.dratara.app.xgapp.common.HashHelper;
import com.dratara.app.xgapp.common.ImageUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;
import com.dratara.app.xgapp.permission.PermissionActivity;
import com.dratara.app.xgapp.permission.PermissionChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImageHandle {

    private final AppContext appContext;
    private final Context context;
    public String logTag;
    /**
     * Used to run toasts and the preview on the handler's thread, which the download thread in
     * saveImageToAlbum depends on for its UI calls.
     */
    private final Handler handler;
    private final WebViewJavascriptBridge bridge;

    public ImageHandle(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        appContext = AppContext.getInstance();
        logTag = "JSBridgeApi_ImgHandle";
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    private void saveImageToAlbum(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            // When either storage permission is missing, the method only starts the permission
            // request with code 6000. It then ends without downloading or answering the callback,
            // so the page has to call again after the user grants access.
            if (new PermissionChecker(appContext).hasDeniedPermission(permissions)) {
                PermissionActivity.startPermissionRequest((Activity) context, 6000, permissions);
            } else {
                JSONObject params = JSON.parseObject(JSON.toJSONString(data));
                String stringUrl = params.getString("url");
                if (!TextUtils.isEmpty(stringUrl)) {
                    final String url = stringUrl;
                    // The download and file write run on a new thread so the bridge call returns
                    // at once. Toasts are posted through handler because this thread is not the UI
                    // thread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                InputStream is = new URL(url).openStream();
                                Bitmap bitmap = BitmapFactory.decodeStream(is);
                                is.close();

                                // The target is DCIM/Camera on external storage with a random UUID
                                // name, so saving the same URL twice writes two separate files
                                // rather than overwriting.
                                String saveDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
                                String fileName = UUID.randomUUID().toString() + ".jpg";
                                File file = new File(saveDir + fileName);

                                ImageUtils.saveBitmap(context, file.toString(), bitmap, 80);

                                handler.post(new Runnable() {
                                    public void run() {
                                        UiUtils.showToast(context, "图片保存成功！");
                                    }
                                });
                            } catch (IOException e) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        UiUtils.showToast(context, "图片保存失败！");
                                    }
                                });
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                // This reply is sent right after the thread starts, without waiting for it. Status
                // 1 therefore means the request was taken, not that the file was written, and an
                // empty url gets the same reply.
                if (callback != null) {
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("status", 1);

                    JSONObject json = new JSONObject();
                    json.put("code", 200);
                    json.put("msg", "");
                    json.put("data", dataJson);
                    callback.respond(json);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void previewImage(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            JSONObject params = JSON.parseObject(JSON.toJSONString(data));
            // getIntValue yields 0 when current is absent, so the preview opens at the first image
            // by default.
            final int current = params.getIntValue("current");

            JSONArray urlJsonArray = params.getJSONArray("urls");
            // With no urls nothing is shown and no reply is sent; this method never answers the
            // callback.
            if (urlJsonArray == null || urlJsonArray.isEmpty()) {
                return;
            }

            final List<String> imageList = new ArrayList<>();
            for (int i = 0; i < urlJsonArray.size(); i++) {
                // Each entry is cast to String, so a non-string element throws ClassCastException.
                // The outer catch prints it and no preview opens.
                String url = (String) urlJsonArray.get(i);
                imageList.add(url);
            }

            // The preview is opened through handler so the UI call runs on the handler's thread
            // rather than the bridge's calling thread.
            handler.post(new Runnable() {
                public void run() {
                    ImagePreview.show(context, current, imageList);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 图片预加载
     */
    private void preloadImages(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            JSONObject params = JSON.parseObject(JSON.toJSONString(data));
            // Any mode other than "async", compared case-insensitively, downloads each image
            // synchronously on the calling thread. A missing mode does the same.
            final String mode = params.getString("mode");

            JSONArray urlJsonArray = params.getJSONArray("urls");
            if (urlJsonArray == null || urlJsonArray.isEmpty()) {
                return;
            }

            String saveDir = FileUtils.getCacheSubDir(appContext, "preloadImages");
            JSONArray inTaskUrlsArray = new JSONArray();
            for (int i = 0; i < urlJsonArray.size(); i++) {
                String url = urlJsonArray.getString(i);
                if (StringUtils.isEmpty(url)) {
                    continue;
                }

                // Example: with urls [a, "", b] where a's hashed file already exists, a and the
                // empty entry are skipped and only b is downloaded or queued.
                String filePath = saveDir + HashHelper.hash(url) + ".jpg";
                if (FileUtils.fileExists(filePath)) {
                    continue;
                }

                if ("async".equalsIgnoreCase(mode)) {
                    // 异步加载
                    inTaskUrlsArray.add(url);
                } else {
                    // 同步加载
                    Bitmap bitmap = ImageCacheApi.downloadBitmap(url);
                    // A failure here ends the loop through the outer catch. Later URLs are then
                    // not handled, and neither are any async URLs collected so far.
                    ImageUtils.saveBitmap(appContext, filePath, bitmap, 100);
                }
            }

            // 有需要异步加载的加入到异步任务队列
            if (!inTaskUrlsArray.isEmpty()) {
                // Async URLs are handed over in one batch and left for CacheDataManager to process
                // outside this method.
                CacheDataManager.getInstance(context).insertUrls(inTaskUrlsArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清理预加载图片
     */
    private void clearPreloadImages(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        try {
            JSONObject params = JSON.parseObject(JSON.toJSONString(data));
            JSONArray urlJsonArray = params.getJSONArray("urls");
            if (urlJsonArray == null || urlJsonArray.isEmpty()) {
                return;
            }

            String saveDir = FileUtils.getCacheSubDir(appContext, "preloadImages");
            for (int i = 0; i < urlJsonArray.size(); i++) {
                String url = urlJsonArray.getString(i);
                if (StringUtils.isEmpty(url)) {
                    continue;
                }

                // Builds the same hash-plus-".jpg" path that preloadImages writes, so each URL
                // removes exactly its own cached file. Empty entries are skipped.
                String filePath = saveDir + HashHelper.hash(url) + ".jpg";
                FileUtils.deleteExternalFile(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These names are what page JavaScript calls, so renaming one breaks its callers on the page.
     */
    public void registerHandlers() {
        bridge.registerHandler("imageUrlSaveToAlbum", (data, callback) -> saveImageToAlbum(data, callback));
        bridge.registerHandler("image.previewImage", (data, callback) -> previewImage(data, callback));
        bridge.registerHandler("image.preloadImages", (data, callback) -> preloadImages(data, callback));
        bridge.registerHandler("image.clearPreloadImages", (data, callback) -> clearPreloadImages(data, callback));
    }
}
