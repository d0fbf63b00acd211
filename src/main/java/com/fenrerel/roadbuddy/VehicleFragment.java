/*
 * Edits one Vehicle in a form of eight text fields: a new one when newInstance gets null, or one
 * already in AppSupport's shared vehicles list. newInstance records whether the vehicle is new and
 * its list position, and both survive recreation through saved state along with the vehicle. save
 * is not called within this class. It copies the fields back, puts the vehicle into the list,
 * sorts the list by name, announces a new named vehicle with a "VehicleAdded" broadcast, and
 * rewrites the whole list to the "Vehicles" file.
 */
package com.fenrerel.roadbuddy;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;

public class VehicleFragment extends Fragment {

	private static final String LOGTAG = VehicleFragment.class.getSimpleName();
	EditText vinET, nameET, makeET, modelET, yearET, plateET, engineNoET, otherET;
	private Vehicle vehicle;
	private boolean newEntry;
	/**
	 * A value of -1 means the vehicle is new or was not found in the list.
	 */
	private int listIndex = -1;

	public static VehicleFragment newInstance(Vehicle vehicle)
	{
		VehicleFragment f = new VehicleFragment();
		if (vehicle == null)
		{
			f.vehicle = new Vehicle();
			f.newEntry = true;
		}
		else
		{
			f.vehicle = vehicle;
			// indexOf uses equals, which Vehicle does not override, so only the very same object
			// is found. Any other object gives -1.
			f.listIndex = AppSupport.getInstance().vehicles.indexOf(vehicle);
		}
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			// The fields come back from saved state, because newInstance sets only the fields.
			vehicle = (Vehicle) savedInstanceState.getSerializable("Vehicle");
			newEntry = savedInstanceState.getBoolean("NewEntry");
			listIndex = savedInstanceState.getInt("ListIndex");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("Vehicle", vehicle);
		outState.putBoolean("NewEntry", newEntry);
		outState.putInt("ListIndex", listIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View inflatedView = inflater.inflate(R.layout.vehicle_fragment, container, false);

		inflatedView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		nameET = (EditText) inflatedView.findViewById(R.id.nameET);
		nameET.setTypeface(AppSupport.getInstance().appRegularFont);
		// A new vehicle has all fields null, so every field starts empty.
		if (vehicle.name != null)
		{
			nameET.setText(vehicle.name);
		}

		makeET = (EditText) inflatedView.findViewById(R.id.makeET);
		makeET.setTypeface(AppSupport.getInstance().appRegularFont);
		if (vehicle.make != null)
		{
			makeET.setText(vehicle.make);
		}

		modelET = (EditText) inflatedView.findViewById(R.id.modelET);
		modelET.setTypeface(AppSupport.getInstance().appRegularFont);
		if (vehicle.model != null)
		{
			modelET.setText(vehicle.model);
		}

		yearET = (EditText) inflatedView.findViewById(R.id.yearET);
		yearET.setTypeface(AppSupport.getInstance().appRegularFont);
		if (vehicle.year != null)
		{
			yearET.setText(vehicle.year);
		}

		plateET = (EditText) inflatedView.findViewById(R.id.plateET);
		plateET.setTypeface(AppSupport.getInstance().appRegularFont);
		if (vehicle.plate != null)
		{
			plateET.setText(vehicle.plate);
		}

		engineNoET = (EditText) inflatedView.findViewById(R.id.engineET);
		engineNoET.setTypeface(AppSupport.getInstance().appRegularFont);
		if (vehicle.engineNumber != null)
		{
			engineNoET.setText(vehicle.engineNumber);
		}

		vinET = (EditText) inflatedView.findViewById(R.id.VINET);
		vinET.setTypeface(AppSupport.getInstance().appRegularFont);
		if (vehicle.vin != null)
		{
			vinET.setText(vehicle.vin);
		}

		otherET = (EditText) inflatedView.findViewById(R.id.otherET);
		otherET.setTypeface(AppSupport.getInstance().appRegularFont);
		if (vehicle.other != null)
		{
			otherET.setText(vehicle.other);
		}

		return inflatedView;

	}

	@Override
	public void onResume() 
	{
		super.onResume();

		getActivity().getActionBar().setTitle(getString(R.string.vehicle));

		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.actionBarItem1.setVisible(false);        
	}	

	// Method to save vehicle details
	
	public void save()
	{
		// Every field ends up as a non-null string. An empty field stores "".
		vehicle.name = nameET.getText().toString().length() > 0 ? nameET.getText().toString(): "";
		vehicle.make = makeET.getText().toString().length() > 0 ? makeET.getText().toString(): "";
		vehicle.model = modelET.getText().toString().length() > 0 ? modelET.getText().toString(): "";
		vehicle.year = yearET.getText().toString().length() > 0 ? yearET.getText().toString(): "";
		vehicle.plate = plateET.getText().toString().length() > 0 ? plateET.getText().toString(): "";
		vehicle.engineNumber = engineNoET.getText().toString().length() > 0 ? engineNoET.getText().toString(): "";
		vehicle.vin = vinET.getText().toString().length() > 0 ? vinET.getText().toString(): "";
		vehicle.other = otherET.getText().toString().length() > 0 ? otherET.getText().toString(): "";
		// An edited vehicle restored from saved state is a copy; it takes its place in the list.
		if (listIndex >= 0) AppSupport.getInstance().vehicles.set(listIndex, vehicle);
		// An edited name takes its place in name order.
		if (!newEntry) Collections.sort(AppSupport.getInstance().vehicles);
		
		// Add to local list if new and sort
		if (newEntry && vehicle.name.length() > 0)
		{
			AppSupport.getInstance().vehicles.add(vehicle);
			Collections.sort(AppSupport.getInstance().vehicles);
			
			// Broadcast the addition of a new vehicle
			Intent broadcastIntent = new Intent("VehicleAdded");
			broadcastIntent.putExtra("Name", vehicle.name);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);			
		}
		
		// Save the vehicles to internal storage
		// The whole list is serialized to "Vehicles" in internal storage, overwriting the file on
		// each save. Readers must expect the same collection type. A failure is shown to the user;
		// the file is closed either way.
		File vehicleFile = new File(getActivity().getFilesDir(), "Vehicles");
		// try-with-resources closes oos and then fos, even when writeObject throws.
		try (FileOutputStream fos = new FileOutputStream(vehicleFile);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(AppSupport.getInstance().vehicles);
			oos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			Intent broadcastIntent = new Intent("ShowDialog");
			broadcastIntent.putExtra("Message", getString(R.string.error));
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
		}		
	}
}
