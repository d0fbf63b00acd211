/*
 * Maps a photo taken at a location during a trip to a row of photo_points, keeping a caption plus
 * file paths for a thumbnail and a full-size image. getContentValues builds an insert map from the
 * public fields, populateWithCursor fills them from a query row, and updateDB rewrites chosen
 * columns of the row picked by dbID. DBHelper calls onCreate and onUpgrade; the transient marker
 * is left out when the object is serialized.
 */
package com.fenrerel.roadbuddy.DBClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class PhotoPointTable implements Serializable {
    // Columns and table name
    public static final String TABLE_NAME = "photo_points";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TRIP_ID = "trip_id";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_CAPTION = "caption";
    /**
     * The images themselves are not in the database; these text columns hold only their paths.
     */
    public static final String COLUMN_THUMB_IMAGE_PATH = "thumb_image_path";
    public static final String COLUMN_FULL_IMAGE_PATH = "full_image_path";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_TRIP_ID + " integer, "
            + COLUMN_LAT + " real default 0, "
            + COLUMN_LON + " real default 0, "
            + COLUMN_TIME + " integer default 0, "
            + COLUMN_CAPTION + " text, "
            + COLUMN_THUMB_IMAGE_PATH + " text, "
            + COLUMN_FULL_IMAGE_PATH + " text"
            + ")";

    // Actual values for the object fields
    public int dbID = -1;
    /**
     * Matches the _id of a trips row; TripTable.loadNotePhotoTripPoints collects photos by this
     * value, ordered by time.
     */
    public int tripID;
    public Date time;
    public String caption;
    public double lat;
    public double lon;
    public String thumbnailImagePath;
    public String fullImagePath;

    /**
     * Leaves out _id so the autoincrement column assigns it. time must be set and is stored as
     * epoch milliseconds; a caption or path that is null is written as an empty string, so a
     * reloaded photo reports "" rather than null for it.
     */
    public ContentValues getContentValues() {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(PhotoPointTable.COLUMN_TRIP_ID, tripID);
        values.put(PhotoPointTable.COLUMN_TIME, time.getTime());
        values.put(PhotoPointTable.COLUMN_LAT, lat);
        values.put(PhotoPointTable.COLUMN_LON, lon);
        values.put(PhotoPointTable.COLUMN_CAPTION, caption == null ? "" : caption);
        values.put(PhotoPointTable.COLUMN_FULL_IMAGE_PATH, fullImagePath == null ? "" : fullImagePath);
        values.put(PhotoPointTable.COLUMN_THUMB_IMAGE_PATH, thumbnailImagePath == null ? "" : thumbnailImagePath);

        return values;
    }

    public static String[] getFullProjection() {
        // Full list of columns used in the queries
        String[] projection = {
                PhotoPointTable.COLUMN_ID,
                PhotoPointTable.COLUMN_TRIP_ID,
                PhotoPointTable.COLUMN_TIME,
                PhotoPointTable.COLUMN_LAT,
                PhotoPointTable.COLUMN_LON,
                PhotoPointTable.COLUMN_CAPTION,
                PhotoPointTable.COLUMN_FULL_IMAGE_PATH,
                PhotoPointTable.COLUMN_THUMB_IMAGE_PATH
        };

        return projection;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops and recreates the table regardless of the version numbers, so all photo rows are lost.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(PhotoPointTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    /**
     * Reads the cursor's current row by column name, so the caller must have moved onto a row and
     * the query must include all eight columns, as getFullProjection or a null projection does.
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

        columnIndex = cursor.getColumnIndex(COLUMN_CAPTION);
        caption = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_FULL_IMAGE_PATH);
        fullImagePath = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_THUMB_IMAGE_PATH);
        thumbnailImagePath = cursor.getString(columnIndex);
    }

    /**
     * Pairs columns.get(i) with values.get(i), each passed as a String, and updates the row whose
     * _id equals dbID; for instance columns [caption], values [Lake] with dbID 3 change the
     * caption of row 3 only. values must be at least as long as columns.
     */
    public void updateDB(ArrayList<String> columns, ArrayList<String> values, Context context) {
        // Check if arrays matches
        if (columns.size() == values.size() && dbID == -1) {
        }

        // New values for the given columns
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < columns.size(); i++) {
            String columnName = columns.get(i);
            String newValue = values.get(i);

            contentValues.put(columnName, newValue);
        }

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Which row to update, based on the ID
        String selection = PhotoPointTable.COLUMN_ID + "=?";
        String[] selectionArgs = { String.valueOf(dbID) };

        long updatedRowsCount = db.update(
                PhotoPointTable.TABLE_NAME,
                contentValues,
                selection,
                selectionArgs);
        dbHelper.close();
    }

    // Maps object
    public transient Marker marker;
}
