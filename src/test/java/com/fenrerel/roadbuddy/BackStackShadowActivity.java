/*
 * In tests, a back press pops one fragment transaction at a time. The activity finishes only when
 * the back stack is empty or its state is already saved.
 */
package com.fenrerel.roadbuddy;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's own Activity shadow answers back with finish() alone. A device first pops the
 * fragment back stack, which every screen of the app relies on, so the tests' host does that too
 * (robolectric.properties names this shadow).
 */
@Implements(Activity.class)
public class BackStackShadowActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragmentManager = realActivity.getFragmentManager();
        // popBackStackImmediate throws IllegalStateException once state is saved, so the
        // short-circuit sends that case straight to finish without trying the pop.
        if (fragmentManager.isStateSaved() || !fragmentManager.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
