/*
 * Maps a text note pinned at a location during a trip to a row of note_points and back.
 * getContentValues turns the public fields into an insert map, populateWithCursor fills them from
 * a query row, and updateDB rewrites chosen columns of the row picked by dbID. DBHelper calls
 * onCreate and onUpgrade to build or rebuild the table.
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

public class NotePointTable implements Serializable {
    // Columns and table name
    public static final String TABLE_NAME = "note_points";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TRIP_ID = "trip_id";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_NOTE = "note";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_TRIP_ID + " integer, "
            + COLUMN_LAT + " real default 0, "
            + COLUMN_LON + " real default 0, "
            + COLUMN_TIME + " integer default 0, "
            + COLUMN_NOTE + " text"
            + ")";

    // Actual values for the object fields
    public int dbID = -1;
    /**
     * Matches the _id of a trips row; TripTable.loadNotePhotoTripPoints selects notes by this
     * value.
     */
    public int tripID;
    public Date time;
    public String note;
    public double lat;
    public double lon;

    /**
     * Leaves out _id so the autoincrement column assigns it on insert. time must be set, and is
     * stored as epoch milliseconds, so a Date 1500 ms after the epoch is written as 1500; a null
     * note becomes an empty string.
     */
    public ContentValues getContentValues() {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(NotePointTable.COLUMN_TRIP_ID, tripID);
        values.put(NotePointTable.COLUMN_TIME, time.getTime());
        values.put(NotePointTable.COLUMN_LAT, lat);
        values.put(NotePointTable.COLUMN_LON, lon);
        values.put(NotePointTable.COLUMN_NOTE, note == null ? "" : note);

        return values;
    }

    public static String[] getFullProjection() {
        // Full list of columns used in the queries
        String[] projection = {
                NotePointTable.COLUMN_ID,
                NotePointTable.COLUMN_TRIP_ID,
                NotePointTable.COLUMN_TIME,
                NotePointTable.COLUMN_LAT,
                NotePointTable.COLUMN_LON,
                NotePointTable.COLUMN_NOTE
        };

        return projection;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Ignores both version numbers: the table is dropped and recreated empty, so every stored note
     * is lost.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(NotePointTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved onto one; columns are
     * found by name, so their order in the query does not matter.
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

        columnIndex = cursor.getColumnIndex(COLUMN_NOTE);
        // getColumnIndex gives -1 when the query left out the note column; in that case note keeps
        // whatever value it already had.
        if (columnIndex != -1) {
            note = cursor.getString(columnIndex);
        }
    }

    /**
     * Pairs columns.get(i) with values.get(i), each passed as a String, and updates the row whose
     * _id equals dbID; for example columns [note], values [Hi] and dbID 7 set note to Hi on row 7.
     * values must hold at least as many entries as columns.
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
        String selection = NotePointTable.COLUMN_ID + "=?";
        String[] selectionArgs = { String.valueOf(dbID) };

        long updatedRowsCount = db.update(
                NotePointTable.TABLE_NAME,
                contentValues,
                selection,
                selectionArgs);
        dbHelper.close();
    }

    // Maps object
    public transient Marker marker;
}
