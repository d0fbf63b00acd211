/*
 * Hosts the app's screens as fragments in one container and routes home-screen taps, results from
 * other activities and local broadcasts to them. Each fragment is added with a tag equal to its
 * back-stack name. shouldDisplayHomeUp and onBackPressed rely on that to find the top fragment.
 * Camera, contact-picker and Facebook dialog results come back through onActivityResult, which
 * hands them on by local broadcast or direct tag lookup. onCreate seeds first-run preferences,
 * initializes the shared singletons and registers receivers and a call-state listener, which
 * onDestroy releases. shareTrip turns a trip record into email, Facebook, SMS or tweet text around
 * an uploaded KML route.
 */
package com.fenrerel.roadbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenrerel.roadbuddy.DBClasses.TripPointTable;
import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.ShareType;
import com.fenrerel.roadbuddy.Enums.TripType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing OnBackStackChangedListener makes every push or pop refresh the Up button and the
 * action bar title through shouldDisplayHomeUp.
 */
public class MainActivity extends Activity  implements
         FragmentManager.OnBackStackChangedListener {

    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------

	private static final String LOGTAG = MainActivity.class.getSimpleName();

    //----------------------------------------------------------------------------------------------
    // Variables
    //----------------------------------------------------------------------------------------------

    public static boolean mapIsTouched;
	/**
	 * Created in onCreate and registered on the context for "SMS_SENT", so it reads the sender's
	 * result code with getResultCode rather than an extra.
	 */
	private BroadcastReceiver smsBroadcastReceiver;
	/**
	 * Looked up once in onCreate from the layout.
	 */
	View actionBarView;
	/**
	 * Both menu items are assigned in onCreateOptionsMenu, so they stay null until the menu
	 * exists; they start hidden.
	 */
	MenuItem actionBarItem1;
	MenuItem actionBarItem2;
    private ArrayList<String> backStackTitles;
	/**
	 * True only between onResume and onPause; it is false before the first resume, since a boolean
	 * field defaults to false.
	 */
	public boolean appIsInForeground;
    /**
     * The Facebook SDK helper has to see the activity's lifecycle calls, so onCreate, onResume,
     * onPause, onSaveInstanceState, onActivityResult and onDestroy each forward to it.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Kept in a field so onDestroy can pass the same instance with LISTEN_NONE to stop call-state
     * updates.
     */
    private PhoneCallListener phoneListener;
	
	//----------------------------------------------------------------------------------------------
	// Initialization
	//----------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Create the Facebook Helper.
	    uiHelper = new UiLifecycleHelper(this, null);
	    // Given the saved state so the helper can restore what its onSaveInstanceState call stored
	    // before recreation.
	    uiHelper.onCreate(savedInstanceState);
	    // These two behaviors make the Facebook SDK log its requests and developer errors.
	    Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
	    Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
		setContentView(R.layout.main_activity);

		actionBarView = findViewById(R.id.actionBarTrapper);

        backStackTitles = new ArrayList<String>();
        backStackTitles.add("Road Buddy");

        // Registering before the first shouldDisplayHomeUp call means a back stack restored on
        // recreation sets the Up button and title at once, and every later change does too.
        getFragmentManager().addOnBackStackChangedListener(this);
        shouldDisplayHomeUp();

		// save default values if not saved
		SharedPreferences prefs = this.getSharedPreferences("MinorPrefs",Context.MODE_PRIVATE);
		// The placeholder is added only on a fresh start; on recreation the FragmentManager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
			.add(R.id.container, new PlaceholderFragment())
			.commit();
			// save application defaults
			String V1_0Launched = prefs.getString("V1.0Launched", null);
			// A missing "V1.0Launched" key means defaults were never written. Once "Done" is
			// stored, later launches skip this block, so the user's own setting changes are never
			// overwritten.
			if (V1_0Launched == null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("V1.0Launched", "Done");
				prefsEditor.putBoolean("DimScreen", false);
				prefsEditor.putBoolean("MetricMeasurements", true);
				prefsEditor.putBoolean("BroadcastCarTrip",true);
				prefsEditor.putBoolean("BroadcastMotorcycleTrip",true);
				prefsEditor.putBoolean("BroadcastBicycleWorkout",true);
				prefsEditor.putBoolean("BroadcastFootWorkout",true);
				prefsEditor.putInt("TripCount",0);				
				prefsEditor.putInt("WorkoutCount", 0);
				// commit writes synchronously, so the defaults are on disk before anything below
				// reads the preferences.
				prefsEditor.commit();
			}
		}

		// initialize AppSupport class
		AppSupport.getInstance().initializeObject(this);

		// initialize web services manager
		String userToken = prefs.getString("UserToken", null);
		// The stored token, possibly null, is handed to the manager; a null token means no user
		// exists yet, so one is created next.
		WebServicesManager.getInstance().initializeObject(this,userToken);
		// if user token is null create new user
		if (userToken==null) {
			WebServicesManager.getInstance().createNewUser();
		}

		// register broadcast listeners
		LocalBroadcastManager.getInstance(this).registerReceiver(showDialogReceiver,
				new IntentFilter("ShowDialog"));
		// Both local receivers are field initializers, so they already exist here. They must be
		// registered before termsBTapped below sends its "ShowWebView" broadcast.
		LocalBroadcastManager.getInstance(this).registerReceiver(showWebViewReceiver,
				new IntentFilter("ShowWebView"));

		// The SOS email is sent before the result code is checked, so an SOS fragment with
		// sendSOSEmailAfterSMS set gets its email whether or not the SMS went out.
		smsBroadcastReceiver= new BroadcastReceiver() {
		
	    	@Override
			public void onReceive(Context thisContext, Intent thisIntent) {
	    		// send sos email if requested
				SOSFragment sosFragment = (SOSFragment) getFragmentManager().
						findFragmentByTag("SOS");
				if (sosFragment!=null) {
					if (sosFragment.sendSOSEmailAfterSMS==true) {
						sosFragment.sendSOSEmail(null);
					}
				}
				// display sms sent message
			    String message;
	            // Only RESULT_OK counts as sent. The three listed SmsManager errors and any other
	            // code all fall through to default and show the not-sent message.
	            switch (getResultCode())
	            {
	                case Activity.RESULT_OK:
	                	message = getString(R.string.sms_sent);
	                	showDialog(message);
	                    break;
	                case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	                case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
	                case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
	                default:
	                	message = getString(R.string.sms_not_sent);
	                	showDialog(message);
	                    break;
	            }		
			}
		};
	
		// Registered on the context rather than with LocalBroadcastManager, so it receives
		// broadcasts sent through the system.
		registerReceiver(smsBroadcastReceiver, new IntentFilter("SMS_SENT"));
		
		// make sure terms are accepted before proceeding (a recreated activity has its terms
		// screen back from saved state)
		Boolean termsAccepted = prefs.getBoolean("TermsAccepted", false);
		// The terms screen opens only on a fresh start with terms not yet accepted; a recreated
		// activity gets it back from saved fragment state. Acceptance is recorded in onBackPressed
		// when the Web fragment is left.
		if (termsAccepted==false && savedInstanceState == null) {
			termsBTapped(null);
		}
		
		// unobtrusive listener to know when phone call arrives
		phoneListener = new PhoneCallListener();
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// The listener only logs state changes and tracks whether a call went off-hook.
		telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
		
	}

	//----------------------------------------------------------------------------------------------
	// Life Cycle
	//----------------------------------------------------------------------------------------------
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Every result goes to the Facebook helper first, so a pending share dialog call is
	    // completed; its callback only logs.
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            Log.e("Activity", String.format("Error: %s", error.toString()));
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            Log.i("Activity", "Success!");
	        }
	    });
	    // A cancelled or failed result is only logged, and data is never read on that path.
	    if (resultCode == Activity.RESULT_OK) {
	        switch (requestCode) {
		        // The bitmap from the "data" extra is saved as a thumbnail next to the name stored
		        // before the camera was started.
		        case AppSupport.IMAGE_CAPTURE_REQUEST: // photo taken
	        		String thumbnailBitmapFileNameOnly;	        		
	    			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
	    			// The path comes from AppSupport's objectExchangeMap under "CurrentPhotoPath".
	    			// Every ".jpg" in it is replaced, so "IMG_7.jpg" gives "IMG_7Thumb.jpg", and
	    			// the file is created under the public Pictures directory.
	    			String fullBitmapFileName = ((String) AppSupport.getInstance().
	    					objectExchangeMap.get("CurrentPhotoPath"));
	    			thumbnailBitmapFileNameOnly = fullBitmapFileName.
	    					replace(".jpg", "Thumb.jpg");
	    			File thumbnailBitmapFile= new File(Environment.
	    					getExternalStoragePublicDirectory(
	    							Environment.DIRECTORY_PICTURES),thumbnailBitmapFileNameOnly);
	    	        // save thumbnail bitmap
	    	        try {
	    	            FileOutputStream out = new FileOutputStream(thumbnailBitmapFile);
	    	            // JPEG at quality 100, the highest the compressor accepts.
	    	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    	            out.flush();
	    	            out.close();
	    	        } 
	    	        catch (IOException e) {
	    	            // A failed write is logged, and no thumbnail is announced.
	    	            e.printStackTrace();
	    	            // Leaves the switch early, so no "ImageCaptured" broadcast is sent for a
	    	            // thumbnail that was not written.
	    	            break;
	    	        }	        		
	        		// broadcast intent with image file
	    	        Intent imageCapturedIntent = new Intent("ImageCaptured");
	    	        // Both extras come from the same stored value and differ only by the "Thumb"
	    	        // suffix; the full path is passed on unchanged.
	    	        imageCapturedIntent.putExtra("ThumbnailBitmapPath",
	    	        		thumbnailBitmapFileNameOnly);
	    	        imageCapturedIntent.putExtra("FullBitmapPath", fullBitmapFileName);
	    	        LocalBroadcastManager.getInstance(this).sendBroadcast(imageCapturedIntent);
		        	break;
		        case AppSupport.CONTACT_PICKER_REQUEST: // contact picked
		    		// The last segment of the picked contact URI is its row id, so a URI ending in
		    		// "/42" gives "42". That id is used as contact_id to fetch every data row of
		    		// the contact.
		    		Uri contactData = data.getData();
		    		String contactNumber = contactData.getLastPathSegment();
		    	    // Each Data row holds one item of the contact, such as a phone, an email or a
		    	    // name, and MIMETYPE tells which.
		    	    Cursor cursor = getContentResolver().query(Data.
		    	    		CONTENT_URI, null, "contact_id=?",
		    	            new String[] {contactNumber}, null);
		    	    ArrayList<String> telephones = new ArrayList<String>();
		    	    ArrayList<String> emails = new ArrayList<String>();
		    	    String name = null;
		    	    int primaryPhoneIndex;
		    	    int primaryEmailIndex;
					// The display name is taken from the first row only; every Data row carries
					// it. A contact with no rows leaves name null.
					while (cursor.moveToNext()) {
		    	    	if (name==null) {
							name=cursor.getString(cursor.
									getColumnIndex(Data.DISPLAY_NAME));
		    	    	}
		    	    	Log.d(LOGTAG,"name: " + name);
		    	        String mimeType = cursor.getString(cursor.
		    	        		getColumnIndex(Data.MIMETYPE));
		    	    	Log.d(LOGTAG,"MIME: " + mimeType);
		    	    	// A primary number is inserted at index 0 and others are appended in
		    	    	// cursor order. Rows B (not primary) then A (primary) give [A, B]; if two
		    	    	// rows are primary, the later one ends up first.
		    	    	if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
		                    String telephone = cursor.getString(cursor.
		                    		getColumnIndex(Phone.NUMBER));
		                    Log.d(LOGTAG,"tel: " + telephone);
		                    primaryPhoneIndex = cursor.getInt(cursor.
		                    		getColumnIndex(Phone.IS_PRIMARY));
		                    if (primaryPhoneIndex==1) {
		                    	telephones.add(0,telephone);
		                    }
		                    else {
		                    	telephones.add(telephone);
		                    }
		    	        }
		    	        else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
		                    String email = cursor.getString(cursor.
		                    		getColumnIndex(Email.ADDRESS));
		                    // make sure this is a real email address
		                    int visible = cursor.getInt(cursor.
		                    		getColumnIndex(ContactsContract.
		                    				Data.IN_VISIBLE_GROUP));
		                    // Only emails with IN_VISIBLE_GROUP equal to 1 are kept. Primary ones
		                    // are put at the front in the same way as phones.
		                    if (visible==1) {
			                    Log.d(LOGTAG,"email: " + email);
			                    primaryEmailIndex = cursor.getInt(cursor.
			                    		getColumnIndex(Email.IS_PRIMARY));
			                    if (primaryEmailIndex==1) {
			                    	emails.add(0,email);
			                    }
			                    else {
			                    	emails.add(email);
			                    }
		                    }
		    	    	}
		    	    }
		    	    // The cursor is closed before the lists are handed on; the lists are plain
		    	    // copies of the strings read.
		    	    cursor.close();
		    	    // send contact info on to sos fragment
		            SOSFragment sosFragment = (SOSFragment) getFragmentManager().
		            		findFragmentByTag("SOS");
		    		// If the SOS fragment is gone by the time the picker returns, the selection is
		    		// dropped.
		    		if (sosFragment!=null) {
		    			sosFragment.contactSelected(name,telephones,emails);
		    		}
		    		break;
		    	// Other request codes reach the Facebook helper above and nothing more.
		    	default:
		    }
	    }
	    else {
			Log.w(LOGTAG,"Warning: activity result not ok");	    	
	    }
	}	
	
    @Override
    public void onBackPressed() {

    	FragmentManager fragManager = getFragmentManager();

    	// Any back press clears the shared map-touch flag.
    	mapIsTouched = false;
    	
    	// allow back press if data is saved on account fragment
		AccountFragment accountFrag = (AccountFragment) fragManager.findFragmentByTag("Account");
		// The Account fragment can veto leaving: returning before super.onBackPressed pops nothing
		// and keeps the activity open.
		if (accountFrag!=null) {
			if (accountFrag.dataSaved()==false) {
				return;			
			}
		}
		// if its web view there's been terms tapped- update preference
		WebFragment webFrag = (WebFragment) fragManager.findFragmentByTag("Web");
		// Any Web fragment found by tag counts as the terms having been seen, so leaving it stores
		// TermsAccepted. That stops onCreate from opening the terms again.
		if (webFrag!=null) {
			SharedPreferences pref = getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = pref.edit();
			prefEditor.putBoolean("TermsAccepted", true);
			prefEditor.commit();
		}
		// if entry fragment save entered data
		LogbookEntryFragment entryFrag = (LogbookEntryFragment)
				fragManager.findFragmentByTag("LogbookEntry");
		// The entry is saved on every back press while it exists, then the saved-trips list, if
		// present, is refilled so it shows the edit once it is on top again.
		if (entryFrag!=null) {
			entryFrag.save();
			SavedTripsFragment savedTripsFrag = (SavedTripsFragment)
					fragManager.findFragmentByTag("SavedTrips");
			if (savedTripsFrag!=null) {
				savedTripsFrag.reFillData();
			}
		}
		// if vehicle fragment save entered values
		VehicleFragment vehicleFrag = (VehicleFragment) fragManager.findFragmentByTag("Vehicle");
		// Vehicle values are saved on every back press while that fragment exists.
		if (vehicleFrag!=null) {
			vehicleFrag.save();
		}
		// if trips fragment prompt to save trip
		TripFragment tripFrag = (TripFragment) fragManager.findFragmentByTag("Trip");
		// When the top entry is "Trip" and the trip may not be dismissed yet, the fragment handles
		// the press itself and nothing is popped.
		if (tripFrag!=null) {
			if (tripFrag.mayDismiss==false) {
				FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1);
				String backStackName = backEntry.getName();
				if (backStackName.equals("Trip")) {
					tripFrag.backButtonTapped();
					return;
				}
			}
		}
		// if workout fragment prompt to save trip
		WorkoutFragment workoutFrag = (WorkoutFragment)
				fragManager.findFragmentByTag("Workout");
		// Starts as "" so the equals check below works with an empty back stack.
		String backStackName = "";
		if (getFragmentManager().getBackStackEntryCount()>0) {
			FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1);
			backStackName = backEntry.getName();			
		}
		// Only applies when "Workout" is the top entry; a workout fragment lower in the stack is
		// left to the normal pop.
		if (workoutFrag!=null && backStackName.equals("Workout")) {
			// As with trips, a workout that may not be dismissed handles the press itself and
			// nothing is popped.
			if (workoutFrag.mayDismiss==false) {
				FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1);
				String backStackName1 = backEntry.getName();
				if (backStackName1.equals("Workout")) {
					workoutFrag.backButtonTapped();
					return;
				}
			}
			else {
				// remove new workout fragment as well
	    		NewWorkoutFragment newWorkoutFrag = (NewWorkoutFragment)
	    				fragManager.findFragmentByTag("NewWorkout");
	    		// Once the workout may close, the workout and new-workout fragments are removed
	    		// together. popBackStack queues one pop, and the inherited handler below pops
	    		// again, so both screens go in one press.
	    		FragmentTransaction trans = fragManager.beginTransaction();
	    		trans.remove(workoutFrag);
	    		trans.remove(newWorkoutFrag);
	    		trans.commit();
	    		fragManager.popBackStack();
			}			
		}
		
        // Pops the top back-stack entry, or finishes the activity when the stack is empty.
        super.onBackPressed();
    }
	
	@Override
	protected void onPause() {
		Log.d(LOGTAG,"on pause");
		super.onPause();
		uiHelper.onPause();
		// Cleared after the super and helper calls, and set again only in onResume.
		appIsInForeground = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the Facebook helper store its pending dialog call, which onCreate hands back to it.
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		Log.d(LOGTAG,"on resume");
		super.onResume();
		uiHelper.onResume();
		appIsInForeground = true;
	}
	
	@Override
	protected void onDestroy() {
		Log.d(LOGTAG,"On Destroy");

		// Each registration made in onCreate is released here so the receivers and the call
		// listener do not outlive the activity.
		unregisterReceiver(smsBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(showDialogReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(showWebViewReceiver);		
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(smsBroadcastReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_NONE);
		// The Facebook helper is released before super.onDestroy.
		uiHelper.onDestroy();
		super.onDestroy();
	}
	
	//----------------------------------------------------------------------------------------------
	// Menus
	//----------------------------------------------------------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Both items start hidden and are kept in the fields.
		actionBarItem1 = menu.findItem(R.id.actionBarItem1);
		actionBarItem1.setVisible(false);
		actionBarItem2 = menu.findItem(R.id.actionBarItem2);
		actionBarItem2.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// Up goes through onBackPressed, so it gets the same vetoes, saves and prompts as the
		// hardware back key.
		if (id == android.R.id.home) {
			onBackPressed();
		}
		else if (id == R.id.actionBarItem1) {
			// The tap is only broadcast locally; any receiver registered for
			// "ActionBarItem1Tapped" decides what it does.
			Intent actionBarItem1Intent = new Intent("ActionBarItem1Tapped");
	    	LocalBroadcastManager.getInstance(this).
	    		sendBroadcast(actionBarItem1Intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    /**
     * Shows Up only when the back stack has entries and sets the title from the top screen. It
     * relies on each fragment's tag matching its back-stack name.
     */
    public void shouldDisplayHomeUp(){
        boolean canBack;
        //Enable Up button only  if there are entries in the back stack
        if (getFragmentManager().getBackStackEntryCount()>0) {
            canBack = true;        	
        }
        else {
            canBack = false;        	        	
        }
        getActionBar().setDisplayHomeAsUpEnabled(canBack);
        
        // update title
        if (canBack == true) {
    		// With a stack of ["SOS", "Web"], the top entry is "Web", and the fragment tagged
    		// "Web" is looked up.
    		FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1);
    		String backStackName = backEntry.getName();
    		Fragment frag = getFragmentManager().findFragmentByTag(backStackName);
    		// Calling onResume directly lets the top fragment set the action bar title again. The
    		// root title is set in the else branch. A fragment restored with the activity is not
    		// resumed yet in onCreate (no view, no menu); its own onResume comes later.
    		if (frag.isResumed()) frag.onResume();
        }
        else {
    		// At the root the title is set here, because no fragment is on the stack to set it.
    		getActionBar().setTitle("Road Buddy");
        }
    }
    
	//----------------------------------------------------------------------------------------------
	// Button Taps
	//----------------------------------------------------------------------------------------------

	public void bikeIBTapped(View view) {

		// A missing key reads as 0, so the first use opens a new motorcycle trip and later uses
		// open the saved-trips list.
		SharedPreferences pref = this.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
		int tripCount = pref.getInt("TripCountBike", 0);
		if (tripCount>0) {
			// show saved trips fragment
			SavedTripsFragment fragment = SavedTripsFragment.newInstance(TripType.TripTypeMotorcycle);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Tag and back-stack name are the same string, which shouldDisplayHomeUp and
			// onBackPressed depend on.
			fragmentTransaction.add(R.id.container, fragment, "SavedTrips");
			fragmentTransaction.addToBackStack("SavedTrips");
			fragmentTransaction.show(fragment).commit();			
		}
		else {
			// show trip fragment
			TripFragment fragment = TripFragment.newInstance(TripType.TripTypeMotorcycle);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, fragment, "Trip");
			fragmentTransaction.addToBackStack("Trip");
			fragmentTransaction.show(fragment).commit();
		}
	}

	/**
	 * Same flow as bikeIBTapped, keyed on "TripCountCar" and the car trip type.
	 */
	public void carIBTapped(View view) {

		SharedPreferences pref = this.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
		int tripCount = pref.getInt("TripCountCar", 0);
		if (tripCount>0) {
			// show saved trips fragment
			SavedTripsFragment fragment = SavedTripsFragment.newInstance(TripType.TripTypeCar);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, fragment, "SavedTrips");
			fragmentTransaction.addToBackStack("SavedTrips");
			fragmentTransaction.show(fragment).commit();			
		}
		else {
			// show trip fragment
			TripFragment fragment = TripFragment.newInstance(TripType.TripTypeCar);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, fragment, "Trip");
			fragmentTransaction.addToBackStack("Trip");
			fragmentTransaction.show(fragment).commit();
		}	}
	
	/**
	 * Same choice for bicycle workouts: the saved list once "WorkoutCountCycle" is above 0,
	 * otherwise a new workout screen tagged "NewWorkout".
	 */
	public void cycleIBTapped(View view) {

		SharedPreferences pref = this.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
		int workoutCount = pref.getInt("WorkoutCountCycle", 0);
		if (workoutCount>0) {
			// show saved workouts fragment
			SavedWorkoutsFragment fragment = SavedWorkoutsFragment.newInstance(TripType.TripTypeBicycle);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, fragment, "SavedWorkouts");
			fragmentTransaction.addToBackStack("SavedWorkouts");
			fragmentTransaction.show(fragment).commit();			
		}
		else {
			// show new workout fragment
			NewWorkoutFragment fragment = NewWorkoutFragment.newInstance(TripType.TripTypeBicycle);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, fragment, "NewWorkout");
			fragmentTransaction.addToBackStack("NewWorkout");
			fragmentTransaction.show(fragment).commit();
		}
	}
    
    /**
     * Uses the Facebook share dialog when it can be presented, otherwise the web Feed dialog. link
     * may be null and is then left out.
     */
    public void facebookPost(String message,String link) {
        // Publish the post using the Share Dialog
        if (FacebookDialog.canPresentShareDialog(getApplicationContext(), 
        		FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
	        FacebookDialog.ShareDialogBuilder builder
	                = new FacebookDialog.ShareDialogBuilder(this);
	        // set caption, description, link
	        builder.setCaption("Via Road Buddy");
	        builder.setDescription(message);
	        if (link!=null) {builder.setLink(link);}
	        FacebookDialog fbDialog = builder.build();
	        // Tracking the call lets the helper match the result that later arrives in
	        // onActivityResult.
	        uiHelper.trackPendingDialogCall(fbDialog.present());
        }
        // Fallback: publish the post using the Feed Dialog
        else {
            Bundle params = new Bundle();
            params.putString("caption", "Via Road Buddy");
            params.putString("description", message);
            if (link!=null) {params.putString("link", link);}
            // The Feed dialog is built with the active Facebook session and the same caption,
            // description and optional link as the share dialog.
            WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(this,
                    Session.getActiveSession(),
                    params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values,
				FacebookException error) {
				   if (error == null) {
				       // story posted, read the post Id
				       String postId = values.getString("post_id");
				   }
				   else if (error instanceof FacebookOperationCanceledException) {
				       // User clicked the "x" button
				   }
				   }
				
		    	})
		    	.build();
		 feedDialog.show();
    	}
    }
    
    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code shows Google Play Services'
     * own error dialog, with request code 10, and returns false.
     */
    public boolean googlePlayIsAvailable() {
    	boolean result;
    	int googlePlayServicesResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayServicesResult!=ConnectionResult.SUCCESS) {
        	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesResult, this, 10);
        	errorDialog.show();
        	result = false;
        }
        else {
        	result = true;
        }
        return result;
    }

	/**
	 * Same flow as cycleIBTapped, keyed on "WorkoutCountFoot" and the foot trip type.
	 */
	public void jogIBTapped(View view) {

		SharedPreferences pref = this.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
		int workoutCount = pref.getInt("WorkoutCountFoot", 0);
		if (workoutCount>0) {
			// show saved workout fragment
			SavedWorkoutsFragment fragment = SavedWorkoutsFragment.newInstance(TripType.TripTypeFoot);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, fragment, "SavedWorkouts");
			fragmentTransaction.addToBackStack("SavedWorkouts");
			fragmentTransaction.show(fragment).commit();			
		}
		else {
			// show new workout fragment
			NewWorkoutFragment fragment = NewWorkoutFragment.newInstance(TripType.TripTypeFoot);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, fragment, "NewWorkout");
			fragmentTransaction.addToBackStack("NewWorkout");
			fragmentTransaction.show(fragment).commit();
		}
	}
	
	public void logoIBTapped(View view) {
	    // Opens the app's site in whatever app handles ACTION_VIEW for the URL.
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example"));
	    startActivity(browserIntent);
	}
	
	/**
	 * "Yes" opens the system location settings. "No" finishes the whole activity, not just the
	 * dialog.
	 */
	public void promptToEnableGPS() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.enable_gps));
        builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // user has agreed to enable GPS
                Intent i = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	finish();
            }
        });
        builder.create().show();
	}
	
	/**
	 * Always opens a new settings screen on top, even if one is already on the stack.
	 */
	public void settingsIBTapped(View view) {
		SettingsFragment fragment = new SettingsFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.container, fragment, "Settings");
		fragmentTransaction.addToBackStack("Settings");
		fragmentTransaction.show(fragment).commit();
	}
	
	/**
	 * Workouts are foot or bicycle trips. The route is exported as KML under a timestamped name
	 * and uploaded, and the Google Maps link points at that same name on the server. The chosen
	 * channel then gets its own text.
	 */
	void shareTrip(TripTable trip,ShareType shareType) {
		String googleMapsURL;
		String googlePlayURLString;
		String googlePlayLinkString;
		String iosAppStoreURLString;
		String iosAppStoreLinkString;
		String distanceDescription;
		String durationDescription;
		boolean sharingWorkout = false;
		if (trip.tripType==TripType.TripTypeFoot || 
			trip.tripType==TripType.TripTypeBicycle) {
			sharingWorkout = true;
		}
		
		// create kml file and publish on web
		String kmlFileName = AppSupport.getInstance().
				generateTimeStampedFileName("kml");
		String kmlFileContents = AppSupport.getInstance().kmlStringForTrip(trip);
		Log.d(LOGTAG,kmlFileName);
		// The Google Maps link below reuses kmlFileName unchanged, so the upload and the link have
		// to use the same name.
		WebServicesManager.getInstance().shareRouteData(kmlFileContents, kmlFileName);
		googleMapsURL = "http://maps.google.com/?q=http://api.app-site.example/static/"+kmlFileName;
		String routeLinkString = "<a href=\"" + googleMapsURL + "\">"+getString(R.string.
				view_google_maps)+"</a>";
		iosAppStoreURLString = "https://itunes.apple.com/us/app/road-buddy/id000000000?ls=1&mt=8";
		iosAppStoreLinkString = "<a href=\"" + iosAppStoreURLString + "\">"+"iTunes App Store"+"</a>." ;
		googlePlayURLString = "http://play.google.com/store/apps/details?id="+ "com.fenrerel.roadbuddy";
		googlePlayLinkString = "<a href=\"" + googlePlayURLString + "\">"+"Google Play"+"</a> ";
		// Always kilometres, to one decimal: 12345 m gives "12.3" followed by the kilometres
		// string.
		distanceDescription = String.format("%.1f", trip.distanceM / 1000.0f) +
				" " + getString(R.string.km_kilometers);
		durationDescription = AppSupport.getInstance().
				descriptionForDurationInSeconds(trip.durationS);
		if (shareType==ShareType.ShareTypeEmail) {
            DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            // calculate average speed
            float durationHours = trip.durationS / 60.0f / 60.0f;
            float distanceKM = trip.distanceM / 1000.0f;
            float averagePaceKPH = distanceKM / durationHours;
            // determine top speed - km per hour
            int maxSpeedM = 0;
            float maxSpeedKPH;
            String maxSpeedDescription;
            // Top speed is the largest point speed; a trip with no points leaves it at 0.
            for (TripPointTable tp : trip.tripPoints) {
            	maxSpeedM = Math.max(maxSpeedM,tp.speed);            	
            }
            // Point speeds are treated as metres per second: 25 m/s times 3600, divided by 1000,
            // gives 90.0 kph.
            maxSpeedKPH = maxSpeedM * 60.0f * 60.0f / 1000.0f;
            maxSpeedDescription = String.format("%.1f",maxSpeedKPH) + " " + getString(R.string.kph_kilometers_per_hour);
            // create email body
            StringBuilder stringBuilder = new StringBuilder();
            // The heading says cycle, run or trip from the trip type; the email and the shorter
            // messages below use the same three-way choice.
            if (sharingWorkout && trip.tripType==TripType.TripTypeBicycle) {
            	stringBuilder.append("<p><b>"+getString(R.string.cycle_details)+"</b><br />");
            }
            else if (sharingWorkout && trip.tripType==TripType.TripTypeFoot) {
            	stringBuilder.append("<p><b>"+getString(R.string.run_details)+"</b><br />");
            }
            else {
            	stringBuilder.append("<p><b>"+getString(R.string.trip_details)+"</b><br />");        		
            }
            // date
            stringBuilder.append(getString(R.string.date)+": "+df1.format(trip.start)+"<br />");
            // duration
            stringBuilder.append(getString(R.string.duration)+": "+ durationDescription +"<br />");
            // distance
            stringBuilder.append(getString(R.string.distance)+": "+ distanceDescription +"<br />");
            // max speed
            stringBuilder.append(getString(R.string.top_speed)+": "+ maxSpeedDescription +"<br />");
            // average speed
            stringBuilder.append(getString(R.string.avg_speed)+": "+
            		String.format("%.1f",averagePaceKPH)+ " " + getString(R.string.kph_kilometers_per_hour) + "<br />");
            // logbook info
            if (sharingWorkout==false) {
                // start mileage
				if (trip.logbookStartReading>0) {
	            	// A reading of 0 or less is taken as not entered and left out; the same holds
	            	// for the end reading.
	            	stringBuilder.append(getString(R.string.start_reading)+": "+
	            			String.valueOf(trip.logbookStartReading)+"<br />");					
				}
                // end mileage
				if (trip.logbookEndReading>0) {
	            	stringBuilder.append(getString(R.string.end_reading)+": "+
	            			String.valueOf(trip.logbookEndReading)+"<br />");
				}
                // log description
				if (trip.logbookDescription!=null && trip.logbookDescription.length()>0) {
	            	stringBuilder.
	            		append(getString(R.string.log_notes)+": "+trip.logbookDescription+"<br />");
				}            	
            }
            // google maps link
    		stringBuilder.append(getString(R.string.route)+": "+routeLinkString+"<br /><br />");
            // download road buddy from google or itunes
            stringBuilder.append(getString(R.string.download)+" "+"Road Buddy "+getString(R.string.on)+" "+googlePlayLinkString+
            		" "+getString(R.string.or_the)+" "+iosAppStoreLinkString);
            stringBuilder.append("</p>");
            // Html.fromHtml turns this markup into styled text, which is what goes into
            // EXTRA_TEXT.
            String emailBodyHTML= stringBuilder.toString();

            DateFormat shortDateDF = DateFormat.getDateInstance(DateFormat.SHORT);
            String emailSubject;
            // The subject is the workout or trip label plus the short start date.
            if (sharingWorkout) {
            	emailSubject = getString(R.string.workout)+" - "+shortDateDF.format(trip.start);
            }
            else {
                emailSubject = getString(R.string.trip)+" - "+shortDateDF.format(trip.start);
            }            	        
	    	// create email intent
	    	Intent intentEmail = new Intent(android.content.Intent.ACTION_SEND);
	        intentEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
	        intentEmail.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBodyHTML));
	        intentEmail.setType("message/html");
	        // The chooser lets the user pick the app that receives the subject and body.
	        startActivity(Intent.createChooser(intentEmail, getString(R.string.choose_email_provider)));
		}
		else if (shareType==ShareType.ShareTypeFacebook) {
			String completedString;
            // Facebook text uses the trip's end time with short date and time. The Maps URL goes
            // in as the link rather than in the text.
            DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            if (sharingWorkout && trip.tripType==TripType.TripTypeBicycle) {
            	completedString = getString(R.string.completed_this_cycle_on);
            }
            else if (sharingWorkout && trip.tripType==TripType.TripTypeFoot) {
            	completedString = getString(R.string.completed_this_run_on);
            }
            else {
            	completedString = getString(R.string.completed_this_route_on);
            }
			String facebookMessage = completedString+" "+df1.format(trip.end)+". "+
					getString(R.string.distance_was) + " "+distanceDescription+" "+
					getString(R.string.and_total_time)+" "+durationDescription+"." +
							" "+getString(R.string.sent_from_roadbuddy);
			// facebookPost picks between the share dialog and the Feed dialog.
			facebookPost(facebookMessage, googleMapsURL);
		}
		else if (shareType==ShareType.ShareTypeSMS) {
			String completedString;
            DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            if (sharingWorkout && trip.tripType==TripType.TripTypeBicycle) {
            	completedString = getString(R.string.completed_a_cycle_on);
            }
            else if (sharingWorkout && trip.tripType==TripType.TripTypeFoot) {
            	completedString = getString(R.string.completed_a_run_on);
            }
            else {
            	completedString = getString(R.string.completed_a_route_on);
            }
    		String smsMessage = completedString+" "+df1.format(trip.end)+". "+
    				getString(R.string.distance_was) + " "+distanceDescription+" "+
    				getString(R.string.and_total_time)+" "+durationDescription+"."+
					" "+getString(R.string.check_route_here)+": "+googleMapsURL;
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.putExtra("sms_body", smsMessage);
			// ACTION_VIEW with this type and an "sms_body" extra opens a messaging app with the
			// text filled in.
			smsIntent.setType("vnd.android-dir/mms-sms");
			startActivity(smsIntent);
		}
		else if (shareType==ShareType.ShareTypeTwitter) {
			String completedString;
            DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            if (sharingWorkout && trip.tripType==TripType.TripTypeBicycle) {
            	completedString = getString(R.string.completed_this_cycle_on);
            }
            else if (sharingWorkout && trip.tripType==TripType.TripTypeFoot) {
            	completedString = getString(R.string.completed_this_run_on);
            }
            else {
            	completedString = getString(R.string.completed_this_route_on);
            }
    		String tweetMessage = completedString+" "+df1.format(trip.end)+". "+
    				getString(R.string.distance_was) + " "+distanceDescription+" "+
    				getString(R.string.and_total_time)+" "+durationDescription+"."+
					" "+getString(R.string.check_route_here)+": "+googleMapsURL;
			// prefer the twitter app if it is installed
			Intent tweetIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("https://twitter.com/intent/tweet?text=tweet"));
			// The tweet-intent URL serves only to find which installed activities handle it; its
			// fixed text is never sent.
			final PackageManager pm = getPackageManager();
			final List<ResolveInfo> matches = pm.queryIntentActivities(tweetIntent, 0);
			String twitterPackage = null;
			for (final ResolveInfo info : matches) {
			    // Only the package name is kept, and if several match, the last one wins. A null
			    // twitterPackage leaves the chooser open to every app handling plain-text ACTION_SEND.
			    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
					twitterPackage = info.activityInfo.packageName;			        
				}
			}
			// The message itself goes out as plain-text ACTION_SEND.
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_TEXT,tweetMessage);
			i.setType("text/plain");
			if (twitterPackage != null) {
				i.setPackage(twitterPackage);			        
			}
			startActivity(Intent.createChooser(i, 
					getResources().getText(R.string.send_tweet_using) + ":"));
		}
	}
	
	/**
	 * Tagged "Account" so onBackPressed can find it and let it block leaving until its data is
	 * saved.
	 */
	void showAccountFragment() {
		// display account fragment
		AccountFragment fragment = new AccountFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.container, fragment, "Account");
		fragmentTransaction.addToBackStack("Account");
		fragmentTransaction.show(fragment).commit();
	}
	
	/**
	 * Used by the SMS result receiver and by showDialogReceiver. Because it cannot be cancelled,
	 * only the OK button closes it.
	 */
	void showDialog(String message) {
   		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this,android.R.style.
    			Theme_Holo_Light_Panel);
    	dlgAlert.setMessage(message);
    	dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.
    			OnClickListener() {
    		// close the dialog when the button is clicked
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.cancel();
    		}
    	});
    	dlgAlert.setCancelable(false);
    	dlgAlert.create().show();		
	}
	
	void showContactSelectionFragment() {

		// The picker returns a contact URI whose last segment onActivityResult uses as contact_id.
		Intent i = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		// CONTACT_PICKER_REQUEST matches the contact-picked branch in onActivityResult.
		startActivityForResult(i,AppSupport.CONTACT_PICKER_REQUEST);
		
	}
	
    public void sosIBTapped(View view) {
		// Tagged "SOS" because the SMS receiver and the contact-picker result both find this
		// fragment by that tag.
		SOSFragment fragment = new SOSFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.container, fragment, "SOS");
		fragmentTransaction.addToBackStack("SOS");
		fragmentTransaction.show(fragment).commit();
    }
    
	/**
	 * The view argument is not read, which lets onCreate call this with null. Going through the
	 * "ShowWebView" broadcast means showWebViewReceiver builds the Web fragment in one place.
	 */
	public void termsBTapped(View view) {
        Intent i = new Intent("ShowWebView");
        i.putExtra("URLString","http://app-site.example/terms-conditions-use");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	//----------------------------------------------------------------------------------------------
	// Broadcasts
	//----------------------------------------------------------------------------------------------
	
	private BroadcastReceiver showDialogReceiver = new BroadcastReceiver() {

    	// Shows whatever string arrives in the "Message" extra; a missing extra gives a dialog
    	// with no text.
    	@Override
		public void onReceive(Context thisContext, Intent thisIntent) {
    		// pick up message
			String message = thisIntent.getStringExtra("Message");
    		
    		showDialog(message);
		}
	};

	private BroadcastReceiver showWebViewReceiver = new BroadcastReceiver() {
	
    	@Override
    	public void onReceive(Context thisContext, Intent thisIntent) {
    		// pick up URL String
        	String urlString = thisIntent.getStringExtra("URLString");
        	// A broadcast without "URLString" is ignored.
        	if (urlString!=null) {
        		WebFragment fragment = WebFragment.newInstance(urlString);
        		FragmentManager fragmentManager = getFragmentManager();
        		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        		// Tagged "Web", which onBackPressed reads as the terms having been viewed.
        		fragmentTransaction.add(R.id.container, fragment, "Web");
        		fragmentTransaction.addToBackStack("Web");
        		fragmentTransaction.show(fragment).commit();
        	}
    	}
	};	
	
	//----------------------------------------------------------------------------------------------
	// PlaceholderFragment
	//----------------------------------------------------------------------------------------------	

	public static class PlaceholderFragment extends Fragment {

		/**
		 * The framework recreates fragments through a public no-argument constructor, so this one
		 * must stay.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// attachToRoot is false because the framework attaches the returned view to the
			// container.
			View rootView = inflater.inflate(R.layout.main_fragment, container,false);
			Button termsB = (Button) rootView.findViewById(R.id.termsB);
			// The font comes from AppSupport, which the activity's onCreate initializes before
			// this view is created.
			termsB.setTypeface(AppSupport.getInstance().appRegularFont);
			return rootView;
		}
	}
	
    /**
     * Logs call-state changes. The flag tells an idle state after a call apart from any other idle
     * state.
     */
    private class PhoneCallListener extends PhoneStateListener {

        /**
         * Set on off-hook and cleared on the next idle, so each call is counted once.
         */
        private boolean isPhoneCalling = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	
            // Ringing is only logged, together with the incoming number.
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // phone ringing
                Log.i(LOGTAG, "RINGING, number: " + incomingNumber);
            }

            // Off-hook means a call is active; only this state sets the flag.
            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // active
                Log.i(LOGTAG, "OFFHOOK");

                isPhoneCalling = true;
            }

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                // idle; a call has ended if the off-hook flag was set
                Log.i(LOGTAG, "IDLE");

                // Only an idle state reached after off-hook logs "restart app". Clearing the flag
                // keeps later idle reports from repeating it.
                if (isPhoneCalling) {

                    Log.i(LOGTAG, "restart app");
                    isPhoneCalling = false;                    
                }

            }
        }
    }

}
