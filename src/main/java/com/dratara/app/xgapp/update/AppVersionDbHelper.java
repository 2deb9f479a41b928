/*
 * Opens the database file for unpacked bundle versions and, on first creation, makes its single
 * table with indexes on zip_version and create_time. Existing databases never run onCreate again,
 * and onUpgrade is empty, so raising the version number alone changes no table.
 */
package com.dratara.app.xgapp.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppVersionDbHelper extends SQLiteOpenHelper {

    public AppVersionDbHelper(Context context) {
        super(context, "app_manager_data.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // zip_version has no UNIQUE constraint; duplicates are kept out only by insertVersion
        // checking existsVersion first.
        db.execSQL("CREATE TABLE IF NOT EXISTS maco_app_manager_data(id integer PRIMARY KEY AUTOINCREMENT, zip_version INT, create_time INT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_zip_version ON maco_app_manager_data(zip_version)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_create_time ON maco_app_manager_data(create_time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
