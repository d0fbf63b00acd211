package com.fenrerel.roadbuddy;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fenrerel.roadbuddy.DBClasses.PhotoPointTable;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen photo with an editable caption. The caption is written back to the point, its map
 * marker and, if the point was already saved, the local DB when the fragment detaches.
 */
public class PhotoViewFragment extends Fragment {
	
	private static final String LOGTAG = PhotoViewFragment.class.getSimpleName();
	
	private PhotoPointTable photoPoint;
	private boolean previouslySaved;
	private EditText captionET;
	private Timer timer;

	/**
	 * previouslySaved decides whether a changed caption is also written to the local DB on detach.
	 */
	public static PhotoViewFragment newInstance(PhotoPointTable photoPoint, Boolean previouslySaved) {
		PhotoViewFragment fragment = new PhotoViewFragment();
	    fragment.photoPoint = photoPoint;
	    fragment.previouslySaved = previouslySaved;
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// The point comes back from saved state, because newInstance sets only the fields.
			photoPoint = (PhotoPointTable) savedInstanceState.getSerializable("PhotoPoint");
			previouslySaved = savedInstanceState.getBoolean("PreviouslySaved");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("PhotoPoint", photoPoint);
		outState.putBoolean("PreviouslySaved", previouslySaved);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.photo_view_fragment, container, false);
    	
    	// Consume all touches so they don't fall through this fragment to the views underneath
    	v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    	
		// CAPTION TEXTBOX
		captionET = (EditText) v.findViewById(R.id.captionET);
		if (photoPoint.caption != null) {
			captionET.setText(photoPoint.caption);
		}
		
		final TouchImageView imageView = (TouchImageView) v.findViewById(R.id.photoTIV);

		// We need to wait until we have determined the dimensions of the TouchImageView before we call this (otherwise we get 0x0). This will wait until the activity has drawn the TouchImageView before setting the image.
		// The timer is cancelled with the view, so the task never runs once the screen has gone.
		timer = new Timer();
		timer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's own thread. The view must be touched on the UI
					// thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
						    setPhoto(imageView);				
						}
					});
				}
			}, 
			500
		);
			    
	    return v;
	}
	
	@Override
	public void onDestroyView() {
		timer.cancel();
		super.onDestroyView();
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	
		// Hide the first action bar item
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.actionBarItem1.setVisible(false);
		
		// Set the title in the Action Bar
		getActivity().getActionBar().setTitle(getString(R.string.photo));
    }
    
    @Override
    public void onDetach() {
    	// Hide the keyboard when detaching from the activity
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(captionET.getWindowToken(), 0);
		
		// Update the caption in memory and the title on the map marker
		String newCaption;
		if (captionET.getText().toString() != null) {
			newCaption = captionET.getText().toString();
		}
		else {
			newCaption = "";
		}
		// && binds tighter than ||. The caption updates if an existing caption changed, or if
		// there was none and the new text is non-empty. null to "" counts as no change.
		if (photoPoint.caption != null && !photoPoint.caption.equals(newCaption) || photoPoint.caption == null && newCaption.length() > 0) {
			// Set the new caption and update the map marker
			photoPoint.caption = newCaption;
			// A point restored from saved state has no marker.
			if (photoPoint.marker != null) {
				photoPoint.marker.setTitle(newCaption);
				photoPoint.marker.showInfoWindow();
			}
			
			// If photo point previously saved to DB, save the caption DB
			if (previouslySaved) {
				// Update the caption in the local DB
				ArrayList<String> updateColumns = new ArrayList<String>();
				updateColumns.add("caption");
				ArrayList<String> updateValues = new ArrayList<String>();
				updateValues.add(newCaption);
				// Unsaved points keep the caption only in memory.
				photoPoint.updateDB(updateColumns, updateValues, getActivity());
			}
		}
        super.onDetach();
    }
	
	private void setPhoto(TouchImageView imageView) {
        // Get the dimensions of the View
        int targetW = imageView.getWidth();
        int targetH = imageView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPoint.fullImagePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image; a view not yet laid out (0x0) keeps the full size
        int scaleFactor = targetW > 0 && targetH > 0 ? Math.min(photoW / targetW, photoH / targetH) : 1;

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // The decoder treats values of 1 or less as 1 and rounds other values down to a power of
        // two.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPoint.fullImagePath, bmOptions);
        imageView.setImageBitmap(bitmap);
	}
	
}
