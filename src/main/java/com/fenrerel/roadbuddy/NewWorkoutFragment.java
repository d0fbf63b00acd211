/*
 * Builds the screen shown before a workout starts, where the user picks a goal, a music source, a
 * power song and whether location is broadcast, then starts the workout. The choices are collected
 * in a TripTable that newInstance creates with the trip type and no music; onSaveInstanceState and
 * onCreate carry it, along with the chosen music title, across recreation. Goal and music items
 * are picked in other fragments added on top of the container, which report back through the local
 * broadcasts "GoalSelected" and "MusicSelected"; the receivers registered in onCreate refresh the
 * button captions. The broadcast flag and the power song are kept in the "MinorPrefs" shared
 * preferences rather than in the trip, and the start button hands the trip to WorkoutFragment.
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
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.MusicType;
import com.fenrerel.roadbuddy.Enums.TripType;
import com.fenrerel.roadbuddy.Enums.WorkoutGoal;

/**
 * One onClick serves all six buttons wired in onCreateView (info, power song, goal, music,
 * broadcast and start) and dispatches on the view id.
 */
public class NewWorkoutFragment extends Fragment implements OnClickListener {

	private static final String LOGTAG = NewWorkoutFragment.class.getSimpleName();
	
	/**
	 * The trip being configured; it is handed to WorkoutGoalFragment and WorkoutFragment, and
	 * updateMusicB writes the music caption into it.
	 */
	private TripTable trip;
	/**
	 * Mirrors trip.tripType; it picks the orange icons for foot trips and decides which per-type
	 * broadcast preference key is read and written.
	 */
	private TripType tripType;
	private Button goalB;
	private Button musicB;
	private Button broadcastB;
	/**
	 * Title of the last chosen album, artist or playlist, used only in the music button caption;
	 * it is not part of the trip, so it is saved to the Bundle separately.
	 */
	private String selectedMusicTitle;
	    
	// ** INSTANTIATION *****************************************************************************
	
	public static NewWorkoutFragment newInstance(TripType tripType) {
		NewWorkoutFragment fragment = new NewWorkoutFragment();
	    fragment.tripType = tripType;
	    fragment.trip = new TripTable();
	    fragment.trip.tripType = tripType;
	    // Starting with no music means updateMusicB can build its caption without a selected
	    // title.
	    fragment.trip.musicType = MusicType.MusicTypeNone;
	    return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null) {
        	// The trip and its type come back from saved state, because newInstance sets only
        	// the fields.
        	trip = (TripTable) savedInstanceState.getSerializable("Trip");
        	// Taking the type from the restored trip keeps the field and trip.tripType in step.
        	tripType = trip.tripType;
        	selectedMusicTitle = savedInstanceState.getString("SelectedMusicTitle");
        }
        
        // Setup local broadcast receiver for notification from other fragments when workout goal selected
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(goalSelected, new IntentFilter("GoalSelected"));
        
        // Setup local broadcast receiver for notification from other fragments when music source (or specific item) is selected
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(musicSelected, new IntentFilter("MusicSelected"));
		
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The cast in onCreate relies on TripTable being stored here as a Serializable under the
    	// same "Trip" key.
    	outState.putSerializable("Trip", trip);
    	outState.putString("SelectedMusicTitle", selectedMusicTitle);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// attachToRoot is false because the fragment manager attaches the returned view to the
    	// container itself.
    	View v = inflater.inflate(R.layout.new_workout_fragment, container, false);
    	
    	// Consume all touches so they don't fall through this fragment to the views underneath
    	v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    	// WORKOUT GOAL LABEL
    	ImageView goalIV = (ImageView) v.findViewById(R.id.goalIV);
    	// Foot trips swap in orange drawables; every other trip type keeps the images set in the
    	// layout.
    	if (tripType == TripType.TripTypeFoot) {
    		goalIV.setImageDrawable(getResources().getDrawable(R.drawable.workout_goal_orange));
    	}
    	
    	// MUSIC LABEL
    	ImageView musicIV = (ImageView) v.findViewById(R.id.musicIV);
    	if (tripType == TripType.TripTypeFoot) {
    		musicIV.setImageDrawable(getResources().getDrawable(R.drawable.workout_music_orange));
    	}
    	
