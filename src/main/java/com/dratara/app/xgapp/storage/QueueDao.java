/*
 * Holds named queues of string values in one SQLite table through a single shared instance.
 * pushItem appends a new row each time, so equal values can be queued more than once. getItems
 * returns all of a name's rows as JSON objects, each carrying its row id as dataId. A caller can
 * later remove one entry with removeItemById, remove a whole queue with removeItemsByName, or
 * empty every queue with clear. Failures inside the try blocks are printed and swallowed.
 */
package com.dratara.app.xgapp.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.common.LogUtils;

public class QueueDao {
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static QueueDao instance;
    private final QueueDbHelper dbHelper;
    private final String tag = "QueueDao";

    private QueueDao(Context context) {
        this.dbHelper = new QueueDbHelper(context);
    }

    public static QueueDao getInstance(Context context) {
        if (instance == null) {
            instance = new QueueDao(context);
        }
        return instance;
    }

    /**
     * A null where clause matches all rows, so every queue is emptied.
     */
    public void clear() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("maco_data_queue", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty array for a null or empty key, an unknown name or a failed query. The query
     * has no ORDER BY, so entry order is left to SQLite.
     */
    public JSONArray getItems(String key) {
        JSONArray array = new JSONArray();
        if (key == null || key.equals("")) return array;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT id,value FROM maco_data_queue WHERE name=?", new String[] { key })) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String value = cursor.getString(1);
                JSONObject object = new JSONObject();
                // dataId is the row's primary key, the value that removeItemById takes.
                object.put("dataId", id);
                object.put("value", value);
                array.add(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.logWithTag(tag, "getItems key: " + array);
        return array;
    }

    /**
     * The log runs before the key check, so even a rejected null key is logged.
     */
    public void pushItem(String key, String value) {
        LogUtils.logWithTag(tag, "pushItem key: " + key + " value: " + value);
        if (key == null || key.equals("")) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long nowTime = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);
        // create_time is in epoch seconds.
        values.put("create_time", nowTime);
        try {
            // The table allows duplicate names, so each push adds a row and never replaces one.
            db.insert("maco_data_queue", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes at most one row, because id is the primary key. An unknown id deletes nothing.
     */
    public void removeItemById(int id) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String whereClause = "id=?";
            String[] whereArgs = new String[] { String.valueOf(id) };
            db.delete("maco_data_queue", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every entry queued under this name.
     */
    public void removeItemsByName(String key) {
        if (key == null || key.equals("")) return;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String whereClause = "name=?";
            String[] whereArgs = new String[] { key };
            db.delete("maco_data_queue", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
