/*
 * Shows one saved trip: a summary of its date, start and end times, duration, distance and average
 * and top speed, plus a map with the route line and markers for notes and photos. The trip comes
 * in through newInstance, is kept across recreation under the "Trip" key, and onCreateView loads
 * its note, photo and route points before anything reads them. Each map marker is stored on its
 * point so that notePointForMarker and photoPointForMarker can map a tapped marker back to its
 * data. A local "ActionBarItem1Tapped" broadcast, registered in onCreate and unregistered in
 * onDetach, opens a share menu; onResume shows that action bar item and onDetach hides it again
 * and removes the embedded map fragment.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.fenrerel.roadbuddy.DBClasses.NotePointTable;
import com.fenrerel.roadbuddy.DBClasses.PhotoPointTable;
import com.fenrerel.roadbuddy.DBClasses.TripPointTable;
import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.ShareType;
import com.fenrerel.roadbuddy.Enums.TripType;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Clicks on the logbook button and on the three map-type buttons all arrive at onClick, which
 * dispatches on the view id.
 */
public class SavedTripFragment extends Fragment implements View.OnClickListener {

	private TripTable trip;

	/**
	 * Copied from the trip. The car type selects the red colors and the car icon, and every other
	 * type gets the blue colors and the bike icon.
	 */
	private TripType tripType;

	private GoogleMap map;
	/**
	 * Holds resolved color values from getColor, not resource ids. They are set in onCreateView
	 * and reused by onClick, so onClick depends on onCreateView having run first.
	 */
	private int tripColorID;
	private int tripDarkColorID;

	/**
	 * Map-type buttons. The selected one is drawn in tripDarkColorID and the other two in the
	 * darker app color.
	 */
	private Button standardB;
	private Button satelliteB;
	private Button hybridB;
	
	/**
	 * Runs when the share action bar item is tapped. It builds a popup anchored to MainActivity's
	 * action bar view and hands the chosen share type, together with this trip, to
	 * MainActivity.shareTrip.
	 */
	private BroadcastReceiver actionBarItem1Tapped = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final MainActivity mainActivity = (MainActivity)getActivity();
			