    	// BROADCAST LABEL
    	ImageView broadcastIV = (ImageView) v.findViewById(R.id.broadcastIV);
    	if (tripType == TripType.TripTypeFoot) {
    		broadcastIV.setImageDrawable(getResources().getDrawable(R.drawable.workout_broadcast_orange));
    	}
    	
    	// INFO BUTTON
    	ImageButton infoB = (ImageButton) v.findViewById(R.id.infoB);
    	infoB.setOnClickListener(this);
    	    	
    	// POWER SONG BUTTON
    	ImageButton powerSongB = (ImageButton) v.findViewById(R.id.powerSongB);
    	if (tripType == TripType.TripTypeFoot) {
    		powerSongB.setImageDrawable(getResources().getDrawable(R.drawable.power_song_orange));
    	}
    	powerSongB.setOnClickListener(this);
    	
    	// GOAL BUTTON
    	goalB = (Button) v.findViewById(R.id.goalB);
    	goalB.setTypeface(AppSupport.getInstance().appRegularFont);
    	goalB.setOnClickListener(this);
    	
    	// MUSIC BUTTON
    	musicB = (Button) v.findViewById(R.id.musicB);
    	musicB.setTypeface(AppSupport.getInstance().appRegularFont);
    	musicB.setOnClickListener(this);
    	
    	// BROADCAST BUTTON
    	broadcastB = (Button) v.findViewById(R.id.broadcastB);
    	broadcastB.setTypeface(AppSupport.getInstance().appRegularFont);
    	broadcastB.setOnClickListener(this);
    	
    	// The captions can only be filled once the buttons have been found, so these calls must
    	// follow the findViewById lines above.
    	updateBroadcastB();
    	
    	// Update workout goal button with the default/last setting
    	updateGoalB();
    	// After a restore, selectedMusicTitle has already been reloaded in onCreate, so an album,
    	// artist or playlist caption shows its title again.
    	updateMusicB();
    	
    	// START INVOCATION BUTTON
    	ImageButton startIB = (ImageButton) v.findViewById(R.id.startIB);
    	if (tripType == TripType.TripTypeFoot) {
    		startIB.setImageDrawable(getResources().getDrawable(R.drawable.start_icon_orange));
    	}
    	startIB.setOnClickListener(this);

    	return v;
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	     
    	// The goal caption is refreshed on every resume, in addition to the refresh triggered by
    	// the GoalSelected receiver.
    	updateGoalB();
    	
