/*
 * Keeps a SQLite list, through AppVersionDbHelper, of the bundle versions AppCoreManager has
 * unpacked. insertVersion adds a version once, getOldVersions lists older versions for cleanup,
 * and deleteVersion removes a row after its folder is deleted. Database errors are printed and
 * swallowed, so callers get false or an empty array instead of an exception.
 */
package com.dratara.app.xgapp.update;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONArray;

public class AppVersionDataManager {
    private static AppVersionDataManager instance;
    private final AppVersionDbHelper dbHelper;

    private AppVersionDataManager(Context context) {
        dbHelper = new AppVersionDbHelper(context);
    }

    /**
     * True only when a matching row exists with a value above 0; a failed query reads as not
     * existing.
     */
    private boolean existsVersion(int version) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int zipVersion = 0;
        try (Cursor cursor = db.rawQuery("SELECT zip_version FROM maco_app_manager_data WHERE zip_version=? LIMIT 1", new String[]{String.valueOf(version)})) {
            if (cursor.moveToNext()) {
                zipVersion = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zipVersion > 0;
    }

    public static AppVersionDataManager getInstance(Context context) {
        if(instance == null) {
            instance = new AppVersionDataManager(context);
        }
        return instance;
    }

    /**
     * Returns up to ten versions below the given one, newest rows first by id, leaving out
     * non-positive values. The array is empty when nothing matches or the query fails.
     */
    public JSONArray getOldVersions(int version) {
        JSONArray data = new JSONArray();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT zip_version FROM maco_app_manager_data WHERE zip_version<? ORDER BY id DESC LIMIT 10", new String[]{String.valueOf(version)})) {
            while (cursor.moveToNext()) {
                int zipVersion = cursor.getInt(0);
                if (zipVersion > 0) {
                    data.add(zipVersion);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public void deleteVersion(int version) {
        // Negative versions are ignored, while 0 still runs a delete.
        if(version < 0) {
            return;
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("maco_app_manager_data", "zip_version=?", new String[]{String.valueOf(version)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a row with the current time in seconds only when the version is absent. It returns true
     * once the insert call completes and false for a duplicate or when an exception is caught.
     */
    public boolean insertVersion(int version) {
        if(!existsVersion(version)) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long timestamp = System.currentTimeMillis() / 1000;
            ContentValues cv = new ContentValues();
            cv.put("zip_version", version);
            cv.put("create_time", timestamp);
            try {
                db.insert("maco_app_manager_data", null, cv);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
