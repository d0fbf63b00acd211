/*
 * Robolectric tests that drive MainActivity from its main menu into the SOS, settings, account
 * profile and saved-trip photo screens. They click views, popup items and dialog buttons, then
 * check started intents, sent SMS, written files, database rows and the profile held by the local
 * server. Two fakes replace device services: DeviceContacts answers contact lookups from a fixed
 * table, and AddressGeocoder answers every reverse geocode with one address. AppSupport is shared
 * across tests, so setUp clears its account and SOS contact state before each one. The static
 * helpers at the end perform a click and then idle the main looper, so posted work has finished
 * before the assertions run.
 */
package com.fenrerel.roadbuddy;

import static com.fenrerel.roadbuddy.MainActivityTest.acceptTerms;
import static com.fenrerel.roadbuddy.MainActivityTest.start;
import static com.fenrerel.roadbuddy.MainActivityTest.topTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.support.v4.content.LocalBroadcastManager;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrerel.roadbuddy.DBClasses.DBHelper;
import com.fenrerel.roadbuddy.DBClasses.PhotoPointTable;
import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.TripType;
import com.fenrerel.roadbuddy.server.RoadBuddyServer;
import com.android.internal.telephony.ISms;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * SOS, settings, profile, terms and photo view, each started from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SosSettingsTest.AddressGeocoder.class)
public class SosSettingsTest {

    /** The device's contacts: contact_id, display_name, mimetype, data1, is_primary, in_visible_group. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Rows are matched on the first column, contact_id. Contact 7 has one phone, one visible
         * email and one hidden email (in_visible_group 0). Contact 8 has two phones, and the
         * second is marked primary (is_primary 1).
         */
        static final Object[][] ROWS = {
                { "7", "Zoe Black", Phone.CONTENT_ITEM_TYPE, "+1 (555) 010-2000", 0, 1 },
                { "7", "Zoe Black", Email.CONTENT_ITEM_TYPE, "zoe@example.org", 0, 1 },
                { "7", "Zoe Black", Email.CONTENT_ITEM_TYPE, "zoe@hidden.example", 0, 0 },
                { "8", "adam White", Phone.CONTENT_ITEM_TYPE, "555 0101", 0, 1 },
                { "8", "adam White", Phone.CONTENT_ITEM_TYPE, "555 0199", 1, 1 } };

