/*
 * Records one trip while it is in progress. GPS fixes are filtered, drawn as a red route line on
 * the map and kept as trip points, and they can also be sent to the web service. Replies about
 * other nearby trips lead to a traffic warning, either as a dialog with spoken sounds or as a
 * notification. Captured photos and notes are attached to the trip as map markers, and on back the
 * user may save everything to the database. The trip, startDate (null until the first accepted
 * fix), lastLocation and waitingForTripPointReply are shared by the location listener, the
 * broadcast receivers and the save dialog. onCreate registers the receivers and the wake lock,
 * onCreateView sets up the map and GPS, and onDetach undoes all of it.
 */
package com.fenrerel.roadbuddy;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.fenrerel.roadbuddy.DBClasses.DBHelper;
import com.fenrerel.roadbuddy.DBClasses.NotePointTable;
import com.fenrerel.roadbuddy.DBClasses.PhotoPointTable;
import com.fenrerel.roadbuddy.DBClasses.RoadBuddyContentProvider;
import com.fenrerel.roadbuddy.DBClasses.TripPointTable;
import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.TripType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public class TripFragment extends Fragment {

	/**
	 * Set to true only just before this fragment calls the activity's onBackPressed, once the user
	 * has chosen to leave.
	 */
	public boolean mayDismiss;
	/**
	 * True from the moment a createTrip or submitTripPoint request is sent until a "NewTrip" or
	 * "Trip" success or failure broadcast arrives. While it is true, fixes are still stored
	 * locally but not sent, so at most one trip request is outstanding.
	 */
	private boolean waitingForTripPointReply;
	/**
	 * Cleared by any touch on the map and set again by the my-location button. It only decides
	 * whether later fixes move the camera.
	 */
	private boolean followUser;
	boolean broadcastLocation;	// also set by TripOptionsFragment's switch
	private TripType tripType;
	private AlertDialog.Builder warningDialog;
	/**
	 * Time the last warning was evaluated. Warnings are considered at most once every 30 seconds.
	 */
	private Date lastAudioWarningDate;
	/**
	 * Queue of raw sound resource names for the current warning. The head entry is removed as each
	 * sound starts playing.
	 */
	private ArrayList<String> audioFileNames;
	/**
	 * Null until the first fix passes the filter. Its null state selects the stricter freshness
	 * check and gates creating the point lists.
	 */
	private Date startDate;
	/**
	 * Last fix that was both accepted and at least 2 m from the previous one. It is used for the
	 * duplicate and distance checks and as the fallback position for photos.
	 */
	private Location lastLocation;
	/**
	 * Non-null only while the "locating" dialog is showing before the first accepted fix.
	 */
	private ProgressDialog fixingLocationDialog;
	GoogleMap map;	// also taken by a restored TripOptionsFragment
	private Polyline mapRouteLine;
	/**
	 * Full list of route vertices; the whole list is handed to the polyline again on every new
	 * point.
	 */
	private ArrayList<LatLng> mapRouteLinePoints;
	private LocationManager locationManager;
	private LocationListener locationListener;
	TripTable trip;	// also taken by a restored TripOptionsFragment
	/**
	 * Other trips reported by the web service, kept across replies and looked up by tripID.
	 */
	private ArrayList<TripTable> intersectingTrips;
    private PowerManager.WakeLock wakeLock;
	private static final String LOGTAG = TripFragment.class.getSimpleName();

	
	/**
	 * Sets the fields directly, so after recreation they come back only through
	 * onSaveInstanceState. trip.tripPoints stays null here, and backButtonTapped takes that to
	 * mean no fix was ever accepted.
	 */
	public static TripFragment newInstance(TripType tripType) {
		TripFragment f = new TripFragment();
		f.tripType = tripType;
		f.trip = new TripTable();
		f.trip.tripType = tripType;
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The trip so far comes back from saved state, because newInstance sets only the fields.
			tripType = (TripType) savedInstanceState.getSerializable("TripType");
			trip = (TripTable) savedInstanceState.getSerializable("Trip");
			startDate = (Date) savedInstanceState.getSerializable("StartDate");
			// This cast is unchecked; the list was stored by onSaveInstanceState under the same
			// key.
			intersectingTrips = (ArrayList<TripTable>) savedInstanceState.getSerializable("IntersectingTrips");
			lastLocation = savedInstanceState.getParcelable("LastLocation");
		}

		// Location broadcasting is switched on from preferences only for car and motorcycle trips.
		// Other trip types start with it off.
		SharedPreferences prefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
		Boolean broadcastCarTrips = prefs.getBoolean("BroadcastCarTrip", false);
		Boolean broadcastMotorcycleTrips = prefs.getBoolean("BroadcastMotorcycleTrip", false);
		
		followUser = true;
		if (tripType == TripType.TripTypeCar && broadcastCarTrips) {
			// broadcast car location
			broadcastLocation = true;
		} else if (tripType == TripType.TripTypeMotorcycle && broadcastMotorcycleTrips) {
			// broadcast motorcycle location
			broadcastLocation = true;
		}
		
		// register for various BroadcastReceivers that will handle events for this Fragment
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionBarItem1Tapped, new IntentFilter("ActionBarItem1Tapped"));
		// Every receiver registered here is unregistered in onDetach, so these events reach the
		// fragment only between those two calls.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageCaptured, new IntentFilter("ImageCaptured"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webServiceFailed, new IntentFilter("WebServiceFailed"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webServiceSucceeded, new IntentFilter("WebServiceSucceeded"));

		// use PowerManager to prevent CPU from going to sleep even when the screen is off
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so GPS callbacks keep
        // arriving. It is held until onDetach releases it.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakelockTag");
        this.wakeLock.acquire();

		// The screen is kept on unless the app setting asks for it to dim. onDetach clears the
		// flag either way.
		if (!AppSupport.getInstance().shouldDimScreenDuringTrip()) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves exactly the five values that onCreate reads back. The polyline and markers are not
		// saved, so after recreation a new route line starts with the next accepted fix.
		outState.putSerializable("TripType", tripType);
		outState.putSerializable("Trip", trip);
		outState.putSerializable("StartDate", startDate);
		outState.putSerializable("IntersectingTrips", intersectingTrips);
		outState.putParcelable("LastLocation", lastLocation);
	}

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.trip_fragment, container, false);
		// Returning true swallows every touch, so touches do not fall through to the views beneath
		// this fragment's layout.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// consume all touches on this view
				return true;
			}
		});

		UsableMapFragment mapFragment = (UsableMapFragment)getFragmentManager().findFragmentById(R.id.mapMFF);
		// Any touch on the map stops the camera from following the user.
		mapFragment.setListener(new UsableMapFragment.OnTouchListener() {
				@Override
				public void onTouch() {
					followUser = false;
				}
			});
		this.map = mapFragment.getMap();
		this.map.setMyLocationEnabled(true);
		
		this.map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				followUser = true;
				// Returning false lets the map also run its default behavior, which centers on the
				// user's location.
				return false;
			}
		});
		
		// getInfoWindow returns null, so the default frame is used. Custom contents are built only
		// for photo markers; other markers get null and so show the default title and snippet.
		this.map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}
			@Override
			public View getInfoContents(Marker marker) {
				View view = null;
				NotePointTable notePoint = notePointForMarker(marker);
				PhotoPointTable photoPoint = photoPointForMarker(marker);
				if (notePoint == null && photoPoint != null) {
					view = LayoutInflater.from(getActivity()).inflate(R.layout.photo_marker, null);
					
					TextView infoTV = (TextView)view.findViewById(R.id.infoTV);
					infoTV.setText(marker.getTitle() + "\n" + marker.getSnippet());
					
					ImageView photoIV = (ImageView)view.findViewById(R.id.photoIV);
					// The thumbnail file is read from disk each time the info window is drawn.
					Bitmap thumbnailBitmap = BitmapFactory.decodeFile(photoPoint.thumbnailImagePath);
					photoIV.setImageBitmap(thumbnailBitmap);
				}
				return view;
			}
		});
		
		this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(final Marker marker) {
				// A marker is looked up first among note points, then among photo points. Note
				// markers open an edit dialog and photo markers open PhotoViewFragment.
				final NotePointTable notePoint = notePointForMarker(marker);
				final PhotoPointTable photoPoint = photoPointForMarker(marker);
				if (notePoint != null) {
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					final View view = inflater.inflate(R.layout.multiline_text_input_dialog, null);
					final EditText noteET = (EditText)view.findViewById(R.id.textET);
					noteET.setText(notePoint.note);
					dlgAlert.setView(view);
					
			        dlgAlert.setTitle(getString(R.string.edit_note));
			        // The edited text changes only the in-memory note and the marker title. It
			        // reaches the database when the trip is saved in backButtonTapped.
			        dlgAlert.setNegativeButton(getString(R.string.save),
			            new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	String note = noteET.getText().toString();
			            	if (note != null) {
			            		notePoint.note = note;
			            		marker.setTitle(note);
			            	}
			                dialog.cancel();
			            }
			        });
			        dlgAlert.create().show();
				} else if (photoPoint != null){
					PhotoViewFragment fragment = PhotoViewFragment.newInstance(photoPoint, false);
					FragmentManager manager = getActivity().getFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.add(R.id.container, fragment, "PhotoView");
					transaction.addToBackStack("PhotoView");
					transaction.show(fragment).commit();
				}
			}
		});
		
		// On a device without GPS no listener is created, so no points are recorded and tripPoints
		// stays null. Back then leaves without asking to save.
		boolean hasGPS = getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LOCATION_GPS);
		if (hasGPS) {
			this.locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			// The user is prompted to enable GPS, but updates are still requested below.
			// onProviderEnabled registers again when GPS comes on.
			if (!this.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
				MainActivity activity = (MainActivity)getActivity();
				activity.promptToEnableGPS();
			}
			this.locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					Log.d(LOGTAG, "location changed, accuracy: " + String.valueOf(location.getAccuracy()));
					Date currentDate = new Date();
					// A fix is rejected if AppSupport calls it invalid, if it has the same
					// coordinates as the last accepted fix, or if its accuracy is worse than 16 m.
					// Before the trip starts, a fix older than 3 minutes (180000 ms) is also
					// rejected. Example: a fix with 10 m accuracy taken 4 minutes ago is rejected
					// before start, but after start only its validity, coordinates and accuracy
					// are checked.
					if (!AppSupport.getInstance().isValidLocation(location, lastLocation, startDate)
							|| (lastLocation != null &&
							location.getLatitude() == lastLocation.getLatitude() &&
							location.getLongitude() == lastLocation.getLongitude())
							|| (startDate == null && (location.getAccuracy() > 16
									|| currentDate.getTime() - location.getTime() > 3*60*1000))
							|| (startDate != null && location.getAccuracy() > 16)) {
						// The locating dialog appears only before the first accepted fix, and only
						// once, because the field stays non-null until a fix is accepted.
						if (startDate == null && fixingLocationDialog == null) {
							fixingLocationDialog = new ProgressDialog(getActivity());
							fixingLocationDialog.setTitle(getString(R.string.locating));
							fixingLocationDialog.setMessage(getString(R.string.locating_trip_dialog));
							fixingLocationDialog.setCancelable(false);
							fixingLocationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_trip), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// trip was cancelled
			                        fixingLocationDialog.dismiss();
			                        // Cancelling stops updates before leaving, so no fix can start
			                        // the trip afterwards.
			                        locationManager.removeUpdates(locationListener);
			                        MainActivity activity = (MainActivity)getActivity();
			                        activity.onBackPressed();
								}
							});
							fixingLocationDialog.show();
						}
						return;
					} else {
						// The first accepted fix starts the trip. From here on trip.tripPoints is
						// non-null, which backButtonTapped and imageCaptured test.
						if (startDate == null) {
							startDate = currentDate;
							intersectingTrips = new ArrayList<TripTable>();
							trip.tripPoints = new ArrayList<TripPointTable>();
							trip.notePoints = new ArrayList<NotePointTable>();
							trip.photoPoints = new ArrayList<PhotoPointTable>();
						}
						
						if (fixingLocationDialog != null) {
							fixingLocationDialog.dismiss();
							fixingLocationDialog = null;
						}
						
						// lastLocation is not updated when a fix is skipped, so small moves add up
						// against the last stored point. Example: two steps of 1.5 m each are 3 m
						// from it, and the second step is recorded.
						if (lastLocation != null && location.distanceTo(lastLocation) < 2) {
							// don't bother drawing a line segment if the user hasn't moved, or hasn't moved much
							return;
						}
						
						lastLocation = location;
						// Payload for the web service. Values are rounded, and elevation, speed
						// and course are sent as -1 when the fix lacks them.
						LinkedHashMap<String, Object> tripPoint = new LinkedHashMap<String, Object>();
						tripPoint.put("lat", location.getLatitude());
						tripPoint.put("lon", location.getLongitude());

						tripPoint.put("elevation", location.hasAltitude() ? Math.round(location.getAltitude()) : -1);
						tripPoint.put("horizontal_accuracy", Math.round(location.getAccuracy()));
						tripPoint.put("speed", location.hasSpeed() ? Math.round(location.getSpeed()) : -1);
						tripPoint.put("course", location.hasBearing() ? Math.round(location.getBearing()) : -1);
						
						// With no server id yet (tripID 0), the fix creates the trip and carries
						// the trip type ordinal. Once a reply has set tripID, later fixes are
						// submitted as points of that trip.
						if (!waitingForTripPointReply && broadcastLocation) {
							if (trip.tripID == 0) {
								tripPoint.put("trip_type", tripType.ordinal());
								WebServicesManager.getInstance().createTrip(tripPoint);
							} else {
								tripPoint.put("trip", String.valueOf(trip.tripID));
								WebServicesManager.getInstance().submitTripPoint(tripPoint);
							}
							waitingForTripPointReply = true;
						}

						// The first point creates the polyline and jumps the camera to it at zoom
						// 16. Later points extend the line, and the camera follows only while
						// followUser is set.
						if (TripFragment.this.mapRouteLine == null) {
							PolylineOptions polyLineOptions = new PolylineOptions();
							polyLineOptions.width(10);
							polyLineOptions.color(Color.parseColor("#99FF0000"));
							polyLineOptions.geodesic(true);
							TripFragment.this.mapRouteLine = TripFragment.this.map.addPolyline(polyLineOptions);
							TripFragment.this.mapRouteLinePoints = new ArrayList<LatLng>();
							TripFragment.this.mapRouteLinePoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
							TripFragment.this.mapRouteLine.setPoints(TripFragment.this.mapRouteLinePoints);
							TripFragment.this.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
							TripFragment.this.map.animateCamera(CameraUpdateFactory.zoomTo(16));
						} else {
							TripFragment.this.mapRouteLinePoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
							TripFragment.this.mapRouteLine.setPoints(TripFragment.this.mapRouteLinePoints);
							if (followUser) {
								TripFragment.this.map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
							}
						}
						// The stored point truncates values instead of rounding them, so a speed
						// of 4.6 m/s is sent as 5 but stored as 4. Its time is the device clock
						// when the fix was handled, not the fix's own timestamp.
						TripPointTable tripPointDB = new TripPointTable();
						tripPointDB.lat = location.getLatitude();
						tripPointDB.lon = location.getLongitude();
						tripPointDB.time = currentDate;
						tripPointDB.altitude = location.hasAltitude() ? (int)location.getAltitude() : -1;
						tripPointDB.horizontalAccuracy = location.hasAccuracy() ? (int)location.getAccuracy() : -1;
						tripPointDB.speed = location.hasSpeed() ? (int)location.getSpeed() : -1;
						tripPointDB.course = location.hasBearing() ? (int)location.getBearing() : -1;
						trip.tripPoints.add(tripPointDB);
					}
				}
		
				public void onStatusChanged(String provider, int status, Bundle extras) {}
		
				public void onProviderEnabled(String provider) {
					Log.d(LOGTAG, "GPS PROVIDER ENABLED");
					TripFragment.this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, TripFragment.this.locationListener);
				}
				
				public void onProviderDisabled(String provider) {
					Log.d(LOGTAG, "GPS PROVIDER DISABLED");
				}
			};
			// A minimum time of 1 ms and a minimum distance of 0 deliver every GPS fix; all
			// thinning happens in onLocationChanged.
			this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, this.locationListener);
			// The cached fix goes through the same filter. Before the trip starts it is rejected
			// if it is older than 3 minutes or less accurate than 16 m, and then the locating
			// dialog appears at once.
			Location lastKnownLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastKnownLocation != null) {
				this.locationListener.onLocationChanged(lastKnownLocation);
			}
		}
		return view;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// The activity's first action bar item becomes the Options button. A tap on it arrives
		// here as the "ActionBarItem1Tapped" broadcast.
		getActivity().getActionBar().setTitle(getString(R.string.new_trip));
		MainActivity activity = (MainActivity)getActivity();
		activity.actionBarItem1.setTitle(getString(R.string.options).toUpperCase());
		activity.actionBarItem1.setVisible(true);
	}


	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	public void onDetach() {
        // Releases the wake lock taken in onCreate. The isHeld check keeps a second release from
        // being attempted.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        
        // the location manager is only set up on devices with GPS
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this.locationListener);
        }

        MainActivity activity = (MainActivity)getActivity();
		activity.actionBarItem1.setVisible(false);

		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {
			// The nested map fragment is removed along with this fragment. commit throws
			// IllegalStateException when the activity state is already saved, and that exception
			// is only logged here.
			MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.mapMFF);
			if (mapFragment != null) getFragmentManager().beginTransaction().remove(mapFragment).commit();
		} catch (IllegalStateException exception) {
	    	exception.printStackTrace();
	    }
		
		// remove all BroadcastReceivers registered in onCreate()
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionBarItem1Tapped);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageCaptured);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceFailed);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceSucceeded);
		
		super.onDetach();
	}
	
	
	/**
	 * A null tripPoints means no fix was accepted, so there is nothing to save and the fragment
	 * leaves at once. Otherwise a dialog offers Yes (save), No (discard) and Cancel (keep
	 * recording).
	 */
	public void backButtonTapped() {
		if (this.trip.tripPoints == null) {
			mayDismiss = true;
			MainActivity activity = (MainActivity)getActivity();
			activity.onBackPressed();
		} else {
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Panel);
			dlgAlert.setTitle(getString(R.string.confirm));
			dlgAlert.setMessage(getString(R.string.save_trip));
			dlgAlert.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Stops new points from arriving while the trip is being saved.
							locationManager.removeUpdates(locationListener);
							
							if (trip != null && trip.tripID != 0) {
								// complete trip from webservice
								WebServicesManager.getInstance().completeTrip(String.valueOf(trip.tripID));
							}
							
							// Car trips count under one key and every other trip type counts under
							// "TripCountBike".
							String tripCountKey;
							if (tripType == TripType.TripTypeCar) {
								tripCountKey = "TripCountCar";
							} else {
								tripCountKey = "TripCountBike";
							}
							SharedPreferences prefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
							int tripCount = prefs.getInt(tripCountKey, 0);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt(tripCountKey, tripCount + 1);
							editor.commit();
							
							// A trip with no server id takes the next free negative id, so it keeps its own rows
							if (trip.tripID == 0) {
								// The query returns one less than the smaller of zero and the
								// lowest stored trip_id. Examples: an empty table gives -1; if the
								// lowest id is -3 the result is -4; if only positive server ids
								// exist it gives -1.
								SQLiteDatabase idDB = new DBHelper(getActivity()).getReadableDatabase();
								trip.tripID = (int)DatabaseUtils.longForQuery(idDB,
										"select min(ifnull(min(trip_id), 0), 0) - 1 from trip_points", null);
								idDB.close();
							}
							// assign tripID to all point objects for insertion into DB
							for (TripPointTable tripPoint : trip.tripPoints) {
								tripPoint.tripID = trip.tripID;
							}
							for (NotePointTable notePoint : trip.notePoints) {
								notePoint.tripID = trip.tripID;
							}
							for (PhotoPointTable photoPoint : trip.photoPoints) {
								photoPoint.tripID = trip.tripID;
							}
							
							// figure out and store data points that is TripTable
							trip.start = startDate;
							// Duration is in whole seconds, truncated. Example: 90500 ms between
							// start and end gives 90.
							trip.end = new Date();
							trip.durationS = (int)((trip.end.getTime() - trip.start.getTime())/1000);
							
							// Distance is the sum of straight-line distances in meters between
							// consecutive stored points. Example: legs of 100 m and 50 m give 150.
							TripPointTable lastTripPoint = null;
							float distanceM = 0;
							for (TripPointTable tripPoint : trip.tripPoints) {
								if (lastTripPoint != null) {
									// compute distance
									LatLng point0 = new LatLng(lastTripPoint.lat, lastTripPoint.lon);
									float[] result = new float[5];
									Location.distanceBetween(point0.latitude, lastTripPoint.lon, tripPoint.lat, tripPoint.lon, result);
									distanceM += result[0];
								}
								lastTripPoint = tripPoint;
							}
							trip.distanceM = (int)distanceM;
							
							ContentValues values = trip.getContentValues();
							// The trip row is inserted through the content provider, outside the
							// transaction used for the points below.
							getActivity().getContentResolver().insert(
									RoadBuddyContentProvider.CONTENT_URI, values);
							DBHelper dbhelper = new DBHelper(getActivity());
							SQLiteDatabase sqlDB = dbhelper.getWritableDatabase();
							// All point inserts commit together at setTransactionSuccessful, and
							// endTransaction ends the transaction.
							sqlDB.beginTransaction();
							
							// insert all trip points
							for (int i=0;i<trip.tripPoints.size();i++)
							{
								values = trip.tripPoints.get(i).getContentValues();
								sqlDB.insert("trip_points", null, values);
							}
							for (int i=0;i<trip.notePoints.size();i++)
							{
								values = trip.notePoints.get(i).getContentValues();
								sqlDB.insert("note_points", null, values);
							}
							for (int i=0;i<trip.photoPoints.size();i++)
							{
								values = trip.photoPoints.get(i).getContentValues();
								sqlDB.insert("photo_points", null, values);
							}
							
							sqlDB.setTransactionSuccessful();
							sqlDB.endTransaction();
							dbhelper.close();
							
							dialog.cancel();
							mayDismiss = true;
							MainActivity activity = (MainActivity)getActivity();
							activity.onBackPressed();
						}
						});
			dlgAlert.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choosing No still closes the trip on the server, but no local data
							// is stored.
							if (trip != null && trip.tripID != 0) {
								// complete trip from webservice
								WebServicesManager.getInstance().completeTrip(String.valueOf(trip.tripID));
							}
							
							dialog.cancel();
							mayDismiss = true;
							MainActivity activity = (MainActivity)getActivity();
							activity.onBackPressed();
						}
			});
			dlgAlert.setNeutralButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel only closes the dialog, and recording carries on.
							dialog.cancel();
						}
			});
			dlgAlert.setCancelable(false);
			dlgAlert.create().show();
		}
	}
	
	
	private BroadcastReceiver actionBarItem1Tapped = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The options screen receives the live map and trip objects along with the broadcast
			// flag, so it can act on the running trip.
			TripOptionsFragment fragment = TripOptionsFragment.newInstance(tripType, map, broadcastLocation,
					trip);
			FragmentManager manager = getActivity().getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.container, fragment, "TripOptions");
			transaction.addToBackStack("TripOptions");
			transaction.show(fragment).commit();
		}
	};
	
	
	private BroadcastReceiver imageCaptured = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both paths are passed on to CameraImageHandlerTask, which rotates the full image and
			// writes the thumbnail in the background. The marker below is added without waiting
			// for that task.
			String thumbnailBitmapPath = intent.getStringExtra("ThumbnailBitmapPath");
			String fullBitmapPath = intent.getStringExtra("FullBitmapPath");
			
			CameraImageHandlerTask cameraImageHandlerTask = new TripFragment.CameraImageHandlerTask();
			cameraImageHandlerTask.execute(fullBitmapPath, thumbnailBitmapPath);
			
			// trip.photoPoints exists only after the first accepted fix; before it there is no
			// trip to add the photo to.
			if (trip.photoPoints == null) {
				// With no trip started yet, a "ShowDialog" broadcast asks for the locating message
				// instead, and no photo point is kept.
				Intent broadcastIntent = new Intent("ShowDialog");
				broadcastIntent.putExtra("Message", getString(R.string.locating_trip_dialog));
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
			} else {
				PhotoPointTable photoPoint = new PhotoPointTable();
				// The photo is placed at the map's current my-location, not at the last stored trip
				// point, unless the map has no my-location.
				Location myLocation = map.getMyLocation() != null ? map.getMyLocation() : lastLocation;
				photoPoint.lat = myLocation.getLatitude();
				photoPoint.lon = myLocation.getLongitude();
				photoPoint.time = new Date();
				photoPoint.thumbnailImagePath = thumbnailBitmapPath;
				photoPoint.fullImagePath = fullBitmapPath;
				trip.photoPoints.add(photoPoint);

				DateFormat timeDF = DateFormat.getTimeInstance(DateFormat.SHORT);
				Marker marker = map.addMarker(new MarkerOptions()
					.position(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))
					.title(getString(R.string.untitled))
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
					.snippet(timeDF.format(photoPoint.time)));
				// The marker is stored on the point so that photoPointForMarker can find the point
				// from a tapped marker.
				photoPoint.marker = marker;
			}

			MainActivity activity = (MainActivity)getActivity();
			// Both branches finish by calling the activity's onBackPressed.
			activity.onBackPressed();
		}
	};
	
	
	/**
	 * Linear search by marker. Returns null when no list exists yet or no note uses this marker.
	 * Points restored from saved state have no marker.
	 */
	NotePointTable notePointForMarker(Marker aMarker) {
		NotePointTable notePoint = null;
		if (trip.notePoints != null) {
			for(int i=0;i<trip.notePoints.size();i++) {
				NotePointTable aNotePoint = trip.notePoints.get(i);
				if (aMarker.equals(aNotePoint.marker)) {
					notePoint = aNotePoint;
					break;
				}
			}
		}
		return notePoint;
	}
	
	
	/**
	 * Same linear search as notePointForMarker, but over the photo points. It returns null before
	 * the list exists or when no photo uses the marker.
	 */
	PhotoPointTable photoPointForMarker(Marker aMarker) {
		PhotoPointTable photoPoint = null;
		if (trip.photoPoints != null) {
			for (int i=0;i<trip.photoPoints.size();i++) {
				PhotoPointTable aPhotoPoint = trip.photoPoints.get(i);
				if (aMarker.equals(aPhotoPoint.marker)) {
					photoPoint = aPhotoPoint;
					break;
				}
			}
		}
		return photoPoint;
	}


	private BroadcastReceiver webServiceFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String requestName = intent.getStringExtra("RequestName");
			Log.d(LOGTAG, "error broadcast received for: " + requestName);
			// Only a failed trip request clears the waiting flag, so the next accepted fix sends
			// again. An error dialog is shown for any failed request.
			if (requestName.equals("NewTrip") ||
					requestName.equals("Trip")) {
				waitingForTripPointReply = false;
			}
			String error = intent.getStringExtra("Error");
			
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
			dlgAlert.setTitle(getString(R.string.error));
			dlgAlert.setMessage(error);
			dlgAlert.setPositiveButton(context.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			
			dlgAlert.setCancelable(true);

			dlgAlert.create().show();

		}
	};
	
	
	private BroadcastReceiver webServiceSucceeded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String requestName = intent.getStringExtra("RequestName");
			Log.d(LOGTAG, "broadcast received for: " + requestName);
			if (requestName.equals("NewTrip") ||
					requestName.equals("Trip")) {
				String newTripID = intent.getStringExtra("TripID");
				if (newTripID != null) {
					// Storing the server id makes later fixes go through submitTripPoint instead
					// of createTrip.
					trip.tripID = Integer.valueOf(newTripID);
				}
				
				Date currentDate = new Date();
				// Every known nearby trip is unflagged first; only the trips named in this reply
				// are flagged again below.
				for(int i=0;i<TripFragment.this.intersectingTrips.size();i++) {
					TripTable intersectingTrip = TripFragment.this.intersectingTrips.get(i);
					intersectingTrip.intersects = false;
				}

				@SuppressWarnings("unchecked")
				ArrayList<LinkedHashMap<String, Object>> tripPoints = 
					(ArrayList<LinkedHashMap<String, Object>>)AppSupport.getInstance().objectExchangeMap.get("TripPoints");

				if (tripPoints == null) tripPoints = new ArrayList<LinkedHashMap<String, Object>>();
				for(int i=0;i<tripPoints.size();i++) {
					LinkedHashMap<String, Object> tripPoint = tripPoints.get(i);
					TripType tripType = (TripType)tripPoint.get("TripType");
					// Points from car trips are skipped, so only the other trip types can produce
					// warnings.
					if (tripType != TripType.TripTypeCar) {
						// The reply's TripID string is parsed and matched against the known trips.
						// An unknown id creates a new entry with an empty point list.
						int tripID = Integer.valueOf((String)tripPoint.get("TripID"));
						TripTable intersectingTrip = null;
						for(int j=0;j<TripFragment.this.intersectingTrips.size();j++) {
							TripTable aTrip = TripFragment.this.intersectingTrips.get(j);
							if (aTrip.tripID == tripID) {
								intersectingTrip = aTrip;
								break;
							}
						}
						if (intersectingTrip == null) {
							intersectingTrip = new TripTable();
							intersectingTrip.tripPoints = new ArrayList<TripPointTable>();
							intersectingTrip.tripID = tripID;
							intersectingTrip.tripType = tripType;
							TripFragment.this.intersectingTrips.add(intersectingTrip);
						}

						TripPointTable tripPointDB = new TripPointTable();
						tripPointDB.lat = (Double)tripPoint.get("Lat");
						tripPointDB.lon = (Double)tripPoint.get("Lon");
						tripPointDB.time = currentDate;
						
						intersectingTrip.intersects = true;
						intersectingTrip.lastTripPointUpdateDate = currentDate;
						intersectingTrip.tripPoints.add(tripPointDB);
					}
				}
				// Cleared only after the reply is processed, so the next accepted fix sends a new
				// request.
				TripFragment.this.waitingForTripPointReply = false;
				// lastAudioWarningDate is set before the trips are counted, so even a reply with
				// no nearby trips starts a new 30-second window. Example: with a check at t=0, a
				// reply at t=20 s is skipped and one at t=31 s is evaluated.
				if (TripFragment.this.lastAudioWarningDate == null ||
						currentDate.getTime() - TripFragment.this.lastAudioWarningDate.getTime() > 30000) {
					TripFragment.this.lastAudioWarningDate = currentDate;
					int ambulanceCount = 0;
					int policeCount = 0;
					int motorcycleCount = 0;
					int joggerCount = 0;
					int bicycleCount = 0;
					for(int i=0;i<TripFragment.this.intersectingTrips.size();i++) {
						TripTable intersectingTrip = TripFragment.this.intersectingTrips.get(i);
						// Trips flagged in this call were stamped with currentDate, so their age
						// here is zero.
						if (intersectingTrip.intersects && currentDate.getTime() - intersectingTrip.lastTripPointUpdateDate.getTime()
								<= 3*60*1000) {
							if (intersectingTrip.tripType == TripType.TripTypeBicycle) {
								bicycleCount = bicycleCount + 1;
							} else if (intersectingTrip.tripType == TripType.TripTypeFoot) {
								joggerCount = joggerCount + 1;
							} else if (intersectingTrip.tripType == TripType.TripTypeMotorcycle) {
								motorcycleCount = motorcycleCount + 1;
							} else if (intersectingTrip.tripType == TripType.TripTypeAmbulance) {
								ambulanceCount = ambulanceCount + 1;
							} else if (intersectingTrip.tripType == TripType.TripTypePolice) {
								policeCount = policeCount + 1;
							}
						}
					}
					int totalIntersectCount = bicycleCount + joggerCount + motorcycleCount + ambulanceCount + policeCount;
					if (totalIntersectCount > 0) {
						// Show AlertDialog
						String message = "";
						// With a total of one, exactly one count is nonzero. The chain picks its
						// message in the order ambulance, police, bicycle, motorcycle, pedestrian.
						if (totalIntersectCount == 1) {
							// singular
							if (ambulanceCount > 0) {
								message = TripFragment.this.getString(R.string.ambulance_vicinity);
							} else if (policeCount > 0) {
								message = TripFragment.this.getString(R.string.police_vicinity);
							} else if (bicycleCount > 0) {
								message = TripFragment.this.getString(R.string.bicycle_vicinity);
							} else if (motorcycleCount > 0) {
								message = TripFragment.this.getString(R.string.motorcycle_vicinity);
							} else if (joggerCount > 0) {
								message = TripFragment.this.getString(R.string.pedestrian_vicinity);
							}
						} else {
							// plural
							message = TripFragment.this.getString(R.string.following_detected_vicinity) + ":\n";
							if (ambulanceCount == 1) {
								message = message + String.valueOf(ambulanceCount) + " "
										+ TripFragment.this.getString(R.string.ambulance) +
										"\n";
							} else if (ambulanceCount > 1) {
								message = message + String.valueOf(ambulanceCount) + " "
										+ TripFragment.this.getString(R.string.ambulances) +
										"\n";
							}
							if (policeCount == 1) {
								message = message + String.valueOf(policeCount) + " "
										+ TripFragment.this.getString(R.string.police_vehicle) +
										"\n";
							} else if (policeCount > 1) {
								message = message + String.valueOf(policeCount) + " "
										+ TripFragment.this.getString(R.string.police_vehicles) +
										"\n";
							}
							if (bicycleCount == 1) {
								message = message + String.valueOf(bicycleCount) + " "
										+ TripFragment.this.getString(R.string.bicycle) +
										"\n";
							} else if (bicycleCount > 1) {
								message = message + String.valueOf(bicycleCount) + " "
										+ TripFragment.this.getString(R.string.bicycles) +
										"\n";
							}
							if (motorcycleCount == 1) {
								message = message + String.valueOf(motorcycleCount) + " "
										+ TripFragment.this.getString(R.string.motorcycle) +
										"\n";
							} else if (motorcycleCount > 1) {
								message = message + String.valueOf(motorcycleCount) + " "
										+ TripFragment.this.getString(R.string.motorcycles) +
										"\n";
							}
							if (joggerCount == 1) {
								message = message + String.valueOf(joggerCount) + " "
										+ TripFragment.this.getString(R.string.pedestrian) +
										"\n";
							} else if (joggerCount > 1) {
								message = message + String.valueOf(joggerCount) + " "
										+ TripFragment.this.getString(R.string.pedestrians) +
										"\n";
							}
						}
						MainActivity activity = (MainActivity)TripFragment.this.getActivity();
						// In the foreground the warning is a dialog plus spoken sounds; in the
						// background it is a notification.
						if (activity.appIsInForeground) {
							// show popup dialog telling user info
							if (TripFragment.this.warningDialog == null) {
								TripFragment.this.warningDialog  = new AlertDialog.Builder(TripFragment.this.getActivity(), android.R.style.Theme_Holo_Light_Panel);
								TripFragment.this.warningDialog.setTitle(TripFragment.this.getString(R.string.traffic_info));
								TripFragment.this.warningDialog.setMessage(message);
								TripFragment.this.warningDialog.setPositiveButton(TripFragment.this.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
												TripFragment.this.warningDialog = null;
											}
								});
								TripFragment.this.warningDialog.setCancelable(false);
								TripFragment.this.warningDialog.create().show();
							}
							TripFragment.this.warningDialog.setMessage(message);

							// play sounds
							TripFragment.this.audioFileNames = AppSupport.getInstance().audioFileNamesForMessage(message);
				            Uri uri = Uri.parse("android.resource://" + TripFragment.this.getActivity().getPackageName() + "/raw/" +
				            		TripFragment.this.audioFileNames.get(0));
							TripFragment.this.audioFileNames.remove(0); // get rid of first item

							MediaPlayer mediaPlayer = MediaPlayer.create(TripFragment.this.getActivity(), uri);
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mediaPlayer) {
									playRemainingSounds(mediaPlayer);
								}
							});
							mediaPlayer.start();
						} else {
							// user has app in background, so send notification instead of popup dialog
							Intent intent2 = new Intent(TripFragment.this.getActivity(), MainActivity.class);
							// The notification opens MainActivity when tapped.
							PendingIntent pendingIntent = PendingIntent.getActivity(TripFragment.this.getActivity(), 0, intent2, 0);
					        Bitmap bm = BitmapFactory.decodeResource(TripFragment.this.getResources(), R.drawable.notif_icon_large);
							NotificationCompat.Builder mBuilder =
									new NotificationCompat.Builder(TripFragment.this.getActivity())
										.setSmallIcon(R.drawable.notif_icon_small)
										.setLargeIcon(bm)
										.setContentTitle(TripFragment.this.getString(R.string.traffic_info))
										.setContentText(message)
										.setAutoCancel(true)
										.setStyle(new NotificationCompat.BigTextStyle()
										        .bigText(message))
										.setContentIntent(pendingIntent);
							
							// Every warning uses notification id 1, so a newer warning replaces
							// the one already showing.
							NotificationManager mNotifyMgr = 
							        (NotificationManager) TripFragment.this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
							// Builds the notification and issues it.
							mNotifyMgr.notify(1, mBuilder.build());
						}
					}
				}
			}
		}
	};
	
	
	/**
	 * One MediaPlayer is reused for every sound: reset, set the next source, prepare synchronously
	 * and start. The completion listener stays attached, so each finished sound starts the next,
	 * and an empty queue releases the player.
	 */
	void playRemainingSounds(MediaPlayer mediaPlayer) {
		if (audioFileNames.size() > 0) {
			// play next sound
			mediaPlayer.reset();
            Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" +
            		audioFileNames.get(0));
			audioFileNames.remove(0); // get rid of first item
			try {
				mediaPlayer.setDataSource(getActivity(), uri);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			mediaPlayer.release();
		}
	}
	
	
	/**
	 * Runs off the UI thread: it decodes the full photo, fixes its rotation from EXIF and writes a
	 * 60 by 60 thumbnail to the path given as the second argument.
	 */
	private class CameraImageHandlerTask extends AsyncTask<String, Void, String> {		    			
		
		@Override
		protected String doInBackground(String... request) {
			String fullBitmapPath = request[0];
			String thumbnailBitmapPath = request[1];
			Bitmap fullBitmap = BitmapFactory.decodeFile(fullBitmapPath);
			boolean bitmapRotated = false;
		    try {
				ExifInterface exif = new ExifInterface(fullBitmapPath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
				// Only the 90 and 180 orientation values cause a rotation; any other value leaves
				// the bitmap as decoded and the file untouched.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					bitmapRotated = true;
					fullBitmap = AppSupport.getInstance().rotateBitmap(fullBitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitmapRotated = true;
					fullBitmap = AppSupport.getInstance().rotateBitmap(fullBitmap, 180);
					break;
				}	    
				if (bitmapRotated) {
			        // write new rotated bitmap to disk
			        try {
						File fileRef = new File(fullBitmapPath);
						// The rotated bitmap overwrites the original file as a JPEG at quality
						// 100, so later readers see it upright.
						FileOutputStream out = new FileOutputStream(fileRef);
				        fullBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				        out.flush();
				        out.close();
			        } catch (IOException e) {
						e.printStackTrace();
			        }
				}
		    } catch (IOException e) {
				e.printStackTrace();
		    }
		    
			// The thumbnail is made from the bitmap as rotated above, so it matches the rewritten
			// full image.
			Bitmap thumbnailBitmap = AppSupport.getInstance().bitmapCroppedToFit(60, 60, fullBitmap);
			File fileRef = new File(thumbnailBitmapPath);
	        try {
				FileOutputStream out = new FileOutputStream(fileRef);
		        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		        out.flush();
		        out.close();
	        } catch (IOException e) {
				e.printStackTrace();
	        }
			
			// The result is empty and onPostExecute does nothing more, so nothing on the UI thread
			// waits for this task.
			return "";
		}
		
		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
		}
	}
}
