/*
 * Shows the saved trips of one trip type, newest first, and lets the user open a trip, start a new
 * one or delete one. A CursorLoader queries the content provider filtered by tripType, and
 * onLoadFinished builds the TripsCA adapter on the first result and swaps cursors after that. The
 * list's header button pushes a TripFragment, a row tap pushes a SavedTripFragment, and a long
 * press asks for confirmation and then deletes that row through the content resolver. A receiver
 * for the local "ActionBarItem1Tapped" broadcast pushes a LogbookFragment. tripType must be set by
 * newInstance or restored in onCreate before onCreateView and the loader read it.
 */
package com.fenrerel.roadbuddy;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrerel.roadbuddy.DBClasses.RoadBuddyContentProvider;
import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.TripType;

import java.text.DateFormat;
import java.util.Date;

public class SavedTripsFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used only by the debug log in the row click handler.
     */
    private static final String LOGTAG = SavedTripsFragment.class.getSimpleName();
    /**
     * The header is added before the adapter is set in onLoadFinished, so list positions are
     * shifted by one against cursor rows.
     */
    ListView tripsLV;
    /**
     * Stays null until the first load finishes; onLoaderReset assumes it has been created.
     */
    private TripsCA tripsCA;
    private TripType tripType;
    Button newTripB;
    /**
     * Registered in onCreate and unregistered in onDetach, so it only fires while this fragment is
     * attached.
     */
    private BroadcastReceiver actionBarItem1Tapped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // only react if this fragment is the top entry on the back stack
            FragmentManager.BackStackEntry backEntry = getActivity().getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1);
            if (backEntry.getName().equals("SavedTrips")) {

                // create Logbook, display it on top and save on back stack
                LogbookFragment fragment = new LogbookFragment();
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.container, fragment, "Logbook");
                fragmentTransaction.addToBackStack("Logbook");
                fragmentTransaction.show(fragment).commit();
            }
        }
    };

    /**
     * tripType is set here, and kept in saved state. The header color, the row colors and the
     * loader's trip_type filter all read it.
     */
    public static SavedTripsFragment newInstance(TripType theTripType) {
        SavedTripsFragment savedTripsFragment = new SavedTripsFragment();
        savedTripsFragment.tripType = theTripType;

        return savedTripsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is attached by onCreate, so getActivity() is usable as the broadcast
        // manager's context.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionBarItem1Tapped, new IntentFilter("ActionBarItem1Tapped"));

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The trip type comes back from saved state, because newInstance sets only the field.
            tripType = (TripType) savedInstanceState.getSerializable("TripType");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "TripType" key that onCreate reads back.
        outState.putSerializable("TripType", tripType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached to the container here; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.saved_trips_fragment, container, false);

        // consume touches so they don't reach views below
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // find UI items

        tripsLV = (ListView) view.findViewById(R.id.tripsLV);


        // new trip button
        LayoutInflater inflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        newTripB = (Button) inflate.inflate(R.layout.table_header, null, false);
        newTripB.setTypeface(AppSupport.getInstance().appBoldFont);
        // Car headers are dark red and motorcycle headers dark blue; any other trip type keeps the
        // layout's default background.
        if (tripType == TripType.TripTypeCar) {
            newTripB.setBackgroundColor(getResources().getColor(R.color.AppTextColorDarkRed));
        } else if (tripType == TripType.TripTypeMotorcycle) {
            newTripB.setBackgroundColor(getResources().getColor(R.color.AppTextColorDarkBlue));
        }
        newTripB.setText(getString(R.string.start_new_trip));
        // The header takes list position 0, which is why both row handlers below subtract one.
        tripsLV.addHeaderView(newTripB);
        newTripB.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new trip gets this list's trip type, and it is added on top rather than
                // replacing, so this fragment stays underneath.
                TripFragment tripFragment = TripFragment.newInstance(tripType);
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.container, tripFragment, "Trip");
                fragmentTransaction.addToBackStack("Trip");
                fragmentTransaction.show(tripFragment).commit();
            }
        });

        // fill existing saved trips
        fillData();

        // list item click listener
        tripsLV.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                Log.d(LOGTAG, "item click " + String.valueOf(position));

                // Example: tapping list position 3 moves the cursor to row 2, the third trip in
                // end-descending order.
                Cursor tripsCursor = tripsCA.getCursor();
                // reduce position by 1 as header isn't included in cursor
                tripsCursor.moveToPosition(position - 1);

                TripTable trip = new TripTable();
                // Reads the row the cursor was just moved to, so the move above must come first.
                trip.populateWithCursor(tripsCursor);

                SavedTripFragment savedTripFragment = SavedTripFragment.newInstance(trip);
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.container, savedTripFragment, "SavedTrip");
                fragmentTransaction.addToBackStack("SavedTrip");
                fragmentTransaction.show(savedTripFragment).commit();
            }
        });

        tripsLV.setLongClickable(true);
        tripsLV.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The trip's _id is read now, because the cursor may have moved or been swapped by the
                // time Yes is tapped.
                final Cursor tripsCursor = tripsCA.getCursor();
                // reduce position by 1 as header isn't included in cursor
                tripsCursor.moveToPosition(position - 1);
                // Assumes the projection includes the "_id" column.
                final int tripID = tripsCursor.getInt(tripsCursor.getColumnIndex("_id"));

                // create an alert dialog to ask user if he really wants to delete item
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.delete));
                builder.setMessage(getString(R.string.delete_trip));

                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // use the id read at the long press to remove the item from DB
                        Uri rowUri = Uri.parse(RoadBuddyContentProvider.CONTENT_URI + "/" + tripID);
                        getActivity().getContentResolver().delete(rowUri, null, null);
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // show alert dialog
                builder.show();
                // Returning true consumes the long press, so the row's normal click does not also
                // fire.
                return true;
            }
        });

        return view;
    }

    /**
     * Uses loader id 0; if that loader already exists it is reused and its last cursor is
     * delivered again without a new query.
     */
    public void fillData() {
        // initialize the loader
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Throws away loader 0 and queries again, picking up the current tripType.
     */
    public void reFillData() {
        // re-initialize the loader
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onDetach() {
        // The host must be MainActivity, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        // Hides the Logbook item that onResume shows, so it doesn't stay visible after this
        // fragment leaves.
        activity.actionBarItem1.setVisible(false);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionBarItem1Tapped);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and Logbook item are set again on every resume of this fragment.
        getActivity().getActionBar().setTitle(getString(R.string.trips));

        MainActivity activity = (MainActivity) getActivity();
        // set up logbook item
        activity.actionBarItem1.setTitle(getString(R.string.logbook).toUpperCase());
        // set visible
        activity.actionBarItem1.setVisible(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = TripTable.getFullProjection();

        // filter trips based on trip type
        String selection = "trip_type=?";
        // The filter matches the enum's ordinal, so the stored trip_type column must hold
        // ordinals; reordering TripType's constants would change which rows match.
        String[] selectionArgs = new String[]{String.valueOf(tripType.ordinal())};

        // Trips that ended last come first.
        String sortOrder = "end DESC";

        return new CursorLoader(getActivity(),
                RoadBuddyContentProvider.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter and the list's adapter are set only once; later loads just swap in the new
        // cursor.
        if (tripsCA == null) {
            tripsCA = new TripsCA(getActivity(), data, 0);
            tripsLV.setAdapter(tripsCA);
        } else {
            tripsCA.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor, which the loader is about to close.
        tripsCA.swapCursor(null);
    }

    @Override
    public void onClick(View v) {
        // detect the view that was "clicked"
        switch(v.getId()) {
            default:
                break;
        }
    }

    /**
     * Binds each trip row: start date, duration and distance, with colors picked from the
     * fragment's tripType.
     */
    private class TripsCA extends CursorAdapter {
        public TripsCA(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent.
            View rowView = inflater.inflate(R.layout.saved_trips_list_row, null);
            // CursorAdapter's getView also calls bindView after newView.
            bindView(rowView, context, cursor);
            return rowView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // trips row
            // date text view - bottom right
            TextView dateTV = (TextView) view.findViewById(R.id.dateTV);
            dateTV.setTypeface(AppSupport.getInstance().appRegularFont);
            int columnIndex = cursor.getColumnIndex("start");
            // The start column's long value is passed to Date as milliseconds since the epoch.
            Date date = new Date(cursor.getLong(columnIndex));
            // Medium date and short time in the device's default locale.
            DateFormat dateDF = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            dateTV.setText(dateDF.format(date));

            // duration text view - center
            TextView durationTV = (TextView) view.findViewById(R.id.durationTV);
            durationTV.setTypeface(AppSupport.getInstance().appRegularFont);
            if (tripType == TripType.TripTypeCar) {
                durationTV.setTextColor(getResources().getColor(R.color.AppTextColorRed));
            } else if (tripType == TripType.TripTypeMotorcycle) {
                durationTV.setTextColor(getResources().getColor(R.color.AppTextColorBlue));
            }
            columnIndex = cursor.getColumnIndex("duration");
            // Duration is in whole seconds. Example: 3725 gives hours 1, minutes 62 - 60 = 2,
            // seconds 3725 - 3600 - 120 = 5, shown as "01:02:05".
            int durationS = cursor.getInt(columnIndex);
            int durationHours = durationS / 60 / 60;
            int durationMinutes = (durationS / 60) - (durationHours * 60);
            int durationSeconds = durationS - (durationHours * 60 * 60) - (durationMinutes * 60);
            // Example: 725 seconds gives 0 hours, so the text is "12:05" with no hours part.
            if (durationHours > 0) {
                // show hours, minutes and seconds
                durationTV.setText(String.format("%02d:%02d:%02d", durationHours, durationMinutes, durationSeconds));
            } else {
                // show only minutes if hour == 0
                durationTV.setText(String.format("%02d:%02d", durationMinutes, durationSeconds));
            }

            // distance text view - center right
            TextView distanceTV = (TextView) view.findViewById(R.id.distanceTV);
            distanceTV.setTypeface(AppSupport.getInstance().appRegularFont);
            if (tripType == TripType.TripTypeCar) {
                distanceTV.setTextColor(getResources().getColor(R.color.AppTextColorDarkRed));
            } else if (tripType == TripType.TripTypeMotorcycle) {
                distanceTV.setTextColor(getResources().getColor(R.color.AppTextColorDarkBlue));
            }
            columnIndex = cursor.getColumnIndex("distance");
            // Distance is read as an integer number of meters and divided into kilometers.
            float distanceFloat = cursor.getInt(columnIndex);
            distanceFloat = distanceFloat/1000;
            // Example: 12345 becomes 12.345 and is shown as "12.3" plus the km string; zero or
            // negative distance shows "-".
            if (distanceFloat > 0) {
                distanceTV.setText(String.format("%.1f", distanceFloat) + " " + getString(R.string.km_kilometers));
            } else {
                distanceTV.setText("-");
            }
        }
    }
}