			final PopupMenu popup = new PopupMenu(getActivity(), mainActivity.actionBarView);
			popup.getMenuInflater();
			Menu menu = popup.getMenu();
			// These item ids are matched in the click listener below. Id 10, and any id other than
			// 20, 30 or 40, leaves the default email share type.
			menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.email));
			menu.add(Menu.NONE, 20, Menu.NONE, "Facebook");
			menu.add(Menu.NONE, 30, Menu.NONE, getString(R.string.sms));
			menu.add(Menu.NONE, 40, Menu.NONE, "Twitter");
			
			popup.show();
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) {
	            	int itemID = item.getItemId();
	            	
	            	ShareType shareType = ShareType.ShareTypeEmail;
	            	if (itemID == 20)
	            		shareType = ShareType.ShareTypeFacebook;
	            	else if (itemID == 30)
	            		shareType = ShareType.ShareTypeSMS;
	            	else if (itemID == 40)
	            		shareType = ShareType.ShareTypeTwitter;
	            	
	            	mainActivity.shareTrip(trip, shareType);
	            	popup.dismiss();
	                return true;
	            }
	       });
		}
		
	};
	
	/**
	 * The trip is kept in fields and in saved state, and onCreateView reads it and its type
	 * directly, so it must be non-null.
	 */
	public static SavedTripFragment newInstance(TripTable trip) {
		SavedTripFragment savedTripFragment = new SavedTripFragment();
		savedTripFragment.trip = trip;
		savedTripFragment.tripType = trip.tripType;
		
		return savedTripFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate and paired with the unregister in onDetach. The
		// receiver must stay registered for the whole time the fragment is attached.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionBarItem1Tapped, new IntentFilter("ActionBarItem1Tapped"));
		
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The trip comes back from saved state, because newInstance sets only the fields.
			trip = (TripTable) savedInstanceState.getSerializable("Trip");
			// The type is derived again from the restored trip, because the restored object
			// carries it.
			tripType = trip.tripType;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written on every save so that onCreate can restore the trip. This needs TripTable to be
		// Serializable, as the cast on restore implies.
		outState.putSerializable("Trip", trip);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (tripType == TripType.TripTypeCar) {
			tripColorID = getResources().getColor(R.color.AppTextColorRed);
			tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkRed);
		} else {
			tripColorID = getResources().getColor(R.color.AppTextColorBlue);
			tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkBlue);
		}
		
		// Must run before the reads below: the max-speed loop, the marker loops and the route all
		// walk the lists this call fills.
		trip.loadNotePhotoTripPoints(getActivity());

		View view = inflater.inflate(R.layout.saved_trip_fragment, container, false);

		// Swallow touches so they don't reach fragments underneath
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		ImageView logoIV = (ImageView) view.findViewById(R.id.logoIV);
		if (tripType == TripType.TripTypeCar)
			logoIV.setImageDrawable(getResources().getDrawable(R.drawable.car_icon_plain));
		else
			logoIV.setImageDrawable(getResources().getDrawable(R.drawable.bike_icon_plain));

		TextView dateTV = (TextView) view.findViewById(R.id.dateTV);
		dateTV.setTypeface(AppSupport.getInstance().appRegularFont);
		dateTV.setTextColor(tripDarkColorID);
		DateFormat dateDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
		dateTV.setText(dateDF.format(trip.start));

		TextView startTV = (TextView) view.findViewById(R.id.startTV);
		startTV.setTypeface(AppSupport.getInstance().appBoldFont);

		TextView startInfoTV = (TextView) view.findViewById(R.id.startInfoTV);
		startInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
		startInfoTV.setTextColor(tripColorID);
		DateFormat timeDF = DateFormat.getTimeInstance(DateFormat.SHORT);
		startInfoTV.setText(timeDF.format(trip.start));

		TextView endTV = (TextView) view.findViewById(R.id.endTV);
		endTV.setTypeface(AppSupport.getInstance().appBoldFont);

		TextView endInfoTV = (TextView) view.findViewById(R.id.endInfoTV);
		endInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
		endInfoTV.setTextColor(tripColorID);
		endInfoTV.setText(timeDF.format(trip.end));

		TextView durationTV = (TextView) view.findViewById(R.id.durationTV);
		durationTV.setTypeface(AppSupport.getInstance().appBoldFont);
		TextView durationInfoTV = (TextView) view.findViewById(R.id.durationInfoTV);
		durationInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
		durationInfoTV.setTextColor(tripColorID);
		// The total seconds are split into hours, minutes and seconds. For example, 3725 s gives
		// hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3600 - 120 = 5, shown as "01:02:05". A
		// trip of 125 s has no hours and shows "02:05".
		int seconds = trip.durationS;
		int hours = seconds / 60 / 60;
		int minutes = seconds / 60 - hours * 60;
		seconds = seconds - hours * 60 * 60 - minutes * 60;
		if (hours > 0) {
			durationInfoTV.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
		} else {
			durationInfoTV.setText(String.format("%02d:%02d", minutes, seconds));
		}

		TextView distanceTV = (TextView) view.findViewById(R.id.distanceTV);
		distanceTV.setTypeface(AppSupport.getInstance().appBoldFont);
		TextView distanceInfoTV = (TextView) view.findViewById(R.id.distanceInfoTV);
		distanceInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
		distanceInfoTV.setTextColor(tripColorID);
		// distanceM is in meters. For example, 12345 gives 12.3 km, and a distance of zero shows
		// "-" instead of "0.0".
		float distanceKM = trip.distanceM / 1000f;
		if (distanceKM > 0)
			distanceInfoTV.setText(String.format("%.1f", distanceKM) + " " + getString(R.string.km_kilometers));
		else
			distanceInfoTV.setText("-");

		TextView avgSpeedTV = (TextView) view.findViewById(R.id.avgSpeedTV);
		avgSpeedTV.setTypeface(AppSupport.getInstance().appBoldFont);
		TextView avgSpeedInfoTV = (TextView) view.findViewById(R.id.avgSpeedInfoTV);
		avgSpeedInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
		avgSpeedInfoTV.setTextColor(tripColorID);
		// The hours are clamped to at least 0.1 so that a zero duration cannot divide by zero. For
		// example, 12 km in 1800 s is 0.5 h and shows 24.0, while 1 km in 180 s is 0.05 h, which
		// is raised to 0.1 and shows 10.0.
		float averageHours = Math.max(trip.durationS / 60f / 60f, 0.1f);
		float averagePace = (distanceKM / averageHours);
		avgSpeedInfoTV.setText((String.format("%.01f", averagePace)) + " " + getString(R.string.kph_kilometers_per_hour));

		TextView maxSpeedTV = (TextView) view.findViewById(R.id.maxSpeedTV);
		maxSpeedTV.setTypeface(AppSupport.getInstance().appBoldFont);
		TextView maxSpeedInfoTV = (TextView) view.findViewById(R.id.maxSpeedInfoTV);
		maxSpeedInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
		maxSpeedInfoTV.setTextColor(tripColorID);
		// Keeps the largest point speed. The conversion below multiplies by 3600 and divides by
		// 1000, treating the speed as meters per second, so 10 shows as 36.0 km/h. If there are no
		// points, or every point has a speed of zero, it shows "-".
		int maxSpeed = 0;
		for (TripPointTable tripPoint : trip.tripPoints) {
			maxSpeed = Math.max(maxSpeed, tripPoint.speed);
		}
		if (maxSpeed > 0) {
			float maxSpeedKPH = maxSpeed * 60f * 60f / 1000f;
			maxSpeedInfoTV.setText(String.format("%.1f", maxSpeedKPH) + " " + getString(R.string.kph_kilometers_per_hour));
		} else
			maxSpeedInfoTV.setText("-");

		Button logbookB = (Button) view.findViewById(R.id.openLogbookB);
		logbookB.setTypeface(AppSupport.getInstance().appRegularFont);
		logbookB.setOnClickListener(this);
		
		TextView routeTV = (TextView) view.findViewById(R.id.routeTV);
		routeTV.setTypeface(AppSupport.getInstance().appBoldFont);

		// The map fragment is looked up through this fragment's manager by id mapMF. onDetach
		// removes the same fragment.
		UsableMapFragment usableMapFragment = (UsableMapFragment) getFragmentManager().findFragmentById(R.id.mapMF);
		map = usableMapFragment.getMap();
		
		final ScrollView scrollV = (ScrollView)view.findViewById(R.id.scrollV);
		// Touching the map stops the ScrollView from intercepting the gesture, so a drag pans the
		// map rather than scrolling the page.
		usableMapFragment.setListener(new UsableMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollV.requestDisallowInterceptTouchEvent(true);
            }

        });

		// Returning null from getInfoWindow keeps the default window frame. getInfoContents fills
		// it with a custom view only for photo markers, showing the title, the snippet and a
		// thumbnail decoded from disk on each call. For other markers it returns null, which
		// leaves the default contents.
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View photoMarkerV = null;
				final NotePointTable notePoint = notePointForMarker(marker);
				final PhotoPointTable photoPoint = photoPointForMarker(marker);
				if (notePoint == null && photoPoint != null) {
					photoMarkerV = LayoutInflater.from(getActivity()).inflate(R.layout.photo_marker, null);

					TextView infoTV = (TextView) photoMarkerV.findViewById(R.id.infoTV);
					infoTV.setText(marker.getTitle() + "\n" + marker.getSnippet());

					ImageView photoIV = (ImageView) photoMarkerV.findViewById(R.id.photoIV);
					Bitmap thumbnailBitmap = BitmapFactory.decodeFile(photoPoint.thumbnailImagePath);
					photoIV.setImageBitmap(thumbnailBitmap);
				}
				return photoMarkerV;
			}
		});
		// Tapping an info window on a note marker opens an edit dialog. On a photo marker it
		// pushes a PhotoViewFragment onto the back stack.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(final Marker marker) {

				final NotePointTable notePoint = notePointForMarker(marker);
				final PhotoPointTable photoPoint = photoPointForMarker(marker);
				if (notePoint != null) {

					final AlertDialog.Builder noteDialog = new AlertDialog.Builder(getActivity());
					View view = LayoutInflater.from(getActivity()).inflate(R.layout.multiline_text_input_dialog, null);
					final EditText noteET = (EditText) view.findViewById(R.id.textET);
					noteET.setText(notePoint.note);
					noteDialog.setView(view);
					noteDialog.setTitle(getString(R.string.edit_note));

					// Save is wired to the negative button. It updates the in-memory note, the
					// marker title (so the info window matches) and the "note" database column,
					// then closes the dialog.
					noteDialog.setNegativeButton(getString(R.string.save), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String note = noteET.getText().toString();
							if (note != null) {
								notePoint.note = note;
								marker.setTitle(note);

								ArrayList<String> updateColumns = new ArrayList<String>();
								updateColumns.add("note");

								ArrayList<String> updateValues = new ArrayList<String>();
								updateValues.add(note);
								notePoint.updateDB(updateColumns, updateValues, getActivity());
							}
							dialog.cancel();
						}
					});
					noteDialog.create().show();
				} else if (photoPoint != null) {

					PhotoViewFragment photoViewFragment = PhotoViewFragment.newInstance(photoPoint, true);
					FragmentManager fragmentManager = getActivity().getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.container, photoViewFragment, "PhotoView");
					fragmentTransaction.addToBackStack("PhotoView");
					fragmentTransaction.show(photoViewFragment).commit();
				}
			}

		});

		// Each marker is stored on its note point, which is what notePointForMarker compares
		// against. A null note gets an empty title.
		for (int i = 0; i < trip.notePoints.size(); i++) {
			NotePointTable notePoint = trip.notePoints.get(i);
			Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(notePoint.lat, notePoint.lon))
					.title(notePoint.note == null ? "" : notePoint.note).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA)));
			notePoint.marker = marker;
		}

		DateFormat timeDF1 = DateFormat.getTimeInstance(DateFormat.SHORT);
		// Photo markers show their caption as the title and the photo's time as the snippet, which
		// the custom info window shows on two lines.
		for (int i = 0; i < trip.photoPoints.size(); i++) {
			PhotoPointTable photoPoint = trip.photoPoints.get(i);
			Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(photoPoint.lat, photoPoint.lon))
					.title(photoPoint.caption == null ? "" : photoPoint.caption).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
					.snippet(timeDF1.format(photoPoint.time)));

			photoPoint.marker = marker;
		}

		// With no route points there is nothing to center on, so the user's location is shown
		// instead. Otherwise the route is drawn as a geodesic line and the camera moves to the
		// first point at zoom 16.
		if (trip.tripPoints.size() == 0) {
			map.setMyLocationEnabled(true);
		} else {

			ArrayList<LatLng> mapRouteLinePoints = new ArrayList<LatLng>();
			for (int i = 0; i < trip.tripPoints.size(); i++) {
				TripPointTable tripPoint = trip.tripPoints.get(i);
				mapRouteLinePoints.add(new LatLng(tripPoint.lat, tripPoint.lon));
			}
			PolylineOptions opt = new PolylineOptions();
			opt.width(10);
			opt.color(Color.parseColor("#99FF0000")); // #AARRGGBB
			opt.geodesic(true);
			Polyline line = map.addPolyline(opt);
			line.setPoints(mapRouteLinePoints);

			TripPointTable firstTripPoint = trip.tripPoints.get(0);
			map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(firstTripPoint.lat, firstTripPoint.lon)));
			map.animateCamera(CameraUpdateFactory.zoomTo(16));
		}
		
		// Standard starts highlighted, matching the map's default normal type.
		standardB = (Button)view.findViewById(R.id.standardB);
		standardB.setTypeface(AppSupport.getInstance().appRegularFont);
		standardB.setTextColor(tripDarkColorID);
		standardB.setOnClickListener(this);
		
		satelliteB = (Button)view.findViewById(R.id.satelliteB);
		satelliteB.setTypeface(AppSupport.getInstance().appRegularFont);
		satelliteB.setOnClickListener(this);
		
		hybridB = (Button)view.findViewById(R.id.hybridB);
		hybridB.setTypeface(AppSupport.getInstance().appRegularFont);
		hybridB.setOnClickListener(this);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Sets the title and shows the share item on every resume. onDetach hides the item again.
		getActivity().getActionBar().setTitle(getString(R.string.trip_info));
		
		MainActivity mainActivity = (MainActivity)getActivity();		
		mainActivity.actionBarItem1.setTitle(getString(R.string.share).toUpperCase());
		mainActivity.actionBarItem1.setVisible(true);
	}

	@Override
	public void onDetach() {
		// Undoes what onCreate and onResume set up. The map fragment removal is wrapped in a try
		// because committing a transaction after the activity has saved its state throws
		// IllegalStateException.
		final MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.actionBarItem1.setVisible(false);
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionBarItem1Tapped);
		
		try {
			UsableMapFragment fragment = (UsableMapFragment) getFragmentManager().findFragmentById(R.id.mapMF);
			if (fragment != null) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.remove(fragment).commit();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		super.onDetach();
	}

	/**
	 * Linear search comparing each note point's stored marker with the given one. It returns null
	 * when no point matches. Each point's marker must already be set, which onCreateView does
	 * before any listener can fire.
	 */
	NotePointTable notePointForMarker(Marker marker) {
		NotePointTable notePoint = null;
		if (trip.notePoints != null) {
			for (int i = 0; i < trip.notePoints.size(); i++) {
				NotePointTable aNotePoint = trip.notePoints.get(i);
				if (aNotePoint.marker.equals(marker)) {
					notePoint = aNotePoint;
					break;
				}
			}
		}
		return notePoint;
	}

	/**
	 * Same search over photo points. It returns null when nothing matches, which the info window
	 * code uses to tell note markers from photo markers.
	 */
	PhotoPointTable photoPointForMarker(Marker marker) {
		PhotoPointTable photoPoint = null;
		if (trip.photoPoints != null) {
			for (int i = 0; i < trip.photoPoints.size(); i++) {
				PhotoPointTable aPhotoPoint = trip.photoPoints.get(i);
				if (aPhotoPoint.marker.equals(marker)) {
					photoPoint = aPhotoPoint;
					break;
				}
			}
		}
		return photoPoint;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.openLogbookB:
			// The logbook entry is added over this fragment and placed on the back stack under
			// "LogbookEntry", so pressing back returns to the trip view.
			LogbookEntryFragment logbookEntryFragment = LogbookEntryFragment.newInstance(trip, true);
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, logbookEntryFragment, "LogbookEntry");
			fragmentTransaction.addToBackStack("LogbookEntry");
			fragmentTransaction.show(logbookEntryFragment).commit();
			break;
		case R.id.standardB:
			// Each map-type case sets the map type, then highlights its own button and dims the
			// other two, so exactly one button is highlighted at a time.
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			standardB.setTextColor(tripDarkColorID);
			hybridB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
			satelliteB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
			break;
		case R.id.satelliteB:
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			satelliteB.setTextColor(tripDarkColorID);
			standardB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
			hybridB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
			break;
		case R.id.hybridB:
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			hybridB.setTextColor(tripDarkColorID);
			standardB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
			satelliteB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
			break;
		default:
			break;
		}
	}

}
