/*
 * Keeps string values in SQLite under a key with no expiry. It uses one shared instance over
 * DataStoreDbHelper's maco_data_store table. Reads answer an empty string when the key is absent,
 * and setItem either inserts or updates the key's rows. Failures inside the try blocks are printed
 * and swallowed.
 */
package com.dratara.app.xgapp.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class DataStoreDao {
    /**
     * Created by the first getInstance call; later contexts are ignored.
     */
    private static DataStoreDao instance;
    private final DataStoreDbHelper dbHelper;

    private DataStoreDao(Context context) {
        this.dbHelper = new DataStoreDbHelper(context);
    }

    public static DataStoreDao getInstance(Context context) {
        if (instance == null) {
            instance = new DataStoreDao(context);
        }
        return instance;
    }

    /**
     * Returns "" for a null or empty key, a missing key or a failed query. A row whose value is
     * SQL NULL comes back as null.
     */
    public String getItem(String key) {
        String data = "";
        if (key == null || key.equals("")) return data;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // With no ORDER BY, duplicate names would give an unspecified one of their rows.
        try (Cursor cursor = db.rawQuery("SELECT value FROM maco_data_store WHERE name=? LIMIT 1", new String[] { key })) {
            if (cursor.moveToNext()) {
                data = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public void removeItem(String key) {
        if (key == null || key.equals("")) return;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String whereClause = "name=?";
            String[] whereArgs = new String[] { key };
            db.delete("maco_data_store", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * name goes into the values on both paths, so an update rewrites it to the same key.
     * update_time is refreshed on each call.
     */
    public void setItem(String key, String value) {
        if (key == null || key.equals("")) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long nowTime = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);
        values.put("update_time", nowTime);
        try {
            // getItem answers "" for a missing key too, so the key's rows are counted instead.
            if (DatabaseUtils.queryNumEntries(db, "maco_data_store", "name=?", new String[] { key }) == 0) {
                // create_time is set only here, so updates keep the first write's time.
                values.put("create_time", nowTime);
                db.insert("maco_data_store", null, values);
            } else {
                String whereClause = "name=?";
                String[] whereArgs = new String[] { key };
                // Updates every row that has this name.
                db.update("maco_data_store", values, whereClause, whereArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
