/*
 * Maps a trip summary to a row of trips and gathers the trip's note, photo and track points from
 * their own tables. getContentValues and populateWithCursor convert between the public fields and
 * a row, loadNotePhotoTripPoints fills the three lists by querying each point table for rows whose
 * trip_id equals tripID, and updateDB rewrites chosen columns of this trip's row. DBHelper calls
 * onCreate and onUpgrade for the schema. The workout and helper fields are not part of
 * getContentValues or populateWithCursor, so they live only on the object.
 */
package com.fenrerel.roadbuddy.DBClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenrerel.roadbuddy.Enums.MusicType;
import com.fenrerel.roadbuddy.Enums.TripType;
import com.fenrerel.roadbuddy.Enums.WorkoutGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class TripTable implements Serializable {
    // Columns and table name
    public static final String TABLE_NAME = "trips";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TRIP_TYPE = "trip_type";
    public static final String COLUMN_START = "start";
    public static final String COLUMN_END = "end";
    public static final String COLUMN_DISTANCE = "distance";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_CALORIES = "calories";
    public static final String COLUMN_LOG_STARTREAD = "logbook_start_read";
    public static final String COLUMN_LOG_ENDREAD = "logbook_end_read";
    public static final String COLUMN_LOG_CATEGORY = "logbook_category";
    public static final String COLUMN_LOG_STARTLOC = "logbook_start_loc";
    public static final String COLUMN_LOG_ENDLOC = "logbook_end_loc";
    public static final String COLUMN_LOG_DESC = "logbook_desc";
    public static final String COLUMN_LOG_VEHICLE = "logbook_vehicle";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_TRIP_TYPE + " integer default 0, "
            + COLUMN_START + " integer default 0, "
            + COLUMN_END + " integer default 0, "
            + COLUMN_DISTANCE + " integer default 0, "
            + COLUMN_DURATION + " integer default 0, "
            + COLUMN_CALORIES + " integer default 0, "
            + COLUMN_LOG_CATEGORY + " text, "
            + COLUMN_LOG_STARTLOC + " text, "
            + COLUMN_LOG_ENDLOC + " text, "
            + COLUMN_LOG_STARTREAD + " integer default 0, "
            + COLUMN_LOG_ENDREAD + " integer default 0, "
            + COLUMN_LOG_DESC + " text, "
            + COLUMN_LOG_VEHICLE + " text"
            + ")";

    // Actual values for the object fields
    public int tripID;
    /**
     * Stored by ordinal, so the order of TripType constants is part of the on-disk format:
     * reordering or inserting a constant changes how existing rows decode.
     */
    public TripType tripType;
    public Date start;
    public Date end;
    public int distanceM;
    public int durationS;
    public int calories;
    public String logbookCategory;
    public String logbookStartLocation;
    public String logbookEndLocation;
    public int logbookStartReading;
    public int logbookEndReading;
    public String logbookDescription;
    public String logbookVehicleName;

    /**
     * Null until loadNotePhotoTripPoints runs, which replaces all three with new lists, each
     * sorted by time.
     */
    public ArrayList<NotePointTable> notePoints;
    public ArrayList<PhotoPointTable> photoPoints;
    public ArrayList<TripPointTable> tripPoints;

    // Workout specific properties (not used in DB)
    public int selectedWorkoutTimeM;
    public int selectedWorkoutDistanceM;
    public MusicType musicType;
    public String selectedMusicDescription;
    public int selectedMusicItemID;
    public WorkoutGoal workoutGoal;

    // Helper values
    public boolean intersects;
    /**
     * Not part of the stored row; getContentValues and populateWithCursor ignore it.
     */
    public Date lastTripPointUpdateDate;

    /**
     * Puts tripID into _id explicitly, so the object's value becomes the row key; the trips table
     * declares _id without autoincrement, and inserting the same tripID twice clashes on the
     * primary key. tripType, start and end must be set; the type goes in as its ordinal and the
     * dates as epoch milliseconds, and null logbook strings become empty strings.
     */
    public ContentValues getContentValues() {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(TripTable.COLUMN_ID, tripID);
        values.put(TripTable.COLUMN_TRIP_TYPE, tripType.ordinal());
        values.put(TripTable.COLUMN_DISTANCE, distanceM);
        values.put(TripTable.COLUMN_START, start.getTime());
        values.put(TripTable.COLUMN_END, end.getTime());
        values.put(TripTable.COLUMN_DURATION, durationS);
        values.put(TripTable.COLUMN_CALORIES, calories);
        values.put(TripTable.COLUMN_LOG_CATEGORY, logbookCategory == null ? "" : logbookCategory);
        values.put(TripTable.COLUMN_LOG_STARTLOC, logbookStartLocation == null ? "" : logbookStartLocation);
        values.put(TripTable.COLUMN_LOG_ENDLOC, logbookEndLocation == null ? "" : logbookEndLocation);
        values.put(TripTable.COLUMN_LOG_STARTREAD, logbookStartReading);
        values.put(TripTable.COLUMN_LOG_ENDREAD, logbookEndReading);
        values.put(TripTable.COLUMN_LOG_DESC, logbookDescription == null ? "" : logbookDescription);
        values.put(TripTable.COLUMN_LOG_VEHICLE, logbookVehicleName == null ? "" : logbookVehicleName);

        return values;
    }

    /**
     * Lists every column populateWithCursor reads; the order differs from the table definition,
     * which is harmless because columns are found by name.
     */
    public static String[] getFullProjection() {
        // Full list of columns used in the queries
        String[] projection = {
                TripTable.COLUMN_ID,
                TripTable.COLUMN_TRIP_TYPE,
                TripTable.COLUMN_DISTANCE,
                TripTable.COLUMN_CALORIES,
                TripTable.COLUMN_DURATION,
                TripTable.COLUMN_START,
                TripTable.COLUMN_END,
                TripTable.COLUMN_LOG_CATEGORY,
                TripTable.COLUMN_LOG_STARTLOC,
                TripTable.COLUMN_LOG_ENDLOC,
                TripTable.COLUMN_LOG_STARTREAD,
                TripTable.COLUMN_LOG_ENDREAD,
                TripTable.COLUMN_LOG_DESC,
                TripTable.COLUMN_LOG_VEHICLE
        };

        return projection;
    }

    /**
     * Always resets the three lists first, so for a tripID of 0 the trip ends with empty lists and
     * no database access. Otherwise each of the three point tables is queried for rows with
     * trip_id equal to tripID, ordered by time ascending.
     */
    public void loadNotePhotoTripPoints(Context context) {
        notePoints = new ArrayList<>();
        photoPoints = new ArrayList<>();
        tripPoints = new ArrayList<>();

        if (tripID == 0) {
            return;
        }

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cNotePoints = null;
        Cursor cPhotoPoints = null;
        Cursor cTripPoints = null;

        // Wraps the three queries in one transaction; the loops that read the cursors come after
        // it ends.
        db.beginTransaction();

        try {
            String selection;
            String[] selectionArgs;
            String sortOrder;

            selection = NotePointTable.COLUMN_TRIP_ID + "=?";
            // tripID is passed as a bound argument, so its text form "42" for trip 42 is compared
            // with trip_id rather than spliced into the SQL.
            selectionArgs = new String[] { String.valueOf(tripID) };
            sortOrder = NotePointTable.COLUMN_TIME;

            // A null projection returns every column, which populateWithCursor relies on;
            // NotePointTable reads note only if that column is present.
            cNotePoints = db.query(
                    NotePointTable.TABLE_NAME,
                    null,  // null - select all columns
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
            );

            selection = PhotoPointTable.COLUMN_TRIP_ID + "=?";
            selectionArgs = new String[] { String.valueOf(tripID) };
            sortOrder = PhotoPointTable.COLUMN_TIME;

            cPhotoPoints = db.query(
                    PhotoPointTable.TABLE_NAME,
                    null,  // null - select all columns
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
            );

            selection = TripPointTable.COLUMN_TRIP_ID + "=?";
            selectionArgs = new String[] { String.valueOf(tripID) };
            sortOrder = TripPointTable.COLUMN_TIME;

            cTripPoints = db.query(
                    TripPointTable.TABLE_NAME,
                    null,  // null - select all columns
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
            );

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        // Each loop builds one object per row in the cursor's order, so the list keeps the time
        // order from the query; each cursor is closed once drained.
        if (cNotePoints != null)
        {
            while (cNotePoints.moveToNext())
            {
                NotePointTable note = new NotePointTable();
                note.populateWithCursor(cNotePoints);

                notePoints.add(note);
            }

            cNotePoints.close();
        }

        if (cPhotoPoints != null)
        {
            while (cPhotoPoints.moveToNext())
            {
                PhotoPointTable photo = new PhotoPointTable();
                photo.populateWithCursor(cPhotoPoints);

                photoPoints.add(photo);
            }

            cPhotoPoints.close();
        }

        if (cTripPoints != null)
        {
            while (cTripPoints.moveToNext())
            {
                TripPointTable tripPoint = new TripPointTable();
                tripPoint.populateWithCursor(cTripPoints);

                tripPoints.add(tripPoint);
            }

            cTripPoints.close();
        }
        // Closes the helper opened at the start; no cursor is used after this point.
        dbHelper.close();
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops and recreates the trips table whatever the versions, removing every saved trip.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(TripTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    /**
     * Reads the cursor's current row by column name, so every column in getFullProjection must be
     * present. tripType indexes TripType.values() with the stored ordinal, so a stored 1 yields
     * the second constant and a value outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public void populateWithCursor(Cursor cursor) {
        int columnIndex = cursor.getColumnIndex(COLUMN_ID);
        tripID = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_TRIP_TYPE);
        tripType = TripType.values()[cursor.getInt(columnIndex)];

        columnIndex = cursor.getColumnIndex(COLUMN_START);
        start = new Date(Long.valueOf(cursor.getLong(columnIndex)));

        columnIndex = cursor.getColumnIndex(COLUMN_END);
        end = new Date(Long.valueOf(cursor.getLong(columnIndex)));

        columnIndex = cursor.getColumnIndex(COLUMN_DISTANCE);
        distanceM = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_DURATION);
        durationS = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_CALORIES);
        calories = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_LOG_STARTREAD);
        logbookStartReading = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_LOG_ENDREAD);
        logbookEndReading = cursor.getInt(columnIndex);

        // Logbook strings come back as stored; rows written by getContentValues hold "" rather
        // than null for unset ones.
        columnIndex = cursor.getColumnIndex(COLUMN_LOG_CATEGORY);
        logbookCategory = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_LOG_STARTLOC);
        logbookStartLocation = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_LOG_ENDLOC);
        logbookEndLocation = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_LOG_DESC);
        logbookDescription = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(COLUMN_LOG_VEHICLE);
        logbookVehicleName = cursor.getString(columnIndex);
    }

    /**
     * Example: tripID 5 with 12 loaded points gives "Trip id: 5 Trip points count: 12"; before
     * loadNotePhotoTripPoints runs, the count reads none.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Trip id: " + String.valueOf(tripID) + " ");

        if (tripPoints != null) {
            sb.append("Trip points count: " + String.valueOf(tripPoints.size()));
        }
        else {
            sb.append("Trip points count: " + "none");
        }

        return sb.toString();
    }

    /**
     * Writes each column/value pair as a string to the row whose _id equals tripID, pairing
     * entries by index. values must be at least as long as columns. A new DBHelper is opened and
     * closed per call.
     */
    public void updateDB(ArrayList<String> columns, ArrayList<String> values, Context context) {
        // Check if arrays matches
        if (columns.size() == values.size() && tripID == -1) {
        }

        // New values for the given columns
        ContentValues contentValues = new ContentValues();
        // The loop is bounded by columns, so extra entries in values are ignored.
        for (int i = 0; i < columns.size(); i++) {
            String columnName = columns.get(i);
            String newValue = values.get(i);

            contentValues.put(columnName, newValue);
        }

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Which row to update, based on the ID
        String selection = TripTable.COLUMN_ID + "=?";
        // Matches on tripID, the same value getContentValues writes into _id, so the update
        // reaches the row stored under that tripID.
        String[] selectionArgs = { String.valueOf(tripID) };

        long updatedRowsCount = db.update(
                TripTable.TABLE_NAME,
                contentValues,
                selection,
                selectionArgs);
        dbHelper.close();
    }
}
