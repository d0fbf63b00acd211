/*
 * Shows the saved trips of one trip type as a list, newest end time first, under a header that
 * totals the last 30 or 7 days and auto-scrolls through four summary panels. The list comes from a
 * CursorLoader on the content provider. The summary is recomputed by a direct query on the trips
 * table each time the period changes or the adapter's content observer fires. Tapping a row opens
 * that trip in a new fragment on the back stack, and long-tapping asks to delete it through the
 * content resolver. tripType must be set, by newInstance or by saved state, before the view is
 * built, because the colors, both queries and the new-workout screen all read it.
 */
package com.fenrerel.roadbuddy;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrerel.roadbuddy.DBClasses.DBHelper;
import com.fenrerel.roadbuddy.DBClasses.RoadBuddyContentProvider;
import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.TripType;

import java.text.DateFormat;
import java.util.Date;

/**
 * Acts as its own click listener for the week and month buttons and as the loader callbacks that
 * feed the trip list.
 */
public class SavedWorkoutsFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String LOGTAG = SavedWorkoutsFragment.class.getSimpleName();
	
	ListView workoutsLV;
	HorizontalScrollView summaryHSV;
	Button weekB, monthB;
	
	/**
	 * True selects the 30-day window and false the 7-day one; onCreateView starts it at true and
	 * onClick flips it.
	 */
	private boolean showingMonthSummary;
	/**
	 * Runs an endless back-and-forth scroll of the summary panels; it is cancelled on touch, on
	 * detach and before each restart, so only one runs at a time.
	 */
	ObjectAnimator summaryAnimator;

	/**
	 * Created on the first finished load and reused afterwards, so later loads change only its
	 * cursor, through swapCursor.
	 */
	private TripsCA tripsCA;
	
	private TripType tripType;
	/**
	 * These hold resolved color values from getColor, not resource IDs, and are passed straight to
	 * setTextColor and setBackgroundColor.
	 */
	private int tripColorID, tripDarkColorID;
	
	
	/**
	 * The type is kept in a plain field, not in fragment arguments; onSaveInstanceState stores it
	 * under "TripType" so onCreate can restore it.
	 */
	public static SavedWorkoutsFragment newInstance(TripType theTripType)
	{
		SavedWorkoutsFragment f = new SavedWorkoutsFragment();
		f.tripType = theTripType;

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			// The trip type comes back from saved state, because newInstance sets only the field.
			tripType = (TripType) savedInstanceState.getSerializable("TripType");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("TripType", tripType);
	}

    /**
     * Colors are chosen first because the header texts and the new-workout button below read them;
     * any type other than bicycle gets the orange pair.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	// set colors per trip type
    	if (tripType == TripType.TripTypeBicycle)
    	{
    		tripColorID = getResources().getColor(R.color.AppTextColorGreen);
    		tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkGreen);
    	}
    	else
    	{
    		tripColorID = getResources().getColor(R.color.AppTextColorOrange);
    		tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkOrange);
    	}

        // fragment view
		View view = inflater.inflate(R.layout.saved_trips_fragment, container, false);

		// a convenient way of allowing to prevent events from reaching other parts after consuming it
		view.setOnTouchListener(new View.OnTouchListener()
		{
			// Returning true consumes every touch that reaches the fragment's root, so it does not
			// fall through to views stacked beneath it in the container.
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

        // trips list
		workoutsLV = (ListView) view.findViewById(R.id.tripsLV);
	        
		// header of the trips list
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because it is attached later by addHeaderView, which makes it
		// list position 0.
		View headerV = layoutInflater.inflate(R.layout.saved_workouts_table_header, null, false);

		// horizontal scroll view with summary 
		summaryHSV = (HorizontalScrollView) headerV.findViewById(R.id.workoutsSummaryHSV);
		summaryHSV.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A touch stops the auto-scroll so the user can swipe freely; returning false
				// leaves the touch to the scroll view's own handling.
				if (summaryAnimator != null)
				{
					summaryAnimator.cancel();
				}

				return false;
			}
		});
		
		RelativeLayout section1RL = (RelativeLayout) summaryHSV.findViewById(R.id.section1RL);        
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) section1RL.getLayoutParams();
		// Each of the four panels is set to one screen width, so the scroll view shows one panel
		// at a time; the animator's end point of three widths relies on this.
		params1.width = AppSupport.getInstance().screenWidth;        
		section1RL.requestLayout();        
		TextView heading1TV = (TextView) summaryHSV.findViewById(R.id.heading1TV);
		heading1TV.setTypeface(AppSupport.getInstance().appBoldFont);        
		TextView headingInfo1TV = (TextView) summaryHSV.findViewById(R.id.headingInfo1TV);
		headingInfo1TV.setTypeface(AppSupport.getInstance().appRegularFont);
		headingInfo1TV.setTextColor(tripDarkColorID);
		
		RelativeLayout section2RL = (RelativeLayout) summaryHSV.findViewById(R.id.section2RL);        
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) section2RL.getLayoutParams();
		params2.width = AppSupport.getInstance().screenWidth;        
		section2RL.requestLayout();        
		TextView heading2TV = (TextView) summaryHSV.findViewById(R.id.heading2TV);
		heading2TV.setTypeface(AppSupport.getInstance().appBoldFont);        
		TextView headingInfo2TV = (TextView) summaryHSV.findViewById(R.id.headingInfo2TV);
		headingInfo2TV.setTypeface(AppSupport.getInstance().appRegularFont);
		headingInfo2TV.setTextColor(tripDarkColorID);
		
		RelativeLayout section3RL = (RelativeLayout) summaryHSV.findViewById(R.id.section3RL);        
		LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) section3RL.getLayoutParams();
		params3.width = AppSupport.getInstance().screenWidth;        
		section3RL.requestLayout();        
		TextView heading3TV = (TextView) summaryHSV.findViewById(R.id.heading3TV);
		heading3TV.setTypeface(AppSupport.getInstance().appBoldFont);        
		TextView headingInfo3TV = (TextView) summaryHSV.findViewById(R.id.headingInfo3TV);
		headingInfo3TV.setTypeface(AppSupport.getInstance().appRegularFont);
		headingInfo3TV.setTextColor(tripDarkColorID);
		
		RelativeLayout section4RL = (RelativeLayout) summaryHSV.findViewById(R.id.section4RL);        
		LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) section4RL.getLayoutParams();
		params4.width = AppSupport.getInstance().screenWidth;        
		section4RL.requestLayout();        
		TextView heading4TV = (TextView) summaryHSV.findViewById(R.id.heading4TV);
		heading4TV.setTypeface(AppSupport.getInstance().appBoldFont);        
		TextView headingInfo4TV = (TextView) summaryHSV.findViewById(R.id.headingInfo4TV);
		headingInfo4TV.setTypeface(AppSupport.getInstance().appRegularFont);
		headingInfo4TV.setTextColor(tripDarkColorID);
		
		LinearLayout headerLL= (LinearLayout) headerV.findViewById(R.id.headerLL);
		headerLL.requestLayout();

		// allow periods of week/month for summary
		showingMonthSummary = true;
		// Must run after summaryHSV is found above, since it looks up the four info views inside
		// it and writes into them.
		updateWorkoutSummary();
		
		// button for creating a new workout
		Button newWorkoutB = (Button) headerV.findViewById(R.id.newWorkoutB);
		newWorkoutB.setTypeface(AppSupport.getInstance().appBoldFont);
		newWorkoutB.setBackgroundColor(tripDarkColorID);
		
		// buttons for switching periods
		weekB = (Button) headerV.findViewById(R.id.weekB);
		weekB.setTypeface(AppSupport.getInstance().appRegularFont);
		weekB.setOnClickListener(this);
		
		monthB = (Button) headerV.findViewById(R.id.monthB);
		monthB.setTypeface(AppSupport.getInstance().appRegularFont);
		monthB.setOnClickListener(this);
	        
		// add list header to trips list
		workoutsLV.addHeaderView(headerV);
		
		// new workout button listener 
		newWorkoutB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// show new workout fragment
				NewWorkoutFragment newWorkoutFragment = NewWorkoutFragment.newInstance(tripType);
				Activity act = getActivity();
				
				FragmentManager fm = act.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// add rather than replace keeps this fragment under the new one, and back returns
				// to it through the "NewWorkout" back-stack entry.
				ft.add(R.id.container, newWorkoutFragment, "NewWorkout");			
				ft.addToBackStack("NewWorkout");

				ft.show(newWorkoutFragment).commit();
			}
		});
	        
		// fill currently saved trips
		fillData();

		// register workout tap listener
		workoutsLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View l, int position, long id)
			{
				// the header row holds no trip
				if (position < 1)
					return;

				// The header holds list position 0, so list position n maps to cursor row n-1; for
				// example, tapping position 3 reads cursor row 2.
				Cursor cursor =  tripsCA.getCursor();

				// minus headers
				cursor.moveToPosition(position-1);

				// create trip bean
				TripTable trip = new TripTable();

				// fill with tapped trip data
				trip.populateWithCursor(cursor);

				// show saved workout fragment
				SavedWorkoutFragment savedWorkoutFragment = SavedWorkoutFragment.newInstance(trip);
				Activity act = getActivity();

				FragmentManager fm = act.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				ft.add(R.id.container, savedWorkoutFragment, "SavedWorkout");
				ft.addToBackStack("SavedWorkout");

				ft.show(savedWorkoutFragment).commit();
			}
		});
		
		// register workout long-tap listener
		workoutsLV.setLongClickable(true);

		workoutsLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View l, int position, long id)
			{
				// the header row holds no trip
				if (position < 1)
					return false;

				// Declared final so the Yes callback below can read the _id of the row positioned
				// here.
				final Cursor cursor = tripsCA.getCursor();

				// minus headers
				cursor.moveToPosition(position-1);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.delete));
				builder.setMessage(getString(R.string.delete_workout));

				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// get trip ID
						int tripIDIndex = cursor.getColumnIndex("_id");
						int tripID = cursor.getInt(tripIDIndex);

						// for the selected trip, URI can be built directly 
						Uri tripUri = Uri.parse(RoadBuddyContentProvider.CONTENT_URI + "/" + tripID);

						// The delete goes through the content resolver, the same path the list's
						// loader queries.
						getActivity().getContentResolver().delete(tripUri, null, null);
					}
				   });
				
				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// cancel
						dialog.cancel();
					}
				});
				
				builder.show();
				
				// Returning true marks the long press as consumed, so no ordinary item click
				// follows it.
				return true;
			}
		});

		return view;
	}

	private void fillData()
    {
        // Loader id 0 is the only loader here; if it already exists, initLoader reuses it and
        // delivers its last cursor instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        getActivity().getActionBar().setTitle(getString(R.string.workouts));
    }
	
    @Override
    public void onDetach()
    {
	    // Cancelling here stops the endless animator once the fragment leaves its activity.
	    if (summaryAnimator != null)
		{
			summaryAnimator.cancel();
		}

		super.onDetach();
    }
	
	void updateWorkoutSummary()
	{
		TextView headingInfo1TV = (TextView) summaryHSV.findViewById(R.id.headingInfo1TV);
		TextView headingInfo2TV = (TextView) summaryHSV.findViewById(R.id.headingInfo2TV);
		TextView headingInfo3TV = (TextView) summaryHSV.findViewById(R.id.headingInfo3TV);
		TextView headingInfo4TV = (TextView) summaryHSV.findViewById(R.id.headingInfo4TV);
		
		int workouts = 0;
		int distanceMeters = 0;
        int durationSeconds = 0;
        int calories = 0;

		// start of the summary period (last 30 or 7 days)
        long fromDate;
        
        // The 30L makes the product a long: 30 days is 2,592,000,000 ms, past the int maximum,
        // while 7 days is 604,800,000 ms, which still fits in an int.
        if (showingMonthSummary)
        	fromDate = (new Date()).getTime() - (30L * 24 * 3600 * 1000);
        else
        	fromDate = (new Date()).getTime() - (7 * 24 * 3600 * 1000);
        
		// get database
		DBHelper mDbHelper = new DBHelper(getActivity());
		// A fresh helper is opened for each summary and closed at the end; this query bypasses the
		// content provider that the list uses.
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// Matches trips of this type whose start time, in epoch milliseconds, is later than
		// fromDate.
		String selection = "trip_type" + "= ?" + " AND " + "start" + "> ?";
		String[] selectionArgs = {String.valueOf((tripType.ordinal())), String.valueOf(fromDate)};
        
        Cursor cursor = db.query("trips", null, selection, selectionArgs, null, null, null); 

        // The row count alone is the workout count; the loop below only sums the distance,
        // duration and calorie columns.
        workouts = cursor.getCount();
        
        while (cursor.moveToNext())
        {

			// distance
			int colIndex = cursor.getColumnIndex("distance");
			distanceMeters += cursor.getInt(colIndex);
			
			// duration
			colIndex = cursor.getColumnIndex("duration");
			durationSeconds += cursor.getInt(colIndex);

			// calories
			colIndex = cursor.getColumnIndex("calories");
			calories += cursor.getInt(colIndex);
        }

        // update info
        
        // workouts
        headingInfo1TV.setText(String.valueOf(workouts));
        
        // distance
        headingInfo2TV.setText(String.format("%01.1f", ((float) distanceMeters / 1000)) + " " + getString(R.string.km_kilometers));
        
        // duration
        int hours = (durationSeconds / 60 / 60);
        // For example, 3725 s gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3600 - 120 =
        // 5, shown as 01:02:05; under an hour only mm:ss is shown.
        int minutes = (durationSeconds / 60 - hours * 60);
        int seconds = durationSeconds - hours * 60 * 60 - minutes * 60;
        
        if (hours > 0)
        	headingInfo3TV.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        else        	
        	headingInfo3TV.setText(String.format("%02d:%02d", minutes, seconds));
        
        // calories
        headingInfo4TV.setText(String.format("%,d", calories));
        
        // close and cleanup
        cursor.close();
        mDbHelper.close();
	    
        // animate summary
		if (summaryAnimator != null)
		{
			summaryAnimator.cancel();
		}
		
		// Resets to the first panel, since ofInt with a single value animates from the current
		// scrollX.
		summaryHSV.scrollTo(0, 0);
		
		// Scrolls out to three screen widths, the left edge of the fourth panel, and REVERSE
		// brings it back; each leg takes 12 seconds and it repeats until cancelled.
		summaryAnimator =
        ObjectAnimator.ofInt(
            summaryHSV,
            "scrollX",
            3 * AppSupport.getInstance().screenWidth);
		
		summaryAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		summaryAnimator.setRepeatMode(ObjectAnimator.REVERSE);		
		summaryAnimator.setDuration(12 * 1000);        
		summaryAnimator.start();
	}

    // creates a new loader after the initLoader() call
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Loads every column of the trips of this type, newest end time first, from the content
        // provider.
        String[] projection = TripTable.getFullProjection();
        
        String selection = "trip_type" + "=?";
        
        String[] selectionArgs ={ String.valueOf(tripType.ordinal()) };
        
        String sortOrder = "end" +" DESC";    
        
        return new CursorLoader(
                                    getActivity(),
                                    RoadBuddyContentProvider.CONTENT_URI,
                                    projection, 
                                    selection, 
                                    selectionArgs, 
                                    sortOrder);
    }

    /*
     * Moves the query results into the adapter, causing
     * the ListView displaying this data to refresh.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
		// The adapter is created on the first load; later loads only swap the cursor, which stays
		// owned by the loader. Its content observer has onContentChanged refresh the summary.
		if (tripsCA == null)
		{
			tripsCA = new TripsCA(getActivity(), data, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			workoutsLV.setAdapter(tripsCA);
		}
		else          
			tripsCA.swapCursor(data);
    }

    // called when the last cursor provided to onLoadFinished()
    // is about to be closed.
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // clears out the adapter's reference to the Cursor.
        // this prevents memory leaks.
        tripsCA.swapCursor(null);
    }
    
    @Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Each case acts only when the period really changes, so tapping the active button
			// does not requery or restart the animation; the active button gets the darkest text
			// color.
			case R.id.weekB:

				if (showingMonthSummary)
				{
					showingMonthSummary = false;
					monthB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
					weekB.setTextColor(getResources().getColor(R.color.AppTextColorDarkest));
					updateWorkoutSummary();
				}

				break;

			case R.id.monthB:

				if (!showingMonthSummary)
				{				
					showingMonthSummary = true;
					monthB.setTextColor(getResources().getColor(R.color.AppTextColorDarkest));
					weekB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
					updateWorkoutSummary();
				}
			default:
				break;
		}
	}
    
	
	// cursor adapter class
	private class TripsCA extends CursorAdapter
	{
		
		public TripsCA(Context context, Cursor c, int flags)
		{
			super(context, c, flags);
		}
		
		/**
		 * Runs when the cursor's content observer fires; the summary is recomputed with its own
		 * database query before the default handling.
		 */
		@Override
		protected void onContentChanged()
		{
			// update summary
		    updateWorkoutSummary();

			super.onContentChanged();
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent, the layout params declared on the row's root in XML are not
			// applied.
			View view = inflater.inflate(R.layout.saved_trips_list_row, null);
			bindView(view, context, cursor);
			
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			TextView dateTV = (TextView) view.findViewById(R.id.dateTV);
			dateTV.setTypeface(AppSupport.getInstance().appRegularFont);
			int colIndex = cursor.getColumnIndex("start");
			// start holds epoch milliseconds, shown as a medium date with a short time in the
			// default locale.
			Date startDate = new Date(Long.valueOf(cursor.getLong(colIndex))); 
			DateFormat dateDF = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			dateTV.setText(dateDF.format(startDate));

			TextView durationTV = (TextView) view.findViewById(R.id.durationTV);
			durationTV.setTypeface(AppSupport.getInstance().appRegularFont);
			durationTV.setTextColor(tripColorID);
			colIndex = cursor.getColumnIndex("duration");
			// Uses the same split as the summary; for example, 125 s gives hours 0, minutes 2 and
			// seconds 5, shown as 02:05.
			int durationSeconds = Integer.valueOf(cursor.getInt(colIndex));
			int hours = (durationSeconds / 60 / 60);
			int minutes = (durationSeconds / 60 - hours * 60);
			int seconds = durationSeconds - hours * 60 * 60 - minutes * 60;

			if (hours > 0)
				durationTV.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
			else        	
				durationTV.setText(String.format("%02d:%02d", minutes, seconds));

			TextView distanceTV = (TextView) view.findViewById(R.id.distanceTV);
			distanceTV.setTypeface(AppSupport.getInstance().appRegularFont);
			distanceTV.setTextColor(tripDarkColorID);
			colIndex = cursor.getColumnIndex("distance");
			// Meters become kilometers: 12345 gives 12.345, shown as "12.3" with the km label, and
			// a distance of zero or less shows "-".
			float distanceKM = Float.valueOf(cursor.getInt(colIndex)) / 1000;

			if (distanceKM > 0)
				distanceTV.setText(String.format("%.1f", distanceKM) + " " + getString(R.string.km_kilometers));
			else
				distanceTV.setText("-");
		}
	}	
}