        /**
         * Answers only a Data query that selects by contact_id=?; every other query gets an empty
         * cursor with the same five columns. Each returned row is the table row without its
         * contact_id, so id 8 yields two rows, each holding name, mimetype, number, is_primary and
         * in_visible_group.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.MIMETYPE, Phone.NUMBER, Phone.IS_PRIMARY, ContactsContract.Data.IN_VISIBLE_GROUP });
            for (Object[] row : ROWS) {
                if (uri.equals(ContactsContract.Data.CONTENT_URI) && selection.equals("contact_id=?") && row[0].equals(args[0])) {
                    cursor.addRow(Arrays.copyOfRange(row, 1, 6));
                }
            }
            return cursor;
        }

        /**
         * The provider holds no data of its own, so the type and write methods do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The device's geocoder: every address lookup answers this address. (Robolectric's
     * ShadowGeocoder keeps its answer per instance, and the app makes a new Geocoder per lookup.)
     */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Ignores the coordinates and the result limit. The single address line and admin area are
         * what the SOS texts show after the coordinates.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Westminster");
            address.setAdminArea("London");
            return Arrays.asList(address);
        }
    }

    @Before
    public void setUp() {
        // AppSupport outlives an activity: drop what an earlier test left in it.
        AppSupport.getInstance().accountMap = null;
        AppSupport.getInstance().sosContacts = null;
        acceptTerms();
    }

    @After
    public void tearDown() throws Exception {
        MainActivityTest.finishRequests();
    }

    @Test
    public void sosContactsComeFromTheDeviceAndAreEditedCalledAndRemoved() throws Exception {
        // Registers the fake under the contacts authority, so the app's lookups of a picked
        // contact's data reach DeviceContacts.query.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        MainActivity activity = open(R.id.sosIB, "SOS");
        ListView sosLV = (ListView) activity.findViewById(R.id.sosLV);
        // Position 0 of the list is the add-contact header, so contacts begin at position 1.
        pickContact(activity, sosLV, "7");
        pickContact(activity, sosLV, "8");

        // Sorted by name; the primary number first, and only visible emails.
        assertRow(sosLV, 1, "adam White", "555 0199", "-");
        // Contact 8 has no visible email, so its row shows a dash. Sorting ignores case: the name
        // starting with lower-case a comes before the one starting with capital Z, which plain
        // char order would reverse.
        assertRow(sosLV, 2, "Zoe Black", "+1 (555) 010-2000", "zoe@example.org");

        clickRow(sosLV, 2);
        clickPopupItem(10);     // call
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Only the digits of the number are dialled: +1 (555) 010-2000 becomes 15550102000.
        assertEquals("tel:15550102000", call.getDataString());

        clickRow(sosLV, 1);
        clickPopupItem(50);     // add email
        // The add-email dialog's view is an EditText; answerDialog types into it and then
        // confirms.
        answerDialog("adam@example.org", AlertDialog.BUTTON_POSITIVE);
        clickRow(sosLV, 1);
        clickPopupItem(20);     // change telephone: choose the other number
        // The item with id 1 in the number popup is the other number, 555 0101, which then shows
        // in the row.
        clickPopupItem(1);
        assertRow(sosLV, 1, "adam White", "555 0101", "adam@example.org");

        clickRow(sosLV, 2);
        clickPopupItem(60);     // remove
        // A count of 2 is the header plus the one remaining contact.
        assertEquals(2, sosLV.getCount());

        // Leaving the screen writes the contacts to the SOSContacts file as a serialized list of
        // maps. The remaining contact keeps both numbers, with the chosen one first and the former
        // primary after it.
        activity.onBackPressed();
        assertNull(topTag(activity));
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(activity.getFilesDir(), "SOSContacts")));
        ArrayList saved = (ArrayList) in.readObject();
        in.close();
        assertEquals(1, saved.size());
        LinkedHashMap adam = (LinkedHashMap) saved.get(0);
        assertEquals("adam White", adam.get("Name"));
        assertEquals(Arrays.asList("555 0101", "555 0199"), adam.get("Telephones"));
        assertEquals(Arrays.asList("adam@example.org"), adam.get("Emails"));
    }

    /** Longer than one SMS once the location is added. */
    static final String HELP = "Stuck at the lake, the car will not start, the road is flooded and my phone battery is low";

    /**
     * Under a German locale the coordinates still come out with a decimal point and five places,
     * so 51.5007 gives 51.50070 in both the SMS and the email.
     */
    @Test
    @Config(qualifiers = "de-rDE")      // a decimal comma
    public void sosGoesBySmsEmailOrBothWithMessageAndLocation() {
        // The device's SMS service, which divideMessage asks for the subscription (Robolectric has none).
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            // The delegate provides only asBinder, which is enough for the service lookup to get a
            // binder.
            public IBinder asBinder() { return new Binder(); }
        }));
        MainActivity activity = start();
        // Set after start but before the SOS screen opens, so the screen already sees GPS and
        // telephony as present.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        activity.findViewById(R.id.sosIB).performClick();
        assertEquals("SOS", topTag(activity));

        // No contacts yet, then one without an email.
        activity.findViewById(R.id.smsOnlyB).performClick();
        // With no contact at all, the SMS button shows the add-a-contact message instead of
        // sending. dialogMessage idles first so that the posted dialog exists.
        assertEquals(activity.getString(R.string.add_contact_telephone_first), dialogMessage());
        ArrayList sosContacts = AppSupport.getInstance().sosContacts;
        // The contact goes straight into the shared AppSupport list. contact() gives it mutable
        // lists, so an email can be appended below.
        sosContacts.add(contact("Ann", "+44 20 7946 0000"));
        activity.findViewById(R.id.emailOnlyB).performClick();
        assertEquals(activity.getString(R.string.no_contact_with_email), dialogMessage());
        ((List) ((LinkedHashMap) sosContacts.get(0)).get("Emails")).add("ann@example.org");

        activity.findViewById(R.id.chooseSOSMessageB).performClick();
        // Item 20 is a preset message whose text becomes the button label; item 60 asks for a
        // custom text in a dialog.
        clickPopupItem(20);
        assertEquals(activity.getString(R.string.sos_in_danger),
                ((TextView) activity.findViewById(R.id.chooseSOSMessageB)).getText().toString());
        activity.findViewById(R.id.chooseSOSMessageB).performClick();
        clickPopupItem(60);
        answerDialog(HELP, AlertDialog.BUTTON_POSITIVE);
        assertEquals(HELP, ((TextView) activity.findViewById(R.id.chooseSOSMessageB)).getText().toString());

        // A fresh GPS fix with 10 m accuracy. Idling the looper delivers it before any send.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.smsOnlyB).performClick();
        // The shadow records the last multipart send, which gives the destination and the parts.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The destination keeps only the digits: +44 20 7946 0000 gives 442079460000.
        assertEquals("442079460000", sms.getDestinationAddress());
        // HELP is 90 characters long. The newline, the location link and the address push the text
        // past one SMS, so it is split into two parts that join back into the full text.
        assertEquals(2, sms.getParts().size());
        assertEquals(HELP + "\nMy location: http://maps.google.com/maps?q=51.50070,-0.12460 Westminster, London",
                String.join("", sms.getParts()));
        // smsSent plays back a sent report with RESULT_OK, which the screen answers with the
        // sms_sent dialog. No email chooser follows, because only SMS was asked for.
        smsSent(activity);
        assertEquals(activity.getString(R.string.sms_sent), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.emailOnlyB).performClick();
        assertSosEmail(activity);

        // Clearing first proves that the combined send issues a new SMS, rather than the earlier
        // one being seen again.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        activity.findViewById(R.id.sendSOSB).performClick();
        assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The email chooser only shows up after the sent report, so in the combined send the email
        // follows the SMS confirmation.
        smsSent(activity);
        assertSosEmail(activity);
    }

    @Test
    public void settingsStoreChoicesAndShareTheApp() {
        MainActivity activity = open(R.id.settingsIB, "Settings");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ListView settingsLV = (ListView) activity.findViewById(R.id.settingsLV);

        clickRow(settingsLV, 1);
        // Answering No to keeping the screen on stores dim-during-trip as true, and the row
        // subtitle then shows yes.
        answerDialog(null, AlertDialog.BUTTON_NEGATIVE);    // keep the screen on? No
        assertTrue(AppSupport.getInstance().shouldDimScreenDuringTrip());
        assertEquals(activity.getString(R.string.yes), subtitle(settingsLV, 1));
        clickRow(settingsLV, 2);
        answerDialog(null, AlertDialog.BUTTON_NEGATIVE);    // US
        // The default read here is true, so false proves that the US choice was written to
        // MinorPrefs.
        assertFalse(activity.getSharedPreferences("MinorPrefs", 0).getBoolean("MetricMeasurements", true));
        assertEquals(activity.getString(R.string.us), subtitle(settingsLV, 2));

        clickRow(settingsLV, 3);
        // The contact row opens a chooser that wraps an email intent.
        Intent contactUs = chosen(activity);
        assertEquals("support@vendor-site.example", contactUs.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The share popup offers four items: 10 a text-share chooser, 20 a web dialog whose
        // content is checked through its log, 30 an SMS compose intent, and 40 a plain-text
        // chooser.
        clickRow(settingsLV, 4);
        clickPopupItem(10);
        assertTrue(chosen(activity).getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Google Play"));
        clickPopupItem(20);
        // ShadowLog keeps messages by tag; the first WebDialog entry holds the shared text.
        assertTrue(ShadowLog.getLogsForTag("WebDialog").get(0).msg.contains("Android: http://play.google.com"));
        clickPopupItem(30);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").startsWith(activity.getString(R.string.check_out_roadbuddy)));
        clickPopupItem(40);
        Intent tweet = chosen(activity);
        assertEquals("text/plain", tweet.getType());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains("iOS: http://bit.ly/1o5BZW4"));

        clickRow(settingsLV, 5);
        assertEquals("http://vendor-site.example/privacy-policy", webPage(activity));
        // Going back from the web page returns to Settings, whose footer then opens another page.
        activity.onBackPressed();
        assertEquals("Settings", topTag(activity));
        activity.findViewById(R.id.footerB).performClick();
        assertEquals("http://vendor-site.example", webPage(activity));
    }

    @Test
    public void profileIsSavedToFileAndSentToTheServer() throws Exception {
        // The previous server URL is kept and restored in finally, because other tests read the
        // same property.
        String server = System.getProperty("roadbuddy.server");
        System.setProperty("roadbuddy.server", "http://127.0.0.1:" + RoadBuddyServer.start(0) + "/");
        try {
            final List<String> requests = new ArrayList<String>();
            MainActivity activity = openProfile();
            // Collects the RequestName of every WebServiceSucceeded local broadcast, so the test
            // can wait for the User request.
            LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    requests.add(intent.getStringExtra("RequestName"));
                }
            }, new IntentFilter("WebServiceSucceeded"));
            ((EditText) activity.findViewById(R.id.emailET)).setText("ann@example.org");
            ((EditText) activity.findViewById(R.id.nameET)).setText("Ann");
            ((EditText) activity.findViewById(R.id.surnameET)).setText("Lee");
            activity.findViewById(R.id.dobET).performClick();
            DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // updateDate takes a zero-based month, so 4 means May. The positive button writes the
            // date back to the field.
            datePicker.updateDate(1990, 4, 17);
            datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            select(activity, R.id.genderS, "Female");
            select(activity, R.id.heightS, "1.75 m");
            select(activity, R.id.weightS, "80 kg");

            // Leaving the profile saves it and returns to Settings; the AccountMap file then holds
            // the serialized map.
            activity.onBackPressed();
            assertEquals("Settings", topTag(activity));
            LinkedHashMap saved = accountFile(activity);
            assertEquals("ann@example.org", saved.get("Email"));
            assertEquals(new GregorianCalendar(1990, 4, 17).getTime(), saved.get("DOB"));
            // Female is stored as 1, and height and weight are stored as floats in metres and
            // kilograms.
            assertEquals(1, saved.get("Gender"));
            assertEquals(1.75f, saved.get("HeightM"));
            assertEquals(80f, saved.get("WeightKG"));

            // Waits up to 500 rounds of 20 ms, about 10 s, for the User request to succeed. Each
            // round idles the looper so the broadcast can be delivered.
            for (int i = 0; i < 500 && !requests.contains("User"); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // Asks the server with the token the app saved in MinorPrefs. The stored profile must
            // hold what was typed, with gender as text, weight as 80.0 and the date in the web
            // service format.
            JSONObject profile = serverProfile(activity.getSharedPreferences("MinorPrefs", 0).getString("UserToken", null));
            assertEquals("ann@example.org", profile.getString("email"));
            assertEquals("Ann", profile.getString("name"));
            assertEquals("Lee", profile.getString("surname"));
            assertEquals("female", profile.getString("gender"));
            assertEquals("1.75", profile.getString("height_m"));
            assertEquals("80.0", profile.getString("weight_kg"));
            assertEquals(AppSupport.getInstance().dateStringForWebServiceFromDate((Date) saved.get("DOB")),
                    profile.getString("dob"));
        } finally {
            RoadBuddyServer.stop();
            System.setProperty("roadbuddy.server", server);
        }
    }

    @Test
    public void profileWithInvalidEmailStaysOpenAndFooterOpensCompanionSite() {
        MainActivity activity = openProfile();
        ((EditText) activity.findViewById(R.id.emailET)).setText("ann.example.org");
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.invalid_email), dialogMessage());
        assertEquals("Account", topTag(activity));
        // Nothing is written while the email is invalid.
        assertFalse(new File(activity.getFilesDir(), "AccountMap").exists());

        // The footer is looked up within the Account fragment's view, so it is that screen's
        // footer that gets clicked.
        activity.getFragmentManager().findFragmentByTag("Account").getView().findViewById(R.id.footerB).performClick();
        assertEquals("http://companion.example", webPage(activity));
    }

    @Test
    public void usHeightAndWeightReloadAsChosen() throws Exception {
        // Chooses US units, then opens the profile through Settings row 0. The test checks that a
        // US height and weight survive a save and a reopen: the reopened spinners show the same
        // items, and a second save stores the same metric values.
        MainActivity activity = open(R.id.settingsIB, "Settings");
        ListView settingsLV = (ListView) activity.findViewById(R.id.settingsLV);
        clickRow(settingsLV, 2);
        answerDialog(null, AlertDialog.BUTTON_NEGATIVE);    // US
        clickRow(settingsLV, 0);
        select(activity, R.id.heightS, "5' 10\"");
        select(activity, R.id.weightS, "166 lbs");
        activity.onBackPressed();
        LinkedHashMap first = accountFile(activity);

        clickRow(settingsLV, 0);
        assertEquals("5' 10\"", ((Spinner) activity.findViewById(R.id.heightS)).getSelectedItem());
        assertEquals("166 lbs", ((Spinner) activity.findViewById(R.id.weightS)).getSelectedItem());
        activity.onBackPressed();
        LinkedHashMap second = accountFile(activity);
        // Equal stored values show that converting the chosen item to metric and back to an item
        // does not drift between saves.
        assertEquals(first.get("HeightM"), second.get("HeightM"));
        assertEquals(first.get("WeightKG"), second.get("WeightKG"));
    }

    @Test
    public void photoCaptionEditedOnASavedTripIsKeptAndStored() throws Exception {
        // Builds a saved car trip directly in the database. It has a 40 by 30 PNG, trip 3 lasting
        // 3,600,000 ms (one hour), and one photo point captioned Pier 1,000,000 ms after the
        // start. The same file serves as both the full image and the thumbnail.
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getFilesDir(), "photo.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        TripTable trip = new TripTable();
        trip.tripID = 3;
        trip.tripType = TripType.TripTypeCar;
        trip.start = new Date(1700000000000L);
        trip.end = new Date(1700003600000L);
        db.insert(TripTable.TABLE_NAME, null, trip.getContentValues());
        PhotoPointTable photoPoint = new PhotoPointTable();
        photoPoint.tripID = 3;
        photoPoint.time = new Date(1700001000000L);
        photoPoint.caption = "Pier";
        photoPoint.fullImagePath = photo.getPath();
        photoPoint.thumbnailImagePath = photo.getPath();
        db.insert(PhotoPointTable.TABLE_NAME, null, photoPoint.getContentValues());
        // The car trip count in MinorPrefs is set to match the one inserted trip row.
        context.getSharedPreferences("MinorPrefs", 0).edit().putInt("TripCountCar", 1).commit();

        MainActivity activity = open(R.id.carIB, "SavedTrips");
        clickRow((ListView) activity.findViewById(R.id.tripsLV), 1);
        assertEquals("SavedTrip", topTag(activity));
        // The photo point appears as the first marker, and clicking its info window opens the
        // photo screen.
        GoogleMap map = ((UsableMapFragment) activity.getFragmentManager().findFragmentById(R.id.mapMF)).getMap();
        Marker marker = map.getMarkers().get(0);
        map.clickInfoWindow(marker);
        assertEquals("PhotoView", topTag(activity));
        EditText captionET = (EditText) activity.findViewById(R.id.captionET);
        assertEquals("Pier", captionET.getText().toString());
        ImageView photoTIV = (ImageView) activity.findViewById(R.id.photoTIV);
        // Polls up to 200 rounds of 25 ms, about 5 s, idling the looper each time so that the
        // delayed image set can run.
        for (int i = 0; i < 200 && photoTIV.getDrawable() == null; i++) {
            Thread.sleep(25);   // the photo is set 500 ms after the screen opens
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(photoTIV.getDrawable());
        // A drag pans the photo.
        photoTIV.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photoTIV.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 30, 0));
        float[] matrix = new float[9];
        photoTIV.getImageMatrix().getValues(matrix);
        // A drag from (10,10) to (40,30) translates the image by the pointer delta, 30 across and
        // 20 down.
        assertEquals(30, matrix[Matrix.MTRANS_X], 0.01);
        assertEquals(20, matrix[Matrix.MTRANS_Y], 0.01);

        captionET.setText("Pier at dusk");
        // Leaving the photo screen carries the edited caption back to the marker title and into
        // the photo point row.
        activity.onBackPressed();
        assertEquals("SavedTrip", topTag(activity));
        assertEquals("Pier at dusk", marker.getTitle());
        Cursor cursor = db.query(PhotoPointTable.TABLE_NAME, new String[] { "caption" }, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Pier at dusk", cursor.getString(0));
        cursor.close();
    }

    //----------------------------------------------------------------------------------------------

    static MainActivity open(int control, String screen) {
        // Starts the activity, clicks the given main menu control and checks that the top screen
        // tag is the expected one.
        MainActivity activity = start();
        activity.findViewById(control).performClick();
        assertEquals(screen, topTag(activity));
        return activity;
    }

    /**
     * Opens Settings and then its first row, the account profile.
     */
    static MainActivity openProfile() {
        MainActivity activity = open(R.id.settingsIB, "Settings");
        clickRow((ListView) activity.findViewById(R.id.settingsLV), 0);
        assertEquals("Account", topTag(activity));
        return activity;
    }

    /**
     * Adds a contact the way a user would: the header click starts a contact pick, and the result
     * handed back carries the contact URI for the given id. Idling then lets the app finish
     * handling that result.
     */
    static void pickContact(MainActivity activity, ListView sosLV, String contactID) {
        sosLV.getAdapter().getView(0, null, sosLV).performClick();     // the add contact header
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactID)));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a fresh row view from the adapter, so it checks the adapter's data whether or not the
     * row is on screen.
     */
    static void assertRow(ListView listView, int position, String name, String telephone, String email) {
        View row = listView.getAdapter().getView(position, null, listView);
        assertEquals(name, ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
        assertEquals(telephone, ((TextView) row.findViewById(R.id.telephoneTV)).getText().toString());
        assertEquals(email, ((TextView) row.findViewById(R.id.emailTV)).getText().toString());
    }

    static String subtitle(ListView listView, int position) {
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(R.id.secondaryTV)).getText().toString();
    }

    static void clickRow(ListView listView, int position) {
        listView.setSelection(position);    // scrolled into view: a popup needs the row as its anchor
        ShadowLooper.idleMainLooper();
        // The child index is relative to the first visible position; for example, position 5 with
        // position 3 first visible is child 2.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Calls the latest popup's item listener directly with the item of the given id, then idles so
     * whatever the item posted runs.
     */
    static void clickPopupItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A null text leaves the dialog's view untouched, for dialogs that have no input field.
     */
    static void answerDialog(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String dialogMessage() {
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Selects the item equal to the given text, or the last one if several match. The final assert
     * fails if nothing matched.
     */
    static void select(Activity activity, int spinnerID, String item) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerID);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(item, spinner.getSelectedItem());
    }

    /**
     * Takes the next started activity, checks that it is a chooser and returns the intent it
     * wraps.
     */
    static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String webPage(MainActivity activity) {
        assertEquals("Web", topTag(activity));
        View page = activity.getFragmentManager().findFragmentByTag("Web").getView();
        return shadowOf((WebView) page.findViewById(R.id.webViewWV)).getLastLoadedUrl();
    }

    /**
     * Plays back the sent report for an SMS: an ordered SMS_SENT broadcast with initial result
     * RESULT_OK goes out to the app's receivers.
     */
    static void smsSent(Activity activity) {
        activity.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The email goes to the contact's address, with the message as its subject and a body that
     * starts with the coordinates and then the address lines.
     */
    static void assertSosEmail(Activity activity) {
        Intent email = chosen(activity);
        assertEquals("ann@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(HELP, email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .startsWith("My location: 51.50070, -0.12460\nWestminster\nLondon"));
    }

    /**
     * The lists are ArrayList copies so tests can add numbers or emails later. A list from
     * Arrays.asList alone has a fixed size, and its add would throw.
     */
    static LinkedHashMap contact(String name, String telephone) {
        LinkedHashMap contact = new LinkedHashMap();
        contact.put("Name", name);
        contact.put("Telephones", new ArrayList<String>(Arrays.asList(telephone)));
        contact.put("Emails", new ArrayList<String>());
        return contact;
    }

    /**
     * Reads the AccountMap file written by the profile screen; opening it throws if the file is
     * missing.
     */
    static LinkedHashMap accountFile(Activity activity) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(activity.getFilesDir(), "AccountMap")));
        LinkedHashMap map = (LinkedHashMap) in.readObject();
        in.close();
        return map;
    }

    /** The profile the server holds for the token (an empty PATCH answers it). */
    static JSONObject serverProfile(String token) throws Exception {
        // HttpURLConnection does not accept PATCH as a request method, so the request is sent as
        // POST with an override header. The empty JSON body changes no field, and the reply is the
        // profile as stored.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("roadbuddy.server") + "users/me").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        connection.setRequestProperty("Authorization", "Token " + token);
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write("{}".getBytes("UTF-8"));
        out.close();
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }
}
