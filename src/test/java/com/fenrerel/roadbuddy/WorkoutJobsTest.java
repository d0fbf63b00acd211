/*
 * Drives MainActivity under Robolectric through whole workouts: choosing the goal and music,
 * recording GPS fixes, using the options screen, finishing, and browsing or deleting saved
 * workouts. MediaStoreProvider answers the app's media queries from an in-memory SQLite database
 * that tests can extend. ShadowMediaPlayer's create listener records every MediaPlayer made, so
 * assertPlaying can check the latest one. A RoadBuddyServer on a loopback port answers the
 * workout's requests, and replyReceiver collects their success broadcasts for await. Every UI step
 * goes through a helper that clicks or picks and then idles the main looper, so each assertion
 * sees the screen after all posted work has run. setUp and tearDown reset AppSupport's shared
 * state and the server property around each test.
 */
package com.fenrerel.roadbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrerel.roadbuddy.DBClasses.DBHelper;
import com.fenrerel.roadbuddy.Enums.WorkoutInfo;
import com.fenrerel.roadbuddy.server.RoadBuddyServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

/**
 * Cycling and running workouts from the main menu: set up, record, options, finish and the saved
 * list. The device's media store is the provider below; the server is the stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutJobsTest {

    /** The device's media store: songs, albums, artists, playlists and one gallery image. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so tests can insert rows straight into the images table (addGalleryPhoto, the
         * pathless image); onCreate replaces it, and setupContentProvider in setUp triggers
         * onCreate for every test.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that vanishes with the object.
            db = SQLiteDatabase.create(null);
            // Songs 1 and 2 belong to album 10 (Hills) and artist 20 (Ann), song 3 to album 11 and
            // artist 21 (Bob); playlist 30 holds only song 2; images starts empty.
            for (String sql : new String[] {
                    "create table media (_id integer, title text, artist text, album_id integer, artist_id integer, is_music integer, _data text)",
                    "create table albums (_id integer, album text, artist text, album_art text, numsongs integer)",
                    "create table artists (_id integer, artist text)",
                    "create table playlists (_id integer, name text)",
                    "create table members (playlist integer, song integer)",
                    "create table images (_id integer, _data text)",
                    "insert into media values (1,'Climb','Ann',10,20,1,'/music/climb.mp3'), (2,'Descent','Ann',10,20,1,'/music/descent.mp3'), (3,'Sprint','Bob',11,21,1,'/music/sprint.mp3')",
                    "insert into albums values (10,'Hills','Ann',null,2), (11,'Flat','Bob',null,1)",
                    "insert into artists values (20,'Ann'), (21,'Bob')",
                    "insert into playlists values (30,'Run')",
                    "insert into members values (30,2)" }) {
                db.execSQL(sql);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // external/audio/<table>, external/audio/playlists/<id>/members, external/images/media/<id>
            List<String> path = uri.getPathSegments();
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            // For external/images/media/7 the second segment is images and the last segment, 7,
            // becomes the _id argument.
            if (path.get(1).equals("images")) {
                builder.setTables("images");
                builder.appendWhere("_id=?");
                // The id argument goes first because appendWhere's placeholder precedes the
                // caller's own selection in the built query.
                args = DatabaseUtils.appendSelectionArgs(new String[] { uri.getLastPathSegment() }, args == null ? new String[0] : args);
            } else if (path.size() > 3) {
                builder.setTables("media");
                builder.appendWhere("_id IN (SELECT song FROM members WHERE playlist=?)");
                args = DatabaseUtils.appendSelectionArgs(new String[] { path.get(3) }, args == null ? new String[0] : args);
            } else {
                // For a uri such as external/audio/albums the third segment names the table
                // directly.
                builder.setTables(path.get(2));
            }
            return builder.query(db, projection, selection, args, null, null, order);
        }

        /** Scanning a file (as the camera intent's output is) gives it a content uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Whatever method or file is passed, the answer is always image 1's content uri.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * These paths equal the media table's _data values, so they are the data sources the app hands
     * to MediaPlayer.
     */
    private static final String CLIMB = "/music/climb.mp3", DESCENT = "/music/descent.mp3", SPRINT = "/music/sprint.mp3";

    /**
     * Unlike a queue read in order, await searches these by RequestName, so unrelated replies may
     * pile up here.
     */
    private final ArrayList<Intent> replies = new ArrayList<Intent>();
    private final BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };
    /**
     * Every MediaPlayer the app creates, in creation order; the last one is the one the music
     * controls act on.
     */
    private final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private MainActivity activity;
    /**
     * Remembered so every simulated fix gets a strictly later time than the one before.
     */
    private long lastFixTime;
    private String server;

    @Before
    public void setUp() throws Exception {
        server = System.getProperty("roadbuddy.server");
        // Port 0 lets the server bind any free port, which goes into the base URL.
        System.setProperty("roadbuddy.server", "http://127.0.0.1:" + RoadBuddyServer.start(0) + "/");
        // The app's singleton keeps what the last test's device held.
        AppSupport.getInstance().accountMap = null;
        AppSupport.getInstance().workoutInfoOrder = null;
        // Registering the provider under the MediaStore authority runs its onCreate, which gives
        // each test a fresh media database.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (String song : new String[] { CLIMB, DESCENT, SPRINT }) {
            // Each song is registered as 60 seconds long with no preparation delay, so MediaPlayer
            // can load and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Replaced in one test to also emulate invalid-state errors; either way every player lands
        // in players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The device's storage, camera and gallery.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The pictures directory must exist before photos and their thumbnails are written into
        // it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Registers a handling activity for the camera and gallery intents, so the app can resolve
        // them and start them for a result.
        canHandle(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        canHandle(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        MainActivityTest.acceptTerms();
        activity = MainActivityTest.start();
        // Only success broadcasts are collected; a failed request leaves await waiting until it
        // times out.
        LocalBroadcastManager.getInstance(activity).registerReceiver(replyReceiver, new IntentFilter("WebServiceSucceeded"));
        // Starting MainActivity creates a new user; waiting for the stored token means later
        // requests go out with it.
        waitFor(() -> prefs().getString("UserToken", null) != null);
    }

    @After
    public void tearDown() throws Exception {
        // Closing every screen stops the workout's timer, which would outlive the test.
        activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        MainActivityTest.finishRequests();
        // Cleared again so accountMap and workoutInfoOrder set during this test do not reach the
        // next one.
        AppSupport.getInstance().accountMap = null;
        AppSupport.getInstance().workoutInfoOrder = null;
        RoadBuddyServer.stop();
        // Restores the property saved in setUp.
        System.setProperty("roadbuddy.server", server);
    }

    // ---------------------------------------------------------------------------------------------
    // Jobs
    // ---------------------------------------------------------------------------------------------

    @Test
    public void setUpPicksGoalMusicPowerSongAndBroadcastThenStarts() {
        click(R.id.cycleIB);
        // The cycle button opens the NewWorkout screen.
        assertEquals("NewWorkout", MainActivityTest.topTag(activity));
        click(R.id.infoB);
        assertEquals(activity.getString(R.string.workout_warning_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Distance row 2 sets a 5.0 km goal, shown on the goal button.
        pickGoal(R.id.distanceB, 2);
        assertEquals("Goal\n5.0 km", text(R.id.goalB));
        // Time row 6 asks for a custom value; typing 25 sets the goal and returns to NewWorkout
        // rather than leaving the goal screen open.
        pickGoal(R.id.timeB, 6);
        typeInDialog("25", AlertDialog.BUTTON_POSITIVE);
        assertEquals("NewWorkout", MainActivityTest.topTag(activity));
        assertEquals("Goal\n25 minutes", text(R.id.goalB));
        // Choosing General replaces the timed goal.
        click(R.id.goalB);
        click(R.id.generalB);
        assertEquals("Goal\nGeneral", text(R.id.goalB));

        // Picking this music type and row selects album Hills, which the music button then shows.
        pickMusic(20, 1);
        assertEquals("Album\nHills", text(R.id.musicB));
        // The power song is kept apart from the album the workout plays.
        click(R.id.powerSongB);
        // Confirms the power song dialog, which opens the picker; row 2 is song 3, Sprint, stored
        // as PowerSongID and PowerSongTitle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pick(2);
        assertEquals(3, prefs().getInt("PowerSongID", -1));
        assertEquals("Sprint", prefs().getString("PowerSongTitle", null));
        assertEquals("Album\nHills", text(R.id.musicB));

        click(R.id.broadcastB);
        // Broadcasting defaults to on, so one click leaves the stored flag false and the button
        // reads off.
        assertFalse(prefs().getBoolean("BroadcastBicycleWorkout", true));
        assertEquals("Broadcast Location\noff", text(R.id.broadcastB));

        click(R.id.startIB);
        assertEquals("Workout", MainActivityTest.topTag(activity));
        // Music starts only with the first fix, beginning with Hills' first song.
        fix(52.0, 4.0, 100);
        assertPlaying(CLIMB);
    }

    @Test
    public void recordDrawsRouteDrivesFiguresAndSendsPointsToTheServer() throws Exception {
        click(R.id.jogIB);
        pickGoal(R.id.distanceB, 2);
        click(R.id.startIB);
        // The first fix creates the trip on the server, and the NewTrip reply carries its TripID.
        fix(52.0, 4.0, 100);
        String tripID = await("NewTrip").getStringExtra("TripID");
        // Moving 0.009 degrees north is about 1.0 km (0.009 × 111 km), and altitude rises 50 m;
        // this point is sent on the same trip.
        fix(52.009, 4.0, 150);
        assertEquals(tripID, await("Trip").getStringExtra("TripID"));
        // Two fixes make a two-point route, and the camera follows the newest fix.
        assertEquals(2, map(R.id.workoutMF).getPolylines().get(0).getPoints().size());
        assertEquals(52.009, map(R.id.workoutMF).getCameraTarget().latitude, 1e-9);
        // The figures refresh on a timer, so the test waits for the distance instead of reading it
        // at once.
        waitFor(() -> text(R.id.label3InfoTV).equals("1.0 km"));
        // The fix speed of 3 m/s shows as 3 × 3.6 = 10.8 km/h.
        assertEquals("10.8 km/h", text(R.id.label2InfoTV));
        // Less than a minute has passed, so the elapsed time reads 00:ss.
        assertTrue(text(R.id.label1InfoTV).matches("00:\\d\\d"));

        // Label 3 switches to the distance left to the goal; the order is kept for next time.
        choosePopupOf(R.id.label3InfoTV, 50);
        assertEquals("Remaining Distance", text(R.id.label3TV));
        waitFor(() -> text(R.id.label3InfoTV).equals("4.0 km"));
        // The new label order is written to the WorkoutInfoOrder file as a serialized list.
        assertEquals(Arrays.asList(WorkoutInfo.WorkoutInfoTime, WorkoutInfo.WorkoutInfoPace,
                WorkoutInfo.WorkoutInfoRemainingDistance), readObject("WorkoutInfoOrder"));
    }

    @Test
    public void musicControlsPlayTheChosenQueue() {
        // Song 3 (Sprint) is set as the power song before the workout starts.
        prefs().edit().putInt("PowerSongID", 3).commit();
        click(R.id.cycleIB);
        pickMusic(20, 1);
        click(R.id.startIB);
        fix(52.0, 4.0, 100);
        assertPlaying(CLIMB);
        // Forward and back step through Hills' songs, Climb then Descent.
        click(R.id.musicForwardB);
        assertPlaying(DESCENT);
        click(R.id.musicBackB);
        assertPlaying(CLIMB);
        click(R.id.musicPlayPauseB);
        // Play/pause acts on the newest player, so pausing shows on the last one created.
        assertFalse(players.get(players.size() - 1).isPlaying());
        click(R.id.musicPlayPauseB);
        assertPlaying(CLIMB);
        click(R.id.musicPowersongB);
        assertPlaying(SPRINT);
        // After the power song, forward moves on from Climb, where the album stopped, so Descent
        // plays.
        click(R.id.musicForwardB);
        assertPlaying(DESCENT);
    }

    @Test
    public void optionsAddNoteAndPhotosChangeMusicAndMapType() throws Exception {
        click(R.id.cycleIB);
        click(R.id.startIB);
        fix(52.0, 4.0, 100);
        GoogleMap map = map(R.id.workoutMF);

        // A note becomes a map marker titled with its text.
        addNote("Nice view");
        assertEquals("Nice view", map.getMarkers().get(0).getTitle());

        openOptions();
        click(R.id.addPhotoB);
        // This item starts the camera intent for a result.
        choosePopup(10);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app chose the output path before starting the camera; since no camera runs, the test
        // writes the image there itself.
        String photo = (String) AppSupport.getInstance().objectExchangeMap.get("CurrentPhotoPath");
        writeJpeg(new File(photo));
        // On RESULT_OK the app returns to the workout, adds a second marker and writes a thumbnail
        // beside the photo with Thumb before .jpg.
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("Workout", MainActivityTest.topTag(activity));
        assertEquals(2, map.getMarkers().size());
        assertTrue(new File(photo.replace(".jpg", "Thumb.jpg")).exists());

        // A gallery photo adds a third marker and a beachThumb.jpg thumbnail beside beach.jpg.
        addGalleryPhoto();
        assertEquals(3, map.getMarkers().size());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "beachThumb.jpg").exists());

        openOptions();
        // Each button at an index should set the map type at the same index in expected.
        int[] types = { R.id.satelliteB, R.id.hybridB, R.id.standardB };
        int[] expected = { GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL };
        for (int i = 0; i < types.length; i++) {
            click(types[i]);
            assertEquals(expected[i], map.getMapType());
        }
        // Music chosen during the workout plays at once and its controls work: album Hills,
        // artist Bob, playlist Run, shuffle, none.
        pickMusic(20, 1);
        // Back returns to the workout screen, where the new music already plays, so forward moves
        // to Descent.
        activity.onBackPressed();
        click(R.id.musicForwardB);
        assertPlaying(DESCENT);
        openOptions();
        // This selects artist Bob, whose only song is Sprint.
        pickMusic(30, 1);
        assertEquals("Artist\nBob", text(R.id.musicB));
        assertPlaying(SPRINT);
        // Row 0 is playlist Run, whose only member is song 2, Descent.
        pickMusic(40, 0);
        assertPlaying(DESCENT);
        // After this item the newest player is still playing; after item 10 it has stopped.
        choosePopupOf(R.id.musicB, 50);
        assertTrue(players.get(players.size() - 1).isPlaying());
        choosePopupOf(R.id.musicB, 10);
        assertFalse(players.get(players.size() - 1).isPlaying());
        activity.onBackPressed();
        // Leaving the options with no music chosen hides the music controls.
        assertEquals(View.GONE, activity.findViewById(R.id.musicRL).getVisibility());
    }

    @Test
    public void finishYesStoresTheWorkoutAndNoDropsIt() throws Exception {
        String tripID = recordAndSave(R.id.cycleIB);
        // A null top tag means every workout screen has closed and the main menu shows.
        assertNull(MainActivityTest.topTag(activity));
        // Saving raises the cycle workout count stored in MinorPrefs.
        assertEquals(1, prefs().getInt("WorkoutCountCycle", 0));
        SQLiteDatabase db = new DBHelper(activity).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "trips", "_id=?", new String[] { tripID }));
        // One row per fix, plus the single note and photo added in recordAndSave.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "trip_points", "trip_id=?", new String[] { tripID }));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "note_points", "trip_id=?", new String[] { tripID }));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "photo_points", "trip_id=?", new String[] { tripID }));

        click(R.id.jogIB);
        click(R.id.startIB);
        fix(52.0, 4.0, 100);
        activity.onBackPressed();
        // Declining the save leaves the foot count at 0 and adds no trip.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(MainActivityTest.topTag(activity));
        assertEquals(0, prefs().getInt("WorkoutCountFoot", 0));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "trips"));

        // With broadcasting off no server id comes; the workout takes its own id.
        prefs().edit().putBoolean("BroadcastFootWorkout", false).commit();
        click(R.id.jogIB);
        click(R.id.startIB);
        fix(52.0, 4.0, 100);
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the first foot workout, which never got a server TripID, is stored under -1.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "trips", "_id=-1", null));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "trip_points", "trip_id=-1", null));
    }

    @Test
    public void savedWorkoutShowsFiguresRouteMarkersAndShares() throws Exception {
        recordAndSave(R.id.cycleIB);
        click(R.id.cycleIB);
        assertEquals("SavedWorkouts", MainActivityTest.topTag(activity));
        openSavedWorkout();
        // The two fixes are 1.0 km apart, and the elevation gain is 150 − 100 = 50 m.
        assertEquals("1.0 km", text(R.id.distanceInfoTV));
        assertEquals("50m", text(R.id.elevationInfoTV));
        GoogleMap map = map(R.id.savedWorkoutMF);
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        Marker note = map.getMarkers().get(0);
        assertEquals("Nice view", note.getTitle());

        // Clicking the note's info window opens an edit dialog; as in addNote, the negative button
        // keeps the typed text, in the marker and in the database.
        map.clickInfoWindow(note);
        typeInDialog("Windy", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Windy", note.getTitle());
        assertEquals("Windy", queryString("select note from note_points"));
        // Markers follow the order they were added: the note first, then the photo.
        Marker photo = map.getMarkers().get(1);
        map.clickMarker(photo);
        // The photo's info window shows an image view.
        assertNotNull(map.getInfoWindowView().findViewById(R.id.photoIV));
        map.clickInfoWindow(photo);
        assertEquals("PhotoView", MainActivityTest.topTag(activity));
        ((EditText) view(R.id.captionET)).setText("Beach");
        // Leaving the photo view saves the caption to the marker and to photo_points.
        activity.onBackPressed();
        assertEquals("Beach", photo.getTitle());
        assertEquals("Beach", queryString("select caption from photo_points"));

        // SHARE: email, Facebook (the stand-in's feed dialog), SMS and Twitter.
        share(10);
        assertEquals(Intent.ACTION_SEND, chooserTarget().getAction());
        share(20);
        // This share item logs under the WebDialog tag a message containing "completed this
        // cycle".
        assertTrue(ShadowLog.getLogsForTag("WebDialog").get(0).msg.contains("completed this cycle"));
        share(30);
        // The SMS intent's body includes the workout distance.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body").contains("1.0 km"));
        share(40);
        assertEquals("text/plain", chooserTarget().getType());

        // Back to the list and the same workout again.
        activity.onBackPressed();
        assertEquals("SavedWorkouts", MainActivityTest.topTag(activity));
        openSavedWorkout();
        // Opening the workout again draws the same two-point route.
        assertEquals(2, map(R.id.savedWorkoutMF).getPolylines().get(0).getPoints().size());
    }

    @Test
    public void savedListSummaryAndLongPressDelete() throws Exception {
        recordAndSave(R.id.jogIB);
        click(R.id.jogIB);
        TextView workouts = (TextView) activity.findViewById(R.id.headingInfo1TV);
        // The heading shows the workout count and the total distance.
        assertEquals("1", workouts.getText().toString());
        assertEquals("1.0 km", text(R.id.headingInfo2TV));
        // The week filter still counts the workout saved just now.
        click(R.id.weekB);
        assertEquals("1", workouts.getText().toString());

        ListView list = (ListView) activity.findViewById(R.id.tripsLV);
        // Position 1 is the saved workout's row, as in openSavedWorkout; confirming deletes it
        // from the database and refreshes the list and count.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, DatabaseUtils.queryNumEntries(new DBHelper(activity).getReadableDatabase(), "trips"));
        assertEquals(1, list.getCount());
        assertEquals("0", workouts.getText().toString());

        // The list's new workout button opens the setup screen.
        click(R.id.newWorkoutB);
        assertEquals("NewWorkout", MainActivityTest.topTag(activity));
    }

    // ---------------------------------------------------------------------------------------------
    // Mistakes the code checks for
    // ---------------------------------------------------------------------------------------------

    @Test
    public void emptyCustomGoalKeepsTheGoalScreenAndCaloriesAskForTheWeightOnce() throws Exception {
        click(R.id.cycleIB);
        pickGoal(R.id.distanceB, 6);
        // An empty custom distance keeps the goal screen open instead of setting a goal.
        typeInDialog("", AlertDialog.BUTTON_POSITIVE);
        assertEquals("WorkoutGoal", MainActivityTest.topTag(activity));
        ((ListView) view(R.id.goalLV)).performItemClick(null, 6, 6);
        typeInDialog("7.5", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Goal\n7.5 km", text(R.id.goalB));

        click(R.id.startIB);
        fix(52.0, 4.0, 100);
        // With no weight known, choosing calories asks for the weight first.
        choosePopupOf(R.id.label1InfoTV, 20);
        AlertDialog weight = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter your weight", shadowOf(weight).getTitle().toString());
        // An empty weight changes nothing, so the calories ask again.
        typeInDialog("", AlertDialog.BUTTON_POSITIVE);
        choosePopupOf(R.id.label1InfoTV, 20);
        weight = ShadowAlertDialog.getLatestAlertDialog();
        typeInDialog("70", AlertDialog.BUTTON_POSITIVE);
        // The weight is kept in accountMap and also written to the AccountMap file.
        assertEquals(70f, (Float) AppSupport.getInstance().accountMap.get("WeightKG"), 0);
        assertEquals(70f, (Float) ((java.util.Map) readObject("AccountMap")).get("WeightKG"), 0);
        choosePopupOf(R.id.label2InfoTV, 20);
        // Once the weight is known, choosing calories opens no new dialog and the label switches
        // at once.
        assertTrue(weight == ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Calories", text(R.id.label2TV));
    }

    @Test
    public void workoutBeforeAFixWithAnUnreadableFirstSongAndAPathlessImageGoesOn() throws Exception {
        // As on a device, a call in the wrong state is an error.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            // EMULATE makes a call in the wrong state behave as on a device instead of being
            // ignored.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        // Loading Climb throws, so the album's first song cannot be played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(CLIMB), new IOException("unreadable"));
        prefs().edit().putInt("PowerSongID", 3).commit();
        click(R.id.cycleIB);
        pickMusic(20, 1);
        click(R.id.startIB);
        GoogleMap map = map(R.id.workoutMF);
        // Before the first fix the power song waits for the music, and a note or photo has no place.
        click(R.id.musicPowersongB);
        addNote("Too early");
        // Without a fix a note cannot be placed, so the app shows the locating message and adds no
        // marker.
        assertEquals(activity.getString(R.string.locating_workout_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cleared so the next assertion reads the dialog raised by the photo, not the one from the
        // note.
        ShadowAlertDialog.reset();
        addGalleryPhoto();
        assertEquals(activity.getString(R.string.locating_workout_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(map.getMarkers().isEmpty());

        fix(52.0, 4.0, 100);
        click(R.id.musicPlayPauseB);
        // The first player created has been released, so it is in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // A gallery item whose provider gives no file path adds nothing.
        MediaStoreProvider.db.execSQL("insert into images values (8, null)");
        pickFromGallery(8);
        // The app stays on the options screen and adds no marker.
        assertEquals("TripOptions", MainActivityTest.topTag(activity));
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void recreatedScreensKeepTheirWorkoutTypeTripAndMusicType() throws Exception {
        // An activity built here can be recreated through its controller; it replaces the one
        // started in setUp.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        recordAndSave(R.id.cycleIB);
        click(R.id.cycleIB);
        // Each recreate checks that the screen on top rebuilds its own state.
        activity = controller.recreate().get();
        assertEquals("1", text(R.id.headingInfo1TV));
        openSavedWorkout();
        activity = controller.recreate().get();
        assertEquals("1.0 km", text(R.id.distanceInfoTV));
        activity.onBackPressed();

        click(R.id.newWorkoutB);
        choosePopupOf(R.id.musicB, 20);
        activity = controller.recreate().get();
        // Item 20 of the music menu titles the picker Select Album, and the title survives
        // recreation.
        assertEquals("Select Album", activity.getActionBar().getTitle());
        // A view made again on the same picker shows the same rows.
        Fragment picker = topFragment();
        // Detaching and then attaching rebuilds the picker's view on the same fragment instance.
        activity.getFragmentManager().beginTransaction().detach(picker).commitNow();
        activity.getFragmentManager().beginTransaction().attach(picker).commitNow();
        // The two rows match the albums table's two albums.
        assertEquals(2, ((ListView) view(R.id.musicPickerLV)).getCount());
        pick(1);
        assertEquals("Album\nHills", text(R.id.musicB));

        // The goal screen; the power song's title does not replace the album's.
        click(R.id.powerSongB);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pick(2);
        click(R.id.goalB);
        // Recreating on the goal screen must keep the workout type, so distance row 2 again sets
        // 5.0 km.
        activity = controller.recreate().get();
        click(R.id.distanceB);
        ((ListView) view(R.id.goalLV)).performItemClick(null, 2, 2);
        assertEquals("Goal\n5.0 km", text(R.id.goalB));
        assertEquals("Album\nHills", text(R.id.musicB));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    /** Records a workout of two fixes 1 km apart, climbing 100 m to 150 m, with a note and a photo. */
    private String recordAndSave(int menuButton) throws Exception {
        click(menuButton);
        click(R.id.startIB);
        fix(52.0, 4.0, 100);
        // The TripID is returned so callers can look up the saved rows.
        String tripID = await("NewTrip").getStringExtra("TripID");
        fix(52.009, 4.0, 150);
        // Waiting for the second point's reply ensures both points reached the server before the
        // note and photo are added.
        await("Trip");
        addNote("Nice view");
        addGalleryPhoto();
        activity.onBackPressed();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        // Back on the workout screen asks whether to save; the positive button saves.
        assertEquals("Do you want to save this workout?", shadowOf(save).getMessage().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return tripID;
    }

    private void addGalleryPhoto() throws Exception {
        // Writes a real JPEG so the app can decode it and make a thumbnail, then stores its path
        // as image 7's _data.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg");
        writeJpeg(photo);
        MediaStoreProvider.db.execSQL("insert into images values (7, ?)", new Object[] { photo.getPath() });
        pickFromGallery(7);
        assertEquals("Workout", MainActivityTest.topTag(activity));
    }

    /** Picks the media store's image with this id through the options' Add Photo, Gallery. */
    private void pickFromGallery(long imageID) {
        openOptions();
        click(R.id.addPhotoB);
        // This item starts the gallery's ACTION_PICK.
        choosePopup(20);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result carries external/images/media/<id>, which the provider's images branch
        // answers with that row's _data.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageID)));
        idle();
    }

    private void addNote(String note) {
        openOptions();
        click(R.id.addNoteB);
        typeInDialog(note, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Workout", MainActivityTest.topTag(activity));
    }

    private void openOptions() {
        // On the workout screen this action bar item opens the options; on a saved workout it
        // opens the share menu.
        shadowOf(activity).clickMenuItem(R.id.actionBarItem1);
        assertEquals("TripOptions", MainActivityTest.topTag(activity));
    }

    private void openSavedWorkout() {
        ListView list = (ListView) activity.findViewById(R.id.tripsLV);
        // Position 1 is the first saved workout's row.
        list.performItemClick(null, 1, 0);
        assertEquals("SavedWorkout", MainActivityTest.topTag(activity));
    }

    private void share(int item) {
        shadowOf(activity).clickMenuItem(R.id.actionBarItem1);
        idle();
        choosePopup(item);
    }

    private Intent chooserTarget() {
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Opens the goal screen, shows the distance or time list and taps a row. */
    private void pickGoal(int listButton, int row) {
        click(R.id.goalB);
        click(listButton);
        ((ListView) view(R.id.goalLV)).performItemClick(null, row, row);
        idle();
    }

    /** Chooses a music type from the music button's menu and a row of the picker. */
    private void pickMusic(int menuItem, int row) {
        choosePopupOf(R.id.musicB, menuItem);
        assertEquals("MusicPicker", MainActivityTest.topTag(activity));
        pick(row);
    }

    private void pick(int row) {
        ((ListView) view(R.id.musicPickerLV)).performItemClick(null, row, row);
        idle();
    }

    private void choosePopupOf(int button, int menuItem) {
        click(button);
        choosePopup(menuItem);
    }

    private void choosePopup(int menuItem) {
        // Calls the latest popup's listener directly with the item whose id is given.
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
        idle();
    }

    private void typeInDialog(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's input is found by walking its view tree rather than by id.
        EditText input = (EditText) findEditText(dialog.getWindow().getDecorView());
        input.setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first EditText found, or null when there is none.
     */
    private static View findEditText(View view) {
        if (view instanceof EditText) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A GPS fix 5 m accurate at 3 m/s, newer than the one before. */
    private void fix(double lat, double lon, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(altitude);
        location.setAccuracy(5);
        location.setSpeed(3);
        // Math.max keeps times strictly increasing: two fixes in the same millisecond t get t and
        // t + 1.
        lastFixTime = Math.max(System.currentTimeMillis(), lastFixTime + 1);
        location.setTime(lastFixTime);
        // Elapsed realtime uses the same instant, converted from milliseconds to nanoseconds.
        location.setElapsedRealtimeNanos(lastFixTime * 1000000L);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The location manager's shadow delivers the fix to the app's registered listeners; idle
        // then runs what they post.
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    private void assertPlaying(String song) {
        assertFalse("nothing plays", players.isEmpty());
        MediaPlayer player = players.get(players.size() - 1);
        // Compares the newest player's data source with the song's path.
        assertEquals(DataSource.toDataSource(song), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    private void canHandle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        // The package manager needs an activity entry before it resolves the intent.
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "device.app";
        info.activityInfo.name = "device.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static void writeJpeg(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // Compressing a 120 × 80 bitmap at quality 90 produces a file the app can decode.
        Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private Object readObject(String fileName) throws Exception {
        // Reads one Java-serialized object from the file the app wrote in its files directory.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(activity.getFilesDir(), fileName)));
        Object object = in.readObject();
        in.close();
        return object;
    }

    private String queryString(String sql) {
        return DatabaseUtils.stringForQuery(new DBHelper(activity).getReadableDatabase(), sql, null);
    }

    private GoogleMap map(int id) {
        // The map of the MapFragment with this id on the activity.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMap();
    }

    private Fragment topFragment() {
        // The fragment tagged with the top back stack entry's tag; null when the stack is empty.
        return activity.getFragmentManager().findFragmentByTag(MainActivityTest.topTag(activity));
    }

    /** The view on the top screen (the main menu when the back stack is empty). */
    private View view(int id) {
        Fragment top = topFragment();
        // With no fragment on top, the id is looked up in the activity's own window.
        return (top == null ? activity.getWindow().getDecorView() : top.getView()).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        // Every click idles the looper so the effects are visible to the next assertion.
        view(id).performClick();
        idle();
    }

    private SharedPreferences prefs() {
        // The same preferences file the app uses for the token, counts and settings.
        return activity.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the server's reply to the named request has arrived. */
    private Intent await(String requestName) {
        // A one-slot array lets the lambda hand back the matching intent.
        Intent[] reply = new Intent[1];
        waitFor(() -> {
            // Scans every collected reply, so with several matches the last one wins.
            for (Intent intent : replies) {
                if (intent.getStringExtra("RequestName").equals(requestName)) {
                    reply[0] = intent;
                }
            }
            return reply[0] != null;
        });
        // Removed so a later await for the same request name waits for a new reply.
        replies.remove(reply[0]);
        return reply[0];
    }

    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds with "timed out"; each pass sleeps 10 ms so background work
        // can post, then idles the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper up to the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
