/*
 * Shows an options panel over the trip screen: add a text note or a photo to the trip, turn
 * location broadcasting on or off, open a logbook entry, and switch the map type. It works on the
 * same GoogleMap and TripTable objects as the fragment tagged "Trip", and it writes the broadcast
 * choice both into that fragment and into the "MinorPrefs" preferences. Photo requests go out
 * through startActivityForResult and return in onActivityResult, which passes the full and
 * thumbnail paths on as a local "ImageCaptured" broadcast. Messages for the user are sent as local
 * "ShowDialog" broadcasts. The map-type buttons mark the active type with the trip's dark color
 * and the other types with AppTextColorDarker.
 */
package com.fenrerel.roadbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenrerel.roadbuddy.DBClasses.NotePointTable;
import com.fenrerel.roadbuddy.DBClasses.TripPointTable;
import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.TripType;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Every button wired with setOnClickListener(this) lands in onClick, which picks the action by
 * view id.
 */
public class TripOptionsFragment extends Fragment implements View.OnClickListener {

	private static final String LOGTAG = TripOptionsFragment.class.getSimpleName();
	/**
	 * TripTypeCar selects red colors, the car info text and the "BroadcastCarTrip" key. Every
	 * other type gets blue and the motorcycle info text. Only TripTypeMotorcycle also writes a
	 * preference key.
	 */
	private TripType tripType;
	private GoogleMap map;
	private TripTable trip;
	/**
	 * These buttons are kept as fields so that onClick can recolor all three map-type buttons and
	 * anchor the photo popup to addPhotoB.
	 */
	private Button addPhotoB, standardB, hybridB, satelliteB;
	/**
	 * Follows the switch. It is saved with tripType because newInstance values are lost when the
	 * fragment is rebuilt.
	 */
	private boolean broadcastLocation;
	/**
	 * These hold resolved color values from getColor, not resource ids. They are set in
	 * onCreateView before any button is colored.
	 */
	private int tripColorID, tripDarkColorID;
	
	/**
	 * Only this factory sets the fields; they are not put in the arguments bundle. A rebuilt
	 * fragment takes the type and switch state from saved state, and the map and trip from the
	 * trip screen underneath.
	 */
	public static TripOptionsFragment newInstance(TripType tripType,
            GoogleMap map, boolean broadcastLocation, TripTable trip) 
	{
		TripOptionsFragment f = new TripOptionsFragment();
		f.tripType = tripType;
		f.map = map;
		f.broadcastLocation = broadcastLocation;
		f.trip = trip;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The keys must match onSaveInstanceState. On first creation the fields still hold what
		// newInstance set.
		if (savedInstanceState != null)
		{
			tripType = (TripType) savedInstanceState.getSerializable("TripType");
			broadcastLocation = savedInstanceState.getBoolean("BroadcastLocation");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("TripType", tripType);
		outState.putBoolean("BroadcastLocation", broadcastLocation);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		if (savedInstanceState != null)
		{
			// The map and trip cannot be saved; the trip screen underneath, rebuilt first, still has them.
			TripFragment tripFragment = (TripFragment) getFragmentManager().findFragmentByTag("Trip");
			// The "Trip" fragment must be in the same FragmentManager; findFragmentByTag returns
			// null if it is not.
			map = tripFragment.map;
			trip = tripFragment.trip;
		}
		
    	// Only TripTypeCar uses red. Motorcycle and any other type fall to blue.
    	if (tripType == TripType.TripTypeCar)
    	{
    		tripColorID = getResources().getColor(R.color.AppTextColorRed);
    		tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkRed);
    	}
    	else
    	{
    		tripColorID = getResources().getColor(R.color.AppTextColorBlue);
    		tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkBlue);
    	}
		
		// Inflate the layout for this fragment
    	View inflatedView = inflater.inflate(R.layout.trip_options_fragment, container, false);
    	
