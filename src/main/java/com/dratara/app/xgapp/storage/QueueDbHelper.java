/*
 * Opens maco_app_queue.db at version 1. On first creation it builds the queue table, keyed by an
 * auto-increment id, with an index on the queue name.
 */
package com.dratara.app.xgapp.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QueueDbHelper extends SQLiteOpenHelper {

    public QueueDbHelper(Context context) {
        super(context, "maco_app_queue.db", null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletes, so a stale dataId does not
        // match a newer entry.
        String sql = "CREATE TABLE IF NOT EXISTS maco_data_queue(id integer PRIMARY KEY AUTOINCREMENT, name VARCHAR, value TEXT, create_time INT)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_name ON maco_data_queue(name)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS index_create_time ON maco_data_queue(create_time)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
