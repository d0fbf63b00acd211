/*
 * Tracks a GPS-recorded workout. The first fix that passes the accuracy filter starts it: a clock
 * begins, the route is drawn on a map, distance and calories build up, points can be streamed to a
 * web service, and a music queue starts playing. The location listener writes shared fields
 * (startDate, lastLocation, currentDistanceM, currentSpeed, currentCalories and the trip's point
 * lists). A one-second Timer reads those fields through updateInfoLabels to refresh three info
 * labels the user can choose. Local broadcasts bring in action-bar taps, captured photos, music
 * changes and web-service replies. backButtonTapped ends the workout and, when the user confirms,
 * saves the trip and its child rows. onDetach tears down the timer, wake lock, location updates,
 * player, map fragment and receivers.
 */
package com.fenrerel.roadbuddy;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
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
import com.fenrerel.roadbuddy.Enums.MusicType;
import com.fenrerel.roadbuddy.Enums.TripType;
import com.fenrerel.roadbuddy.Enums.WorkoutGoal;
import com.fenrerel.roadbuddy.Enums.WorkoutInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clicks from the three info labels and the four music buttons all arrive in onClick. onCreate
 * reads trip and tripType, so instances are built through newInstance, which sets both before the
 * fragment is attached.
 */
public class WorkoutFragment extends Fragment implements View.OnClickListener {
	private static final String LOGTAG = WorkoutFragment.class.getSimpleName();

	/**
	 * Acquired in onCreate and released in onDetach, but only if it is still held at that point.
	 */
	private PowerManager.WakeLock wakeLock;

	private TripType tripType;
	
	/**
	 * Both fields hold resolved color values from getColor, not resource ids: green shades for
	 * bicycle trips, orange shades for every other trip type.
	 */
	private int tripColorID;
	private int tripDarkColorID;
	
	/**
	 * Created when the first fix is accepted. It calls updateInfoLabels every second after a
	 * one-second delay and is cancelled in onDetach.
	 */
	private Timer updateTimer;
	
	/**
	 * Stays null until the first accepted fix. The location filter, the elapsed-time labels and
	 * the music task's onPostExecute all treat null as "workout not started yet".
	 */
	private Date startDate;
	private float currentCalories;		// the user's calories burned during the workout
	/**
	 * Weight in kilograms; 0 means unknown. Calories only accumulate while this is above 0.
	 */
	private float userWeight;
	private Date lastCalorieMeasureDate;	// the last time we measured calories spent.
	/**
	 * Sum of whole meters between recorded points. Each step is truncated separately, so a 2.9 m
	 * step adds 2.
	 */
	private int currentDistanceM;
	/**
	 * Truncated from the fix's float speed, so 3.7 m/s becomes 3. updateInfoLabels forces it to 0
	 * once no speed has arrived for 5 seconds.
	 */
	private int currentSpeed;		// meters/second
	private Date lastSpeedUpdate;
	
	/**
	 * Set to true just before the activity is asked to go back from backButtonTapped.
	 */
	public boolean mayDismiss;
	
	/**
	 * The "locating" progress dialog shown while waiting for the first usable fix. It is null
	 * whenever no such dialog is pending.
	 */
	private ProgressDialog fixingLocationDialog;
	
	private GoogleMap map;
	/**
	 * The red route polyline and the list of points it shows. Both are created together on the
	 * first recorded point.
	 */
	private Polyline mapRouteLine;
	private ArrayList<LatLng> mapRouteLinePoints;
	/**
	 * Touching the map sets this false and the my-location button sets it true. While it is true,
	 * each new point recenters the camera.
	 */
	private boolean followUser;
	
	private TextView label1TV;
	private TextView label1InfoTV;
	private TextView label2TV;
	private TextView label2InfoTV;
	private TextView label3TV;
	private TextView label3InfoTV;
	
	private View musicRL;
	private ImageButton musicPlayPauseB;
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * True only when the preference for this trip type allows live location broadcasting.
	 */
	private boolean broadcastLocation;
	private Location lastLocation;
	/**
	 * True while a createTrip or submitTripPoint request awaits its reply. It stays true until a
	 * success or failure broadcast named NewTrip or Trip clears it.
	 */
	private boolean waitingForTripPointReply;
	/**
	 * True between onStop and the next onResume. While it is true, the timer's label refresh
	 * returns at once.
	 */
	private boolean stopped;
	
	/**
	 * The trip being recorded. Its tripPoints, notePoints and photoPoints lists are null until the
	 * workout starts.
	 */
	private TripTable trip;
	
	private MediaPlayer mediaPlayer;
	/**
	 * Each entry is a map whose "Data" key holds an audio file path. musicPlayingIndex is the
	 * entry now playing.
	 */
	private ArrayList<LinkedHashMap> musicQueue;
	private int musicPlayingIndex;
	/**
	 * A separate map with the same "Data" key for the user's chosen power song. It is null when no
	 * power song was found.
	 */
	private LinkedHashMap powerSongMap;

	/**
	 * Stamps tripType onto the trip object as well as onto the fragment, so the saved trip row
	 * carries the type.
	 */
	public static WorkoutFragment newInstance(TripType tripType, TripTable trip) {
		WorkoutFragment myFragment = new WorkoutFragment();
		
		myFragment.tripType = tripType;
		myFragment.trip = trip;
		myFragment.trip.tripType = tripType;
		
		return myFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		followUser = true;
		// Should we broadcast our realtime location to the server?
		SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
		// When neither branch matches, broadcastLocation keeps its default of false.
		Boolean broadcastBicycleWorkout = minorPrefs.getBoolean("BroadcastBicycleWorkout", false);
		Boolean broadcastFootWorkout = minorPrefs.getBoolean("BroadcastFootWorkout", false);
		if ((tripType == TripType.TripTypeBicycle) && (broadcastBicycleWorkout)) {
			broadcastLocation = true;
		} else if ((tripType == TripType.TripTypeFoot) && (broadcastFootWorkout)) {
			broadcastLocation = true;
		}
	
		// Get the user's weight
		LinkedHashMap userAccountMap = AppSupport.getInstance().accountMap;
		// A missing WeightKG leaves weight at 0. That turns off calorie counting and makes
		// choosing the Calories label prompt for a weight.
		userWeight = (userAccountMap.get("WeightKG") == null) ? 0 : (float)userAccountMap.get("WeightKG");    
	
		// Register to receive Intents from other Activity and Fragment classes that our app broadcasts
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionBarItem1Tapped, new IntentFilter("ActionBarItem1Tapped"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageCaptured, new IntentFilter("ImageCaptured"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(musicSelectionChanged, new IntentFilter("MusicSelectionChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webServiceFailed, new IntentFilter("WebServiceFailed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webServiceSucceeded, new IntentFilter("WebServiceSucceeded"));
		
		// Keep the CPU running during the workout, and keep the screen on
		// unless the user allows it to dim during trips.
		PowerManager powerManager = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		wakeLock.acquire();
		// The keep-screen-on flag is cleared in onDetach whether or not it was set here.
		if (AppSupport.getInstance().shouldDimScreenDuringTrip() == false) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// The queue loads on a background thread. If the workout has already started when loading
		// finishes, playback begins at once; otherwise the first accepted fix starts it.
		if (trip.musicType != MusicType.MusicTypeNone) {
			populateMusicQueue();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (tripType == TripType.TripTypeBicycle) {
			tripColorID = getResources().getColor(R.color.AppTextColorGreen);
			tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkGreen);
		} else {
			tripColorID = getResources().getColor(R.color.AppTextColorOrange);
			tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkOrange);
		}
		
		// Add the main view
		View view = inflater.inflate(R.layout.workout_fragment, container, false);
		
		// Consume touches so they don't pass through to the views below
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        return true;
			}
		});	
		
