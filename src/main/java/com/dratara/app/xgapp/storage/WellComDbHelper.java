/*
 * Opens maco_app_wellcom.db at version 1. On first creation it builds the table WellComDao uses,
 * with its text fields, yyyyMMdd day numbers and epoch-second timestamps, and indexes that serve
 * its lookups.
 */
package com.dratara.app.xgapp.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WellComDbHelper extends SQLiteOpenHelper {

    public WellComDbHelper(Context context) {
        super(context, "maco_app_wellcom.db", null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // startDate, endDate, isFull and showTime have INT affinity, so the numeric strings
        // WellComDao writes are stored as integers. Reading them with getString gives the digits
        // back as text.
        String sql = "CREATE TABLE IF NOT EXISTS maco_wellcom_store(id integer PRIMARY KEY AUTOINCREMENT," +
            "keyid VERCHAR, name VARCHAR, downloadUrl VARCHAR, linkUrl VARCHAR, fileName VARCHAR, linkOpenType VARCHAR," +
            "startDate INT, endDate INT, isFull INT, showTime INT, createTime INT, updateTime INT)";
        db.execSQL(sql);
        // The keyid index serves getNameByKeyId and the forced update, both of which match on
        // keyid.
        sql = "CREATE INDEX IF NOT EXISTS index_keyid ON maco_wellcom_store(keyid)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_name ON maco_wellcom_store(name)";
        db.execSQL(sql);
        // The date indexes serve the today range filter and the endDate purge.
        sql = "CREATE INDEX IF NOT EXISTS index_start_date ON maco_wellcom_store(startDate)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_end_date ON maco_wellcom_store(endDate)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_create_time ON maco_wellcom_store(createTime)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_update_time ON maco_wellcom_store(updateTime)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