    	// Prevent viewing through
    	inflatedView.setOnTouchListener(new View.OnTouchListener() 
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes each touch, so it never reaches the map beneath the
				// panel.
				return true;
			}
		});
    	
		// Personal Item Set
		TextView personalTV = (TextView) inflatedView.findViewById(R.id.label1TV);
		personalTV.setTypeface(AppSupport.getInstance().appBoldFont);
		
		Button addNoteB = (Button) inflatedView.findViewById(R.id.addNoteB);
		addNoteB.setTypeface(AppSupport.getInstance().appRegularFont);
		addNoteB.setOnClickListener(this);
		
		addPhotoB = (Button) inflatedView.findViewById(R.id.addPhotoB);
		addPhotoB.setTypeface(AppSupport.getInstance().appRegularFont);
		addPhotoB.setOnClickListener(this);

		// Warnings Item Set
		TextView warningsTV = (TextView) inflatedView.findViewById(R.id.label2TV);
		warningsTV.setTypeface(AppSupport.getInstance().appBoldFont);
		
		Switch warningsS = (Switch) inflatedView.findViewById(R.id.trafficS);
		// The switch is set before the listener is attached, so this initial value does not fire
		// onCheckedChanged or rewrite the preference.
		warningsS.setChecked(broadcastLocation);
		warningsS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				broadcastLocation = isChecked;
				// The trip in progress sends its points, or stops sending them, from the next fix on.
				((TripFragment) getFragmentManager().findFragmentByTag("Trip")).broadcastLocation = isChecked;
				SharedPreferences minorPrefs  = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = minorPrefs.edit();
				// For a type other than car or motorcycle, the trip fragment still changes but the
				// editor commits nothing new.
				if (tripType == TripType.TripTypeCar)
				{
					editor.putBoolean("BroadcastCarTrip", broadcastLocation);
				}
				else if (tripType == TripType.TripTypeMotorcycle)
				{
					editor.putBoolean("BroadcastMotorcycleTrip", broadcastLocation);
				}
				// commit writes synchronously on the UI thread and returns only after the
				// preference is stored.
				editor.commit();
			}
		});
    	
		ImageButton infoB = (ImageButton) inflatedView.findViewById(R.id.infoB);
		infoB.setOnClickListener(this);
		
		// Logbook Item Set
		TextView logbookTV = (TextView) inflatedView.findViewById(R.id.label3TV);
		logbookTV.setTypeface(AppSupport.getInstance().appBoldFont);
		
		Button logbookB = (Button) inflatedView.findViewById(R.id.logbookB);
		logbookB.setTypeface(AppSupport.getInstance().appRegularFont);
		logbookB.setOnClickListener(this);
		
		// View Item Set
		TextView viewTV = (TextView) inflatedView.findViewById(R.id.label4TV);
		viewTV.setTypeface(AppSupport.getInstance().appBoldFont);
		
		standardB = (Button) inflatedView.findViewById(R.id.standardB);
		standardB.setTypeface(AppSupport.getInstance().appRegularFont);
		// Each button is highlighted only if the map is currently in its type. A map in any other
		// type, such as terrain, leaves all three in the darker color.
		if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
		{
			standardB.setTextColor(tripDarkColorID);
		}
		else
		{
			standardB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
		}
		standardB.setOnClickListener(this);
		
		satelliteB = (Button) inflatedView.findViewById(R.id.satelliteB);
		satelliteB.setTypeface(AppSupport.getInstance().appRegularFont);
		if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
		{
			satelliteB.setTextColor(tripDarkColorID);
		}
		else
		{
			satelliteB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
		}
		satelliteB.setOnClickListener(this);
		
		hybridB = (Button) inflatedView.findViewById(R.id.hybridB);
		hybridB.setTypeface(AppSupport.getInstance().appRegularFont);
		if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID)
		{
			hybridB.setTextColor(tripDarkColorID);
		}
		else
		{
			hybridB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
		}
		hybridB.setOnClickListener(this);
		
		return inflatedView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Activity activity = getActivity();
		// A cancelled camera or picker returns a code other than RESULT_OK, so no broadcast goes
		// out.
		if (resultCode == Activity.RESULT_OK) 
		{
			Intent intent;
			// These request codes must match the ones passed to startActivityForResult in
			// takePhoto and pickImageFromGallery.
			switch (requestCode) {
			case AppSupport.IMAGE_CAPTURE_REQUEST: // photo taken with the camera
			    {
					// The capture result carries no path, so the path is read back from the shared
					// objectExchangeMap under "CurrentPhotoPath". No code in this class writes
					// that key.
					String fullBitmapPath = (String) AppSupport.getInstance().objectExchangeMap.get("CurrentPhotoPath");
					// For example, "IMG_1.jpg" becomes "IMG_1Thumb.jpg". replace changes every
					// ".jpg" in the path, and a path with no ".jpg" comes back unchanged, so both
					// extras would then be equal.
					String thumbnailBitmapPath = fullBitmapPath.replace(".jpg", "Thumb.jpg");
					intent = new Intent("ImageCaptured");
					intent.putExtra("ThumbnailBitmapPath", thumbnailBitmapPath);
					intent.putExtra("FullBitmapPath", fullBitmapPath);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			    }
				break;

			case AppSupport.IMAGE_GALLERY_REQUEST: // image picked from the gallery
			    {
			    	// Get the Image from data
			    	
					Uri selectedImage = data.getData();
					// The MediaStore DATA column holds the image's file path on the device.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Get the cursor
					Cursor cursor = activity.getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					// Move to first row; with no cursor or no row nothing was picked
					if (cursor == null || !cursor.moveToFirst())
					{
						if (cursor != null) cursor.close();
						break;
					}

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String fullBitmapPath = cursor.getString(columnIndex);
					cursor.close();
					// A provider that gives no file path leaves nothing to show.
					if (fullBitmapPath == null)
					{
						break;
					}

					// This uses the same naming as the camera case, so every "ImageCaptured"
					// receiver gets one pair of extras in one format.
					String thumbnailBitmapPath = fullBitmapPath.replace(".jpg", "Thumb.jpg");
					intent = new Intent("ImageCaptured");
					intent.putExtra("ThumbnailBitmapPath", thumbnailBitmapPath);
					intent.putExtra("FullBitmapPath", fullBitmapPath);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			    }
				break;

			default:
				break;
			}
		}
	}	
	
	@Override
	public void onResume()
	{
		super.onResume();

		// The options panel has no action of its own, so the shared action bar item is hidden
		// while it shows.
		getActivity().getActionBar().setTitle(getString(R.string.options));
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.actionBarItem1.setVisible(false);
	}

	void pickImageFromGallery() {

		// Needs both an app that can handle the pick and mounted external storage. Otherwise a
		// "ShowDialog" broadcast is sent. The result arrives in onActivityResult as IMAGE_GALLERY_REQUEST.
		Intent intent = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		String state = Environment.getExternalStorageState();
		// Both checks must pass. resolveActivity returns null when no app on the device handles
		// the pick intent.
		if (intent.resolveActivity(getActivity().getPackageManager()) != null && state.equals(Environment.MEDIA_MOUNTED)) {
			startActivityForResult(intent, AppSupport.IMAGE_GALLERY_REQUEST);
		}
		else {
			Intent broadcastIntent = new Intent("ShowDialog");
			broadcastIntent.putExtra("Message", getActivity().getString(R.string.photo_gallery_unavailable));
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
		}
	}

	void takePhoto() 
	{
		// With EXTRA_OUTPUT set, the camera app writes the full image to that file, so the result
		// intent's data is never read.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		String state = Environment.getExternalStorageState();
		if (intent.resolveActivity(getActivity().getPackageManager()) != null && state.equals(Environment.MEDIA_MOUNTED)) {
			// If creating the file throws or returns null, nothing is launched; a throw shows
			// that the camera is unavailable.
			File imageFile = null;

			try {
				imageFile = AppSupport.getInstance().imageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
				Intent broadcastIntent = new Intent("ShowDialog");
				broadcastIntent.putExtra("Message", getActivity().getString(R.string.camera_unavailable));
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
			}

			if (imageFile != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
				startActivityForResult(intent, AppSupport.IMAGE_CAPTURE_REQUEST);
			}
		}
		else {
			Intent broadcastIntent = new Intent("ShowDialog");
			broadcastIntent.putExtra("Message", getActivity().getString(R.string.camera_unavailable));
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public void onClick(View v)                                                             
	{
		switch(v.getId())
		{
		case R.id.infoB:
		{
			Intent intent = new Intent("ShowDialog");
			// The car gets its own info text. Every other trip type is shown the motorcycle text.
			if (tripType == TripType.TripTypeCar)
			{
				intent.putExtra("Message", getActivity().getString(R.string.trip_warning_info_car));
			}
			else
			{
				intent.putExtra("Message", getActivity().getString(R.string.trip_warning_info_motorcycle));
			}
		    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}
			break;		
			
		case R.id.satelliteB:
			{
			  // Each map-type case sets the type and then recolors all three buttons, so exactly
			  // one button carries the dark trip color.
			  map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			  satelliteB.setTextColor(tripDarkColorID);
			  standardB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
			  hybridB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
			}
			break;		
			
		case R.id.standardB:
		{
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		    standardB.setTextColor(tripDarkColorID);
		    hybridB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
		    satelliteB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
		}
			break;		
			
		case R.id.hybridB:
			{
			    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			    hybridB.setTextColor(tripDarkColorID);
			    standardB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
			    satelliteB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
			}
			break;		
			
		case R.id.addNoteB:
		{
			final AlertDialog.Builder noteDialog = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater=LayoutInflater.from(getActivity());
			View dialogView = inflater.inflate(R.layout.multiline_text_input_dialog, null);
			final EditText noteET = (EditText) dialogView.findViewById(R.id.textET);
			noteDialog.setView(dialogView);
			noteDialog.setTitle(getString(R.string.add_note));
			// Save is the only button. Closing the dialog any other way adds no note and leaves
			// the panel open.
			noteDialog.setNegativeButton(getString(R.string.save),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							String note = noteET.getText().toString();
							// getText().toString() returns "" for an empty field, so an empty note
							// is still stored and still gets a marker.
							// trip.notePoints exists only after the trip's first accepted fix;
							// before it there is no trip to add the note to.
							if (note != null && trip.notePoints == null)
							{
								Intent intent = new Intent("ShowDialog");
								intent.putExtra("Message", getString(R.string.locating_trip_dialog));
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
							}
							else if (note != null)
							{
								NotePointTable notePoint = new NotePointTable();
								notePoint.note = note;
								// The note and its marker both use the map's current my-location
								// fix, or the trip's last point while the map has none.
								TripPointTable lastPoint = trip.tripPoints.get(trip.tripPoints.size() - 1);
								LatLng position = map.getMyLocation() == null ? new LatLng(lastPoint.lat, lastPoint.lon)
										: new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
								notePoint.lat = position.latitude;
								notePoint.lon = position.longitude;
								notePoint.time = new Date();

								trip.notePoints.add(notePoint);

								// Add marker to the map
								Marker marker = map
										.addMarker(new MarkerOptions()
										.position(position)
										.icon(BitmapDescriptorFactory
												.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA))
										.title(note));
								// The marker is kept on the note point so that later code can
								// reach the note's marker.
								notePoint.marker = marker;
							}

							dialog.cancel();
							MainActivity mainActivity = (MainActivity) getActivity();
							// Both branches end here, so the activity's back handling runs after a
							// stored note and after the locating message alike.
							mainActivity.onBackPressed();
						}
					});

			noteDialog.create().show();
			
		}
			break;		
			
		case R.id.addPhotoB:
		{
			final PopupMenu popup = new PopupMenu(getActivity(), addPhotoB);
			popup.getMenuInflater();
			Menu menu = popup.getMenu();
			// Item ids: 10 = camera, 20 = photo gallery
			menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.camera));
			menu.add(Menu.NONE, 20, Menu.NONE, getString(R.string.photo_gallery));
			// The listener is attached right after show, on the same UI-thread call, so it is in
			// place before the user can tap an item.
			popup.show();
			
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
			{

				@Override
				public boolean onMenuItemClick(MenuItem menuItem) 
				{
					int itemID = menuItem.getItemId(); // get the menu item ID
		            
					// Handle the menu selections
		            if (itemID == 10)
		            {
		            	takePhoto();
		            }
		            else if (itemID == 20)
		            {
		            	pickImageFromGallery();
		            }
		            // Returning true marks the selection as handled. Any other item id only
		            // dismisses the popup.
		            popup.dismiss();
		            return true;
		         }
		     }
		    );
		}
			break;		
			
		case R.id.logbookB:
		{
			LogbookEntryFragment logbookEntry = LogbookEntryFragment.newInstance(trip, false);
	        FragmentManager fragmentManager = getActivity().getFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        fragmentTransaction.add(R.id.container, logbookEntry, "LogbookEntry");
	        // The entry is added on top with the back-stack name "LogbookEntry", so back removes
	        // it and this panel shows again.
	        fragmentTransaction.addToBackStack("LogbookEntry");
	        fragmentTransaction.show(logbookEntry).commit();
		}
			break;		
			
		default:
			break;
		}
	}
}