		// The music panel shows once music is chosen, before the start or during the workout.
		musicRL = view.findViewById(R.id.musicRL);
		// A null music type is treated the same as "none" for hiding the music panel.
		if ((trip.musicType == null) || (trip.musicType == MusicType.MusicTypeNone)) {
			musicRL.setVisibility(View.GONE);
		}
		TextView label4TV = (TextView)view.findViewById(R.id.label4TV);
		label4TV.setTypeface(AppSupport.getInstance().appBoldFont);

		ImageButton musicBackB = (ImageButton)view.findViewById(R.id.musicBackB);
		musicBackB.setOnClickListener(this);
		
		musicPlayPauseB = (ImageButton)view.findViewById(R.id.musicPlayPauseB);
		musicPlayPauseB.setOnClickListener(this);
		
		ImageButton musicPowersongB = (ImageButton)view.findViewById(R.id.musicPowersongB);
		musicPowersongB.setOnClickListener(this);
		
		ImageButton musicForwardB = (ImageButton)view.findViewById(R.id.musicForwardB);
		musicForwardB.setOnClickListener(this);
		
		// Each value label is clickable; onClick passes its slot number 1 to 3 to
		// showInfoSelectionDialog.
		label1TV = (TextView)view.findViewById(R.id.label1TV);
		label1TV.setTypeface(AppSupport.getInstance().appBoldFont);
		
		label1InfoTV = (TextView)view.findViewById(R.id.label1InfoTV);
		label1InfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
		label1InfoTV.setTextColor(tripDarkColorID);
		label1InfoTV.setOnClickListener(this);
		
		label2TV = (TextView)view.findViewById(R.id.label2TV);
		label2TV.setTypeface(AppSupport.getInstance().appBoldFont);
		
		label2InfoTV = (TextView)view.findViewById(R.id.label2InfoTV);
		label2InfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
		label2InfoTV.setTextColor(tripDarkColorID);
		label2InfoTV.setOnClickListener(this);
		
		label3TV = (TextView)view.findViewById(R.id.label3TV);
		label3TV.setTypeface(AppSupport.getInstance().appBoldFont);
		
		label3InfoTV = (TextView)view.findViewById(R.id.label3InfoTV);
		label3InfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
		label3InfoTV.setTextColor(tripDarkColorID);
		label3InfoTV.setOnClickListener(this);
		
		// Headings come first, then values. Before the workout starts, time labels show 00:00,
		// distance shows 0.0 and average pace is blank.
		updateInfoHeadingLabels();
		updateInfoLabels();	
		
		// Set up the Google map
		final UsableMapFragment mapFragment = (UsableMapFragment)getFragmentManager().findFragmentById(R.id.workoutMF);
		mapFragment.setListener(new UsableMapFragment.OnTouchListener() {
			@Override
			public void onTouch() {
				// stop following the user since they've touched the map
				followUser = false;
			}
		});
		
