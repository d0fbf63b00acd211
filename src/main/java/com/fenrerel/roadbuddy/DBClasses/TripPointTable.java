/*
 * Maps one recorded position of a trip to a row of trip_points: coordinates and time, plus speed,
 * horizontal accuracy, altitude and course held as whole numbers. getContentValues produces the
 * insert map, populateWithCursor rebuilds the object from a query row, and DBHelper calls onCreate
 * and onUpgrade for the schema. Unlike the note and photo classes, this class has no updateDB
 * method.
 */
package com.fenrerel.roadbuddy.DBClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

public class TripPointTable implements Serializable {
    // Columns and table name
    public static final String TABLE_NAME = "trip_points";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TRIP_ID = "trip_id";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_SPEED = "speed";
    public static final String COLUMN_HORIZONTAL_ACCURACY = "horizontal_accuracy";
    public static final String COLUMN_ALTITUDE = "altitude";
    public static final String COLUMN_COURSE = "course";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_TRIP_ID + " integer, "
            + COLUMN_LAT + " real default 0, "
            + COLUMN_LON + " real default 0, "
            + COLUMN_TIME + " integer default 0, "
            + COLUMN_SPEED + " integer default 0, "
            + COLUMN_HORIZONTAL_ACCURACY + " integer default 0, "
            + COLUMN_ALTITUDE + " integer default 0, "
            + COLUMN_COURSE + " integer default 0"
            + ")";

    // Actual values for the object fields
    public int dbID = -1;
    /**
     * Matches the _id of a trips row; TripTable.loadNotePhotoTripPoints loads a trip's points by
     * it, sorted by time.
     */
    public int tripID;
    /**
     * These four are int fields in integer columns, so any fractional reading must be rounded or
     * cut before it is assigned here.
     */
    public int speed;
    public int horizontalAccuracy;
    public int altitude;
    public int course;
    public Date time;
    public double lat;
    public double lon;

    // Helper properties
    public boolean intersects;

    /**
     * Leaves out _id so the autoincrement column assigns it, and leaves out intersects, which has
     * no column; time must be set and is written as epoch milliseconds, e.g. 1500 for a Date 1500
     * ms after the epoch.
     */
    public ContentValues getContentValues() {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(TripPointTable.COLUMN_TRIP_ID, tripID);
        values.put(TripPointTable.COLUMN_TIME, time.getTime());
        values.put(TripPointTable.COLUMN_LAT, lat);
        values.put(TripPointTable.COLUMN_LON, lon);
        values.put(TripPointTable.COLUMN_SPEED, speed);
        values.put(TripPointTable.COLUMN_HORIZONTAL_ACCURACY, horizontalAccuracy);
        values.put(TripPointTable.COLUMN_ALTITUDE, altitude);
        values.put(TripPointTable.COLUMN_COURSE, course);

        return values;
    }

    /**
     * Lists every column populateWithCursor reads, for callers that want a query shaped for it.
     */
    public static String[] getFullProjection() {
        // Full list of columns used in the queries
        String[] projection = {
                TripPointTable.COLUMN_ID,
                TripPointTable.COLUMN_TRIP_ID,
                TripPointTable.COLUMN_TIME,
                TripPointTable.COLUMN_LAT,
                TripPointTable.COLUMN_LON,
                TripPointTable.COLUMN_SPEED,
                TripPointTable.COLUMN_HORIZONTAL_ACCURACY,
                TripPointTable.COLUMN_ALTITUDE,
                TripPointTable.COLUMN_COURSE
        };

        return projection;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops and recreates the table whatever the versions, so every recorded point is lost.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(TripPointTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    /**
     * Reads the cursor's current row by column name, so the caller must have moved onto a row and
     * included all nine columns; intersects is not touched and stays false on a new object.
     */
    public void populateWithCursor(Cursor cursor) {
        int columnIndex = cursor.getColumnIndex(COLUMN_TRIP_ID);
        tripID = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_ID);
        dbID = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_TIME);
        time = new Date(Long.valueOf(cursor.getLong(columnIndex)));

        columnIndex = cursor.getColumnIndex(COLUMN_LAT);
        lat = cursor.getDouble(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_LON);
        lon = cursor.getDouble(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_SPEED);
        speed = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_HORIZONTAL_ACCURACY);
        horizontalAccuracy = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_ALTITUDE);
        altitude = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_COURSE);
        course = cursor.getInt(columnIndex);
    }
}
