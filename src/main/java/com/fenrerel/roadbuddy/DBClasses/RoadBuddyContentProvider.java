/*
 * Exposes one SQLite table through the ContentResolver: query reads it with the caller's
 * projection, selection and sort order, insert adds a row, and delete removes one row chosen by
 * the id at the end of the uri. Every change is announced on CONTENT_URI, and every cursor watches
 * that same uri. A write through insert or delete therefore refreshes every open list, whatever
 * uri it queried with. The helper is made in onCreate, which runs before any other call.
 */
package com.fenrerel.roadbuddy.DBClasses;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the trips table to the saved trip and workout lists through DBHelper. CONTENT_URI is the
 * whole table; CONTENT_URI/<_id> is one trip, which is what delete takes.
 */
public class RoadBuddyContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.fenrerel.roadbuddy.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TripTable.TABLE_NAME);

    private DBHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The uri is not consulted, so any uri reads the whole table, narrowed only by selection.
        Cursor cursor = db.query(TripTable.TABLE_NAME, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Loaders watching the table reload when insert or delete notify this uri.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 when the row cannot be added, so the returned uri then
        // ends in /-1.
        long id = db.insert(TripTable.TABLE_NAME, null, values);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id comes from the uri's last segment: CONTENT_URI/7 removes the row whose COLUMN_ID
        // is 7. selection and selectionArgs are not used, and an id that matches no row gives a
        // count of 0.
        int count = db.delete(TripTable.TABLE_NAME, TripTable.COLUMN_ID + "=?",
                new String[] { uri.getLastPathSegment() });
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