		// The map is obtained synchronously here, and all later route and marker drawing goes
		// through this reference.
		this.map = mapFragment.getMap();	
		map.setMyLocationEnabled(true);
		map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				// start following the user since they've touched the map's location button
				followUser = true;
				// Returning false lets the map also run its default action of centering on the
				// user's location.
				return false;
			}
		});
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
	        public View getInfoWindow(Marker marker) {
	            return null;
	        }

	        @Override
	        public View getInfoContents(Marker marker) {
	        	View photoMarkerV = null;
	        	
	        	NotePointTable notePoint = notePointForMarker(marker);
	        	final PhotoPointTable photoPoint = photoPointForMarker(marker);
	        	
	        	if ((notePoint == null) && (photoPoint != null)) {
	        		photoMarkerV = LayoutInflater.from(getActivity()).inflate(R.layout.photo_marker, null);
	        		TextView infoTV = (TextView)photoMarkerV.findViewById(R.id.infoTV);
	        		infoTV.setText(marker.getTitle() + "\n" + marker.getSnippet());
	        		
	        		ImageView photoIV = (ImageView)photoMarkerV.findViewById(R.id.photoIV);
	        		// The thumbnail is decoded from disk each time the window is shown. If the
	        		// file cannot be decoded, the image view stays empty.
	        		Bitmap thumbnailBitmap = BitmapFactory.decodeFile(photoPoint.thumbnailImagePath);
	        		photoIV.setImageBitmap(thumbnailBitmap);
	        	}
	        	return photoMarkerV;
	        }
		});
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(final Marker marker) {
		        
		        final NotePointTable notePoint = notePointForMarker(marker);
		        final PhotoPointTable photoPoint = photoPointForMarker(marker);
		        
				if (notePoint != null) {		
					AlertDialog.Builder noteDialog = new AlertDialog.Builder(getActivity());
			        View view = LayoutInflater.from(getActivity()).inflate(R.layout.multiline_text_input_dialog, null);
					final EditText noteET = (EditText)view.findViewById(R.id.textET);
					noteET.setText(notePoint.note);
					noteDialog.setView(view);
					noteDialog.setTitle(getString(R.string.edit_note));
					
					// Saving changes only the in-memory note and the marker title. The note
					// reaches the database only if the workout itself is saved.
					noteDialog.setNegativeButton(getString(R.string.save), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							String note = noteET.getText().toString();
							if (note != null) {
								notePoint.note = note;
								marker.setTitle(note);
							}
							dialog.cancel();
						}
					});
					
					noteDialog.create().show();

				} else if (photoPoint != null) {
					// Show the full photo
					PhotoViewFragment photoViewFragment = PhotoViewFragment.newInstance(photoPoint, false);
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.container, photoViewFragment, "PhotoView");
					fragmentTransaction.addToBackStack("PhotoView");
					fragmentTransaction.show(photoViewFragment).commit();
				}
			}
		});

		// Get updates for the GPS location (using the GPS, not using both WiFi and GPS)
		locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		// This only prompts the user; the listener is still registered below. onProviderEnabled
		// requests updates again once GPS is turned on.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// The user doesn't have GPS location enabled. Prompt them to enable it.
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.promptToEnableGPS();
		}	

		// Each fix either starts the workout, records a point, or (before start) shows the
		// locating dialog. All state changes happen in this callback.
		locationListener = new LocationListener() {
		    @Override
			public void onLocationChanged(Location location) {
				Log.d(LOGTAG, "location changed, accuracy: " + String.valueOf(location.getAccuracy()));
				
				// The same timestamp is used for the freshness test and as the recorded point's
				// time.
				Date currentDate = new Date();

				// A fix is accepted only if it passes all of these tests. AppSupport must consider
				// it valid. Its latitude or longitude must differ from lastLocation. Before the
				// start, accuracy must be 16 m or better and the fix no older than 180000 ms (3
				// minutes). After the start, accuracy must still be 16 m or better. For example,
				// an accuracy-12 fix that is 4 minutes old is rejected before the start and shows
				// the locating dialog.
				if (AppSupport.getInstance().isValidLocation(location, lastLocation, startDate) &&
					// Ignore the location if we are not moving
					((lastLocation == null) || 
						(location.getLatitude() != lastLocation.getLatitude()) || 
						(location.getLongitude() != lastLocation.getLongitude())) &&
					// Until our location fix is accurate and recent enough
					// don't start the workout
					((startDate != null) ||
						(!(location.getAccuracy() > 16) && (currentDate.getTime() - location.getTime() <= 180000))) &&
					// Don't track our location if we don't have
					// an accurate fix
					((startDate == null) || !(location.getAccuracy() > 16))) {
					
					// The first accepted fix starts the workout. Creating the three lists here
					// also makes trip.tripPoints non-null, which backButtonTapped reads as
					// "started".
					if (startDate == null) {
						startDate = currentDate;
						lastCalorieMeasureDate = startDate;
						trip.tripPoints = new ArrayList<TripPointTable>();
						trip.notePoints = new ArrayList<NotePointTable>();
						trip.photoPoints = new ArrayList<PhotoPointTable>();
						
						// Start our timer (to handle displaying the workout report)					
						updateTimer = new Timer();
						// TimerTask runs on the timer's own thread, so the label refresh is posted
						// to the UI thread before it touches views.
						updateTimer.schedule(new TimerTask(){
							@Override
							public void run() {
								getActivity().runOnUiThread(new Runnable() {
								    public void run() { 
								    	updateInfoLabels();
								    }
								});
							}
						}, 1000, 1000);

						// If the queue is still loading, this is skipped, and the loading task's
						// onPostExecute starts playback instead.
						if (musicQueue != null) {
							startPlayingMusic();
						}
					}

					if (fixingLocationDialog != null) {
						// The user may have cancelled this dialog. If not,
						// dismiss the dialog since we have an accurate fix.
						fixingLocationDialog.dismiss();
						fixingLocationDialog = null;
					}

					// Speed is taken from any accepted fix, even one dropped by the 2 m test
					// below.
					if (location.hasSpeed()) {
						currentSpeed = (int)location.getSpeed();  // this is meters/sec	
						lastSpeedUpdate = new Date();
					}

					// A fix less than 2 m from the last recorded point is dropped completely: no
					// distance, route point, trip point or calories. lastLocation moves only on
					// recorded points, so slow drift counts once it reaches 2 m from that point.
					if ((lastLocation == null) || !(location.distanceTo(lastLocation) < 2)) {
						if (lastLocation != null) {
							// Only count distance once the user has moved at least 2 meters
							currentDistanceM = currentDistanceM + (int)location.distanceTo(lastLocation);
						}

						lastLocation = location;
						// Values for the web service, using -1 where the fix lacks altitude, speed
						// or bearing.
						LinkedHashMap tripPointMap = new LinkedHashMap();
						tripPointMap.put("lat", location.getLatitude());
						tripPointMap.put("lon", location.getLongitude());
						tripPointMap.put("elevation", location.hasAltitude() ? Math.round(location.getAltitude()) : -1L);
						tripPointMap.put("horizontal_accuracy", Math.round(location.getAccuracy()));
						tripPointMap.put("speed", location.hasSpeed() ? Math.round(location.getSpeed()) : -1);
						tripPointMap.put("course", location.hasBearing() ? Math.round(location.getBearing()) : -1);
						// Only one request is in flight at a time. Points recorded while a reply
						// is pending are stored locally but not sent.
						if ((waitingForTripPointReply == false) && (broadcastLocation)) {
							// A tripID of 0 means no server trip exists yet, so this point goes
							// with createTrip. webServiceSucceeded later stores the returned id,
							// and later points go to submitTripPoint.
							if (trip.tripID == 0) {
								// We need to create a trip on the server first
								tripPointMap.put("trip_type", tripType.ordinal());
								WebServicesManager.getInstance().createTrip(tripPointMap);
							} else {
								// We already have an existing trip; just add to it
								tripPointMap.put("trip", String.valueOf(trip.tripID));
								WebServicesManager.getInstance().submitTripPoint(tripPointMap);
							}
							waitingForTripPointReply = true;
						}

						// Display a red line to show where we've travelled
						if (mapRouteLine == null) {
							// The first point creates the line and centers the camera at zoom 16.
							// Later points only extend the line and may pan the camera.
							PolylineOptions polyLineOptions = new PolylineOptions();
							polyLineOptions.width(10);
							polyLineOptions.color(Color.parseColor("#99FF0000"));
							polyLineOptions.geodesic(true);
							mapRouteLine = map.addPolyline(polyLineOptions);

							mapRouteLinePoints = new ArrayList<LatLng>();
							mapRouteLinePoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
							mapRouteLine.setPoints(mapRouteLinePoints);
							
							// Make it easy to see the user's position without having to click on the 
							// "show my location" map control.
							map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
							map.animateCamera(CameraUpdateFactory.zoomTo(16));
						} else {
							// The whole point list is handed to the polyline again on every new
							// point.
							mapRouteLinePoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
							mapRouteLine.setPoints(mapRouteLinePoints);
							
							if (followUser) {
								map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
							}
						}
							
						// Record the trip point
						TripPointTable tripPoint = new TripPointTable();
						tripPoint.lat = location.getLatitude();
						tripPoint.lon = location.getLongitude();
						tripPoint.time = currentDate;
						tripPoint.altitude = location.hasAltitude() ? (int)location.getAltitude() : -1;
						tripPoint.horizontalAccuracy = location.hasAccuracy() ? (int)location.getAccuracy() : -1;
						tripPoint.speed = location.hasSpeed() ? (int)location.getSpeed() : -1;		// this is meters/sec
						tripPoint.course = location.hasBearing() ? (int)location.getBearing() : -1;
						trip.tripPoints.add(tripPoint);

						// Adds weight kg × MET × hours since the last measurement. For example, 70
						// kg at MET 8 over 10 seconds adds 70·8·(10/3600) ≈ 1.56. The measurement
						// time moves only when this runs, so time with zero speed is charged later
						// at the next moving point's MET.
						if ((userWeight > 0) && (currentSpeed > 0)) {
							// Calculate calories burned
							float met = AppSupport.getInstance().getMETValue(tripType, currentSpeed);
							Date now = new Date();
							float durationH = (now.getTime() - lastCalorieMeasureDate.getTime()) / 1000.0f / 60.0f / 60.0f;
							lastCalorieMeasureDate = now;
							currentCalories = currentCalories + (userWeight*met*durationH);
						}
					}
				} else {
					// Before the start, a rejected fix opens the locating dialog once. After the
					// start, rejected fixes are ignored without notice.
					if ((startDate == null) && (fixingLocationDialog == null)) {
						// Let the user know that we're acquiring their location
						fixingLocationDialog = new ProgressDialog(getActivity());
						fixingLocationDialog.setTitle(getString(R.string.locating));
						fixingLocationDialog.setMessage(getString(R.string.locating_workout_dialog));
						fixingLocationDialog.setCancelable(false);

						// Cancelling stops location updates and asks the activity to go back,
						// abandoning the unstarted workout.
						fixingLocationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_workout), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								fixingLocationDialog.dismiss();
								locationManager.removeUpdates(locationListener);
								
								MainActivity mainActivity = (MainActivity)getActivity();
								mainActivity.onBackPressed();
							}							
						});
						fixingLocationDialog.show();
					} 
				}
		    }

		    @Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

		    @Override
			public void onProviderEnabled(String provider) {
		        Log.d(LOGTAG, "GPS PROVIDER ENABLED");
		    	// Requests updates at least every 1 ms with no minimum distance, reusing the same
		    	// listener.
		    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, locationListener);
		    }

		    @Override
			public void onProviderDisabled(String provider) {
		        Log.d(LOGTAG, "GPS PROVIDER DISABLED");  
		    }
		};
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, locationListener);	

		// The cached fix goes through the same filter. If it is older than 3 minutes or less
		// accurate than 16 m, it shows the locating dialog instead of starting the workout.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			locationListener.onLocationChanged(location);
		}	
		
		return view;
	}
	
	@Override
	public void onResume () {	
		super.onResume();
		
		getActivity().getActionBar().setTitle(getString(R.string.new_workout));
		stopped = false;
		
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.actionBarItem1.setTitle(getString(R.string.options).toUpperCase());
		mainActivity.actionBarItem1.setVisible(true);
	}
	
	@Override
	public void onStop () {
		stopped = true;
		super.onStop();
	}
	
	@Override
	public void onDetach () {
		// Stop updating our screen with fresh time, pace, etc.. data
		if (updateTimer != null) {
			updateTimer.cancel();
		}

		if (wakeLock.isHeld()) {
			// Release the wake lock
			wakeLock.release();
		}

		// Stop updating our location; we don't 
		// need active updates when we're in the background
		locationManager.removeUpdates(locationListener);
		
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.actionBarItem1.setVisible(false);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		// Remove the map fragment
		try {
			// commit can throw IllegalStateException once the activity has saved its state, so
			// that case is caught and logged.
			MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.workoutMF);
			if (mapFragment != null) {
				getFragmentManager().beginTransaction().remove(mapFragment).commit();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		// Stop receiving Intents from other Activity and Fragment classes that our app broadcasts
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionBarItem1Tapped);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageCaptured);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(musicSelectionChanged);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceFailed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceSucceeded);
		
		super.onDetach();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.actionBarItem1) {
			WorkoutOptionsFragment myFragment = WorkoutOptionsFragment.newInstance(trip, map);

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, myFragment, "WorkoutOptions");
			fragmentTransaction.addToBackStack("WorkoutOptions");
			fragmentTransaction.show(myFragment).commit();
		}
		
		return true;
    }
    
	/**
	 * If tripPoints is null, no fix was ever accepted, so the screen closes without asking.
	 * Otherwise the user chooses: Yes saves, No discards, and Cancel keeps recording.
	 */
	public void backButtonTapped() {
    	if (trip.tripPoints == null) {
			mayDismiss = true;
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.onBackPressed();
    	} else {
			// Confirm that the user wants to save the workout
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Panel);
			dlgAlert.setTitle(getString(R.string.confirm));
			dlgAlert.setMessage(getString(R.string.save_workout));
			dlgAlert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stop updating our location data
					locationManager.removeUpdates(locationListener);
					
					// Tell the web service that the trip we've been submitting points to
					// is complete. We only have a tripID if the trip was created on the server.
					if ((trip != null) && (trip.tripID != 0)) {
						// We started this trip; end it
						WebServicesManager.getInstance().completeTrip(String.valueOf(trip.tripID));
					}

			    	// Increase the workout count for this trip type
			    	String workoutKey;
					// Every trip type other than foot is counted as a cycle workout.
					if (tripType == TripType.TripTypeFoot) {
						workoutKey = "WorkoutCountFoot";
					} else {
						workoutKey = "WorkoutCountCycle";
					}
					SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
					int workoutCount = minorPrefs.getInt(workoutKey, 0);
				    SharedPreferences.Editor editor = minorPrefs.edit();
					editor.putInt(workoutKey, workoutCount+1);	
					editor.commit();
					
					// save the workout to our database
			        ContentValues values;
			        
					// Child rows take trip.tripID, which is the server-assigned id, or the next free
					// negative one when no server trip was created.
					if (trip.tripID == 0) {
						// Takes the smallest trip_id, treats none as 0, caps it at 0 and subtracts
						// 1. Ids 5, 9 and -2 give -3; an empty table or only positive ids give -1.
						SQLiteDatabase idDB = new DBHelper(getActivity()).getReadableDatabase();
						trip.tripID = (int)DatabaseUtils.longForQuery(idDB,
								"select min(ifnull(min(trip_id), 0), 0) - 1 from trip_points", null);
						idDB.close();
					}
					// Every child row gets the trip id before its ContentValues are built below.
					for (TripPointTable tripPoint : trip.tripPoints) {
						tripPoint.tripID = trip.tripID;
					}
					
					for (NotePointTable notePoint: trip.notePoints) {
						notePoint.tripID = trip.tripID;
					}
					
					for (PhotoPointTable photoPoint: trip.photoPoints) {
						photoPoint.tripID = trip.tripID;
					}
					
					// Save the trip to our trips database
					trip.start = startDate;
					trip.end = new Date();
					trip.durationS = (int)((trip.end.getTime() - trip.start.getTime()) / 1000); 
					trip.calories = (int)currentCalories;

					// The saved distance is recomputed from the stored points without truncating
					// each step. It can therefore exceed the live label, which truncates each
					// step: steps of 2.9 m add 2 each live but 2.9 each here.
					TripPointTable previousTripPoint = null;
					float distance = 0;
					for (TripPointTable tripPoint : trip.tripPoints) {
						if (previousTripPoint != null) {
							LatLng previousLatLng = new LatLng(previousTripPoint.lat, previousTripPoint.lon); 
							
							// distanceBetween writes the distance in meters into element 0. The
							// larger array leaves room for the bearings it may also fill.
							float distances[] = new float[5];
							Location.distanceBetween(previousLatLng.latitude, previousLatLng.longitude,
								    tripPoint.lat, tripPoint.lon, distances);
							distance = distance + distances[0];
						}
						previousTripPoint = tripPoint;
					}
					
					trip.distanceM = (int)distance;
					
					values = trip.getContentValues();
					// The trip row goes through the content provider. The child rows go directly
					// to the database inside one transaction of their own.
					getActivity().getContentResolver().insert(RoadBuddyContentProvider.CONTENT_URI, values);
					
					SQLiteDatabase sqlDB = new DBHelper(getActivity()).getWritableDatabase();
					// Child inserts commit together, because setTransactionSuccessful is called
					// before endTransaction.
					sqlDB.beginTransaction();

					for (int i=0; i < trip.tripPoints.size(); i++) {
						values = trip.tripPoints.get(i).getContentValues();
						sqlDB.insert("trip_points", null, values);
					}
					
					for (int i=0; i < trip.notePoints.size(); i++) {
						values = trip.notePoints.get(i).getContentValues();
						sqlDB.insert("note_points", null, values);
					}
					
					for (int i=0; i < trip.photoPoints.size(); i++) {
						values = trip.photoPoints.get(i).getContentValues();
						sqlDB.insert("photo_points", null, values);
					}

					sqlDB.setTransactionSuccessful();
					sqlDB.endTransaction();
					sqlDB.close();
					
					dialog.cancel();
					mayDismiss = true;
					
					MainActivity mainActivity = (MainActivity)getActivity();
					mainActivity.onBackPressed();
				}
			});
			dlgAlert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Discarding still ends the server trip if one was created, but writes nothing
					// locally.
					if ((trip != null) && (trip.tripID != 0)) {
						// We started this trip; end it
						WebServicesManager.getInstance().completeTrip(String.valueOf(trip.tripID));
					}
					
					dialog.cancel();
					mayDismiss = true;
					
					MainActivity mainActivity = (MainActivity)getActivity();
					mainActivity.onBackPressed();
				}
			});
			// Cancel only closes the dialog; the workout keeps recording.
			dlgAlert.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			// Not cancelable, so the dialog closes only through one of its three buttons.
			dlgAlert.setCancelable(false);
			dlgAlert.create().show();
    	}
	}

	/**
	 * Linear search by marker equality. It returns null before the workout starts, because the
	 * list is null then, or when no note has this marker.
	 */
	NotePointTable notePointForMarker(Marker marker) {
		NotePointTable notePoint = null;
    	if (trip.notePoints != null) {
        	for (int i=0; i < trip.notePoints.size(); i++) {
        		NotePointTable aNotePoint = trip.notePoints.get(i);
    			if (aNotePoint.marker.equals(marker)) {
    				// This is the note we're looking for
    				notePoint = aNotePoint;
    				break;
    			}
        	}
    	}
    	return notePoint;
    }
    
	/**
	 * Same search over photo points, used to tell photo markers from note markers.
	 */
	PhotoPointTable photoPointForMarker(Marker marker) {
		PhotoPointTable photoPoint = null;
    	if (trip.photoPoints != null) {
        	for (int i=0; i < trip.photoPoints.size(); i++) {
        		PhotoPointTable aPhotoPoint = trip.photoPoints.get(i);
    			if (aPhotoPoint.marker.equals(marker)) {
    				// This is the photoPoint we're looking for
    				photoPoint = aPhotoPoint;
    				break;
    			}
        	}
    	}
    	return photoPoint;
    }
	
	/**
	 * Wraps to the first song when the index falls below 0 or reaches the queue size, and resets
	 * musicPlayingIndex too. With 3 songs, forward from index 2 gives 3 and plays 0; back from 0
	 * gives -1 and plays 0. The existing player is reused, so callers first check that it is
	 * non-null.
	 */
	void playSongAtIndex(int songIndex) {
		if ((songIndex < 0) || (songIndex == musicQueue.size())) {
			songIndex = musicPlayingIndex = 0;
		}
		String audioPath = (String)musicQueue.get(songIndex).get("Data");
		
		// Start playing this song
		try {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.setDataSource(audioPath);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The queue and the power song are filled in on a background thread by MusicQueuePopulateTask.
	 */
	void populateMusicQueue() {
		MusicQueuePopulateTask populateTask = new MusicQueuePopulateTask();
		populateTask.execute();
	}
	 
	/**
	 * On OK, the weight is stored in kilograms in the shared account map, and the whole map is
	 * written to the AccountMap file.
	 */
	void requestUserWeight() {
		SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
		final boolean usesMetricSystem = minorPrefs.getBoolean("MetricMeasurements", true);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.weight_needed));
		
		// Set up the input
		final EditText inputET = new EditText(getActivity()); 
		
		inputET.setTypeface(AppSupport.getInstance().appRegularFont);
		inputET.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
		inputET.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimensionPixelSize(R.dimen.AppInputTextSize));
		
		inputET.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (usesMetricSystem) {
			inputET.setHint(getString(R.string.kg_kilogram));
		} else {
			inputET.setHint(getString(R.string.lbs_pounds));
		}
		builder.setView(inputET);

		// Set up the buttons
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    	// The entered value is always stored in kg. Pounds are converted through an int,
		    	// and the numeric input type accepts digits only. An empty field changes nothing.
		    	if (inputET.getText().length() == 0) {
		    		return;
		    	}
		    	userWeight = Float.valueOf(inputET.getText().toString());
		    	
		    	if (!usesMetricSystem) {
		    		// Convert from lbs to kg
		    		userWeight = AppSupport.getInstance().kilogramsForPounds((int)userWeight);
		    	}

		    	LinkedHashMap userAccountMap = AppSupport.getInstance().accountMap;
			    // Updating both the field and the shared map lets calories start counting from the
			    // next recorded point.
			    userAccountMap.put("WeightKG", userWeight);
				
				try {
					File file = new File(getActivity().getFilesDir(), "AccountMap"); 
				    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
				    oos.writeObject(AppSupport.getInstance().accountMap);
					oos.flush();
		            oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}				
		    }
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		});

		builder.show();
	}
	 
	/**
	 * labelTapped is the 1-based slot. Menu ids 20 to 70 map to specific info types, and id 10 or
	 * any other id gives average pace. The choice replaces that slot in the shared order list, is
	 * saved to the WorkoutInfoOrder file, and updates the headings.
	 */
	void showInfoSelectionDialog(final int labelTapped, View view) {
		PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.getMenuInflater();
		
		Menu menu = popup.getMenu();
		menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.avg_pace));
		menu.add(Menu.NONE, 20, Menu.NONE, getString(R.string.calories));
		menu.add(Menu.NONE, 30, Menu.NONE, getString(R.string.distance));
		menu.add(Menu.NONE, 40, Menu.NONE, getString(R.string.pace));
		menu.add(Menu.NONE, 50, Menu.NONE, getString(R.string.remaining_distance));
		menu.add(Menu.NONE, 60, Menu.NONE, getString(R.string.remaining_time));
		menu.add(Menu.NONE, 70, Menu.NONE, getString(R.string.time));
		popup.show();
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				int itemID = menuItem.getItemId();
				WorkoutInfo selectedWorkoutInfo = WorkoutInfo.WorkoutInfoAveragePace;	// arbitrary default at this time
				 if (itemID == 20) {
					selectedWorkoutInfo = WorkoutInfo.WorkoutInfoCalories; 
				} else if (itemID == 30) {
					selectedWorkoutInfo = WorkoutInfo.WorkoutInfoDistance; 
				} else if (itemID == 40) {
					selectedWorkoutInfo = WorkoutInfo.WorkoutInfoPace; 
				} else if (itemID == 50) {
					selectedWorkoutInfo = WorkoutInfo.WorkoutInfoRemainingDistance; 
				} else if (itemID == 60) {
					selectedWorkoutInfo = WorkoutInfo.WorkoutInfoRemainingTime; 
				} else if (itemID == 70) {
					selectedWorkoutInfo = WorkoutInfo.WorkoutInfoTime; 
				}
				
				// Picking Calories with no known weight asks for one, but the slot switches to
				// Calories either way.
				if ((itemID == 20) && (userWeight == 0)) {
					requestUserWeight();
				}
				
				// Remember this information type
				ArrayList<WorkoutInfo> workoutInfoOrder = AppSupport.getInstance().workoutInfoOrder;
				// Remove then insert keeps the list length and the other slots; tapping label 2
				// replaces index 1.
				workoutInfoOrder.remove(labelTapped-1);
				workoutInfoOrder.add(labelTapped-1, selectedWorkoutInfo);

				// Save this setting for next time
				try {
					File file = new File(getActivity().getFilesDir(), "WorkoutInfoOrder"); 
				    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
				    oos.writeObject(workoutInfoOrder);
					oos.flush();
		            oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Update our labels
				updateInfoHeadingLabels();
				
				if (labelTapped == 1) {
					// The value is blanked and gets its new content on the next timer tick.
					label1InfoTV.setText("");
				} else if (labelTapped == 2) {
					label2InfoTV.setText("");
				} else if (labelTapped == 3) {
					label3InfoTV.setText("");
				}
				
				return true;
			}
		});
	}
	
	/**
	 * Always starts from the first song with a new player, releasing any old one. An empty or
	 * missing queue leaves playback unchanged.
	 */
	void startPlayingMusic() {
		if ((musicQueue == null) || (musicQueue.size() == 0)) {
			return;
		}
		
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
		}
		
		musicPlayingIndex = 0;
		String audioPath = (String)musicQueue.get(0).get("Data");
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(audioPath);
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// A first song that cannot be prepared leaves no player to start.
			mediaPlayer.release();
			mediaPlayer = null;
			return;
		}
		// When a song ends, the index moves forward and playSongAtIndex wraps it to 0 after the
		// last song.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Play the next song in the list
				playSongAtIndex(++musicPlayingIndex);
			}
		});

		mediaPlayer.start();
	}
	
	/**
	 * Index 1 and 2 select headings 2 and 3; every other index, 0 included, sets heading 1.
	 */
	void updateInfoHeadingLabels() {
		TextView activeTV;
		ArrayList<WorkoutInfo> workoutInfoOrder = AppSupport.getInstance().workoutInfoOrder;
		
		for (int i=0; i < workoutInfoOrder.size(); i++) {
			if (i == 1) {
				activeTV = label2TV;
			} else if (i == 2) {
				activeTV = label3TV;
			} else {
				activeTV = label1TV;
			}
			
			WorkoutInfo workoutInfo = workoutInfoOrder.get(i);
			if (workoutInfo == WorkoutInfo.WorkoutInfoAveragePace) {
				activeTV.setText(getString(R.string.avg_pace));
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoCalories) {
				activeTV.setText(getString(R.string.calories));
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoDistance) {
				activeTV.setText(getString(R.string.distance));
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoPace) {
				activeTV.setText(getString(R.string.pace));
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoRemainingDistance) {
				activeTV.setText(getString(R.string.remaining_distance));
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoRemainingTime) {
				activeTV.setText(getString(R.string.remaining_time));
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoTime) {
				activeTV.setText(getString(R.string.time));			
			} 
		}
	}
	
	/**
	 * Fills value labels with the same slot mapping as the headings. It runs from the timer on the
	 * UI thread and once from onCreateView.
	 */
	void updateInfoLabels() {
		// This method is called by a Timer, so we need to make sure that
		// we haven't stopped using this Fragment
		if (stopped == true) {
			return;
		}
		
		TextView activeTV;
		ArrayList<WorkoutInfo> workoutInfoOrder = AppSupport.getInstance().workoutInfoOrder;
		
		for (int i=0; i < workoutInfoOrder.size(); i++) {
			if (i == 1) {
				activeTV = label2InfoTV;
			} else if (i == 2) {
				activeTV = label3InfoTV;
			} else {
				activeTV = label1InfoTV;
			}
			
			WorkoutInfo workoutInfo = workoutInfoOrder.get(i);
			if (workoutInfo == WorkoutInfo.WorkoutInfoAveragePace) {
				if (startDate != null) {
					Date now = new Date();
					// Average pace is km divided by elapsed hours: 1500 m in 6 minutes gives 1.5 /
					// 0.1 = 15.0 kph.
					float elapsedTimeHours = (float)(now.getTime() - startDate.getTime()) / 1000.0f / 60.0f / 60.0f;
					float distanceKMs = (float)currentDistanceM / 1000.0f;
					float averagePaceKPH = distanceKMs / elapsedTimeHours;
					activeTV.setText(String.format("%.1f", averagePaceKPH) + " " + getString(R.string.kph_kilometers_per_hour));
				} else {
					activeTV.setText("");
				}
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoCalories) {
				// The comma flag groups thousands using the default locale.
				activeTV.setText(String.format("%,d", (int)currentCalories));
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoDistance) {
				activeTV.setText(String.format("%.1f", (float)currentDistanceM / 1000.0f) + " " + getString(R.string.km_kilometers));
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoPace) {
				// Our speed isn't updated if we're not moving fast. Set speed to zero
				// if we haven't gotten an update in 5 seconds.
				if (lastSpeedUpdate != null) {
					Date now = new Date();
					// This reset runs only while some slot shows pace. Because currentSpeed is
					// shared, it also pauses calorie counting until a new speed arrives.
					if (now.getTime() - lastSpeedUpdate.getTime() > 5000) {
						currentSpeed = 0;
					}
				}
				// m/s × 3.6 gives km/h, so 3 m/s shows 10.8.
				float speedKPH = ((float)currentSpeed / 1000.0f * 60 * 60);
				activeTV.setText(String.format("%.1f", speedKPH) + " " + getString(R.string.kph_kilometers_per_hour));
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoRemainingDistance) {
				if (trip.workoutGoal == WorkoutGoal.WorkoutGoalDistance) {
					// Goal minus distance covered: 5000 m goal and 1200 m covered show 3.8 km.
					int remainingDistanceM = trip.selectedWorkoutDistanceM - currentDistanceM;
					activeTV.setText(String.format("%.1f", (float)remainingDistanceM / 1000.0f) + " " + getString(R.string.km_kilometers));				
				} else {
					activeTV.setText("");
				}
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoRemainingTime) {
				if (trip.workoutGoal == WorkoutGoal.WorkoutGoalTime) {
					Date now = new Date();
					int durationS = (startDate == null) ? 0 : (int)(now.getTime()-startDate.getTime())/1000;
					// Goal seconds minus elapsed seconds: a 30-minute goal after 754 s leaves 1046
					// s, shown as 17:26.
					durationS = (trip.selectedWorkoutTimeM * 60) - durationS;
					int hours = durationS / 60 / 60;
					int minutes = (durationS / 60) - (hours * 60);
					int seconds = durationS - (hours * 60 * 60) - (minutes * 60); 
					
					if (hours > 0) {
						activeTV.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
					} else {
						activeTV.setText(String.format("%02d:%02d", minutes, seconds));
					}
				} else {
					activeTV.setText("");
				}
			} else if (workoutInfo == WorkoutInfo.WorkoutInfoTime) {
				Date now = new Date();
				// Elapsed whole seconds, 0 before the start. 3725 s splits into 1 h, 2 min and 5 s
				// and shows 01:02:05.
				int durationS = (startDate == null) ? 0 : (int)(now.getTime()-startDate.getTime())/1000;
				int hours = durationS / 60 / 60;
				int minutes = (durationS / 60) - (hours * 60);
				int seconds = durationS - (hours * 60 * 60) - (minutes * 60); 
				
				if (hours > 0) {
					activeTV.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
				} else {
					activeTV.setText(String.format("%02d:%02d", minutes, seconds));
				}
			} 
		}
	}

	// Handles taps on the info labels and the music controls
	@Override
	public void onClick(View view) {
        // Music buttons do nothing until the player exists; the power-song button can still show
        // its prompt.
        switch (view.getId()) { 
	        case R.id.label1InfoTV:
	        	// Show a PopupMenu so they can select what type of info they want shown
	        	showInfoSelectionDialog(1, label1InfoTV);
	        	break;	

	        case R.id.label2InfoTV:
	        	// Show a PopupMenu so they can select what type of info they want shown
	        	showInfoSelectionDialog(2, label2InfoTV);
	        	break;	

	        case R.id.label3InfoTV:
	        	// Show a PopupMenu so they can select what type of info they want shown
	        	showInfoSelectionDialog(3, label3InfoTV);
	        	break;
	        	
	        case R.id.musicBackB:
	        	if (mediaPlayer != null) {
	        		// Going back from index 0 restarts the first song, because -1 wraps to 0.
	        		playSongAtIndex(--musicPlayingIndex);
	        	}
        		break;
	        	
	        case R.id.musicPlayPauseB:
	        	// Pauses or resumes the existing player and swaps the button icon to match.
	        	if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
	            	mediaPlayer.pause();

	        		// Change the play/pause button on the UI
            		musicPlayPauseB.setImageDrawable(getResources().getDrawable(R.drawable.audio_play_icon)); 
	        	} else if ((mediaPlayer != null) && !mediaPlayer.isPlaying()) {
	        		mediaPlayer.start();
	        		
	        		// Change the play/pause button on the UI
            		musicPlayPauseB.setImageDrawable(getResources().getDrawable(R.drawable.audio_pause_icon)); 
	        	}
        		break;
	        	
	        case R.id.musicPowersongB:
		        // Without a power song, the user is asked by broadcast to choose one at the start
		        // of a workout.
		        if (powerSongMap == null) {
		        	// This user doesn't have a powersong; ask them to select one
					Intent intent = new Intent("ShowDialog");					
					intent.putExtra("Message", getString(R.string.select_powersong_at_start));
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		        	
		        } else if (mediaPlayer != null) {
		        	// Play the saved powersong once music plays
		        	musicQueue.add(musicPlayingIndex+1, powerSongMap);
					// The power song is inserted right after the current song and played. Each
					// press adds one more entry to the queue.
					playSongAtIndex(++musicPlayingIndex);
		        }
        		break;
        		
	        case R.id.musicForwardB:
	        	if (mediaPlayer != null) {
	        		playSongAtIndex(++musicPlayingIndex);
	        	}
	        	break;
        } 
	}
	
	// BroadcastReceivers
    private BroadcastReceiver actionBarItem1Tapped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {   
        	// Opens the same options fragment as onOptionsItemSelected, but under the tag
        	// TripOptions.
        	WorkoutOptionsFragment myFragment = WorkoutOptionsFragment.newInstance(trip, map);

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, myFragment, "TripOptions");
			fragmentTransaction.addToBackStack("TripOptions");
			fragmentTransaction.show(myFragment).commit();
        }
    };
    
	private BroadcastReceiver imageCaptured = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The image files are processed in the background first. The photo point is then
			// pinned to the map's current location.
			String thumbnailBitmapPath = intent.getStringExtra("ThumbnailBitmapPath");
			String fullBitmapPath = intent.getStringExtra("FullBitmapPath");
			
			// process and save the thumbnail and full bitmaps
			CameraImageHandlerTask imageHandlerTask = new CameraImageHandlerTask();
			imageHandlerTask.execute(fullBitmapPath, thumbnailBitmapPath);

	        // Without a location fix, or before the workout starts, there is no place for the photo;
	        // the user is asked to wait for it.
	        if ((map.getMyLocation() == null) || (trip.photoPoints == null)) {
	        	Intent broadcastIntent = new Intent("ShowDialog");
	        	broadcastIntent.putExtra("Message", getString(R.string.locating_workout_dialog));
	        	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
	        	((MainActivity)getActivity()).onBackPressed();
	        	return;
	        }

	        // Save the photo point's information
	        PhotoPointTable photoPoint = new PhotoPointTable();

	        photoPoint.lat = map.getMyLocation().getLatitude();
	        photoPoint.lon = map.getMyLocation().getLongitude();
	        photoPoint.time = new Date();
  
        	photoPoint.thumbnailImagePath = thumbnailBitmapPath;
        	photoPoint.fullImagePath = fullBitmapPath;
        	// The point is saved with the trip only if the user confirms. The marker set below
        	// links the point to its info window.
        	trip.photoPoints.add(photoPoint);
        	
		    DateFormat timeDF = DateFormat.getTimeInstance(DateFormat.SHORT);
	        String title = getString(R.string.untitled);
	        
	        // The marker sits at the map's own location fix, titled untitled, with the short
	        // capture time as its snippet.
	        Marker marker = map.addMarker(new MarkerOptions()
	        .position(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()))
	        .title(title)
	        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
	        .snippet(timeDF.format(photoPoint.time)));
	        
	        photoPoint.marker = marker;
	        
			MainActivity mainActivity = (MainActivity)getActivity();
			// Both outcomes of this receiver end by asking the activity to go back.
			mainActivity.onBackPressed();
		}
	};
	
	private BroadcastReceiver musicSelectionChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The old player is stopped but kept. If a new queue loads after the workout has
			// started, startPlayingMusic replaces the player and plays from the first song.
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
			
			if (trip.musicType != MusicType.MusicTypeNone) {
				musicRL.setVisibility(View.VISIBLE);
				MusicQueuePopulateTask populateTask = new MusicQueuePopulateTask();
				populateTask.execute();
				
			} else {
				musicRL.setVisibility(View.GONE);
			}
		}
	};
	
	private BroadcastReceiver webServiceFailed = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {		    	
	        // Only failures of NewTrip or Trip requests clear the wait flag, which lets the next
	        // recorded point be sent.
	        String requestName = intent.getStringExtra("RequestName");
	    	Log.d(LOGTAG, "error broadcast received for: " + requestName);

	        if (requestName.equals("NewTrip") || requestName.equals("Trip")) {
	        	waitingForTripPointReply = false;
	        }
	        
	        // Show the error provided with the broadcast
	        String error = intent.getStringExtra("Error");

			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
			dlgAlert.setTitle(getString(R.string.error));
			dlgAlert.setMessage(error);
			dlgAlert.setPositiveButton(context.getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
					@Override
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
	        // A returned TripID replaces trip.tripID, so later points go to submitTripPoint and
	        // the trip can be completed on save or discard.
	        String requestName = intent.getStringExtra("RequestName");
	    	Log.d(LOGTAG, "broadcast received for: " + requestName);
	        if (requestName.equals("NewTrip") || requestName.equals("Trip")) {
	        	// We connected with our server and now have a tripID we can use
	        	String newTripID = intent.getStringExtra("TripID");
	        	if (newTripID != null) {
					trip.tripID = Integer.valueOf(newTripID);
	        	}
	        	waitingForTripPointReply = false;
	        }
	    }
	};
    
	/**
	 * paths[0] is the full image and paths[1] the thumbnail. An image with a 90, 180 or 270
	 * orientation tag is rotated and written back over the full file, and a 60×60 thumbnail is
	 * then saved from that bitmap.
	 */
	private class CameraImageHandlerTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... paths) {
			String fullBitmapPath = paths[0];
			String thumbnailBitmapPath = paths[1];
			
			Bitmap fullBitmap = BitmapFactory.decodeFile(fullBitmapPath);

			try {
				// Check if we need to orient the image
				// (some devices need this)
				ExifInterface exif = new ExifInterface(fullBitmapPath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				boolean bitmapRotated = false;
				// Only the 90, 180 and 270 values rotate the bitmap. Every other orientation value
				// leaves it as decoded.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						fullBitmap = AppSupport.getInstance().rotateBitmap(fullBitmap, 90);
						bitmapRotated = true;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						fullBitmap = AppSupport.getInstance().rotateBitmap(fullBitmap, 180);
						bitmapRotated = true;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						fullBitmap = AppSupport.getInstance().rotateBitmap(fullBitmap, 270);
						bitmapRotated = true;
						break;
				}

				if (bitmapRotated) {
					// We need to save the rotated image to disk. This image will be used as our full
					// image in the PhotoViewFragment.
					try {
						File fullBitmapFile = new File(fullBitmapPath);
						FileOutputStream outStream = new FileOutputStream(fullBitmapFile);
						// The rotated pixels replace the original file at JPEG quality 100, so the
						// full-photo view shows them upright.
						fullBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
						outStream.flush();
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The thumbnail is cut from the bitmap after any rotation. It is still made if reading
			// the orientation tag fails.
			Bitmap thumbnailBitmap = AppSupport.getInstance().bitmapCroppedToFit(60, 60, fullBitmap);

			// Save the thumbnail
			File thumbnailFile = new File(thumbnailBitmapPath);

			try {
				FileOutputStream outStream = new FileOutputStream(thumbnailFile);
				thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.flush();
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The result is unused; the work is done through files written to the given paths.
			return "";
		}

		@Override
		protected void onPostExecute(String filePath) {
			super.onPostExecute(filePath);
		}
	}
	
	private class MusicQueuePopulateTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * These initializers run when the task is constructed on the calling thread. A PowerSongID
		 * of -1 means no power song is set.
		 */
		SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE); 
		int powerSongID = minorPrefs.getInt("PowerSongID", -1);
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Uri uri = null;
			String projection[] = null;
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = null;
			
			// Album and artist choices filter external audio by id. A playlist reads that
			// playlist's members, and shuffle takes all music sorted by title before shuffling.
			if (trip.musicType == MusicType.MusicTypeAlbum) {
				uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; 
				projection = new String[] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.AudioColumns.DATA
				};
				selection = "album_id= ? AND is_music = 1";
				selectionArgs = new String[] {
					String.valueOf(trip.selectedMusicItemID)
				};
			} else if (trip.musicType == MusicType.MusicTypeArtist) {
				uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				projection = new String[] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.AudioColumns.DATA
				};
				selection = "artist_id= ? AND is_music = 1";
				selectionArgs = new String[] {
					String.valueOf(trip.selectedMusicItemID)
				};
			} else if (trip.musicType == MusicType.MusicTypePlaylist) {
				uri = android.provider.MediaStore.Audio.Playlists.Members.getContentUri("external", trip.selectedMusicItemID);
				projection = new String[] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.AudioColumns.DATA
				};
				selection = "is_music = 1";
			} else if (trip.musicType == MusicType.MusicTypeShuffle) {
				uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				projection = new String[] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.AudioColumns.DATA
				};
				selection = "is_music = 1";
				sortOrder = "title ASC";
			}

		    // Load a cursor to interate through our music selections
		    Cursor musicItemsCursor = getActivity().getContentResolver().query(
		    	uri,
				projection,
				selection, 
				selectionArgs, 
				sortOrder);
			
		    // Each run replaces the queue with a new list built from the cursor rows.
		    musicQueue = new ArrayList<LinkedHashMap>();
		    while (musicItemsCursor.moveToNext()) {
		        int columnIndex = musicItemsCursor.getColumnIndex(MediaStore.Audio.Media._ID);
		    	int songID = musicItemsCursor.getInt(columnIndex);

		    	columnIndex = musicItemsCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
		    	String audioPath = musicItemsCursor.getString(columnIndex);

		    	LinkedHashMap audioMap = new LinkedHashMap();
		    	audioMap.put("Data", audioPath);
		    	
		    	musicQueue.add(audioMap);
		    	
		    	// A matching id sets powerSongMap to a separate map, so pressing the power-song
		    	// button inserts a further copy into the queue.
		    	if (songID == powerSongID) {
		    		// This is this user's power song
		    		powerSongMap = new LinkedHashMap();
		    		powerSongMap.put("Data", audioPath);
		    	}
		    }
		    musicItemsCursor.close();
			
			if ((trip.musicType == MusicType.MusicTypeShuffle) && musicQueue != null) {
				// Shuffle our songs
				long seed = System.nanoTime();
				// The title order from the query is shuffled with a time-based seed, so each
				// workout gets a new order.
				Collections.shuffle(musicQueue, new Random(seed));
			}
			
		    // If the power song is not in the selection, it is looked up by _id among all external
		    // audio.
		    if ((powerSongMap == null) && (powerSongID != -1)) {
		    	// The power song isn't in the queue; look it up directly
			    uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				projection = new String[] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.AudioColumns.DATA
				};
				selection = "_id = ?";
				selectionArgs = new String[] {
					String.valueOf(powerSongID)
				};
				sortOrder = null;

			    // Load a cursor to interate through our music selections
			    musicItemsCursor = getActivity().getContentResolver().query(
			    	uri,
					projection,
					selection, 
					selectionArgs, 
					sortOrder);
				
			    while (musicItemsCursor.moveToNext()) {
			        int columnIndex = musicItemsCursor.getColumnIndex(MediaStore.Audio.Media._ID);
			    	int songID = musicItemsCursor.getInt(columnIndex);

			    	columnIndex = musicItemsCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
			    	String audioPath = musicItemsCursor.getString(columnIndex);
			    	
		    		// This is this user's power song
		    		powerSongMap = new LinkedHashMap();
		    		powerSongMap.put("Data", audioPath);
			    }
			    musicItemsCursor.close();
		    }
		    
			// Always true; onPostExecute starts music only if the workout has already begun.
			return true;
		}
		
		@Override
		protected void onPostExecute (Boolean success) {
			// If the workout has not started, the first accepted location fix calls
			// startPlayingMusic instead.
			if (success && (startDate != null)) {
				// We've already started our trip; go ahead and start playing music
				startPlayingMusic();
			}
			super.onPostExecute(success);
		}
	}
}
