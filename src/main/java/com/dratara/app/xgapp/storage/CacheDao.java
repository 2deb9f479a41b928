/*
 * Keeps string values in SQLite under a key, each with an expiry time in epoch seconds. A single
 * shared CacheDao holds one CacheDbHelper, which opens maco_app_cache.db and creates the
 * maco_cache_store table. Each getItem first deletes every expired row, then reads a row that is
 * still live. setItem sets the expiry to now plus the given seconds. It inserts a row when the key
 * has none and otherwise updates the key's rows. Failures inside the try blocks are printed and
 * swallowed, so callers see null or no change instead of an exception.
 */
package com.dratara.app.xgapp.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dratara.app.xgapp.common.LogUtils;

public class CacheDao {
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static CacheDao instance;
    private final CacheDbHelper dbHelper;
    private final String tag = "CacheDao";

    private CacheDao(Context context) {
        this.dbHelper = new CacheDbHelper(context);
    }

    /**
     * Removes each row whose expiry second is at or before now. For example, a row set at second
     * 5000 with 300 seconds has expir_time 5300, and it is deleted from second 5300 on.
     */
    private void deleteExpired() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Milliseconds are divided down to seconds, the same unit setItem stores.
            long nowTime = System.currentTimeMillis() / 1000;
            String whereClause = "expir_time<=?";
            String[] whereArgs = new String[] { String.valueOf(nowTime) };
            db.delete("maco_cache_store", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first caller's context builds the helper; later calls get the same object whatever
     * context they pass.
     */
    public static CacheDao getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDao(context);
        }
        return instance;
    }

    public void clear() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A null where clause matches every row, so this empties the table.
            db.delete("maco_cache_store", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or empty key, a missing or expired key, a stored null value, or a
     * failed query.
     */
    public String getItem(String key) {
        String data = null;
        if (key == null || key.equals("")) return data;
        // The query below also requires expir_time>now, so a row that expires between the purge
        // and the read is still not returned.
        deleteExpired();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // There is no ORDER BY, so if several rows share the name, the row returned is not fixed.
        try (Cursor cursor = db.rawQuery("SELECT value FROM maco_cache_store WHERE name=? AND expir_time>? LIMIT 1", new String[] { key, String.valueOf(System.currentTimeMillis() / 1000) })) {
            if (cursor.moveToNext()) {
                data = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.logWithTag(tag, "getItem key: " + key + " data: " + data);
        return data;
    }

    /**
     * Deletes every row with this name, whether live or expired.
     */
    public void removeItem(String key) {
        if (key == null || key.equals("")) return;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String whereClause = "name=?";
            String[] whereArgs = new String[] { key };
            db.delete("maco_cache_store", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * expirTime is counted in seconds from now. Zero or a negative value stores a row that is
     * already expired, so the next read purges it.
     */
    public void setItem(String key, String value, int expirTime) {
        LogUtils.logWithTag(tag, "setItem key: " + key + " value: " + value + " expirTime:" + expirTime);
        if (key == null || key.equals("")) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long nowTime = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put("value", value);
        values.put("update_time", nowTime);
        values.put("expir_time", nowTime + expirTime);
        try {
            // name and create_time are set only on insert, so an update keeps the first creation
            // time.
            // getItem answers null for a live row holding null too, so the key's rows are counted.
            String existing = this.getItem(key);
            if (existing == null && DatabaseUtils.queryNumEntries(db, "maco_cache_store", "name=?", new String[] { key }) == 0) {
                values.put("name", key);
                values.put("create_time", nowTime);
                db.insert("maco_cache_store", null, values);
            } else {
                String whereClause = "name=?";
                String[] whereArgs = new String[] { key };
                // Updates every row that has this name.
                db.update("maco_cache_store", values, whereClause, whereArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
