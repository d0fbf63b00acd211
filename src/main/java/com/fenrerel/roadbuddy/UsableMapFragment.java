/*
 * Puts the map view inside a FrameLayout that notices the start of every touch, raises a static
 * flag on MainActivity and calls the listener set through setListener. The event is then passed on
 * unchanged, so the map still pans and zooms as usual.
 */
package com.fenrerel.roadbuddy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

/**
 * A MapFragment that tells its listener when the user touches the map, so the screens can stop
 * the camera from following the user. MainActivity.mapIsTouched is set on each touch.
 */
public class UsableMapFragment extends MapFragment {

    public interface OnTouchListener {
        void onTouch();
    }

    /**
     * This listener is optional; when it is null, only the static flag is set.
     */
    private OnTouchListener listener;

    public void setListener(OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // A wrapper above the map sees every touch before the map does.
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        // The wrapper, not the map view, is returned as the fragment's root, so every touch passes
        // through its dispatchTouchEvent first.
        wrapper.addView(mapView);
        return wrapper;
    }

    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only ACTION_DOWN counts, so a drag calls the listener once rather than on every
            // move.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                MainActivity.mapIsTouched = true;
                if (listener != null) {
                    listener.onTouch();
                }
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
