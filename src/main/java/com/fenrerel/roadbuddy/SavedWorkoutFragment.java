/*
 * Shows one finished trip: summary figures worked out from its recorded points, and a map with its
 * route line plus note and photo markers. The trip arrives through newInstance and is kept across
 * recreation in saved instance state. Its note, photo and trip points are loaded from the database
 * each time the view is built. Each marker is stored on the point it belongs to, and the two
 * lookup methods scan those lists when an info window is drawn or tapped. A local broadcast
 * receiver is registered in onCreate and removed in onDetach; in between, it opens a share menu
 * from the activity's action bar item, which onResume shows and onDetach hides.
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
 * Fragment that is also the click listener for the three map-type buttons; view building, marker
 * lookup and sharing all read the same trip field.
 */
public class SavedWorkoutFragment extends Fragment implements View.OnClickListener {


    /**
     * The trip being shown, set by newInstance or restored in onCreate. It must be set before
     * onCreateView, which dereferences it throughout.
     */
    private TripTable trip;

    /**
     * Assigned in onCreateView from the embedded map fragment; onClick and the marker callbacks
     * use it after that.
     */
    private GoogleMap map;

    /**
     * Copied from the trip and read in onCreateView to choose colours and the logo icon.
     */
    private TripType tripType;
    /**
     * Hold resolved colour values from getResources().getColor, not resource IDs. They are set in
     * onCreateView: green shades for bicycle trips, orange for any other type. The light one
     * colours the figures; the dark one colours the date and the selected map-type button.
     */
    private int tripColorID;
    private int tripDarkColorID;

    /**
     * Kept as fields so onClick can recolour all three when one is chosen.
     */
    private Button standardB, satelliteB, hybridB;

    public static SavedWorkoutFragment newInstance(TripTable newTrip) {
        SavedWorkoutFragment fragment = new SavedWorkoutFragment();

        // The trip is kept on the instance and in the saved state, not in the arguments bundle. It
        // must be non-null because its type is read right away.
        fragment.trip = newTrip;
        fragment.tripType = fragment.trip.tripType;

        return fragment;
    }

