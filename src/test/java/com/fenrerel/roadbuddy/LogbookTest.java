/*
 * Robolectric tests of the logbook. Trips are inserted through the content provider and the
 * screens are reached by clicking through MainActivity. The assertions read back dialogs, the
 * emailed CSV and PDF files, and the serialised files that AppSupport writes. The helpers rely on
 * an order: acceptTerms and a car trip count are set before start, and the main looper is idled
 * after clicks so that fragment transactions and dialogs have happened before each check. The
 * tests share the AppSupport singleton and the web service thread with other tests, which setUp
 * and tearDown reset and drain.
 */
package com.fenrerel.roadbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrerel.roadbuddy.DBClasses.RoadBuddyContentProvider;
import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.TripType;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogbookTest {

    @Before
    public void setUp() {
        // AppSupport is a singleton that outlives each test's files; make it reload the defaults.
        AppSupport.getInstance().logbookCategories = null;
        AppSupport.getInstance().vehicles = null;
    }

    @After
    public void tearDown() throws Exception {
        // Drains the web service replies made during the test, so none is delivered into the next
        // test.
        MainActivityTest.finishRequests();
    }

    private static TripTable trip(int id, TripType type, Date start, int metres, String category, String note) {
        TripTable trip = new TripTable();
        trip.tripID = id;
        trip.tripType = type;
        trip.start = start;
        // Every trip lasts exactly one hour (3,600,000 ms) from its start.
        trip.end = new Date(start.getTime() + 3600000);
        trip.distanceM = metres;
        trip.logbookCategory = category;
        trip.logbookDescription = note;
        return trip;
    }

    private static void insert(TripTable trip) {
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(RoadBuddyContentProvider.CONTENT_URI, trip.getContentValues());
    }

    private static MainActivity openSavedTrips() {
        // The terms must be accepted first, or start opens the terms screen on top.
        MainActivityTest.acceptTerms();
        // A non-zero car trip count makes the car button open the saved trips list. With no count,
        // eachMainMenuControlOpensItsScreen shows it opening "Trip".
        RuntimeEnvironment.getApplication().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE)
                .edit().putInt("TripCountCar", 1).commit();
        MainActivity activity = MainActivityTest.start();
        activity.findViewById(R.id.carIB).performClick();
        assertEquals("SavedTrips", MainActivityTest.topTag(activity));
        return activity;
    }

    /** The car trips list's LOGBOOK action bar item. */
    private static MainActivity openLogbook() {
        MainActivity activity = openSavedTrips();
        shadowOf(activity).clickMenuItem(R.id.actionBarItem1);
        assertEquals("Logbook", MainActivityTest.topTag(activity));
        return activity;
    }

    private static void pickDate(MainActivity activity, int editTextId, int year, int month, int day) {
        activity.findViewById(editTextId).performClick();
        // Clicking the date field opens a DatePickerDialog, which is picked up here as the latest
        // dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based, as in Calendar, so 2 means the third month.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the work queued by the OK click has run before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    private static String latestMessage() {
        // Idles first so the dialog from the last click exists; otherwise getLatestAlertDialog
        // could return an older one.
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps a report button and returns the file attached to the email chooser it opens. */
    private static File emailReport(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // getNextStartedActivity also consumes the intent, so a later call in the same test sees
        // only newer starts.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The attachment uri's path is opened as a local file.
        return new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void reportEmailsCsvAndPdfOfCarAndMotorbikeTripsInRange() throws Exception {
        // day1 and day2 are consecutive mornings. Trip 4 starts nine days after day2, outside
        // every range picked below.
        Date day1 = new GregorianCalendar(2024, 2, 10, 9, 0).getTime();
        Date day2 = new GregorianCalendar(2024, 2, 11, 9, 0).getTime();
        insert(trip(1, TripType.TripTypeCar, day1, 12400, "Business", "Client visit"));
        insert(trip(2, TripType.TripTypeMotorcycle, day2, 5000, "Personal", "Shop"));
        // The bicycle trip falls inside the range but never appears in a report, which holds only
        // car and motorcycle trips.
        insert(trip(3, TripType.TripTypeBicycle, day2, 8000, "Business", "Ride"));
        insert(trip(4, TripType.TripTypeCar, new GregorianCalendar(2024, 2, 20, 9, 0).getTime(), 7000, "Business", "Later"));
        MainActivity activity = openLogbook();

        // With no dates picked yet, the report refuses to run.
        activity.findViewById(R.id.emailCSVB).performClick();
        assertEquals(activity.getString(R.string.cant_run_report), latestMessage());

        // A two-day range in the previous month holds no trips, so the message shows and no email
        // is started.
        pickDate(activity, R.id.fromET, 2024, 1, 1);
        pickDate(activity, R.id.toET, 2024, 1, 2);
        activity.findViewById(R.id.emailPDFB).performClick();
        assertEquals(activity.getString(R.string.no_log_report_results), latestMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The range now covers day1 and day2, which selects trips 1 and 2.
        pickDate(activity, R.id.fromET, 2024, 2, 10);
        pickDate(activity, R.id.toET, 2024, 2, 11);
        File csv = emailReport(activity, R.id.emailCSVB);
        assertEquals("logbook.csv", csv.getName());
        List<String> lines = Files.readAllLines(csv.toPath());
        String date1 = DateFormat.getDateInstance(DateFormat.SHORT).format(day1);
        String date2 = DateFormat.getDateInstance(DateFormat.SHORT).format(day2);
        // The file has one header line plus two trip rows. Distances are in whole kilometres, so
        // 12400 m shows as 12 and 5000 m as 5.
        assertEquals(3, lines.size());
        // Text fields are quoted and empty ones show "-". The date uses the same short format
        // computed above, so the check holds in any locale.
        assertEquals(date1 + ",\"Business\",,,12,\"-\",\"-\",\"-\",\"Client visit\",", lines.get(1));
        assertEquals(date2 + ",\"Personal\",,,5,\"-\",\"-\",\"-\",\"Shop\",", lines.get(2));

        // The empty first category row runs no report; only Business trips then: the car trip of day 1.
        Spinner categoryS = (Spinner) activity.findViewById(R.id.categorySpinner);
        categoryS.setSelection(0);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.emailCSVB).performClick();
        assertEquals(activity.getString(R.string.cant_run_report), latestMessage());
        // In this spinner, position 2 is Business, because two rows come before the sorted
        // categories.
        categoryS.setSelection(2);
        ShadowLooper.idleMainLooper();
        File pdf = emailReport(activity, R.id.emailPDFB);
        assertEquals("logbook.pdf", pdf.getName());
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        // A single trip row plus the total fits on one page.
        assertEquals(1, reader.getNumberOfPages());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        assertTrue(text, text.contains("Client visit") && !text.contains("Shop"));
        // The total also shows 12400 m as 12 km.
        assertTrue(text, text.contains("TOTAL DISTANCE 12"));
        reader.close();
    }

    @Test
    public void addedCategoryIsSortedAndStoredAcrossStarts() throws Exception {
        insert(trip(1, TripType.TripTypeCar, new GregorianCalendar(2024, 2, 10, 9, 0).getTime(), 5000, "Business", ""));
        MainActivity activity = openSavedTrips();
        ListView tripsLV = (ListView) activity.findViewById(R.id.tripsLV);
        // Position 1 is the inserted trip's row, as the SavedTrip check that follows confirms.
        tripsLV.performItemClick(null, 1, 1);
        assertEquals("SavedTrip", MainActivityTest.topTag(activity));
        activity.findViewById(R.id.openLogbookB).performClick();
        assertEquals("LogbookEntry", MainActivityTest.topTag(activity));

        // "", Business, Personal, Add Category
        Spinner categoryS = (Spinner) activity.findViewById(R.id.categoryS);
        // Position 3 is the Add Category row, which opens a text dialog instead of choosing a
        // category.
        categoryS.setSelection(3);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Commute");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Commute", categoryS.getSelectedItem());
        // The new name is placed in sorted order, and the empty first spinner row is not part of
        // the stored list.
        assertEquals(Arrays.asList("Business", "Commute", "Personal"), AppSupport.getInstance().logbookCategories);
        activity.finish();

        // A new start reads the list back from its file.
        AppSupport.getInstance().logbookCategories = null;
        // With the field nulled, the next screen must load the list from this file.
        assertTrue(new File(activity.getFilesDir(), "LogbookCategories").exists());
        activity = openLogbook();
        categoryS = (Spinner) activity.findViewById(R.id.categorySpinner);
        // There are five rows: two leading rows, then Business, Commute and Personal.
        assertEquals(5, categoryS.getCount());
        assertEquals("Commute", categoryS.getItemAtPosition(3));
    }

    private static void addVehicle(MainActivity activity, String name) {
        ListView vehiclesLV = (ListView) activity.findViewById(R.id.vehiclesLV);
        // Row 0 of the vehicle list is the add row; clicking its view opens an empty Vehicle form.
        vehiclesLV.getAdapter().getView(0, null, vehiclesLV).performClick();
        assertEquals("Vehicle", MainActivityTest.topTag(activity));
        ((EditText) activity.findViewById(R.id.nameET)).setText(name);
        // The back press both saves the vehicle and pops the back stack to Logbook.
        activity.onBackPressed();
        assertEquals("Logbook", MainActivityTest.topTag(activity));
    }

    private static String vehicleRow(ListView vehiclesLV, int position) {
        View row = vehiclesLV.getAdapter().getView(position, null, vehiclesLV);
        return ((TextView) row.findViewById(R.id.nameTV)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void vehiclesAreAddedSortedStoredAndEditedFromTheList() throws Exception {
        MainActivity activity = openLogbook();
        ListView vehiclesLV = (ListView) activity.findViewById(R.id.vehiclesLV);
        addVehicle(activity, "Zeta");
        addVehicle(activity, "Alpha");
        // The list holds the add row plus two vehicles, sorted by name even though Zeta was added
        // first.
        assertEquals(3, vehiclesLV.getAdapter().getCount());
        assertEquals("Alpha", vehicleRow(vehiclesLV, 1));
        assertEquals("Zeta", vehicleRow(vehiclesLV, 2));

        // Opening an existing row fills the form with that vehicle.
        vehiclesLV.performItemClick(null, 2, 2);
        assertEquals("Vehicle", MainActivityTest.topTag(activity));
        EditText nameET = (EditText) activity.findViewById(R.id.nameET);
        assertEquals("Zeta", nameET.getText().toString());
        ((EditText) activity.findViewById(R.id.plateET)).setText("ZZ 123");
        activity.onBackPressed();

        File file = new File(activity.getFilesDir(), "Vehicles");
        ArrayList<Vehicle> stored = (ArrayList<Vehicle>) AppSupport.getInstance().loadSerialisedClassFile(file);
        // There are still two vehicles, so the edit replaced Zeta's entry instead of adding one,
        // and the file keeps the sorted order.
        assertEquals(2, stored.size());
        assertEquals("Alpha", stored.get(0).name);
        assertEquals("Zeta", stored.get(1).name);
        assertEquals("ZZ 123", stored.get(1).plate);
        assertEquals(3, vehiclesLV.getAdapter().getCount());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void vehicleFormsKeepTheirVehicleWhenTheActivityIsRecreated() throws Exception {
        MainActivityTest.acceptTerms();
        RuntimeEnvironment.getApplication().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE)
                .edit().putInt("TripCountCar", 1).commit();
        MainActivityTest.resetBroadcasts();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.carIB).performClick();
        assertEquals("SavedTrips", MainActivityTest.topTag(controller.get()));
        shadowOf(controller.get()).clickMenuItem(R.id.actionBarItem1);
        assertEquals("Logbook", MainActivityTest.topTag(controller.get()));
        ListView vehiclesLV = (ListView) controller.get().findViewById(R.id.vehiclesLV);
        vehiclesLV.getAdapter().getView(0, null, vehiclesLV).performClick();
        assertEquals("Vehicle", MainActivityTest.topTag(controller.get()));
        ((EditText) controller.get().findViewById(R.id.nameET)).setText("Van");
        // Recreation destroys and rebuilds the activity. The typed name must survive it, and the
        // back press that follows must still save the vehicle.
        controller.recreate();
        controller.get().onBackPressed();
        assertEquals("Logbook", MainActivityTest.topTag(controller.get()));

        vehiclesLV = (ListView) controller.get().findViewById(R.id.vehiclesLV);
        // Position 1 is Van, the only vehicle after the add row.
        vehiclesLV.performItemClick(null, 1, 1);
        // Recreating with an existing vehicle open must keep the form tied to that vehicle, so the
        // edit below updates the one entry.
        controller.recreate();
        assertEquals("Van", ((EditText) controller.get().findViewById(R.id.nameET)).getText().toString());
        ((EditText) controller.get().findViewById(R.id.plateET)).setText("VN 1");
        controller.get().onBackPressed();
        File file = new File(controller.get().getFilesDir(), "Vehicles");
        ArrayList<Vehicle> stored = (ArrayList<Vehicle>) AppSupport.getInstance().loadSerialisedClassFile(file);
        // There is one entry, so the save after recreation did not add a copy.
        assertEquals(1, stored.size());
        assertEquals("Van", stored.get(0).name);
        assertEquals("VN 1", stored.get(0).plate);
    }

    @Test
    public void pdfPagesHoldEveryTripAndTheTotalRow() throws Exception {
        MainActivityTest.start();
        // These sizes sit on either side of a page break: 32 trips and the total still fit on one
        // page, 33 need a second page, and 66 fill three.
        int[] tripCounts = { 31, 32, 33, 66 };
        int[] pageCounts = { 1, 1, 2, 3 };
        for (int c = 0; c < tripCounts.length; c++) {
            ArrayList<TripTable> trips = new ArrayList<>();
            for (int i = 0; i < tripCounts[c]; i++)
                trips.add(trip(i + 1, TripType.TripTypeCar, new Date(), 1000, "Business", String.format("N%03d", i)));
            File pdf = AppSupport.getInstance().pdfForTrips(trips, new Date(), new Date());

            PdfReader reader = new PdfReader(pdf.getAbsolutePath());
            assertEquals("trips " + tripCounts[c], pageCounts[c], reader.getNumberOfPages());
            int rows = 0;
            for (int p = 1; p <= reader.getNumberOfPages(); p++) {
                String text = PdfTextExtractor.getTextFromPage(reader, p);
                // The number of pieces after splitting on "N0", minus one, is the number of notes
                // on the page.
                int pageRows = text.split("N0").length - 1;
                boolean last = p == reader.getNumberOfPages();
                // The total row appears on the last page only.
                assertEquals("trips " + tripCounts[c] + " page " + p, last,
                        text.contains("TOTAL DISTANCE " + tripCounts[c]));
                // Only the last page may hold no trip rows, when it carries the total alone.
                assertTrue("trips " + tripCounts[c] + " page " + p + " is empty", pageRows > 0 || last);
                rows += pageRows;
            }
            // Together the pages hold every trip exactly once.
            assertEquals(tripCounts[c], rows);
            reader.close();
        }
    }
}
