/*
 * Shows an editable logbook form for one trip: start and end locations, odometer readings, a
 * description, a category and a vehicle, all seeded from the TripTable passed to newInstance. The
 * text fields are copied back into the trip by save(), and by onStop when the trip was previously
 * saved; only in that case does save() also write the seven logbook columns through updateDB. Both
 * spinners share one selection handler that stores the chosen name in the trip. Each spinner list
 * has a blank first entry and a trailing "add" entry, which opens either a new-category dialog or
 * a vehicle screen. A local broadcast receiver, registered in onCreate and unregistered in
 * onDetach, rebuilds the vehicle list when a vehicle is added and selects it.
 */
package com.fenrerel.roadbuddy;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenrerel.roadbuddy.DBClasses.TripTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is the item-selected listener for both spinners, and onItemSelected tells them
 * apart by the parent view's id.
 */
public class LogbookEntryFragment extends Fragment implements AdapterView.OnItemSelectedListener
{
    private static final String LOGTAG=LogbookEntryFragment.class.getSimpleName();
    /**
     * The trip being edited; null when none was given, in which case the form starts empty and
     * selections are not recorded anywhere.
     */
    private TripTable trip=null;
    /**
     * When true, onStop copies the text fields into the trip and save() also persists them to the
     * database; when false, only the in-memory trip is updated.
     */
    private boolean previouslySaved=false;

    private EditText startLocationET;
    private EditText endLocationET;
    private EditText startReadingET;
    private EditText endReadingET;
    private EditText descriptionET;
    private Spinner categoryS;
    private Spinner vehicleS;

    /**
     * Kept as a field so the vehicle-added receiver can notify it after rebuilding vehiclesNames.
     */
    SpinnerArrayAdapter vehicleSAdapter;
    /**
     * The list handed to vehicleSAdapter, so the receiver clears and refills this same list in
     * place rather than building a new one.
     */
    private List<String> vehiclesNames;

