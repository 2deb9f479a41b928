/*
 * Opens maco_app_cache.db at schema version 1. On first creation it builds the cache table and
 * indexes that CacheDao reads. All time columns hold epoch seconds.
 */
package com.dratara.app.xgapp.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDbHelper extends SQLiteOpenHelper {

    public CacheDbHelper(Context context) {
        // SQLiteOpenHelper calls onCreate the first time this file is opened at version 1.
        super(context, "maco_app_cache.db", null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // name has no UNIQUE constraint, so CacheDao counts a key's rows before it inserts one.
        String sql = "CREATE TABLE IF NOT EXISTS maco_cache_store(id integer PRIMARY KEY AUTOINCREMENT, name VARCHAR, value TEXT, expir_time INT, create_time INT, update_time INT)";
        db.execSQL(sql);
        // Indexes name, used by every lookup and delete, and each time column, including
        // expir_time, used by the expiry purge.
        sql = "CREATE INDEX IF NOT EXISTS index_name ON maco_cache_store(name)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_create_time ON maco_cache_store(create_time)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_expir_time ON maco_cache_store(expir_time)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_update_time ON maco_cache_store(update_time)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
