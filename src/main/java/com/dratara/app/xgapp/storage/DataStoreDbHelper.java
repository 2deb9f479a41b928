/*
 * Opens maco_app_store.db at version 1. On first creation it builds the table DataStoreDao uses,
 * which holds a name, a value and epoch-second create and update times.
 */
package com.dratara.app.xgapp.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataStoreDbHelper extends SQLiteOpenHelper {

    public DataStoreDbHelper(Context context) {
        super(context, "maco_app_store.db", null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is not unique, so DataStoreDao checks how many rows a key has before it inserts.
        String sql = "CREATE TABLE IF NOT EXISTS maco_data_store(id integer PRIMARY KEY AUTOINCREMENT, name VARCHAR, value TEXT, create_time INT, update_time INT)";
        db.execSQL(sql);
        // The name index serves each lookup, update and delete by key.
        sql = "CREATE INDEX IF NOT EXISTS index_name ON maco_data_store(name)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_create_time ON maco_data_store(create_time)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_update_time ON maco_data_store(update_time)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
