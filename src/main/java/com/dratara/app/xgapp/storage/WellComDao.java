/*
 * Stores dated records in SQLite, each keyed by keyid and carrying a start and end day plus
 * display fields. It uses one shared instance over WellComDbHelper's table. getCurrentItem deletes
 * records whose end day is before today, then picks one record at random whose range covers today
 * and returns its display fields as a JSON string. setItem inserts a record for a new keyid. It
 * rewrites an existing one only when the input's isForce is "1". Days are compared as yyyyMMdd
 * digit strings from getTodayDate.
 */
package com.dratara.app.xgapp.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WellComDao {
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static WellComDao instance;
    private final WellComDbHelper dbHelper;
    private final String tag = "WellComDao";

    private WellComDao(Context context) {
        this.dbHelper = new WellComDbHelper(context);
    }

    /**
     * Deletes records whose endDate is before today. A record ending yesterday is removed, and one
     * ending today is kept.
     */
    private void deleteExpired() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String todayDate = this.getTodayDate();
            String whereClause = "endDate<?";
            String[] whereArgs = new String[] { todayDate };
            db.delete("maco_wellcom_store", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the current day in the device's default time zone as yyyyMMdd. Locale.ENGLISH keeps
     * the digits ASCII, and digits in year-month-day order make a later day compare greater.
     */
    private String getTodayDate() {
        String dateString;
        long currentTimeMillis = new Date().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        dateString = sdf.format(currentTimeMillis); // 将时间戳格式化为日期字符串
        dateString = dateString.replace("-", ""); // 去掉日期中的中横线
        return dateString;
    }

    public static WellComDao getInstance(Context context) {
        if (instance == null) {
            instance = new WellComDao(context);
        }
        return instance;
    }

    /**
     * Returns null for a null or empty keyid, an unknown keyid or a failed query. setItem uses the
     * result to test whether a keyid exists.
     */
    public String getNameByKeyId(String keyId) {
        String name = null;
        if (keyId == null || keyId.equals("")) return name;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT name FROM maco_wellcom_store WHERE keyid=? LIMIT 1", new String[] { keyId })) {
            if (cursor.moveToNext()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.logWithTag(tag, "getItem key: " + keyId + " name: " + name);
        return name;
    }

    /**
     * Returns "{}" when no record covers today. The range check is inclusive at both ends, so a
     * record is shown on its start and end days.
     */
    public String getCurrentItem() {
        JSONObject obj = new JSONObject();
        this.deleteExpired();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String todayDate = this.getTodayDate();
        // ORDER BY RANDOM() LIMIT 1 can return a different eligible record on each call.
        try (Cursor cursor = db.rawQuery("SELECT fileName,linkUrl,isFull,showTime,linkOpenType FROM maco_wellcom_store WHERE startDate<=? AND endDate>=? ORDER BY RANDOM() LIMIT 1", new String[] { todayDate, todayDate })) {
            if (cursor.moveToNext()) {
                String fileName = cursor.getString(0);
                // Empty or null fields are left out of the JSON instead of being written as empty
                // values.
                if (!StringUtils.isEmpty(fileName)) {
                    obj.put("fileName", fileName);
                }
                String linkUrl = cursor.getString(1);
                if (!StringUtils.isEmpty(linkUrl)) {
                    obj.put("linkUrl", linkUrl);
                }
                // getString returns the text form of values stored in the INT columns.
                String isFull = cursor.getString(2);
                if (!StringUtils.isEmpty(isFull)) {
                    obj.put("isFull", isFull);
                }
                String showTime = cursor.getString(3);
                if (!StringUtils.isEmpty(showTime)) {
                    obj.put("showTime", showTime);
                }
                String linkOpenType = cursor.getString(4);
                if (!StringUtils.isEmpty(linkOpenType)) {
                    obj.put("linkOpenType", linkOpenType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toJSONString();
    }

    /**
     * The object is serialized and parsed back, so its fields can be read by name whatever its
     * type. A null or empty result stores nothing.
     */
    public void setItem(Object o) {
        LogUtils.logWithTag(tag, "setItem data: " + o);
        try {
            JSONObject data = JSON.parseObject(JSON.toJSONString(o));
            if (data == null || data.isEmpty()) {
                return;
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long nowTime = System.currentTimeMillis() / 1000;
            String keyid = data.getString("keyid");
            String name = data.getString("name");
            String startDate = data.getString("startDate");
            String endDate = data.getString("endDate");
            String downloadUrl = data.getString("downloadUrl");
            String linkUrl = data.getString("linkUrl");
            String isFull = data.getString("isFull");
            String showTime = data.getString("showTime");
            String linkOpenType = data.getString("linkOpenType");
            String fileName = data.getString("fileName");
            // isForce is never stored; it only decides whether an existing keyid is overwritten.
            String isForce = data.getString("isForce");

            ContentValues values = new ContentValues();
            values.put("keyid", keyid);
            values.put("name", name);
            values.put("startDate", startDate);
            values.put("endDate", endDate);
            values.put("downloadUrl", downloadUrl);
            values.put("linkUrl", linkUrl);
            values.put("fileName", fileName);
            values.put("linkOpenType", linkOpenType);
            values.put("isFull", isFull);
            values.put("showTime", showTime);
            // Both times are set to now. A forced update therefore also replaces the stored
            // createTime.
            values.put("createTime", nowTime);
            values.put("updateTime", nowTime);

            // A keyid counts as existing only when its stored name is non-empty. A record saved
            // with an empty name gets another row on the next call.
            if (StringUtils.isEmpty(this.getNameByKeyId(keyid))) {
                db.insert("maco_wellcom_store", null, values);
            } else if (isForce.equals("1")) {
                String whereClause = "keyid=?";
                String[] whereArgs = new String[] { keyid };
                db.update("maco_wellcom_store", values, whereClause, whereArgs);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
