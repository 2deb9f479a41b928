/*
 * Opens the database file for the image preload queue and creates its table on first use. hash and
 * url identify an entry, isDown marks it pending or downloaded, and createTime and downTime hold
 * seconds. Indexes cover hash lookups, the isDown filter and both timestamps.
 */
package com.dratara.app.xgapp.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDbHelper extends SQLiteOpenHelper {

    public CacheDbHelper(Context context) {
        super(context, "app_cachemanager_data.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // hash has no UNIQUE constraint; one row per hash holds only because insertUrls calls
        // existsByHash before inserting.
        db.execSQL("CREATE TABLE IF NOT EXISTS maco_app_cachemanager_data(id integer PRIMARY KEY AUTOINCREMENT, hash VARCHAR, url VARCHAR, isDown INT, createTime INT, downTime INT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_hash ON maco_app_cachemanager_data(hash)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_isdown ON maco_app_cachemanager_data(isDown)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_create_time ON maco_app_cachemanager_data(createTime)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_down_time ON maco_app_cachemanager_data(downTime)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
