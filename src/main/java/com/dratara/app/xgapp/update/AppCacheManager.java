/*
 * Downloads queued images into a local preload cache folder, taking a batch of pending URLs from
 * CacheDataManager. Each URL's hash gives its file name, so a file that is already present is not
 * fetched again. A row is marked as downloaded only when its file is on disk, whether it was found
 * there or just saved; a failed fetch or save leaves the row pending for a later run.
 */
package com.dratara.app.xgapp.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.api.ImageCacheApi;
import com.dratara.app.xgapp.common.FileUtils;
import com.dratara.app.xgapp.common.HashHelper;
import com.dratara.app.xgapp.common.ImageUtils;
import com.dratara.app.xgapp.common.StringUtils;

public class AppCacheManager {
    @SuppressLint("StaticFieldLeak")
    private static AppCacheManager instance;
    private final AppContext appContext;
    private final Context context;

    private final String tag = "AppCacheManager";

    private AppCacheManager(Context context) {
        appContext = AppContext.getInstance();
        this.context = context;
    }

    /**
     * Only the first Context passed here is stored; later calls return the same instance and
     * ignore their argument.
     */
    public static AppCacheManager getInstance(Context context) {
        if(instance == null) {
            instance = new AppCacheManager(context);
        }
        return instance;
    }

    /**
     * getUndownloadedUrls clamps size to 1..100, so 0 still handles one URL and 500 handles at
     * most 100.
     */
    public void cacheImages(int size) {
        JSONArray data = CacheDataManager.getInstance(context).getUndownloadedUrls(size);
        if(data == null || data.isEmpty()) {
            return;
        }
        String cacheSubDir = FileUtils.getCacheSubDir(appContext, "preloadImages");
        for (int i = 0; i < data.size(); i++) {
            String url = data.getString(i);
            if(StringUtils.isEmpty(url)) {
                continue;
            }
            String hash = HashHelper.hashString(url);
            String imageFullPath = cacheSubDir + hash + ".jpg";
            if(!FileUtils.fileExists(imageFullPath)) {
                try {
                    Bitmap bitmap = ImageCacheApi.downloadBitmap(url);
                    ImageUtils.saveBitmap(appContext, imageFullPath, bitmap,100);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;// 下载或保存失败：不标记为已下载，下次再试
                }
            }
            // This also runs when the file already existed, so a row re-queued by insertUrls whose
            // file survived is marked done without a new download.
            CacheDataManager.getInstance(context).updateDownState(hash, 1);
        }
    }
}
