/*
 * Keeps one Matrix that every gesture adds to and then applies as the image matrix. A pinch scales
 * it about the fingers' focus point, and a one-finger drag translates it by the distance moved
 * since the previous event. The scale detector sees every event first, so a drag step is skipped
 * while a pinch is in progress.
 */
package com.fenrerel.roadbuddy;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose photo is zoomed by a pinch and panned by a drag.
 */
public class TouchImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect with the MATRIX scale type; the other scale types lay
        // the image out themselves.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // postScale compounds with earlier gestures: two events with factor 1.1 leave the
                // photo at 1.21 times its former size, centred on the focus point.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // a single finger drags the photo
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // A finger going from (100, 200) to (110, 195) shifts the photo 10 right and 5
                    // up.
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(matrix);
                }
                // This is updated even during a pinch, so the first drag step after the pinch
                // measures from the latest position instead of jumping.
                last.set(event.getX(), event.getY());
                break;
            default:
                break;
        }
        // Returning true claims the whole gesture, so the view keeps getting the MOVE events that
        // follow DOWN.
        return true;
    }
}