    /**
     * Values are set directly on the fields rather than through an arguments bundle, which is why
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    public static LogbookEntryFragment newInstance(TripTable trip, Boolean previouslySaved){
        LogbookEntryFragment fragment=new LogbookEntryFragment();
        fragment.trip=trip;
        fragment.previouslySaved=previouslySaved;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState!=null) {
            // The trip comes back from saved state, because newInstance sets only the fields.
            trip=(TripTable)savedInstanceState.getSerializable("Trip");
            previouslySaved=savedInstanceState.getBoolean("PreviouslySaved");
        }

        //add a receiver for receiving new vehicles as they are added
        //remember you unregister the receiver when detaching the fragment
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vehicleAddedReceiver,
                new IntentFilter("VehicleAdded"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // TripTable must be Serializable for this to be stored, and onCreate reads it back under
        // the same key.
        outState.putSerializable("Trip", trip);
        outState.putBoolean("PreviouslySaved", previouslySaved);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v=inflater.inflate(R.layout.logbook_entry_fragment, container, false);

        //consume touches so they don't pass through to the views underneath
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true marks every touch on the root view as handled.
                return true;
            }
        });

        startLocationET=(EditText)v.findViewById(R.id.startLocationET);
        startLocationET.setTypeface(AppSupport.getInstance().appRegularFont);
        if(trip!=null && trip.logbookStartLocation!=null) startLocationET.setText(trip.logbookStartLocation);

        endLocationET=(EditText)v.findViewById(R.id.endLocationET);
        endLocationET.setTypeface(AppSupport.getInstance().appRegularFont);
        if(trip!=null && trip.logbookEndLocation!=null) endLocationET.setText(trip.logbookEndLocation);

        startReadingET=(EditText)v.findViewById(R.id.startReadingET);
        startReadingET.setTypeface(AppSupport.getInstance().appRegularFont);
        // The numeric readings are always written when a trip exists, so a zero reading shows as
        // "0" rather than an empty field.
        if(trip!=null) startReadingET.setText(String.valueOf(trip.logbookStartReading));

        endReadingET=(EditText)v.findViewById(R.id.endReadingET);
        endReadingET.setTypeface(AppSupport.getInstance().appRegularFont);
        if(trip!=null) endReadingET.setText(String.valueOf(trip.logbookEndReading));
        /*automatically decrement starting reading*/
        endReadingET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whenever the end reading changes, the start reading is recomputed as the end
                // minus the trip distance in whole kilometres.
                String endReadingStr=s.toString();
                int endingReading;
                int startingReading;
                if(s!=null && s.length()>0)
                {
                    endingReading=Integer.valueOf(endReadingStr);
                    if(trip!=null)
                    {
                        // distanceM is in metres, and integer division drops the remainder; for
                        // example, an end reading of 12500 and a distance of 42700 m give 42 km,
                        // so the start becomes 12458.
                        startingReading=endingReading-(trip.distanceM/1000);
                        startReadingET.setText(String.valueOf(startingReading));
                    }
                }
                else
                {
                    // Clearing the end reading resets the start reading to 0 instead of leaving a
                    // stale value.
                    startReadingET.setText(String.valueOf(0));
                }
            }
        });

        descriptionET=(EditText)v.findViewById(R.id.descriptionET);
        descriptionET.setTypeface(AppSupport.getInstance().appRegularFont);
        if(trip!=null && trip.logbookDescription!=null) descriptionET.setText(trip.logbookDescription);

        categoryS=(Spinner)v.findViewById(R.id.categoryS);

        List<String> categories=new ArrayList<>();
        // The category list is laid out as [blank, sorted categories..., "add category"], so
        // spinner position p maps to logbookCategories index p-1, and the last position is the add
        // entry.
        categories.add(""); //there for no deselection view to show nothing
        //add the list from AppSupport.getInstance().logbookCategories, which is a sorted list
        //using addAll because it creates a separate copy of the list, so changes on one don't apply to other
        categories.addAll(AppSupport.getInstance().logbookCategories);
        categories.add(getString(R.string.add_category));
        //get arrayadapter
        SpinnerArrayAdapter dataAdapter = new SpinnerArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        categoryS.setAdapter(dataAdapter);
        categoryS.setOnItemSelectedListener(this);
        if(trip!=null && trip.logbookCategory!=null && trip.logbookCategory.length()>0)
        {
            // The stored category is matched by exact string; if it is no longer in the list, the
            // spinner stays on the blank entry.
            int pos=categories.indexOf(trip.logbookCategory);
            if(pos!=-1) categoryS.setSelection(pos);
        }

        vehicleS=(Spinner)v.findViewById(R.id.vehicleS);
        ArrayList<Vehicle> vehicles=AppSupport.getInstance().vehicles;
        vehiclesNames=new ArrayList<>();
        vehiclesNames.add(""); //add an empty to include an empty spot for no one to be selected, which will show up as blank spinner
        for(int i=0;i<vehicles.size();i++)
        {
            Vehicle vehicle=vehicles.get(i);
            vehiclesNames.add(vehicle.name);
        }
        // Vehicle positions follow the same layout as categories: 0 is blank, 1..n are vehicles in
        // AppSupport order, and n+1 is the add entry.
        vehiclesNames.add(getString(R.string.add_vehicle));
        vehicleSAdapter=new SpinnerArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, vehiclesNames);
        vehicleSAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleS.setAdapter(vehicleSAdapter);
        vehicleS.setOnItemSelectedListener(this);
        if(trip!=null && trip.logbookVehicleName!=null && trip.logbookVehicleName.length()>0) {
            // If the trip's vehicle name does not appear in the current vehicle list, the spinner
            // stays on the blank entry.
            int pos=vehiclesNames.indexOf(trip.logbookVehicleName);
            if(pos!=-1) vehicleS.setSelection(pos);
        }
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().getActionBar().setTitle(getString(R.string.log_entry));

        // The cast assumes the host activity is MainActivity, whose first action bar item is
        // hidden while this form is showing.
        MainActivity activity=(MainActivity)getActivity();
        activity.actionBarItem1.setVisible(false);
    }

    @Override
    public void onStop()
    {
        // Category and vehicle are not copied here because onItemSelected already writes them into
        // the trip at the moment they are picked.
        if(previouslySaved) { //there's no point in keeping track of values if it doesn't exist
            if(startLocationET.getText().toString() != null)
                trip.logbookStartLocation = startLocationET.getText().toString();
            if(endLocationET.getText().toString() != null)
                trip.logbookEndLocation = endLocationET.getText().toString();
            // The readings are only copied back when their fields are non-empty, so an emptied
            // field keeps the trip's previous number.
            if(startReadingET.getText().toString().length() > 0)
                trip.logbookStartReading = Integer.valueOf(startReadingET.getText().toString());
            if(endReadingET.getText().toString().length() > 0)
                trip.logbookEndReading = Integer.valueOf(endReadingET.getText().toString());
            if(descriptionET.getText().toString() != null)
                trip.logbookDescription = descriptionET.getText().toString();
        }
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        // This pairs with the registration in onCreate, so no vehicle broadcasts reach the
        // fragment after it leaves its activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vehicleAddedReceiver);
        super.onDetach();
    }

    public void save()
    {
        if(trip!=null) {
            // Unlike onStop, save() always overwrites the trip's fields; an empty text field
            // becomes "" and an empty reading becomes 0.
            trip.logbookStartLocation = (startLocationET.getText().toString().length() > 0) ?
                    startLocationET.getText().toString() : "";
            trip.logbookEndLocation = (endLocationET.getText().toString().length() > 0) ?
                    endLocationET.getText().toString() : "";
            trip.logbookDescription = (descriptionET.getText().toString().length() > 0) ?
                    descriptionET.getText().toString() : "";
            int startReading = 0;
            if (startReadingET.getText().toString().length() > 0)
                startReading = Integer.valueOf(startReadingET.getText().toString());
            trip.logbookStartReading = startReading;
            Log.d(LOGTAG, "Start reading: "+String.valueOf(startReading));
            int endReading = 0;
            if (endReadingET.getText().toString().length() > 0)
                endReading = Integer.valueOf(endReadingET.getText().toString());
            trip.logbookEndReading = endReading;
            Log.d(LOGTAG, "End reading: "+String.valueOf(endReading));
            // Null category or vehicle become "" so that the values list below contains no null
            // strings.
            if (trip.logbookCategory == null) trip.logbookCategory = "";
            if (trip.logbookVehicleName == null) trip.logbookVehicleName = "";
            if (previouslySaved) {
                //update dbs field
                ArrayList<String> columns=new ArrayList<>();
                columns.add("logbook_category");
                columns.add("logbook_desc");
                columns.add("logbook_start_loc");
                columns.add("logbook_end_loc");
                columns.add("logbook_start_read");
                columns.add("logbook_end_read");
                columns.add("logbook_vehicle");
                ArrayList<String> values=new ArrayList<>();
                // Readings are converted to strings because updateDB takes every value as a
                // String.
                values.add(trip.logbookCategory);
                values.add(trip.logbookDescription);
                values.add(trip.logbookStartLocation);
                values.add(trip.logbookEndLocation);
                values.add(String.valueOf(trip.logbookStartReading));
                values.add(String.valueOf(trip.logbookEndReading));
                values.add(trip.logbookVehicleName);
                trip.updateDB(columns, values, getActivity());
            }
        }
    }

    /*control vehicle and category spinners*/
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        if(parent.getId()==R.id.categoryS){
            ArrayList<String> categories=AppSupport.getInstance().logbookCategories;
            // With n categories the add entry sits at position n+1, so position-1 equals n only
            // for that entry; for example, with three categories, position 4 opens the dialog.
            if(position-1==categories.size()){
                //display option to add new category
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.add_category)); //title for the alert box

                //grab the edittext
                final EditText inputET=new EditText(getActivity());
                inputET.setTypeface(AppSupport.getInstance().appRegularFont); //set the correct font
                inputET.setTextColor(getResources().getColor(R.color.AppTextColorDarker)); //set the correct color
                inputET.setTextSize(TypedValue.COMPLEX_UNIT_PX,getActivity().getResources().getDimensionPixelSize(R.dimen.AppInputTextSize)); //input text size
                builder.setView(inputET); //set edittext inside the alert box

                // Set up the buttons
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String categoryStr="";
                        if(inputET.getText()!=null) categoryStr=inputET.getText().toString();
                        // An empty entry closes the dialog without changing anything.
                        if(categoryStr.length()>0){
                            // The name is added without checking for duplicates; if it already
                            // exists, the list holds it twice and indexOf below selects the first
                            // copy.
                            AppSupport.getInstance().logbookCategories.add(categoryStr);
                            //sort it alphabetically
                            Collections.sort(AppSupport.getInstance().logbookCategories);
                            //write to logbookCategories file to store changes
                            try {
                                // The whole sorted category list is serialized to the
                                // "LogbookCategories" file in the app's files directory, replacing
                                // its previous content.
                                File categoriesFile=new File(getActivity().getFilesDir(), "LogbookCategories");
                                ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(categoriesFile));
                                oos.writeObject(AppSupport.getInstance().logbookCategories);
                                oos.flush();
                                oos.close();
                            }catch (IOException e){
                                // A write failure is only printed; the new category stays in the
                                // in-memory list and the spinner for this session.
                                e.printStackTrace();
                            }

                            //update logbook entry fragment's logbookCategories list
                            List<String> categories=new ArrayList<>();
                            categories.add(""); //add an empty to include an empty spot for no one to be selected, which will show up as blank spinner
                            //add the list from AppSupport.getInstance().logbookCategories, which is a sorted list
                            categories.addAll(AppSupport.getInstance().logbookCategories);
                            categories.add(getString(R.string.add_category)); //add category
                            //get arrayadapter from the logbook entry fragment
                            SpinnerArrayAdapter spinnerArrayAdapter=(SpinnerArrayAdapter)categoryS.getAdapter();
                            // clear and addAll act on the adapter's own backing list, the one
                            // built in onCreateView, so the spinner shows the new entries after
                            // notifyDataSetChanged.
                            spinnerArrayAdapter.clear();
                            spinnerArrayAdapter.addAll(categories);
                            //trigger update
                            spinnerArrayAdapter.notifyDataSetChanged();
                            //here we assume this is a new value so set it to the new value
                            int pos=categories.indexOf(categoryStr);
                            //update trip category
                            if(trip!=null) trip.logbookCategory=categoryStr;
                            // The new category is written into the trip first, then selected;
                            // re-selecting the same entry later lands in the normal-category
                            // branch.
                            categoryS.setSelection(pos);
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling closes the dialog without moving the spinner, which stays on
                        // the add entry.
                        dialog.cancel();
                    }
                });
                builder.show();
            }
            else if(position-1>-1){
                //normal actual category
                String category=categories.get(position-1);
                if(trip!=null) trip.logbookCategory=category;
                categoryS.setSelection(position);
            }
        }
        else if(parent.getId()==R.id.vehicleS){
            ArrayList<Vehicle> vehicles=AppSupport.getInstance().vehicles;
            // The name list is rebuilt from AppSupport without the blank and add entries, so index
            // position-1 maps straight to a vehicle.
            List<String> vehiclesNames=new ArrayList<>();
            for(int i=0;i<vehicles.size();i++)
            {
                Vehicle vehicle=vehicles.get(i);
                vehiclesNames.add(vehicle.name);
            }
            // With n vehicles, position n+1 is the add entry; for example, with two vehicles,
            // position 3 opens the vehicle screen.
            if(position-1==vehicles.size())
            {
                //open the vehicle screen to add a new vehicle
                VehicleFragment vehicleFragment= VehicleFragment.newInstance(null);
                FragmentManager fragmentManager=getFragmentManager();
                FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
                // The vehicle screen is added over this fragment in R.id.container, not in place
                // of it, and goes on the back stack so Back returns to the form.
                fragmentTransaction.add(R.id.container, vehicleFragment, "Vehicle");
                fragmentTransaction.addToBackStack("Vehicle");
                fragmentTransaction.show(vehicleFragment).commit();
            }
            else if(position-1>-1)
            {
                //normal actual vehicle
                String vehicleName=vehiclesNames.get(position-1);
                // As with categories, position 0 reaches no branch, so selecting the blank entry
                // does not clear the trip's vehicle.
                if(trip!=null) trip.logbookVehicleName=vehicleName;
                vehicleS.setSelection(position);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){

    }

    //listen to added vehicle
    private BroadcastReceiver vehicleAddedReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //get the added vehicle
            String vehicleName=intent.getStringExtra("Name");
            // The broadcast's "Name" extra becomes the trip's vehicle (if there is a trip), and the
            // selection below points to it once the list is rebuilt.
            if(trip!=null) trip.logbookVehicleName=vehicleName;
            //get the vehicle list
            ArrayList<Vehicle> vehicles=AppSupport.getInstance().vehicles;

            // The list is rebuilt from AppSupport's current vehicles in the same blank, vehicles,
            // add layout used in onCreateView, so positions keep meaning the same thing.
            vehiclesNames.clear(); //clear previous on this to avoid spots mismatch
            vehiclesNames.add(""); //add an empty to include an empty spot for no one to be selected, which will show up as blank spinner

            for(int i=0;i<vehicles.size();i++)
            {
                Vehicle vehicle=vehicles.get(i);
                vehiclesNames.add(vehicle.name);
            }
            vehiclesNames.add(getString(R.string.add_vehicle));

            // Notifying is enough here because vehiclesNames is the same list object the adapter
            // was built with.
            vehicleSAdapter.notifyDataSetChanged();

            //update the dropdown to show the newly added vehicle
            int tripVehicleIndex=vehiclesNames.indexOf(vehicleName);
            // The index is looked up by name in the rebuilt list, so the spinner lands on the new
            // vehicle only if its name appears among AppSupport's vehicles.
            vehicleS.setSelection(tripVehicleIndex);
        }
    };
}
