/*
 * Tracks image URLs to preload in a SQLite table, one row per URL hash, with isDown 0 for pending
 * and 1 for downloaded. insertUrls queues new URLs and re-queues known ones, getUndownloadedUrls
 * hands a batch of pending URLs to AppCacheManager, and updateDownState sets the flag after a
 * download. Rows are matched by HashHelper.hashString of the URL, the same value AppCacheManager
 * computes, so both sides find the same row.
 */
package com.dratara.app.xgapp.update;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.dratara.app.xgapp.common.HashHelper;

public class CacheDataManager {
    private static CacheDataManager instance;
    private final CacheDbHelper dbHelper;

    private CacheDataManager(Context context) {
        dbHelper = new CacheDbHelper(context);
    }

    /**
     * True when a row with this hash has a positive id; a failed query reads as absent.
     */
    private boolean existsByHash(String hash) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int id = 0;
        try (Cursor cursor = db.rawQuery("SELECT id FROM maco_app_cachemanager_data WHERE hash=? LIMIT 1", new String[]{hash})) {
            if (cursor.moveToNext()) {
                id = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id > 0;
    }

    public static CacheDataManager getInstance(Context context) {
        if(instance == null) {
            instance = new CacheDataManager(context);
        }
        return instance;
    }

    /**
     * Clamps size to 1..100, so 0 returns one URL and 250 returns at most 100. With no ORDER BY,
     * SQLite decides which pending rows come first. Rows with empty URLs are skipped, so fewer
     * than size may be returned.
     */
    public JSONArray getUndownloadedUrls(int size) {
        JSONArray data = new JSONArray();
        if(size < 1) {
            size = 1;
        }
        if(size > 100) {
            size = 100;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT url FROM maco_app_cachemanager_data WHERE isDown=0 LIMIT ?", new String[]{String.valueOf(size)})) {
            while (cursor.moveToNext()) {
                String url = cursor.getString(0);
                if(!TextUtils.isEmpty(url)) {
                    data.add(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A new hash inserts a pending row with createTime and downTime set to now in seconds, and a
     * known hash is reset to pending. A URL repeated in the same array is inserted once and then
     * reset. The result is true if at least one new row was inserted, and false when every URL was
     * already known.
     */
    public boolean insertUrls(JSONArray data) {
        boolean status = false;
        for(int i = 0; i < data.size(); i++) {
            String url = data.getString(i);
            String hash = HashHelper.hashString(url);
            if(!existsByHash(hash)) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                long timestamp = System.currentTimeMillis() / 1000;
                ContentValues cv = new ContentValues();
                cv.put("hash", hash);
                cv.put("url", url);
                cv.put("isDown", 0);
                cv.put("createTime", timestamp);
                cv.put("downTime", timestamp);
                try {
                    db.insert("maco_app_cachemanager_data", null, cv);
                    status = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 已有的地址重新排队（文件可能已被清理），等待再次下载
                updateDownState(hash, 0);
            }
        }
        return status;
    }

    /**
     * Sets isDown and downTime on every row with this hash. It returns false when no row has the
     * hash, so an unknown hash is never added here.
     */
    public boolean updateDownState(String hash, int downState) {
        if(existsByHash(hash)) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long timestamp = System.currentTimeMillis() / 1000;
            ContentValues cv = new ContentValues();
            cv.put("isDown", downState);
            cv.put("downTime", timestamp);
            try {
                db.update("maco_app_cachemanager_data", cv, "hash=?", new String[]{hash});
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
