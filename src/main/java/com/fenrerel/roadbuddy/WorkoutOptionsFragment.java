/*
 * Shows the workout options panel over a map, where the user adds a note or photo, picks music and
 * switches the map type. newInstance hands it a shared TripTable and GoogleMap, and onCreateView
 * reads both, so they must be set before the view is built. Music choices are written into the
 * trip's music fields, and notes go into trip.notePoints with a map marker. Other components are
 * reached only through local broadcasts: it listens for "MusicSelected" and sends
 * "MusicSelectionChanged", "ImageCaptured" and "ShowDialog". The receiver is registered in
 * onCreate and unregistered in onDetach.
 */
package com.fenrerel.roadbuddy;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenrerel.roadbuddy.DBClasses.NotePointTable;
import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.MusicType;
import com.fenrerel.roadbuddy.Enums.TripType;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class WorkoutOptionsFragment extends Fragment implements View.OnClickListener {
    /**
     * Workout record shared with the host. It is read for tripType, musicType and notePoints, and
     * written by music choices and saved notes.
     */
    private TripTable trip;
    private Button musicB;
    private Button addPhotoB;
    private Button standardB;
    private Button satelliteB;
    private Button hybridB;
    /**
     * Stays null until a "MusicSelected" broadcast arrives; updateMusicB treats null as "show the
     * stored description instead".
     */
    private String selectedMusicTitle;
    /**
     * Map whose type the three map buttons switch and where note markers are placed; it also
     * supplies the current location for notes.
     */
    private GoogleMap map;

    private int tripColorID;
    /**
     * Resolved color value from getColor, not a resource id; used as the text color of whichever
     * map-type button is currently selected.
     */
    private int tripDarkColorID;


    /**
     * Handles a picker's result. A song choice is saved only as the power song in preferences,
     * leaving the trip and button alone. Any other type, including a missing one, sets
     * trip.selectedMusicItemID, refreshes the button label and re-announces the change as
     * "MusicSelectionChanged".
     */
    private BroadcastReceiver musicSelected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the sender put no "SelectedID" extra.
            int selectedItemID = intent.getIntExtra("SelectedID", 0);
            MusicType musicType = (MusicType) intent.getSerializableExtra("MusicType");
            selectedMusicTitle = intent.getStringExtra("Title");
            String selectedMusicSubTitle = intent.getStringExtra("SubTitle");

            //Title may be missing
            if(selectedMusicTitle==null){
                // An empty string rather than null makes updateMusicB build a labeled text instead
                // of falling back to the trip's stored description.
                selectedMusicTitle = "";
            }

            //Note selected music item ID; a power song goes to the preferences only
            if(musicType != MusicType.MusicTypeSong) trip.selectedMusicItemID = selectedItemID;

            // Same test as the line above, so the power-song branch never touches
            // trip.selectedMusicItemID.
            if(musicType == MusicType.MusicTypeSong){
                //Power song selection
                SharedPreferences prefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("PowerSongID", selectedItemID);
                editor.putString("PowerSongTitle", selectedMusicTitle);
                // commit writes synchronously, so the stored power song is in place before
                // onReceive returns.
                editor.commit();
            } else {
                updateMusicB();

                //Notify that the music selection changed
                Intent changed = new Intent("MusicSelectionChanged");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(changed);
            }


        }
    };


    /**
     * The framework rebuilds fragments through this constructor; trip and map are plain fields,
     * not arguments, so only instances made by newInstance have them set.
     */
    public WorkoutOptionsFragment() {
        // Required empty public constructor
    }
    /**
     * Stores the trip and map directly on the new instance; both are dereferenced in onCreateView
     * and in the click handlers.
     */
    public static WorkoutOptionsFragment newInstance(TripTable theTrip, GoogleMap map) {
        WorkoutOptionsFragment fragment = new WorkoutOptionsFragment();
        fragment.trip = theTrip;
        fragment.map = map;

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering here and unregistering in onDetach keeps the receiver active while the
        // picker fragment is stacked on top and this view is hidden.
        super.onCreate(savedInstanceState);

        //Listen for music selection changes
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(musicSelected,
                new IntentFilter("MusicSelected"));
    }

    /**
     * Picks the trip's colors, inflates the panel, wires every button to onClick, and colors the
     * map-type button that matches the map's current type.
     */
    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Prep colors
        if(trip.tripType == TripType.TripTypeFoot) {
            // Foot trips get the orange pair; every other trip type gets the green pair.
            tripColorID = getResources().getColor(R.color.AppTextColorOrange);
            tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkOrange);
        } else {
            tripColorID = getResources().getColor(R.color.AppTextColorGreen);
            tripDarkColorID = getResources().getColor(R.color.AppTextColorDarkGreen);
        }

        View myView = inflater.inflate(R.layout.workout_options_fragment, container, false);
        //Consume touches so they don't reach views underneath
        myView.setOnTouchListener(new View.OnTouchListener(){
            // Returning true consumes every touch so taps on empty parts of the panel don't fall
            // through to the map below.
            public boolean onTouch(View v, MotionEvent
                    event){
                return true;
            }});

        TextView listSectionHeaderTV = (TextView) myView.findViewById(R.id.label1TV);
        listSectionHeaderTV.setTypeface(AppSupport.getInstance().appBoldFont);

        
        //Add note
        Button addNoteB = (Button) myView.findViewById(R.id.addNoteB);
        addNoteB.setTypeface(AppSupport.getInstance().appRegularFont);
        addNoteB.setOnClickListener(this);


        //Add photo
        addPhotoB = (Button) myView.findViewById(R.id.addPhotoB);
        addPhotoB.setTypeface(AppSupport.getInstance().appRegularFont);
        addPhotoB.setOnClickListener(this);



        listSectionHeaderTV = (TextView) myView.findViewById(R.id.label2TV);
        listSectionHeaderTV.setTypeface(AppSupport.getInstance().appBoldFont);
        
        
        //Select music
        musicB = (Button) myView.findViewById(R.id.musicB);
        musicB.setTypeface(AppSupport.getInstance().appRegularFont);
        musicB.setOnClickListener(this);
        // Needs musicB assigned first. With no title yet, the button shows
        // trip.selectedMusicDescription from earlier choices.
        updateMusicB();


        listSectionHeaderTV = (TextView) myView.findViewById(R.id.label4TV);
        listSectionHeaderTV.setTypeface(AppSupport.getInstance().appBoldFont);

        //Standard map
        standardB = (Button) myView.findViewById(R.id.standardB);
        standardB.setTypeface(AppSupport.getInstance().appRegularFont);

        //Indicate selected
        int currentMode = map.getMapType();
        if(currentMode == GoogleMap.MAP_TYPE_NORMAL) {
            standardB.setTextColor(tripDarkColorID);
        } else {
            standardB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
        }

        //UI response
        standardB.setOnClickListener(this);


        //Satellite
        satelliteB = (Button) myView.findViewById(R.id.satelliteB);
        satelliteB.setTypeface(AppSupport.getInstance().appRegularFont);

        //Indicate selected
        if(currentMode == GoogleMap.MAP_TYPE_SATELLITE) {
            satelliteB.setTextColor(tripDarkColorID);
        } else {
            satelliteB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
        }
        //UI response
        satelliteB.setOnClickListener(this);


        hybridB = (Button) myView.findViewById(R.id.hybridB);
        hybridB.setTypeface(AppSupport.getInstance().appRegularFont);

        //Indicate selected
        if(currentMode == GoogleMap.MAP_TYPE_HYBRID) {
            hybridB.setTextColor(tripDarkColorID);
        } else {
            hybridB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
        }
        //UI response
        hybridB.setOnClickListener(this);


        return myView;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled camera or gallery returns without
        // broadcasting anything.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // IMAGE_CAPTURE_REQUEST is the code takePhoto starts the camera with; IMAGE_GALLERY_REQUEST is the gallery pick.
                case AppSupport.IMAGE_CAPTURE_REQUEST:
                    //Camera photo
                    String currentPhotoPath = (String) AppSupport.getInstance().objectExchangeMap.get("CurrentPhotoPath");
                    // The camera wrote to the file given as EXTRA_OUTPUT in takePhoto, so the path
                    // comes from the shared exchange map, not from data. The thumbnail path
                    // replaces every ".jpg", e.g. "/p/IMG_1.jpg" becomes "/p/IMG_1Thumb.jpg".
                    String thumb = currentPhotoPath.replace(".jpg", "Thumb.jpg");

                    Intent intent = new Intent("ImageCaptured");
                    intent.putExtra("ThumbnailBitmapPath", thumb);
                    intent.putExtra("FullBitmapPath", currentPhotoPath);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                    break;
                case AppSupport.IMAGE_GALLERY_REQUEST:
                    //Pick from gallery
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    // Get the cursor
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // Move to first row; with no cursor or no row nothing was picked
                    if (cursor == null || !cursor.moveToFirst()) {
                        if (cursor != null) cursor.close();
                        break;
                    }

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String pickedPhotoPath = cursor.getString(columnIndex);
                    // The cursor is closed on both the empty path and this one before any further
                    // work.
                    cursor.close();

                    // A provider that gives no file path leaves nothing to show.
                    if (pickedPhotoPath == null) {
                        break;
                    }

                    // Same naming rule as the camera case; only the path string is derived here,
                    // no thumbnail file is written.
                    String thumb1 = pickedPhotoPath.replace(".jpg", "Thumb.jpg");

                    Intent intent1 = new Intent("ImageCaptured");
                    intent1.putExtra("ThumbnailBitmapPath", thumb1);
                    intent1.putExtra("FullBitmapPath", pickedPhotoPath);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent1);

                    break;
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume so the title returns to "options" after the music picker is popped
        // off the back stack.
        getActivity().getActionBar().setTitle(getString(R.string.options));
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onCreate, so no broadcast reaches a detached fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(musicSelected);
    }
    /**
     * Starts the system image picker. If no app handles ACTION_PICK or external storage isn't
     * mounted, it asks the host to show a message via "ShowDialog" and returns.
     */
    void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        //Check if external storage present and accessible
        String state = Environment.getExternalStorageState();

        //Verify that there is an app available to handle the intent
        if (intent.resolveActivity(getActivity().getPackageManager()) == null || !state.equals(Environment.MEDIA_MOUNTED)) {
            // The message is delivered by broadcast; the host shows it.
            Intent unavailable = new Intent("ShowDialog");
            unavailable.putExtra("Message", getActivity().getString(R.string.photo_gallery_unavailable));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(unavailable);
            return;
        }

        //Show the image selector
        startActivityForResult(intent, AppSupport.IMAGE_GALLERY_REQUEST);
    }
    /**
     * Starts the camera writing into a new image file. It stops with a "ShowDialog" message when
     * no camera app exists, storage isn't mounted, or the file can't be created.
     */
    void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //Check if external storage present and accessible
        String state = Environment.getExternalStorageState();

        //Verify that there is an app available to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) == null || !state.equals(Environment.MEDIA_MOUNTED)) {
            Intent unavailable = new Intent("ShowDialog");
            unavailable.putExtra("Message", getActivity().getString(R.string.camera_unavailable));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(unavailable);
            return;
        }

        //Create the file where the photo should go
        File photoFile = null;
        // On IOException photoFile stays null, the message is broadcast and the check below skips
        // launching the camera.
        try {
            // Stays null if the file cannot be created; the camera is then not launched, and a
            // throw shows that the camera is unavailable.
            photoFile = AppSupport.getInstance().imageFile();
        } catch (IOException ex) {
            ex.printStackTrace();
            Intent unavailable = new Intent("ShowDialog");
            unavailable.putExtra("Message", getActivity().getString(R.string.camera_unavailable));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(unavailable);
        }

        //Continue only if the File was successfully created
        if (photoFile != null) {
            // With EXTRA_OUTPUT the camera saves the full image to this file, which
            // onActivityResult later reads by path.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, AppSupport.IMAGE_CAPTURE_REQUEST);
        }
    }
    /**
     * Sets the button to a two-line label, the type name, a newline, then the title or a fixed
     * word, e.g. album with title "Blue" gives the album string, then "Blue". A type matching no
     * branch leaves the text unchanged. The final text is always copied into
     * trip.selectedMusicDescription, so a later instance with no title shows the same label.
     */
    void updateMusicB(){
        //No title selected, fall back to the stored description
        if(selectedMusicTitle==null) {
            musicB.setText(trip.selectedMusicDescription);
        } else {

            if (trip.musicType == MusicType.MusicTypeNone){
                // None and shuffle ignore selectedMusicTitle and use fixed strings for the second
                // line.
                musicB.setText(getString(R.string.music) + "\n" + getString(R.string.none));

            } else if (trip.musicType == MusicType.MusicTypeAlbum){
                musicB.setText(getString(R.string.album) +  "\n" + selectedMusicTitle);

            } else if (trip.musicType == MusicType.MusicTypeArtist){
                musicB.setText(getString(R.string.artist) +  "\n" + selectedMusicTitle);

            } else if (trip.musicType == MusicType.MusicTypePlaylist){
                musicB.setText(getString(R.string.playlist) +  "\n" + selectedMusicTitle);

            } else if (trip.musicType == MusicType.MusicTypeShuffle){
                musicB.setText(getString(R.string.shuffle) + "\n" + getString(R.string.all_songs));

            }
        }

        //Update trip var
        trip.selectedMusicDescription = musicB.getText().toString();
    }

    /**
     * Dispatches on the clicked view's id; each case handles one button set up in onCreateView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.musicB:
                // Builds the music menu in code. Item ids 10 to 50 are matched by number in the
                // listener below, so the two must change together.
                PopupMenu musicPopup = new PopupMenu(getActivity(), musicB);
                musicPopup.getMenuInflater();
                final Menu musicMenu = musicPopup.getMenu();

                //Supply menu items
                musicMenu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.none));
                musicMenu.add(Menu.NONE, 20, Menu.NONE, getString(R.string.album));
                musicMenu.add(Menu.NONE, 30, Menu.NONE, getString(R.string.artist));
                musicMenu.add(Menu.NONE, 40, Menu.NONE, getString(R.string.playlist));
                musicMenu.add(Menu.NONE, 50, Menu.NONE, getString(R.string.shuffle_songs));

                //registering popup with OnMenuItemClickListener
                musicPopup.show();//showing popup menu
                // Set after show, which still works because the listener is only called when an
                // item is tapped.
                musicPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int menuID = item.getItemId();

                        //Set music selection type
                        MusicType musicType = MusicType.MusicTypeNone;
                        // Id 10 and any unmatched id keep the default of MusicTypeNone.
                        if(menuID == 20) {
                            musicType = MusicType.MusicTypeAlbum;
                        } else if(menuID == 30) {
                            musicType = MusicType.MusicTypeArtist;
                        } else if(menuID == 40) {
                            musicType = MusicType.MusicTypePlaylist;
                        } else if(menuID == 50) {
                            musicType = MusicType.MusicTypeShuffle;
                        }

                        //Set trip property to maintain throughout workout
                        trip.musicType = musicType;


                        //Trigger menu option action directly if none or shuffle
                        if(musicType == MusicType.MusicTypeNone || musicType == MusicType.MusicTypeShuffle) {
                            // None and shuffle need no picker, so the label and listeners are
                            // updated at once.
                            updateMusicB();

                            //Notify that the music selection changed
                            Intent changed = new Intent("MusicSelectionChanged");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(changed);
                        } else {
                            //Other music option, show picker
                            MusicPickerFragment musicPickerFrame = MusicPickerFragment.newInstance(musicType);
                            FragmentManager fragmentManager = getActivity().getFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.add(R.id.container, musicPickerFrame, "MusicPicker");
                            // On the back stack, so pressing back removes the picker and returns
                            // to this panel.
                            ft.addToBackStack("MusicPicker");
                            ft.show(musicPickerFrame).commit();
                        }

                        musicPopup.dismiss();
                        return true;
                    }
                });
                break;
            case R.id.satelliteB:
                // Each map-type case sets the map, gives its own button the highlight color and
                // dims the other two, keeping one button highlighted at a time.
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                //UI
                satelliteB.setTextColor(tripDarkColorID);
                standardB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                hybridB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                break;
            case R.id.standardB:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                //UI
                standardB.setTextColor(tripDarkColorID);
                hybridB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                satelliteB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                break;
            case R.id.hybridB:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                //UI
                hybridB.setTextColor(tripDarkColorID);
                standardB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                satelliteB.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
                break;
            case R.id.addNoteB:
                // note input dialog view
                AlertDialog.Builder noteDialog = new AlertDialog.Builder(getActivity());
                // The dialog view comes from a layout holding the text field read on save.
                LayoutInflater li = LayoutInflater.from(getActivity());
                View promptsView = li.inflate(R.layout.multiline_text_input_dialog, null);

                final EditText noteET = (EditText) promptsView.findViewById(R.id.textET);

                // set ui components
                noteDialog.setView(promptsView);
                noteDialog.setTitle(getString(R.string.add_note));

                // save
                noteDialog.setNegativeButton(getString(R.string.save),
                        new DialogInterface.OnClickListener() {
                            // Save sits in the dialog's negative-button slot. With no location fix
                            // or no note list yet, it only broadcasts a wait message. Otherwise it
                            // records the note at the current location with a magenta marker.
                            public void onClick(DialogInterface dialog,int id) {
                                //Create new notepoint
                                String newNote = noteET.getText().toString();
                                // Without a location fix, or before the workout starts, there is
                                // no place for the note; the user is asked to wait for it.
                                if(newNote != null && (map.getMyLocation() == null || trip.notePoints == null)) {
                                    Intent intent = new Intent("ShowDialog");
                                    intent.putExtra("Message", getString(R.string.locating_workout_dialog));
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                }
                                else if(newNote != null) {
                                    // Coordinates come from the map's current location at the
                                    // moment of saving, and the time is the current time.
                                    NotePointTable notePoint = new NotePointTable();
                                    notePoint.note = newNote;
                                    notePoint.lat = map.getMyLocation().getLatitude();
                                    notePoint.lon = map.getMyLocation().getLongitude();
                                    notePoint.time = new Date();

                                    //Add to main list
                                    trip.notePoints.add(notePoint);

                                    //Add marker to map
                                    Marker newMarker = map.addMarker(new MarkerOptions()
                                            .position(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()))
                                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA))
                                            .title(newNote));

                                    // The marker is kept on the note point so the note and its map
                                    // pin stay linked.
                                    notePoint.marker = newMarker;

                                }
                                // Runs on both branches, so the dialog closes whether or not the
                                // note was stored.
                                dialog.cancel();

                                //Cancel out of fragment
                                MainActivity activity = (MainActivity) getActivity();
                                // Closes this options panel as if back were pressed; the host
                                // activity must be a MainActivity or the cast throws.
                                activity.onBackPressed();

                            }
                        });
                // create and show alert
                AlertDialog alert = noteDialog.create();
                alert.show();

                break;
            case R.id.addPhotoB:
                // Photo source menu: id 10 runs takePhoto and id 20 runs pickImageFromGallery; any
                // other id does nothing.
                PopupMenu photoPopup = new PopupMenu(getActivity(), addPhotoB);
                photoPopup.getMenuInflater();
                final Menu photoMenu = photoPopup.getMenu();

                //Supply menu items
                photoMenu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.camera));
                photoMenu.add(Menu.NONE, 20, Menu.NONE, getString(R.string.photo_gallery));

                //registering popup with OnMenuItemClickListener
                photoPopup.show();//showing popup menu
                photoPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int menuID = item.getItemId();

                        //Camera or gallery
                        if(menuID == 10) {
                            takePhoto();
                        } else if(menuID == 20) {
                            pickImageFromGallery();
                        }

                        // Dismissed on every tap, even one that started no action.
                        photoPopup.dismiss();
                        return true;
                    }
                });
                break;
        }
    }
}
