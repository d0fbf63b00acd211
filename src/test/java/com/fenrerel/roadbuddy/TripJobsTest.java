/*
 * Robolectric tests that drive MainActivity through car and motorbike trips, from the main-menu
 * buttons to the saved-trips list, the saved trip screen and sharing. setUp fakes the device: GPS,
 * mounted storage, activities that resolve camera, gallery and Twitter intents, and the Media
 * provider. Each test then either starts a local RoadBuddyServer and points the app at it through
 * the roadbuddy.server system property, or calls offline() so that no web request is made. The
 * helpers below feed GPS fixes, click views, tap the latest dialog and idle the main looper, and
 * the tests check fragment tags, map contents, dialogs, preferences, server replies and rows read
 * back from the app's SQLite database.
 */
package com.fenrerel.roadbuddy;

import static com.fenrerel.roadbuddy.MainActivityTest.acceptTerms;
import static com.fenrerel.roadbuddy.MainActivityTest.start;
import static com.fenrerel.roadbuddy.MainActivityTest.topTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fenrerel.roadbuddy.DBClasses.DBHelper;
import com.fenrerel.roadbuddy.Enums.TripType;
import com.fenrerel.roadbuddy.server.RoadBuddyServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The car and motorbike trip jobs, each from the main menu on GPS fixes of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

    /**
     * The roadbuddy.server property as it stood before the test, so tearDown can put it back after
     * startServer has overwritten it.
     */
    private String defaultServer;
    /**
     * Base URL of the local server, ending in a slash, set only by startServer; http() and
     * newUser() prepend it to their paths, so only tests that start a server can call them.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        // Read before anything else in the test sets the property.
        defaultServer = System.getProperty("roadbuddy.server");
        MainActivityTest.resetBroadcasts();
        Context app = RuntimeEnvironment.getApplication();
        // The device: GPS, mounted storage, and a camera, a gallery and a Twitter app.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // Mounted external storage lets the app use the public Pictures directory, which is
        // created here because writeJpeg puts a picked gallery file there directly.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Each install() makes one intent resolve to a fake package, so the app's photo and share
        // actions find an activity to start and the tests can catch the intent it sends.
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        install(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "com.example.gallery");
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=tweet")), "com.twitter.android");
        Robolectric.setupContentProvider(Media.class, "media");
    }

    @After
    public void tearDown() throws Exception {
        // Called before the server stops, the same call the broadcast test uses before it reads
        // what the server holds.
        MainActivityTest.finishRequests();
        RoadBuddyServer.stop();
        if (defaultServer != null) System.setProperty("roadbuddy.server", defaultServer);
    }

    @Test
    public void carTripDrawsRouteFromGoodFixesAndBroadcastsIt() throws Exception {
        // This test needs the server, because the trip only broadcasts once the server has made
        // it.
        startServer();
        acceptTerms();
        MainActivity activity = start();
        // Clears any earlier value, so the waitFor below only passes once this trip has put its
        // own entry there.
        AppSupport.getInstance().objectExchangeMap.remove("TripPoints");
        activity.findViewById(R.id.carIB).performClick();
        // The car button with no saved car trip opens the live trip screen, tagged "Trip".
        assertEquals("Trip", topTag(activity));

        // The first fix starts the trip and becomes its first route point at 52.0.
        gps(activity, fix(52.0));
        // Once the server has made the trip, the next good fix goes out as its point.
        waitFor(() -> AppSupport.getInstance().objectExchangeMap.containsKey("TripPoints"));
        // Good fixes carry accuracy 5 from fix(); this one carries 50.
        Location poor = fix(52.003);
        poor.setAccuracy(50);
        // The first of these is 1 m from the last point and the third too rough: neither is kept.
        gps(activity, fix(52.00001), fix(52.001), poor);
        // map() idles the looper first, so the fixes above have been drawn.
        GoogleMap map = map(activity, R.id.mapMFF);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // Only 52.0 and 52.001, which is about 111 m from 52.0, are on the polyline.
        assertEquals(2, route.size());
        assertEquals(52.0, route.get(0).latitude, 1e-9);
        assertEquals(52.001, route.get(1).latitude, 1e-9);
        // Before any touch, the camera is centred on the newest kept point.
        assertEquals(52.001, map.getCameraTarget().latitude, 1e-9);

        // Another traveller there finds the car at its newest point.
        String token = newUser();
        // Polls the server with another user's trip of the same trip_type near the car; the reply
        // must list the car at 52.001, the last kept point, not the rough 52.003 fix.
        waitFor(() -> http("POST", "trips", token, "{\"lat\":52.0,\"lon\":4.0,\"trip_type\":2}")
                .contains("\"trip_type\":2,\"lat\":52.001,\"lon\":4"));

        // A touch on the map stops the camera from following the car; its route still grows.
        activity.getFragmentManager().findFragmentById(R.id.mapMFF).getView()
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // About 111 m past 52.001, so this point is kept even though the camera no longer follows
        // the car.
        gps(activity, fix(52.002));
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        // The camera stays where it was before the touch.
        assertEquals(52.001, map.getCameraTarget().latitude, 1e-9);
    }

    @Test
    public void nearbyMotorbikeIsSpokenInFrontAndNotifiedBehind() throws Exception {
        startServer();
        acceptTerms();
        // The controller is kept so that the activity can be paused later to put it behind other
        // apps.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Another traveller's trip at 52.001, about 111 m from the car's first fix, is on the
        // server before the car trip starts.
        http("POST", "trips", newUser(), "{\"lat\":52.001,\"lon\":4.0,\"trip_type\":4}");
        String[] clips = { "a", "motorcycle", "has_been_detected_in_your_vicinity" };
        for (String clip : clips) {
            // Each clip is given a 1000 ms duration, so idling the looper 1100 ms lets it finish
            // and the next one start.
            ShadowMediaPlayer.addMediaInfo(clip(activity, clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records the shadow of every MediaPlayer the app creates, to show that all clips share
        // one player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        activity.findViewById(R.id.carIB).performClick();
        gps(activity, fix(52.0));
        // The alert only appears after the server's reply about the nearby trip reaches the app.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.traffic_info), shadowOf(alert).getTitle());
        assertEquals(activity.getString(R.string.motorcycle_vicinity), shadowOf(alert).getMessage());
        // The clips play one after the other, then the player is let go.
        assertEquals(1, players.size());
        for (String clip : clips) {
            // The single player is on this clip now; idling past its 1000 ms moves it to the next
            // clip.
            assertEquals(clip(activity, clip), players.get(0).getDataSource());
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        }
        // END is the state of a released player, reached after the last clip.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A word followed by as many characters as it has is still spoken.
        assertEquals(List.of("p12", "p3"), AppSupport.getInstance().audioFileNamesForMessage("12 3"));

        // Behind other apps, a new trip (on the last fix) warns by a notification instead.
        activity.onBackPressed();
        tap(AlertDialog.BUTTON_NEGATIVE);
        // The count of dialogs shown so far, to prove later that no new alert pops up while
        // paused.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Pausing the activity puts it behind other apps while its fragments stay in place.
        controller.pause();
        // No new gps() call is made: the trip starts on the last fix, 52.0, beside the other
        // traveller.
        activity.findViewById(R.id.carIB).performClick();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.motorcycle_vicinity),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The warning went to the notification only; no dialog was added while paused.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tripOptionsAddNotePhotosAndLogbookAndSetMapTrafficAndInfo() throws Exception {
        startServer();
        acceptTerms();
        // With a server running, the trip broadcasts, unlike the offline tests.
        MainActivity activity = start();
        activity.findViewById(R.id.carIB).performClick();
        gps(activity, fix(52.0));
        GoogleMap map = map(activity, R.id.mapMFF);

        openOptions(activity);
        assertEquals("TripOptions", topTag(activity));
        // The default of true passed to getBoolean means false can only come from a value the
        // switch wrote.
        activity.findViewById(R.id.trafficS).performClick();
        assertFalse(prefs().getBoolean("BroadcastCarTrip", true));
        activity.findViewById(R.id.satelliteB).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        activity.findViewById(R.id.infoB).performClick();
        // Lets the info dialog show before its message is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.trip_warning_info_car),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tap(AlertDialog.BUTTON_POSITIVE);

        // addNote returns to the trip screen, and the note lands at the current fix, 52.0.
        addNote(activity, "Fuel stop");
        assertEquals("Trip", topTag(activity));
        // The camera path is kept to check its thumbnail and its saved photo row later.
        String cameraPath = takePhoto(activity);
        openOptions(activity);
        activity.findViewById(R.id.addPhotoB).performClick();
        // Menu item 20 of the photo popup is the gallery; takePhoto uses item 10 for the camera.
        pick(20);
        // The same gallery intent is answered three times below, each with a different result.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // A pick the media store does not know leaves the options open.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));
        assertEquals("TripOptions", topTag(activity));
        // So does an image that the media store has no file path for.
        Media.path = null;
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("TripOptions", topTag(activity));
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg");
        // Only now does a real file exist at the path the provider hands out.
        writeJpeg(picked);
        Media.path = picked.getPath();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Lets the photo handling finish before the screen is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Trip", topTag(activity));

        openOptions(activity);
        activity.findViewById(R.id.logbookB).performClick();
        // Lets the logbook entry screen appear before its field is filled.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.descriptionET)).setText("Client visit");
        // Two backs leave the logbook entry and the options, each saving on back, and return to
        // the trip.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals("Trip", topTag(activity));

        // Three markers: the note, the camera photo and the gallery photo; photos without a
        // caption carry the untitled string.
        assertEquals(3, map.getMarkers().size());
        assertEquals("Fuel stop", map.getMarkers().get(0).getTitle());
        assertEquals(52.0, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(activity.getString(R.string.untitled), map.getMarkers().get(1).getTitle());
        // Thumbnails appear later, named by inserting Thumb before .jpg, e.g. beach.jpg becomes
        // beachThumb.jpg.
        waitFor(() -> new File(cameraPath.replace(".jpg", "Thumb.jpg")).exists()
                && new File(picked.getPath().replace(".jpg", "Thumb.jpg")).exists());

        // Saving writes the logbook text, the note and both photos to the trip's rows.
        saveTrip(activity);
        assertEquals("Client visit", string("select logbook_desc from trips"));
        assertEquals("Fuel stop", string("select note from note_points"));
        // Ordered by _id, the camera photo comes before the gallery one because it was added
        // first.
        assertEquals(cameraPath + "\n" + picked.getPath(),
                string("select group_concat(full_image_path, '\n') from (select * from photo_points order by _id)"));
    }

    @Test
    public void backAsksToSaveYesStoresAndCountsTheTripNoDropsIt() {
        // No server here; offline() keeps the app from making web requests.
        offline();
        acceptTerms();
        MainActivity activity = start();
        activity.findViewById(R.id.carIB).performClick();
        // Three fixes, each about 111 m from the last.
        gps(activity, fix(52.0), fix(52.001), fix(52.002));

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.save_trip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The neutral button cancels and keeps the trip open.
        tap(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Trip", topTag(activity));
        activity.onBackPressed();
        // Yes saves the trip and closes the trip screen, so no fragment tag is on top.
        tap(AlertDialog.BUTTON_POSITIVE);
        assertNull(topTag(activity));
        // Saving a car trip counts it under TripCountCar.
        assertEquals(1, prefs().getInt("TripCountCar", 0));
        // The distance is two steps of 0.001° latitude at about 111 m each, stored as 222.
        assertEquals(TripType.TripTypeCar.ordinal() + " 222", string("select trip_type || ' ' || distance from trips"));
        // All three fixes are stored as points of the one trip.
        assertEquals(3, count("select count(*) from trip_points where trip_id = (select _id from trips)"));

        // With a trip saved, the car opens the list; its header starts a trip that No drops.
        activity.findViewById(R.id.carIB).performClick();
        // A saved car trip makes the car button open the saved list instead of a new trip.
        assertEquals("SavedTrips", topTag(activity));
        // The header's new-trip button starts a live trip from the list.
        savedTrips(activity).newTripB.performClick();
        gps(activity, fix(53.0), fix(53.001));
        activity.onBackPressed();
        // No drops the trip and returns to the list it was started from.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("SavedTrips", topTag(activity));
        // Nothing from the dropped trip reached the database or the trip count.
        assertEquals(1, count("select count(*) from trips"));
        assertEquals(3, count("select count(*) from trip_points"));
        assertEquals(1, prefs().getInt("TripCountCar", 0));
    }

    @Test
    public void savedMotorbikeTripsListNewestFirstDeleteOpenEditAndShare() throws Exception {
        offline();
        acceptTerms();
        MainActivity activity = start();
        // The motorbike button runs the same flow as the car one.
        activity.findViewById(R.id.bikeIB).performClick();
        // 0.01° apart, about 1.1 km, the distance later shown for the older trip.
        gps(activity, fix(52.0), fix(52.01));
        saveTrip(activity);
        activity.findViewById(R.id.bikeIB).performClick();
        SavedTripsFragment list = savedTrips(activity);
        // The list was opened by the bike button because a motorbike trip is saved.
        list.newTripB.performClick();
        // The new trip starts on the last fix, 52.01.
        gps(activity, fix(52.03));
        openOptions(activity);
        addNote(activity, "Fuel stop");
        takePhoto(activity);
        saveTrip(activity);

        // Newest first, under the header; a long press deletes the older trip.
        ListView tripsLV = list.tripsLV;
        // Two trip rows plus the header row at position 0.
        waitForRows(tripsLV, 2);
        // Row 1 is the newer trip with 2.2 km, row 2 the older with 1.1 km.
        assertEquals("2.2 km", rowText(tripsLV, 1));
        assertEquals("1.1 km", rowText(tripsLV, 2));
        // A long press on row 2, the older trip, asks to delete it.
        tripsLV.getOnItemLongClickListener().onItemLongClick(tripsLV, null, 2, 0);
        rowText(tripsLV, 1);    // the list re-binds a row before Yes is tapped
        tap(AlertDialog.BUTTON_POSITIVE);
        // The list reloads to one trip once the delete is done.
        waitForRows(tripsLV, 1);
        assertEquals(1, count("select count(*) from trips"));

        // Position 1, the first row under the header, is the remaining 2.2 km trip.
        tripsLV.performItemClick(null, 1, 0);
        assertEquals("SavedTrip", topTag(activity));
        assertEquals("2.2 km", text(activity, R.id.distanceInfoTV));
        // Every fix carries speed 10 m/s, which is 36 km/h.
        assertEquals("36.0 km/h", text(activity, R.id.maxSpeedInfoTV));
        GoogleMap map = map(activity, R.id.mapMF);
        // The route of this trip is its two points, 52.01 and 52.03.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        // Marker 0 is the note and marker 1 the photo, in the order they were added.
        Marker note = map.getMarkers().get(0);
        Marker photo = map.getMarkers().get(1);
        assertEquals("Fuel stop", note.getTitle());

        // The note's info window opens the same text dialog as addNote, whose negative button
        // saves the text.
        map.clickInfoWindow(note);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textET)).setText("Fuel and coffee");
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Fuel and coffee", string("select note from note_points"));
        map.clickInfoWindow(photo);
        // The photo's info window opens the photo view screen.
        assertEquals("PhotoView", topTag(activity));
        ((EditText) activity.findViewById(R.id.captionET)).setText("Harbour");
        // Left at once, before its photo timer is due: nothing crashes on the timer's thread.
        List<Throwable> crashes = new ArrayList<Throwable>();
        // Catches exceptions thrown on any thread without a handler of its own, such as a timer
        // thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        activity.onBackPressed();
        // Gives the photo view's timer time to fire after the screen has gone.
        Thread.sleep(700);
        // Clears the handler so later tests don't collect into this list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
        assertEquals("Harbour", string("select caption from photo_points"));
        // The caption saved on back also becomes the photo marker's title.
        assertEquals("Harbour", photo.getTitle());

        // The logbook entry, with a vehicle added on the way; each screen saves on back.
        activity.findViewById(R.id.openLogbookB).performClick();
        // Lets the logbook entry screen appear before its fields are filled.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.descriptionET)).setText("Delivery");
        ((EditText) activity.findViewById(R.id.endReadingET)).setText("5000");
        Spinner vehicleS = (Spinner) activity.findViewById(R.id.vehicleS);
        // Choosing the last spinner entry opens the Vehicle screen instead of selecting a vehicle.
        vehicleS.setSelection(vehicleS.getCount() - 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Vehicle", topTag(activity));
        ((EditText) activity.findViewById(R.id.nameET)).setText("Van");
        // Back saves the vehicle and returns to the logbook entry.
        activity.onBackPressed();
        assertEquals("LogbookEntry", topTag(activity));
        // Back saves the logbook entry, including the vehicle just added.
        activity.onBackPressed();
        assertEquals("SavedTrip", topTag(activity));
        assertEquals("Delivery Van 4998 5000", string("select logbook_desc || ' ' || logbook_vehicle || ' ' || "
                + "logbook_start_read || ' ' || logbook_end_read from trips"));
        // New vehicles are written to a file named Vehicles in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "Vehicles").exists());

        // SHARE: email, Facebook, SMS and Twitter.
        share(activity, 10);
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(activity.getString(R.string.trip) + " - "));
        // Item 20 shares to Facebook, checked through what the WebDialog tag logs.
        share(activity, 20);
        assertTrue(ShadowLog.getLogsForTag("WebDialog").get(0).msg.contains("caption=Via Road Buddy"));
        // Item 30 starts the SMS app directly, with no chooser, and its body carries the distance.
        share(activity, 30);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").contains("2.2 km"));
        // Item 40 wraps a tweet intent aimed at the Twitter package installed in setUp.
        share(activity, 40);
        Intent tweet = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains("2.2 km"));
    }

    @Test
    public void backBeforeAnyFixLeavesWithoutAsking() {
        offline();
        acceptTerms();
        MainActivity activity = start();
        // The trip screen opens, but no fix arrives before back is pressed.
        activity.findViewById(R.id.carIB).performClick();
        activity.onBackPressed();
        // With no fix, back leaves without a save dialog and counts no trip.
        assertNull(topTag(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, prefs().getInt("TripCountCar", 0));
    }

    @Test
    public void tripsSavedWithNoServerKeepTheirOwnRowsAndRoutes() throws Exception {
        offline();
        acceptTerms();
        MainActivity activity = start();
        activity.findViewById(R.id.carIB).performClick();
        // The first trip holds 52.0 and 52.01.
        gps(activity, fix(52.0), fix(52.01));
        saveTrip(activity);
        activity.findViewById(R.id.carIB).performClick();
        savedTrips(activity).newTripB.performClick();
        // The new trip starts on the last fix, 52.01.
        gps(activity, fix(52.02), fix(52.03));
        saveTrip(activity);

        assertEquals(2, count("select count(*) from trips"));
        // Grouped per trip and ordered by end time: 2 points for the first trip, 3 for the second,
        // so neither trip's rows run into the other's.
        assertEquals("2 3", string("select group_concat(n, ' ') from (select count(*) n from trip_points "
                + "join trips on trip_id = trips._id group by trip_id order by end)"));
        // The older trip, last in the list, shows its own route.
        ListView tripsLV = savedTrips(activity).tripsLV;
        waitForRows(tripsLV, 2);
        // Position 2 is the older trip, whose route starts at 52.0.
        tripsLV.performItemClick(null, 2, 0);
        List<LatLng> route = map(activity, R.id.mapMF).getPolylines().get(0).getPoints();
        assertEquals(2, route.size());
        assertEquals(52.0, route.get(0).latitude, 1e-9);
    }

    @Test
    public void trafficSwitchStartsInTheTripsBroadcastState() {
        offline();
        // Only the motorbike broadcast is on, so the switch must differ between the two trip
        // types.
        prefs().edit().putBoolean("BroadcastMotorcycleTrip", true).commit();
        acceptTerms();
        MainActivity activity = start();
        for (int button : new int[] { R.id.carIB, R.id.bikeIB }) {
            activity.findViewById(button).performClick();
            openOptions(activity);
            // The switch shows on for the bike trip and off for the car trip.
            assertEquals(button == R.id.bikeIB, ((Switch) activity.findViewById(R.id.trafficS)).isChecked());
            // The first back leaves the options; the second leaves the fixless trip without
            // asking.
            activity.onBackPressed();
            activity.onBackPressed();
            assertNull(topTag(activity));
        }
    }

    @Test
    public void broadcastSwitchStopsAndResumesSendingTheTripsPoints() throws Exception {
        startServer();
        acceptTerms();
        MainActivity activity = start();
        activity.findViewById(R.id.carIB).performClick();
        gps(activity, fix(52.0));
        // Waits until the server has made the trip, so the later fixes go out as its points.
        waitFor(() -> AppSupport.getInstance().objectExchangeMap.containsKey("TripPoints"));
        String token = newUser();

        // Switched off, the next fix is not sent (the server keeps 52.0); switched on, the next one is.
        double[] fixes = { 52.001, 52.002 };
        // The server writes 52.0 as 52, so the first check finds the trip still at its first
        // point.
        String[] newestOnServer = { "\"lat\":52,", "\"lat\":52.002," };
        for (int i = 0; i < fixes.length; i++) {
            openOptions(activity);
            // Each loop flips the switch: off on the first pass, back on on the second.
            activity.findViewById(R.id.trafficS).performClick();
            activity.onBackPressed();
            gps(activity, fix(fixes[i]));
            // Lets any point the app sends reach the server before the server is asked.
            MainActivityTest.finishRequests();
            // Asks as another traveller near the car and checks where the server places it.
            assertTrue(http("POST", "trips", token, "{\"lat\":52.0,\"lon\":4.0,\"trip_type\":2}")
                    .contains(newestOnServer[i]));
        }
    }

    @Test
    public void sharedRouteFileIsWellFormedKml() throws Exception {
        startServer();
        acceptTerms();
        MainActivity activity = start();
        activity.findViewById(R.id.carIB).performClick();
        gps(activity, fix(52.0), fix(52.001), fix(52.002));
        saveTrip(activity);
        activity.findViewById(R.id.carIB).performClick();
        ListView tripsLV = savedTrips(activity).tripsLV;
        waitForRows(tripsLV, 1);
        tripsLV.performItemClick(null, 1, 0);
        assertEquals("SavedTrip", topTag(activity));
        // Share item 10 is the email, whose body links to the route file.
        share(activity, 10);

        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Spanned body = (Spanned) email.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // The first link in the email body is the route file's URL on the server.
        String url = body.getSpans(0, body.length(), URLSpan.class)[0].getURL();
        // The path from static/ on is relative to the server base URL that http() prepends.
        String path = url.substring(url.indexOf("static/"));
        // The file may be uploaded after the email is sent, so the GET is retried until it
        // succeeds.
        waitFor(() -> http("GET", path, null, null) != null);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups below.
        factory.setNamespaceAware(true);
        Document kml = factory.newDocumentBuilder().parse(new InputSource(new StringReader(http("GET", path, null, null))));
        assertEquals(1, kml.getElementsByTagNameNS("http://www.google.com/kml/ext/2.2", "labelVisibility").getLength());
        // KML coordinates are longitude,latitude,altitude triples, one per fix in the order taken.
        assertEquals("4.0,52.0,0 4.0,52.001,0 4.0,52.002,0", kml.getElementsByTagNameNS(
                "http://www.opengis.net/kml/2.2", "coordinates").item(0).getTextContent().trim());
    }

    @Test
    public void notesAndPhotosBeforeTheFirstFixAskToWaitForIt() throws Exception {
        offline();
        acceptTerms();
        MainActivity activity = start();
        // The trip screen opens without any fix.
        activity.findViewById(R.id.carIB).performClick();
        openOptions(activity);
        // With no fix yet, the note is not placed and the locating dialog appears instead.
        addNote(activity, "Fuel stop");
        assertEquals(activity.getString(R.string.locating_trip_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Dismisses the locating dialog before trying the photo.
        tap(AlertDialog.BUTTON_POSITIVE);
        // The camera photo also gets the locating dialog and leaves the user on the trip screen.
        takePhoto(activity);
        assertEquals("Trip", topTag(activity));
        assertEquals(activity.getString(R.string.locating_trip_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void tripScreensComeBackAfterRecreation() throws Exception {
        offline();
        acceptTerms();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.carIB).performClick();
        gps(controller.get(), fix(52.0), fix(52.01));
        openOptions(controller.get());
        // Recreation rebuilds the activity while the options screen is open.
        MainActivity activity = controller.recreate().get();
        // The options act on the trip in progress: a note, then the trip is saved with it.
        assertEquals("TripOptions", topTag(activity));
        addNote(activity, "Fuel stop");
        takePhoto(activity);
        saveTrip(activity);
        assertEquals("Fuel stop", string("select note from note_points"));
        // The two points taken before recreation belong to the saved trip.
        assertEquals(2, count("select count(*) from trip_points where trip_id = (select _id from trips)"));

        activity.findViewById(R.id.carIB).performClick();
        ListView tripsLV = savedTrips(activity).tripsLV;
        waitForRows(tripsLV, 1);
        tripsLV.performItemClick(null, 1, 0);
        // Marker 1 is the photo, marker 0 the note.
        map(activity, R.id.mapMF).clickInfoWindow(map(activity, R.id.mapMF).getMarkers().get(1));
        // The photo view must also come back after a second recreation.
        activity = controller.recreate().get();
        assertEquals("PhotoView", topTag(activity));
        ((EditText) activity.findViewById(R.id.captionET)).setText("Harbour");
        activity.onBackPressed();
        // Back from the photo view saves the caption.
        assertEquals("Harbour", string("select caption from photo_points"));
        // Back lands on the saved trip, still showing the 0.01° trip as 1.1 km.
        assertEquals("1.1 km", text(activity, R.id.distanceInfoTV));
        activity.onBackPressed();
        // The fragment is looked up again because recreation replaced the list.
        tripsLV = savedTrips(activity).tripsLV;
        assertEquals("1.1 km", rowText(tripsLV, 1));
        // The row's duration text uses the red text colour.
        assertEquals(activity.getResources().getColor(R.color.AppTextColorRed), ((TextView) tripsLV.getAdapter()
                .getView(1, null, tripsLV).findViewById(R.id.durationTV)).getCurrentTextColor());
    }

    //----------------------------------------------------------------------------------------------
    // The device, the server and the user's steps
    //----------------------------------------------------------------------------------------------

    /**
     * The device's media store: a scanned file keeps its file uri, and every picked image is at path.
     */
    public static class Media extends ContentProvider {
        /**
         * Shared by all queries and set by the test before each gallery result; null gives a row
         * with a null path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            // Returning true tells the system the provider loaded.
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever method is called, the reply carries a file uri for the path given as arg.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row holding path, under whatever projection the caller asked for, whatever the
            // uri.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Lets waitFor take lambdas that throw, such as ones that call the server.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    private static void install(Intent intent, String packageName) {
        // A ResolveInfo naming packageName.Main, so the intent resolves to that fake activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * A returning user with broadcasting off: the app makes no web request.
     */
    private static void offline() {
        // A launch marker and a user token make the app treat this as a returning user.
        prefs().edit().putString("V1.0Launched", "Done").putString("UserToken", "token")
                .putBoolean("BroadcastCarTrip", false).putBoolean("BroadcastMotorcycleTrip", false).commit();
    }

    private void startServer() throws IOException {
        // Port 0 is passed to start, and the number it returns is used as the port of the base
        // URL.
        server = "http://127.0.0.1:" + RoadBuddyServer.start(0) + "/";
        // The app reads this property to find the server it talks to.
        System.setProperty("roadbuddy.server", server);
    }

    /**
     * A request of another traveller; the reply, or null for an error status.
     */
    private String http(String method, String path, String token, String body) throws IOException {
        // Each call opens a new connection to the local server.
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
        // Requests of a given user are sent with a Token authorization header.
        if (token != null) connection.setRequestProperty("Authorization", "Token " + token);
        if (body != null) {
            // Output must be enabled before the body can be written.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // getResponseCode sends the request; a reply of 300 or more gives null, so waitFor can
        // poll until a GET stops failing.
        return connection.getResponseCode() < 300 ? new String(connection.getInputStream().readAllBytes(), "UTF-8") : null;
    }

    private String newUser() throws Exception {
        // Posting to users with no token or body creates a user, whose token is read from the JSON
        // reply.
        return new JSONObject(http("POST", "users", null, null)).getString("token");
    }

    private static SharedPreferences prefs() {
        // The preferences file where the app keeps flags, tokens, trip counts and broadcast
        // switches.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
    }

    private static Location fix(double latitude) {
        // Every fix sits on longitude 4.0, so distances follow from latitude alone, about 111 m
        // per 0.001°.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(4.0);
        // Accuracy 5 and speed 10 m/s are the good-fix values the tests compare against.
        location.setAccuracy(5);
        location.setSpeed(10);
        return location;
    }

    /**
     * Sends the fixes a second apart, each stamped with its time.
     */
    private static void gps(MainActivity activity, Location... fixes) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (Location fix : fixes) {
            // Advancing the looper clock one second first spaces the fixes a second apart.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The time stamps are set just before sending, from the clock the looper has advanced.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            // Runs whatever the app posted in reaction to the fix.
            ShadowLooper.idleMainLooper();
        }
    }

    private static void waitFor(Check check) throws Exception {
        // Up to 500 tries of 20 ms, about 10 s, idling the looper each time so replies from other
        // threads get handled.
        for (int i = 0; i < 500 && !check.ok(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more, so a condition that never became true fails the test.
        assertTrue(check.ok());
    }

    /**
     * Waits for the list to show the header and this many trips.
     */
    private static void waitForRows(ListView listView, int trips) throws Exception {
        // The adapter can still be missing while the list loads, so it is checked for null first.
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == trips + 1);
    }

    private static void tap(int button) {
        // Always acts on the most recent dialog, so a test taps the dialog it has just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs what the button posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private static void pick(int itemID) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item of that id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemID));
        ShadowLooper.idleMainLooper();
    }

    private static void openOptions(MainActivity activity) {
        // Idles first so the screen behind the options menu is in place.
        ShadowLooper.idleMainLooper();
        // The options menu item of the action bar opens the trip options or the share menu, by
        // screen.
        shadowOf(activity).clickMenuItem(R.id.actionBarItem1);
        ShadowLooper.idleMainLooper();
    }

    private static void share(MainActivity activity, int itemID) {
        openOptions(activity);
        // Share runs through the options menu item, then a popup item chosen by itemID.
        pick(itemID);
    }

    private static void addNote(MainActivity activity, String note) {
        // The add-note button opens a dialog with a text field.
        activity.findViewById(R.id.addNoteB).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textET)).setText(note);
        // The negative button is the one that saves the note.
        tap(AlertDialog.BUTTON_NEGATIVE);
    }

    /**
     * Takes a photo from the trip options; the camera writes the file it is handed. Returns its path.
     */
    private static String takePhoto(MainActivity activity) throws IOException {
        openOptions(activity);
        activity.findViewById(R.id.addPhotoB).performClick();
        // Item 10 of the photo popup is the camera.
        pick(10);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The app names the file it wants through EXTRA_OUTPUT.
        String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Stands in for the camera by writing a real JPEG at that path before the result comes
        // back.
        writeJpeg(new File(path));
        // The empty result intent carries no data; the app already knows the path it handed out.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        return path;
    }

    private static void writeJpeg(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 120 by 90 bitmap compressed at quality 90, enough for the app to read and
            // thumbnail.
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void saveTrip(MainActivity activity) {
        // Back on a trip with fixes asks whether to save, and Yes saves.
        activity.onBackPressed();
        tap(AlertDialog.BUTTON_POSITIVE);
    }

    private static SavedTripsFragment savedTrips(MainActivity activity) {
        // Idles first so the list fragment has been added before it is looked up.
        ShadowLooper.idleMainLooper();
        return (SavedTripsFragment) activity.getFragmentManager().findFragmentByTag("SavedTrips");
    }

    private static String rowText(ListView listView, int position) {
        // Builds the row with no view to recycle, so the adapter binds it fresh for this position.
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(R.id.distanceTV))
                .getText().toString();
    }

    private static GoogleMap map(MainActivity activity, int id) {
        ShadowLooper.idleMainLooper();
        // The map is read after idling so pending drawing on it has run.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMap();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static DataSource clip(Context context, String name) {
        // The same raw-resource uri is used to register the clips and to match the player's data
        // source.
        return DataSource.toDataSource(context, Uri.parse("android.resource://com.fenrerel.roadbuddy/raw/" + name));
    }

    private static long count(String sql) {
        // The first column of the query's only row, parsed as a number.
        return Long.parseLong(string(sql));
    }

    private static String string(String sql) {
        // A new helper on every call, with the database closed after the query by
        // try-with-resources.
        try (SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()) {
            return DatabaseUtils.stringForQuery(db, sql, null);
        }
    }
}