    	// Set the title in the Action Bar
		getActivity().getActionBar().setTitle(getString(R.string.new_workout));
    }
    
    @Override
    public void onDetach() {
    	// Undoes the two registrations made in onCreate; it runs before super.onDetach so the
    	// receivers stop updating this fragment's buttons once it leaves its activity.
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(goalSelected);
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(musicSelected);
        super.onDetach();
    }
    
    /**
     * Reads only the flag belonging to this trip type; both keys default to false. For example, a
     * bicycle trip with BroadcastBicycleWorkout true gets the broadcast label, a line break, then
     * the on string. Any type other than bicycle or foot always shows off.
     */
    void updateBroadcastB() {
    	SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
    	Boolean broadcastBicycleWorkout = minorPrefs.getBoolean("BroadcastBicycleWorkout", false);
    	Boolean broadcastFootWorkout = minorPrefs.getBoolean("BroadcastFootWorkout", false);
    	
    	Boolean broadcastFlag = false;
    	if (tripType == TripType.TripTypeBicycle) {
    		if (broadcastBicycleWorkout) {
    			broadcastFlag = true;
    		}
    	}
    	else if (tripType == TripType.TripTypeFoot) {
    		if (broadcastFootWorkout) {
    			broadcastFlag = true;
    		}
    	}
    	
    	if (broadcastFlag) {
    		broadcastB.setText(getString(R.string.broadcast_location) + "\n" + getString(R.string.on));
    	}
    	else {
    		broadcastB.setText(getString(R.string.broadcast_location) + "\n" + getString(R.string.off));
    	}
    }
    
    // Helper to update the workout goal button
    void updateGoalB() {
    	// With no goal set yet, the button keeps whatever text the layout gave it.
    	if (trip != null && trip.workoutGoal != null) {
	    	if (trip.workoutGoal == WorkoutGoal.WorkoutGoalGeneral) {
	    		goalB.setText(getString(R.string.goal) + "\n" + getString(R.string.general));
	    	}
	    	else if (trip.workoutGoal == WorkoutGoal.WorkoutGoalDistance) {
	    		// Distance is stored in metres and shown in kilometres with one decimal, so 12500
	    		// becomes 12.5. String.format uses the default locale, so the decimal separator
	    		// can be a comma.
	    		goalB.setText(getString(R.string.goal) + "\n" + String.format("%.1f", (trip.selectedWorkoutDistanceM / 1000f)) + " " + getString(R.string.km_kilometers));
	    	}
	    	else if (trip.workoutGoal == WorkoutGoal.WorkoutGoalTime) {
	    		// The stored time is shown unchanged before the minutes label, so 30 is shown as
	    		// 30 followed by that label.
	    		goalB.setText(getString(R.string.goal) + "\n" + String.valueOf(trip.selectedWorkoutTimeM) + " " + getString(R.string.minutes));
	    	}
    	}
    }
    
    // Helper to update the music source button
    void updateMusicB() {
    	// A Song type matches none of these branches, so the caption is left as it was.
    	if (trip.musicType == MusicType.MusicTypeNone) {
    		musicB.setText(getString(R.string.music) + "\n" + getString(R.string.none));
    	}
    	else if (trip.musicType == MusicType.MusicTypeAlbum) {
    		musicB.setText(getString(R.string.album) + "\n" + selectedMusicTitle);
    	}
    	else if (trip.musicType == MusicType.MusicTypeArtist) {
    		musicB.setText(getString(R.string.artist) + "\n" + selectedMusicTitle);
    	}
    	else if (trip.musicType == MusicType.MusicTypePlaylist) {
    		musicB.setText(getString(R.string.playlist) + "\n" + selectedMusicTitle);
    	}
    	else if (trip.musicType == MusicType.MusicTypeShuffle) {
    		musicB.setText(getString(R.string.shuffle) + "\n" + getString(R.string.all_songs));
    	}
    	
    	// Store the description of the selected music in the trip object
    	trip.selectedMusicDescription = musicB.getText().toString();
    }
    
    @Override
    public void onClick(View v) {
		switch (v.getId()) {
			case R.id.infoB:
    			// No dialog is shown here; the message is broadcast as "ShowDialog" for another
    			// receiver to display.
    			Intent intent = new Intent("ShowDialog");
    			intent.putExtra("Message", getActivity().getString(R.string.workout_warning_info));
    			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				break;
			case R.id.powerSongB:
	    		SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
	    		String songTitle = minorPrefs.getString("PowerSongTitle", "");
	    		int songID = minorPrefs.getInt("PowerSongID", -1);
	    		
	    		String message;
	    		String positiveBTitle;
	    		String negativeButtonTitle;
	    		// An ID of -1, the default, means no power song has been saved, so the dialog
	    		// offers to set one. Otherwise it shows the current title and offers change or
	    		// cancel. Either positive choice opens the picker.
	    		if (songID == -1) {
	    			message = getString(R.string.powersong_set);
	    			positiveBTitle = getString(R.string.yes);
	    			negativeButtonTitle = getString(R.string.no);
	    		}
	    		else {
	    			message = getString(R.string.powersong_current) + "\n\n" + songTitle;
	    			positiveBTitle = getString(R.string.change);
	    			negativeButtonTitle = getString(R.string.cancel);
	    		}    			
	
	    		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	    		dialog.setTitle(getString(R.string.powersong));
	    		dialog.setMessage(message);
	    		dialog.setPositiveButton(positiveBTitle, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				// The picker runs in Song mode, and its result comes back through the
	    				// musicSelected receiver, which stores Song picks in the preferences
	    				// rather than in the trip.
	    				MusicPickerFragment mpFragment = MusicPickerFragment.newInstance(MusicType.MusicTypeSong);
	    			    FragmentManager fm = getActivity().getFragmentManager();
	    			    FragmentTransaction ft = fm.beginTransaction();
	    			    // The picker is added over the container rather than replacing it, so this
	    			    // fragment and its view stay alive underneath.
	    			    ft.add(R.id.container, mpFragment, "MusicPicker");
	    			    ft.addToBackStack("MusicPicker"); // Adding the fragment to the back stack will cause clicking back to dismiss the fragment
	    			    ft.show(mpFragment).commit();
	    				dialog.cancel();
	    			}
	    		});
	    		dialog.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.cancel();
	    			}
	    		});
	    		
	    		AlertDialog dlg = dialog.create();
	    		dlg.show();
				break;
			case R.id.goalB:
				// The goal picker is handed the trip, and the goal caption is re-read from
				// trip.workoutGoal when "GoalSelected" arrives.
				WorkoutGoalFragment frag = WorkoutGoalFragment.newInstance(trip);
			    android.app.FragmentManager fm = getActivity().getFragmentManager();
			    android.app.FragmentTransaction ft = fm.beginTransaction();
			    ft.add(R.id.container, frag, "WorkoutGoal");
			    ft.addToBackStack("WorkoutGoal"); // Adding the fragment to the back stack will cause clicking back to dismiss the fragment
			    ft.show(frag).commit();
				break;
			case R.id.musicB:
	            // Creating the instance of PopupMenu
	            PopupMenu popup = new PopupMenu(getActivity(), musicB);

	            popup.getMenuInflater();
	            
	            // Build the menu items in code
	            Menu menu = popup.getMenu();
	            // The item ids 10 to 50 are matched in the listener below. Id 10, and any id it
	            // does not match, falls through to no music.
	            menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.none));
	            menu.add(Menu.NONE, 20, Menu.NONE, getString(R.string.album));
	            menu.add(Menu.NONE, 30, Menu.NONE, getString(R.string.artist));
	            menu.add(Menu.NONE, 40, Menu.NONE, getString(R.string.playlist));
	            menu.add(Menu.NONE, 50, Menu.NONE, getString(R.string.shuffle_songs));
	            
	            popup.show();
	            
	            // Setup a menu selection listener
	            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Handle menu item selection
	        			int itemID = item.getItemId();
	        			
	        			// Defaults to none, so only the ids 20, 30, 40 and 50 select another
	        			// source.
	        			MusicType selectedMusicType = MusicType.MusicTypeNone;
	        			
	        			if (itemID == 20) {
	        				selectedMusicType = MusicType.MusicTypeAlbum;
	        			}
	        			else if (itemID == 30) {
	        				selectedMusicType = MusicType.MusicTypeArtist;
	        			}
	        			else if (itemID == 40) {
	        				selectedMusicType = MusicType.MusicTypePlaylist;
	        			}
	        			else if (itemID == 50) {
	        				selectedMusicType = MusicType.MusicTypeShuffle;
	        			}
	        			
	        			// Store the music type
	        			trip.musicType = selectedMusicType;
	        			
	        			// If music source with specific item is selected, launch music picker
	        			if (selectedMusicType == MusicType.MusicTypeNone || selectedMusicType == MusicType.MusicTypeShuffle) {
	    	    			// None and Shuffle need no specific item, so the caption updates at
	    	    			// once; the other types wait for the picker's MusicSelected broadcast.
	    	    			updateMusicB();
	        			}
	        			else {
		        			MusicPickerFragment fragment = MusicPickerFragment.newInstance(selectedMusicType);
		    			    android.app.FragmentManager fm = getActivity().getFragmentManager();
		    			    android.app.FragmentTransaction ft = fm.beginTransaction();
		    			    ft.add(R.id.container, fragment, "MusicPicker");
		    			    ft.addToBackStack("MusicPicker"); // Adding the fragment to the back stack will cause clicking back to dismiss the fragment
		    			    ft.show(fragment).commit();
	        			}
	    				
	    				// Dismiss the menu
	    				popup.dismiss();
	                    return true;
                    }
                });
				break;
	        case R.id.broadcastB:
	    		SharedPreferences minorPrefs2 = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
	    		Boolean broadcastBicycleWorkout = minorPrefs2.getBoolean("BroadcastBicycleWorkout", false);
	    		Boolean broadcastFootWorkout = minorPrefs2.getBoolean("BroadcastFootWorkout", false);
	    		
	    		// This repeats the lookup in updateBroadcastB, then flips the value and writes it
	    		// back under this trip type's key only; for any other type, nothing is written.
	    		Boolean broadcastFlag = false;
	        	if (tripType == TripType.TripTypeBicycle) {
	        		if (broadcastBicycleWorkout) {
	        			broadcastFlag = true;
	        		}
	        	}
	        	else if (tripType == TripType.TripTypeFoot) {
	        		if (broadcastFootWorkout) {
	        			broadcastFlag = true;
	        		}
	        	}

	        	// Toggle the value
	        	if (broadcastFlag) {
	        		broadcastFlag = false;
	        	}
	        	else {
	        		broadcastFlag = true;
	        	}
	        	
	        	Editor editor = minorPrefs2.edit();
	        	if (tripType == TripType.TripTypeBicycle) {
	        		editor.putBoolean("BroadcastBicycleWorkout", broadcastFlag);
	        	}
	        	else if (tripType == TripType.TripTypeFoot) {
	        		editor.putBoolean("BroadcastFootWorkout", broadcastFlag);
	        	}
	    		// commit writes synchronously, and updateBroadcastB then re-reads the preferences
	    		// to show the new value.
	    		editor.commit();

	    		// Reflect the new broadcast setting
	    		updateBroadcastB();
	        	break;
			case R.id.startIB:
				// The trip, carrying every choice made on this screen, is passed together with its
				// type to the workout screen.
				WorkoutFragment workoutFragment = WorkoutFragment.newInstance(trip.tripType, trip);
				FragmentTransaction workoutTransaction = getFragmentManager().beginTransaction();
				workoutTransaction.add(R.id.container, workoutFragment, "Workout");
				workoutTransaction.addToBackStack("Workout"); // Adding the fragment to the back stack will cause clicking back to dismiss the fragment
				workoutTransaction.show(workoutFragment).commit();
				break;
		}
    }
    
    // Receives notification when a workout goal has been selected and refreshes the goal button
    private BroadcastReceiver goalSelected = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		// The caption is rebuilt from trip.workoutGoal; the intent's extras are not read.
    		updateGoalB();
    	}
    };
    
    // Receives notification when a music type (or item) has been selected by the user
    private BroadcastReceiver musicSelected = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
			// A missing ID becomes 0 and a missing title becomes an empty string. The title of an
			// album, artist or playlist is kept in a field because updateMusicB reads it later.
			int selectedItemID = intent.getIntExtra("SelectedID", 0);
			MusicType musicType = (MusicType) intent.getSerializableExtra("MusicType");
			// A power song pick leaves selectedMusicTitle alone, so the music button still shows
			// the chosen source.
			if (musicType != MusicType.MusicTypeSong) selectedMusicTitle = intent.getStringExtra("Title");
			intent.getStringExtra("SubTitle");
			
			if (selectedMusicTitle == null) {
				selectedMusicTitle = "";
			}
			
			// Store the selected item in the trip class; a power song goes to the preferences only
			if (musicType != MusicType.MusicTypeSong) trip.selectedMusicItemID = selectedItemID;
			
			// If this is a power song...
			if (musicType == MusicType.MusicTypeSong) {
	    		SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
	    		Editor editor = minorPrefs.edit();
	    		editor.putInt("PowerSongID", selectedItemID);
	    		// The title is read from the intent again, not from selectedMusicTitle, because
	    		// that field holds the music source's title.
	    		editor.putString("PowerSongTitle", intent.getStringExtra("Title"));
	    		editor.commit();
			}
			// Otherwise, update the caption for the music source button
			else {
    			// Album, artist and playlist picks refresh the caption and the trip's music
    			// description together.
    			updateMusicB();
			}
		}
    };
    
}
