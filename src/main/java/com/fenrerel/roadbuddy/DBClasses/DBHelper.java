/*
 * Opens the roadbuddy.db SQLite file and hands schema work to the four table classes: when the
 * file is first created each one runs its CREATE TABLE, and when the stored version is older than
 * DATABASE_VERSION each one drops and rebuilds its table.
 */
package com.fenrerel.roadbuddy.DBClasses;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "roadbuddy.db";
    /**
     * Raising this value makes onUpgrade run, which empties every table.
     */
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        TripTable.onCreate(sqLiteDatabase);
        TripPointTable.onCreate(sqLiteDatabase);
        NotePointTable.onCreate(sqLiteDatabase);
        PhotoPointTable.onCreate(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        TripTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        TripPointTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        PhotoPointTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        NotePointTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }
}