    // ================================================================================
    // LIFECYCLE
    // ================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registered before super.onCreate; getActivity already returns the activity here because
        // attach comes before create. The matching unregister is in onDetach.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionBarItem1Tapped,
                new IntentFilter("ActionBarItem1Tapped"));

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The trip comes back from saved state, because newInstance sets only the fields.
            trip = (TripTable) savedInstanceState.getSerializable("Trip");
            // tripType must be restored along with the trip because onCreateView branches on it.
            tripType = trip.tripType;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "Trip" key that onCreate reads back, so the trip must be
        // Serializable.
        outState.putSerializable("Trip", trip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only bicycle trips get green. The logo test below checks for car instead, so any non-car
        // type gets the bike icon.
        if (tripType == TripType.TripTypeBicycle) {
            tripColorID = getResources().getColor(R.color.AppTextColorGreen);
            tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkGreen);
        }
        else {
            tripColorID = getResources().getColor(R.color.AppTextColorOrange);
            tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkOrange);
        }

        // load any notes/photos/etc. from the DB
        trip.loadNotePhotoTripPoints(getActivity());

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.saved_workout_fragment, container, false);

        // prevent taps passing through from the main workout fragment all the way down to the map
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;    // return true so we don't pass through the event
            }
        });

        ImageView logoIV = (ImageView) rootView.findViewById(R.id.logoIV);
        if (tripType == TripType.TripTypeCar)
            logoIV.setImageDrawable(getResources().getDrawable(R.drawable.car_icon_plain));
        else
            logoIV.setImageDrawable(getResources().getDrawable(R.drawable.bike_icon_plain));

        TextView dateTV = (TextView) rootView.findViewById(R.id.dateTV);
        dateTV.setTypeface(AppSupport.getInstance().appRegularFont);
        dateTV.setTextColor(tripDarkColorID);

        DateFormat dateDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // trip.start is formatted twice: the date here and the time of day in startInfoTV.
        dateTV.setText(dateDF.format(trip.start));

        TextView startTV = (TextView) rootView.findViewById(R.id.startTV);
        startTV.setTypeface(AppSupport.getInstance().appBoldFont);

        TextView startInfoTV = (TextView) rootView.findViewById(R.id.startInfoTV);
        startInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
        startInfoTV.setTextColor(tripColorID);

        DateFormat timeDF = DateFormat.getTimeInstance(DateFormat.SHORT);
        startInfoTV.setText(timeDF.format(trip.start));

        TextView endTV = (TextView) rootView.findViewById(R.id.endTV);
        endTV.setTypeface(AppSupport.getInstance().appBoldFont);

        TextView endInfoTV = (TextView) rootView.findViewById(R.id.endInfoTV);
        endInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
        endInfoTV.setTextColor(tripColorID);
        endInfoTV.setText(timeDF.format(trip.end));

        TextView durationTV = (TextView) rootView.findViewById(R.id.durationTV);
        durationTV.setTypeface(AppSupport.getInstance().appBoldFont);

        TextView durationInfoTV = (TextView) rootView.findViewById(R.id.durationInfoTV);
        durationInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
        durationInfoTV.setTextColor(tripColorID);

        // Integer division splits seconds into parts, e.g. 3725 s gives 1 h, 62 - 60 = 2 min, 3725
        // - 3600 - 120 = 5 s, shown as "01:02:05". For 125 s the hour is 0, so only "02:05" is
        // shown.
        int elapsedTimeHrs = trip.durationS/60/60;
        int elapsedTimeMins = (trip.durationS/60 - (60 * elapsedTimeHrs));
        int elapsedTimeSecs = (trip.durationS - (3600 * elapsedTimeHrs) - (60 * elapsedTimeMins));
        if (elapsedTimeHrs > 0) {
            durationInfoTV.setText(String.format("%02d:%02d:%02d", elapsedTimeHrs, elapsedTimeMins, elapsedTimeSecs));
        } else {
            durationInfoTV.setText(String.format("%02d:%02d", elapsedTimeMins, elapsedTimeSecs));
        }

        TextView distanceTV = (TextView) rootView.findViewById(R.id.distanceTV);
        distanceTV.setTypeface(AppSupport.getInstance().appBoldFont);

        TextView distanceInfoTV = (TextView) rootView.findViewById(R.id.distanceInfoTV);
        distanceInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
        distanceInfoTV.setTextColor(tripColorID);
        // Metres to kilometres, shown with one decimal, e.g. 12345 m gives "12.3". Zero distance
        // shows "-".
        float distanceKMs = trip.distanceM / 1000.0f;
        if (distanceKMs > 0)
            distanceInfoTV.setText(String.format("%.1f", distanceKMs) + " " + getString(R.string.km_kilometers));
        else distanceInfoTV.setText("-");

        TextView avgSpeedTV = (TextView) rootView.findViewById(R.id.avgSpeedTV);
        avgSpeedTV.setTypeface(AppSupport.getInstance().appBoldFont);

        TextView avgSpeedInfoTV = (TextView) rootView.findViewById(R.id.avgSpeedInfoTV);
        avgSpeedInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
        avgSpeedInfoTV.setTextColor(tripColorID);
        // Duration in hours, floored at 0.1 h so a zero duration cannot divide by zero. For
        // example, 1800 s and 9 km give 0.5 h and 18.0. A 0 s trip of 2 km uses 0.1 h and shows
        // 20.0.
        float elapsedTimeHours = Math.max(((float)trip.durationS/(float)60/(float)60), 0.1f);
        float avgPaceKPH = distanceKMs/elapsedTimeHours;
        avgSpeedInfoTV.setText(String.format("%.01f", avgPaceKPH) + " " + getString(R.string.kph_kilometers_per_hour));

        TextView maxSpeedTV = (TextView) rootView.findViewById(R.id.maxSpeedTV);
        maxSpeedTV.setTypeface(AppSupport.getInstance().appBoldFont);

        TextView maxSpeedInfoTV = (TextView) rootView.findViewById(R.id.maxSpeedInfoTV);
        maxSpeedInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
        maxSpeedInfoTV.setTextColor(tripColorID);
        // Starts at 0, so an empty point list, or points with no positive speed, leave it at 0 and
        // show "-".
        int maxSpeed = 0;
        for(TripPointTable tripPoint : trip.tripPoints) {
            maxSpeed = Math.max(maxSpeed, tripPoint.speed);
        }
        if (maxSpeed > 0) {
            // Multiplying by 3600 and dividing by 1000 turns per-second metres into km/h, e.g. 10
            // gives 36.0. The cast comes first, so the arithmetic is in float.
            float speedKPH = (float)maxSpeed * 60 * 60 / 1000;
            maxSpeedInfoTV.setText(String.format("%.1f", speedKPH) + " " + getString(R.string.kph_kilometers_per_hour));
        } else
            maxSpeedInfoTV.setText("-");

        TextView caloriesTV = (TextView) rootView.findViewById(R.id.caloriesTV);
        caloriesTV.setTypeface(AppSupport.getInstance().appBoldFont);

        TextView caloriesInfoTV = (TextView) rootView.findViewById(R.id.caloriesInfoTV);
        caloriesInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
        caloriesInfoTV.setTextColor(tripColorID);
        // %,d adds the locale's grouping separators, e.g. 1234 becomes "1,234" in an English
        // locale.
        caloriesInfoTV.setText(String.format("%,d", trip.calories));

        TextView elevationTV = (TextView) rootView.findViewById(R.id.elevationTV);
        elevationTV.setTypeface(AppSupport.getInstance().appBoldFont);

        TextView elevationInfoTV = (TextView) rootView.findViewById(R.id.elevationInfoTV);
        elevationInfoTV.setTypeface(AppSupport.getInstance().appRegularFont);
        elevationInfoTV.setTextColor(tripColorID);

        // The elevation shown is the spread between the lowest and highest altitude over all
        // points. For example, altitudes 120, 95 and 140 give 140 - 95 = 45.
        int lowestAltitude = trip.tripPoints.isEmpty() ? 0 : trip.tripPoints.get(0).altitude;
        int highestAltitude = lowestAltitude;
        for (int i = 0; i < trip.tripPoints.size(); i++) {
            TripPointTable tripPoint = trip.tripPoints.get(i);
            lowestAltitude = Math.min(lowestAltitude, tripPoint.altitude);
            highestAltitude = Math.max(highestAltitude, tripPoint.altitude);
        }
        // Both bounds start at the first point's altitude; no points give 0, which shows "-".
        int cumElevationGain = highestAltitude - lowestAltitude;
        if (cumElevationGain > 0)
            elevationInfoTV.setText(String.format("%,d", cumElevationGain) + getString(R.string.m_meters));
        else elevationInfoTV.setText("-");

        TextView routeTV = (TextView) rootView.findViewById(R.id.routeTV);
        routeTV.setTypeface(AppSupport.getInstance().appBoldFont);

        UsableMapFragment usableMapFragment = (UsableMapFragment)
                getFragmentManager().findFragmentById(R.id.savedWorkoutMF);
        // The map fragment is looked up by R.id.savedWorkoutMF in this fragment manager. onDetach
        // removes the same fragment again.
        map = usableMapFragment.getMap();

        final ScrollView scrollV = (ScrollView) rootView.findViewById(R.id.scrollV);

        // let the map handle touches instead of the scroll view
        usableMapFragment.setListener(new UsableMapFragment.OnTouchListener() {

            @Override
            public void onTouch() {
                // Stops the scroll view and its parents from intercepting the current gesture, so
                // drags pan the map instead of scrolling the page.
                scrollV.requestDisallowInterceptTouchEvent(true);
            }
        });

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and asks getInfoContents for the
                // inside. If that also returns null, the default title and snippet window is used,
                // which is what note markers get.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                // only interested in displaying for photo markers now
                NotePointTable notePoint = notePointForMarker(marker);
                PhotoPointTable photoPoint = photoPointForMarker(marker);
                View infoWindowV = null;

                // The note lookup takes precedence, so a marker is treated as a photo only when no
                // note point owns it.
                if (notePoint == null && photoPoint != null) {

                    // get the info window for the photo marker
                    infoWindowV = LayoutInflater.from(getActivity()).inflate(R.layout.photo_marker, null);

                    TextView infoTV = (TextView) infoWindowV.findViewById(R.id.infoTV);
                    infoTV.setText(marker.getTitle() + "\n" + marker.getSnippet());

                    ImageView photoIV = (ImageView) infoWindowV.findViewById(R.id.photoIV);
                    // The thumbnail is decoded from its file each time the window is drawn.
                    Bitmap thumbnailBitmap = BitmapFactory.decodeFile(photoPoint.thumbnailImagePath);
                    photoIV.setImageBitmap(thumbnailBitmap);
                }

                return infoWindowV;
            }
        });
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                // edit the note, or open the photo
                NotePointTable notePoint = notePointForMarker(marker);
                PhotoPointTable photoPoint = photoPointForMarker(marker);

                // Note markers open an edit dialog; photo markers open the photo viewer.
                if (notePoint != null) {

                    AlertDialog.Builder noteDialog = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View view = inflater.inflate(R.layout.multiline_text_input_dialog, null);
                    final EditText noteET = (EditText) view.findViewById(R.id.textET);
                    noteET.setText(notePoint.note);
                    noteDialog.setView(view);
                    noteDialog.setTitle(getString(R.string.edit_note));

                    // Save sits in the negative-button slot. Its handler writes the text to three
                    // places: the point, the marker title, so the next info window shows it, and
                    // then the database row.
                    noteDialog.setNegativeButton(getString(R.string.save),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String newNoteText = noteET.getText().toString();

                                    if (newNoteText != null) {

                                        // first update the NotePointTable
                                        notePoint.note = newNoteText;
                                        marker.setTitle(newNoteText);

                                        // then update the note in the DB
                                        ArrayList<String> columnUpdateNames = new ArrayList<String>();
                                        // Column names and values are matched by position, so both
                                        // lists must stay the same length and order.
                                        columnUpdateNames.add("note");
                                        ArrayList<String> columnUpdateValues = new ArrayList<String>();
                                        columnUpdateValues.add(newNoteText);

                                        notePoint.updateDB(columnUpdateNames, columnUpdateValues, getActivity());
                                    }

                                    // Closes the dialog after the edit has been written.
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = noteDialog.create();
                    alert.show();
                } else if (photoPoint != null) {

                    // Added on top of R.id.container and put on the back stack, so Back removes it
                    // and returns to this screen.
                    PhotoViewFragment photoViewFragment = PhotoViewFragment.newInstance(photoPoint, true);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.container, photoViewFragment, "PhotoView");
                    fragmentTransaction.addToBackStack("PhotoView");
                    fragmentTransaction.show(photoViewFragment).commit();
                }
            }
        });

        // Each marker is stored on its point, and the lookup methods compare against these stored
        // markers. A null note becomes an empty title.
        for (int i = 0; i < trip.notePoints.size(); i++) {
            NotePointTable notePoint = trip.notePoints.get(i);

            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(notePoint.lat, notePoint.lon))
                    .title(notePoint.note == null ? "" : notePoint.note)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA)));

            notePoint.marker = marker;
        }

        DateFormat timeDF2 = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Photo markers are red, with the photo's time as the snippet, which getInfoContents shows
        // under the caption.
        for(int i = 0; i < trip.photoPoints.size(); i++) {
            PhotoPointTable photoPoint = trip.photoPoints.get(i);

            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(photoPoint.lat, photoPoint.lon))
                    .title(photoPoint.caption == null ? "" : photoPoint.caption)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                    .snippet(timeDF2.format(photoPoint.time)));

            photoPoint.marker = marker;
        }

        // did we go anywhere interesting?
        if (trip.tripPoints.size() == 0) {

            // With no recorded points there is no route or start point to centre on, so the
            // my-location layer is turned on instead.
            map.setMyLocationEnabled(true);

        } else {

            // Route vertices are taken in the order the points were recorded.
            ArrayList<LatLng> mapRouteLinePoints = new ArrayList<LatLng>();

            for(int i = 0; i < trip.tripPoints.size(); i++) {

                TripPointTable tripPoint = trip.tripPoints.get(i);
                mapRouteLinePoints.add(new LatLng(tripPoint.lat, tripPoint.lon));
            }

            // Now do the route line between TripPoint Latitude/Longitude coordinates
            PolylineOptions polyLineOptions = new PolylineOptions();
            polyLineOptions.width(10);
            // The 0x99 alpha byte makes the red line partly transparent over the map.
            polyLineOptions.color(Color.parseColor("#99FF0000"));
            polyLineOptions.geodesic(true);

            // The polyline is added empty and then given its points with setPoints.
            Polyline routeLine = map.addPolyline(polyLineOptions);
            routeLine.setPoints(mapRouteLinePoints);

            // set the GoogleMap view based on the start Latitude/Longitude
            TripPointTable firstTripPoint = trip.tripPoints.get(0);
            // moveCamera jumps straight to the first point. The following animation only changes
            // the zoom to 16 and keeps that centre.
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(firstTripPoint.lat, firstTripPoint.lon)));
            map.animateCamera(CameraUpdateFactory.zoomTo(16));
        }

        // map type selection buttons
        standardB = (Button) rootView.findViewById(R.id.standardB);
        standardB.setTypeface(AppSupport.getInstance().appRegularFont);
        standardB.setTextColor(tripDarkColorID);
        standardB.setOnClickListener(this);
        satelliteB = (Button) rootView.findViewById(R.id.satelliteB);
        satelliteB.setTypeface(AppSupport.getInstance().appRegularFont);
        satelliteB.setOnClickListener(this);
        hybridB = (Button) rootView.findViewById(R.id.hybridB);
        hybridB.setTypeface(AppSupport.getInstance().appRegularFont);
        hybridB.setOnClickListener(this);

        return rootView;
    }

    // ================================================================================
    // RESUME
    // ================================================================================

    @Override
    public void onResume() {

        // The title and share item are set again on every resume. onDetach hides the item again.
        super.onResume();

        // update the title
        getActivity().getActionBar().setTitle(getString(R.string.workout_info));

        MainActivity activity = (MainActivity) getActivity();
        // The share label is upper-cased for the action bar item.
        activity.actionBarItem1.setTitle(getString(R.string.share).toUpperCase());
        activity.actionBarItem1.setVisible(true);
    }

    @Override
    public void onDetach() {

        // cause the sharing button item to go invisible
        MainActivity activity = (MainActivity) getActivity();
        // This runs before super.onDetach, so getActivity still returns the activity for hiding
        // the item and unregistering the receiver.
        activity.actionBarItem1.setVisible(false);

        // unregister the listeners
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionBarItem1Tapped);

        try {
            // Removes this screen's map fragment, savedWorkoutMF, if present. A commit after the
            // activity has saved its state throws IllegalStateException, which is caught and
            // logged so detach still finishes.
            UsableMapFragment f = (UsableMapFragment) getFragmentManager().findFragmentById(R.id.savedWorkoutMF);
            if (f != null)
                getFragmentManager().beginTransaction().remove(f).commit();

        } catch (IllegalStateException e) {

            e.printStackTrace();
        }

        // Called last so the activity is still reachable in the steps above.
        super.onDetach();
    }

    /**
     * Linear scan that returns the first note point whose stored marker equals the given one.
     * Returns null when none matches or when the list is null.
     */
    NotePointTable notePointForMarker(Marker marker) {

        NotePointTable notePoint = null;
        if (trip.notePoints != null) {
            for (int i = 0; i < trip.notePoints.size(); i++) {
                NotePointTable n = trip.notePoints.get(i);
                if (n.marker.equals(marker)) {
                    notePoint = n;
                    break;
                }
            }
        }

        return notePoint;
    }

    /**
     * Same scan as notePointForMarker, over the photo points.
     */
    PhotoPointTable photoPointForMarker(Marker marker) {

        PhotoPointTable photoPoint = null;
        if (trip.photoPoints != null) {
            for (int i = 0; i < trip.photoPoints.size(); i++) {
                PhotoPointTable p = trip.photoPoints.get(i);
                if (p.marker.equals(marker)) {
                    photoPoint = p;
                    break;
                }
            }
        }

        return photoPoint;
    }

    /**
     * Fires on each "ActionBarItem1Tapped" local broadcast while the fragment is registered. It
     * builds a fresh popup of share targets each time.
     */
    private BroadcastReceiver actionBarItem1Tapped = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            MainActivity activity = (MainActivity) getActivity();

            // anchor the share menu to the action bar view
            PopupMenu popup = new PopupMenu(getActivity(), activity.actionBarView);

            popup.getMenuInflater();
            Menu menu = popup.getMenu();
            // Item IDs 10, 20, 30 and 40 are mapped back to share types in the click listener
            // below.
            menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.email));
            menu.add(Menu.NONE, 20, Menu.NONE, "Facebook");
            menu.add(Menu.NONE, 30, Menu.NONE, getString(R.string.sms));
            menu.add(Menu.NONE, 40, Menu.NONE, "Twitter");

            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {

                    // Email is the default, so ID 10 and any unmatched ID share by email.
                    ShareType shareType = ShareType.ShareTypeEmail;
                    if (item.getItemId() == 20)
                        shareType = ShareType.ShareTypeFacebook;
                    else if (item.getItemId() == 30)
                        shareType = ShareType.ShareTypeSMS;
                    else if (item.getItemId() == 40)
                        shareType = ShareType.ShareTypeTwitter;
                    // The whole trip is passed to the activity along with the chosen share type.
                    activity.shareTrip(trip, shareType);

                    // Returning true marks the click as handled once the popup is dismissed.
                    popup.dismiss();
                    return true;
                }
            });
        }
    };

    @Override
    public void onClick(View view) {

        // The chosen button gets the trip's dark colour and the other two get the shared darker
        // colour, so after a tap exactly one button looks selected.
        switch (view.getId()) {
            case R.id.satelliteB: {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                satelliteB.setTextColor(tripDarkColorID);
                standardB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                hybridB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                break;
            }
            case R.id.standardB: {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                standardB.setTextColor(tripDarkColorID);
                hybridB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                satelliteB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                break;
            }
            case R.id.hybridB: {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                hybridB.setTextColor(tripDarkColorID);
                standardB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                satelliteB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                break;
            }
        }
    }

}
