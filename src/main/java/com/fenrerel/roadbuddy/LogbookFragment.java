/*
 * A logbook report screen: the user picks a date range and a category, and the matching trips are
 * written to a CSV or PDF file and handed to an email chooser. The date pickers fill
 * selectedFromDate and selectedToDate, and the spinner fills selectedCategory. The two email
 * buttons go through onClick, then canRunReport, then runReport, which reads the trips table. A
 * header button and a vehicle list open VehicleFragment on top of this screen. The list mirrors
 * AppSupport's vehicles through vehicleNames, which is rebuilt on each "VehicleAdded" local
 * broadcast between onCreate and onDetach. Empty results and failures are reported by sending
 * "ShowDialog" local broadcasts.
 */
package com.fenrerel.roadbuddy;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrerel.roadbuddy.DBClasses.DBHelper;
import com.fenrerel.roadbuddy.DBClasses.TripTable;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class LogbookFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener{
    private static final String 	LOGTAG = LogbookFragment.class.getSimpleName();

    /**
     * Midnight at the start of the chosen day; stays null until the user picks a date, and
     * canRunReport refuses to run while it is null.
     */
    private Date 					selectedFromDate;
    /**
     * The last second of the chosen day, so trips ending on that day still pass the end <= ? test
     * in runReport.
     */
    private Date 					selectedToDate;
    /**
     * "All" means no category filter, null means the empty placeholder row is selected, and any
     * other value is matched against logbook_category.
     */
    private String                  selectedCategory;

    private Spinner 				categoryS;

    private VehiclesLA 				vehiclesLA;
    /**
     * Names copied from AppSupport's vehicles in the same order, so list row n (after the header)
     * shows vehicle n-1.
     */
    private ArrayList<String> 		vehicleNames;


    /**
     * Registers the vehicle receiver once per fragment instance; onDetach removes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default
        selectedCategory = "All";

        // Registered here rather than in onCreateView, so the list can refresh while the view is
        // being rebuilt; the matching unregister is in onDetach.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vehicleAddedReceiver, new IntentFilter("VehicleAdded"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the list adapter is asked for rows, because VehiclesLA.getCount reads
        // vehicleNames directly and would fail on null.
        loadVehicleNames();

        View view = inflater.inflate(R.layout.logbook_fragment, container, false);

        // Consume all touches so they don't pass through to views below this one.
        view.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView label1TV = (TextView)view.findViewById(R.id.label1TV);
        label1TV.setTypeface(AppSupport.getInstance().appBoldFont);

        TextView label2TV = (TextView)view.findViewById(R.id.label2TV);
        label2TV.setTypeface(AppSupport.getInstance().appBoldFont);

        // From Date
        final EditText fromET = (EditText)view.findViewById(R.id.fromET);
        fromET.setTypeface(AppSupport.getInstance().appRegularFont);
        fromET.setOnClickListener(this);
        // Opens a date picker seeded with the previous from date, or today if none has been
        // chosen.
        fromET.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                if(selectedFromDate == null)
                    calendar.setTime(new Date());
                else
                    calendar.setTime(selectedFromDate);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // With no time given, the calendar sits at 00:00:00 local time, so start
                        // >= ? takes in the whole first day.
                        GregorianCalendar gregCalendar = new GregorianCalendar(selectedyear, selectedmonth, selectedday);

                        selectedFromDate = gregCalendar.getTime();

                        // Formats as day, abbreviated month name and four-digit year in the device
                        // locale; only the field text uses this, not the query.
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                        fromET.setText(dateFormatter.format(selectedFromDate));
                    }
                }, year, month, day);

                Date now = new Date();
                // Future days can't be picked, since no trips can exist after now.
                mDatePicker.getDatePicker().setMaxDate(now.getTime());
                mDatePicker.show();
            }
        });


        // To Date
        final EditText toET = (EditText)view.findViewById(R.id.toET);
        toET.setTypeface(AppSupport.getInstance().appRegularFont);
        toET.setOnClickListener(this);
        toET.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                if(selectedToDate == null)
                    calendar.setTime(new Date());
                else
                    calendar.setTime(selectedToDate);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // Ending at 23:59:59 makes the range inclusive of the chosen day; a trip
                        // ending at 18:00 that day passes end <= ?. The milliseconds stay zero, so
                        // the final 999 ms of the day fall outside the bound.
                        GregorianCalendar gregCalendar = new GregorianCalendar(selectedyear, selectedmonth, selectedday, 23, 59, 59);

                        selectedToDate = gregCalendar.getTime();

                        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                        toET.setText(dateFormatter.format(selectedToDate));
                    }
                }, year, month, day);

                Date now = new Date();
                // Same cap as the from picker; nothing stops a to date earlier than the from date,
                // which simply finds no trips.
                mDatePicker.getDatePicker().setMaxDate(now.getTime());
                mDatePicker.show();
            }
        });

        // Email CSV
        Button emailCSVB = (Button)view.findViewById(R.id.emailCSVB);
        emailCSVB.setTypeface(AppSupport.getInstance().appRegularFont);
        // Handled by this fragment's onClick, which runs a CSV report.
        emailCSVB.setOnClickListener(this);

        // Email PDF
        Button emailPDFB = (Button)view.findViewById(R.id.emailPDFB);
        emailPDFB.setTypeface(AppSupport.getInstance().appRegularFont);
        // Handled by this fragment's onClick, which runs a PDF report.
        emailPDFB.setOnClickListener(this);


        //
        // Categories Selection
        //
        categoryS = (Spinner)view.findViewById(R.id.categorySpinner);

        // Spinner layout that onItemSelected depends on: position 0 is an empty placeholder, 1 is
        // "All Categories", and 2 onward map to logbookCategories index pos-2.
        List<String> categories = new ArrayList<String>();
        // Add empty first element
        categories.add("");
        categories.add(getString(R.string.all_categories));
        categories.addAll(AppSupport.getInstance().logbookCategories);

        SpinnerArrayAdapter dataAdapter = new SpinnerArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        categoryS.setAdapter(dataAdapter);
        categoryS.setOnItemSelectedListener(this);
        // Select "All Categories"
        categoryS.setSelection(1);


        //
        // Vehicles
        //
        ListView vehiclesLV = (ListView)view.findViewById(R.id.vehiclesLV);

        // Add button at header of listview
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because addHeaderView attaches it; as a header it takes list
        // position 0 and shifts every vehicle row down by one.
        Button addVehicleB = (Button)inflater2.inflate(R.layout.table_header, null, false);
        addVehicleB.setTypeface(AppSupport.getInstance().appBoldFont);
        // setBackground only exists from Jelly Bean, so older devices use the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            addVehicleB.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_rounded_red_button));
        else
            addVehicleB.setBackground(getResources().getDrawable(R.drawable.top_rounded_red_button));
        addVehicleB.setText(getString(R.string.add_vehicle));
        vehiclesLV.addHeaderView(addVehicleB);

        addVehicleB.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // A null vehicle asks VehicleFragment to create a new one.
               VehicleFragment fragment = VehicleFragment.newInstance(null);

               FragmentManager fragmentManager = getActivity().getFragmentManager();
               FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
               // add keeps this fragment in the container underneath, and addToBackStack lets Back
               // remove the vehicle screen and return here.
               fragmentTransaction.add(R.id.container, fragment, "Vehicle");
               fragmentTransaction.addToBackStack("Vehicle");
               fragmentTransaction.show(fragment).commit();
           }
        });

        vehiclesLA = new VehiclesLA(getActivity());
        vehiclesLV.setAdapter(vehiclesLA);
        vehiclesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Vehicle vehicle = null;

                // Position 0 is the add button header, so it leaves vehicle null and behaves like
                // that button; other rows take position-1 in AppSupport's vehicles, the same order
                // vehicleNames was built from.
                if(position > 0) {
                    ArrayList<Vehicle> vehicles = AppSupport.getInstance().vehicles;
                    vehicle = vehicles.get(position - 1);
                }

                VehicleFragment fragment = VehicleFragment.newInstance(vehicle);

                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.container, fragment, "Vehicle");
                fragmentTransaction.addToBackStack("Vehicle");
                fragmentTransaction.show(fragment).commit();
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from VehicleFragment restores this screen's title.
        getActivity().getActionBar().setTitle(getString(R.string.log_entry));

        MainActivity mainActivity = (MainActivity)getActivity();
        // Hides the activity's first action bar item while this screen is showing.
        mainActivity.actionBarItem1.setVisible(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Uses the activity before super.onDetach, while getActivity still returns it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vehicleAddedReceiver);
        super.onDetach();
    }

    /******************************************************************************
     * Private Methods
     */
    private boolean canRunReport()
    {
        // All three selections must be set. For example, choosing the empty spinner row makes
        // selectedCategory null, so a dialog message is broadcast and false is returned.
        boolean returnFlag = false;

        if(selectedFromDate == null || selectedToDate == null || selectedCategory == null) {
            Intent intent = new Intent("ShowDialog");
            intent.putExtra("Message", getString(R.string.cant_run_report));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        else
            returnFlag = true;

        return returnFlag;
    }


    ///////////////////////////////////////////
    // Vehicle Stuff                        //
    /////////////////////////////////////////
    private BroadcastReceiver vehicleAddedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Names are rebuilt before notifyDataSetChanged, so the list's next getCount and
            // getView calls see the new vehicle.
            loadVehicleNames();
            vehiclesLA.notifyDataSetChanged();
        }
    };

    void loadVehicleNames() {
        ArrayList<Vehicle> vehicles = AppSupport.getInstance().vehicles;

        // The first call creates the list; later calls clear and refill it so it matches
        // AppSupport's vehicles at this moment.
        if(vehicleNames == null)
            vehicleNames = new ArrayList<String>();
        else
            vehicleNames.clear();

        for (int i = 0; i < vehicles.size(); i++) {
            Vehicle vehicle = vehicles.get(i);
            vehicleNames.add(vehicle.name);
        }
    }

    ///////////////////////////////////////////////////
    // Email / PDF Report                           //
    /////////////////////////////////////////////////
    void runReport(boolean csvReport) {
        // Reads matching trips into memory, closes the database, then builds the chosen file and
        // starts an email chooser. Any step that ends early shows a dialog message instead.
        ArrayList<TripTable> tripResults = new ArrayList<>();
        DBHelper db = new DBHelper(getActivity());
        SQLiteDatabase sqlDb = db.getReadableDatabase();
        String whereClause;
        String whereArgs[];

        // Find the trips that match
        if(selectedCategory.equals("All")) {
            // Only trip_type values 2 and 4 are reported. A trip must lie wholly inside the range,
            // so one that starts before the from date or ends after the to date is left out.
            whereClause = "(trip_type= 2 OR trip_type= 4) " +
                    "AND start >= ? AND end <= ?";
            // Dates are bound as their millisecond values in string form.
            whereArgs = new String[]{String.valueOf(selectedFromDate.getTime()), String.valueOf(selectedToDate.getTime())};
        }
        else {
            // COLLATE NOCASE matches the category without regard to case, so "Work" and "work"
            // select the same trips.
            whereClause = "(trip_type= 2 OR trip_type= 4) " +
                    "AND start >= ? " +
                    "AND " +
                    "end <= ? " +
                    "AND " +
                    "logbook_category = ? COLLATE NOCASE";
            whereArgs = new String[]{String.valueOf(selectedFromDate.getTime()), String.valueOf(selectedToDate.getTime()), selectedCategory};
        }

        // Ascending start time, so report rows come out in date order.
        String orderBy = "start";

        Cursor cursor = sqlDb.query("trips", null, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null)
        {
            while (cursor.moveToNext()) {
                TripTable trip = new TripTable();
                trip.populateWithCursor(cursor);
                tripResults.add(trip);
            }

            cursor.close();
        }
        // The database is closed only after every row has been copied into TripTable objects.
        db.close();

        // With no matching trips, no file is written and no email starts.
        if(tripResults.size() == 0) {
            Intent intent = new Intent("ShowDialog");
            intent.putExtra("Message", getString(R.string.no_log_report_results));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        else {
            // The locale's short date style, used both for each row's date and for the subject
            // line.
            DateFormat shortDateDF = DateFormat.getDateInstance(DateFormat.SHORT);
            File file;

            if (csvReport) {
                // Always the same file in the app's external cache directory, so each CSV report
                // overwrites the last one.
                String reportFileName = getActivity().getExternalCacheDir().getAbsolutePath();
                reportFileName += "/logbook.csv";
                file = new File(reportFileName);

                StringBuilder str = new StringBuilder();

                // Write title line
                str.append("Date,Category,Start Reading,End Reading,Distance,From,To,Vehicle,Note,\n");

                for (int i = 0; i < tripResults.size(); i++) {
                    TripTable trip = tripResults.get(i);

                    // Date
                    str.append(shortDateDF.format(trip.start) + ",");

                    // Category
                    str.append("\"" + ((trip.logbookCategory.length() > 0) ? trip.logbookCategory.replace("\"", "\"\"") : "-") + "\",");

                    // Start Reading
                    str.append(((trip.logbookStartReading > 0) ? String.valueOf(trip.logbookStartReading) : "") + ",");

                    // End Reading
                    str.append(((trip.logbookEndReading > 0) ? String.valueOf(trip.logbookEndReading) : "") + ",");

                    // The tracked distance in metres, truncated to whole kilometres: 12,750 m
                    // gives 12.
                    int distance = (int)(trip.distanceM/1000.0f);

                    // Calculate distance from reading if we have both
                    if((trip.logbookStartReading > 0) && (trip.logbookEndReading > 0)) {
                        distance = trip.logbookEndReading - trip.logbookStartReading;
                    }

                    // Distance
                    str.append(((distance > 0) ? String.valueOf(distance) : "") + ",");

                    // From
                    str.append("\"" + ((trip.logbookStartLocation.length() > 0) ? trip.logbookStartLocation.replace("\"", "\"\"") : "-") + "\",");

                    // To
                    str.append("\"" + ((trip.logbookEndLocation.length() > 0) ? trip.logbookEndLocation.replace("\"", "\"\"") : "-") + "\",");

                    // Vehicle
                    str.append("\"" + ((trip.logbookVehicleName.length() > 0) ? trip.logbookVehicleName.replace("\"", "\"\"") : "-") + "\",");

                    // Description
                    str.append("\"" + ((trip.logbookDescription.length() > 0) ? trip.logbookDescription.replace("\"", "\"\"") : "-") + "\",\n");
                }

                // Write CSV file; a failed write sends no email.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // getBytes uses the platform default charset.
                    out.write(str.toString().getBytes());
                } catch (Exception e) {
                    // The stack trace is printed, the generic error message is broadcast, and the
                    // return skips the email.
                    e.printStackTrace();
                    Intent intent = new Intent("ShowDialog");
                    intent.putExtra("Message", getString(R.string.error));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    return;
                }
            }
            else {
                // Built by AppSupport from the same trip list and date range; a null result means
                // it failed.
                file = AppSupport.getInstance().pdfForTrips(tripResults, selectedFromDate, selectedToDate);
                // A failed PDF write sends no email either.
                if (file == null) {
                    Intent intent = new Intent("ShowDialog");
                    intent.putExtra("Message", getString(R.string.error));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    return;
                }
            }

            // The subject names the app, the logbook and both dates in short form.
            String subject = "Road Buddy " + getString(R.string.logbook) + ": " + shortDateDF.format(selectedFromDate) + " " + getString(R.string.to) + " " + shortDateDF.format(selectedToDate);

            Intent intentEmail = new Intent(Intent.ACTION_SEND);

            intentEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
            intentEmail.setType("message/html");
            // The report is attached as a file URI for the chosen email app to read.
            intentEmail.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));

            // A chooser lets the user pick which app sends the email.
            startActivity(Intent.createChooser(intentEmail, getString(R.string.choose_email_provider)));
        }
    }

    /****************************************************************************************
     * Vehicle List Adapter
     */
    private class VehiclesLA extends BaseAdapter {

        /**
         * Used only to get the inflater for new rows.
         */
        private Context context;

        public VehiclesLA(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // One row per vehicle name; the header button is added by the ListView, not counted
            // here.
            return vehicleNames.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns no item; onItemClick reads AppSupport's vehicles instead of using this.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Row views are reused: the font is set once when a row is inflated, but the name is set
         * on every call, because a recycled row still shows its old vehicle.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.simple_table_row_view, null);

                TextView nameTV = (TextView)convertView.findViewById(R.id.nameTV);
                nameTV.setTypeface(AppSupport.getInstance().appRegularFont);
            }

            String vehicleName = vehicleNames.get(position);

            TextView nameTV = (TextView)convertView.findViewById(R.id.nameTV);
            nameTV.setText(vehicleName);

            return convertView;
        }
    }


    ///////////////////////////////////////////////////////////////////
    // OnClick listener for buttons                                 //
    /////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        // Only the two email buttons are handled; clicks from any other view fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.emailCSVB:
                if(canRunReport())
                    runReport(true);
                break;

            case R.id.emailPDFB:
                if(canRunReport())
                    runReport(false);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Find index for category in array list
        // Note that offset[1] is used for "All Categories" option
        int selectedIndex = pos - 2;

        // On selecting a spinner item
        ArrayList<String> categories = AppSupport.getInstance().logbookCategories;

        // Find selected category name
        // The empty placeholder at 0 leaves no category, so no report runs.
        selectedCategory = null;
        if(pos > 1)
            selectedCategory = categories.get(selectedIndex);
        else if(pos == 1)
            selectedCategory = "All";

        categoryS.setSelection(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
}
