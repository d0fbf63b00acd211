/*
 * Robolectric tests of MainActivity's first screen and its navigation. Static helpers here, which
 * LogbookTest also uses, start the activity, accept the terms, read the top back stack entry and
 * wait for web service traffic to end. Each start resets the process-wide broadcast manager and
 * runs AsyncTasks inline, so a test sees only its own activity's receivers and finished background
 * work.
 */
package com.fenrerel.roadbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * LocalBroadcastManager is one instance per process. On a device each run is a new process, so
     * a test starts without the receivers that an earlier test's screens left registered.
     */
    static void resetBroadcasts() {
        // Nulling the cached instance makes the next getInstance build a new one with no
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Waits until the web service requests made so far have ended and their replies are delivered,
     * with those the replies make in turn, so that no reply reaches the next test's start.
     */
    static void finishRequests() throws Exception {
        // The executor is private to the singleton, so it is read by reflection.
        ExecutorService requests = ReflectionHelpers.getField(WebServicesManager.getInstance(), "requestExecutor");
        for (boolean replied = true; replied; ) {
            // The executor runs one task at a time in order, so when this empty task ends, every
            // request queued before it has run. A wait longer than 60 seconds fails with a
            // TimeoutException.
            requests.submit(() -> { }).get(60, TimeUnit.SECONDS);
            // Work waiting on the main looper means replies were posted. Running them may queue
            // new requests, so the loop repeats until a pass finds nothing posted.
            replied = !ShadowLooper.shadowMainLooper().isIdle();
            ShadowLooper.idleMainLooper();
        }
    }

    @After
    public void tearDown() throws Exception {
        finishRequests();
    }

    static MainActivity start() {
        resetBroadcasts();
        // Background tasks (loaders, geocoding, the music queue) finish before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup takes the activity through create, start and resume and lays out its views.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idles so that fragment transactions started during creation, such as the terms screen,
        // have been committed.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static void acceptTerms() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("TermsAccepted", true).commit();
    }

    static String topTag(MainActivity activity) {
        // Idles first so that pending back stack changes are counted. A result of null means the
        // stack is empty and the main menu is showing.
        ShadowLooper.idleMainLooper();
        int count = activity.getFragmentManager().getBackStackEntryCount();
        return count == 0 ? null : activity.getFragmentManager().getBackStackEntryAt(count - 1).getName();
    }

    @Test
    public void freshInstallOpensTermsAndAcceptStoresThem() {
        MainActivity activity = start();
        // There is no TermsAccepted preference yet, so the terms page opens first.
        assertEquals("Web", topTag(activity));
        assertEquals(activity.getString(R.string.terms_conditions), activity.getActionBar().getTitle());
        // Once the page has loaded, a dialog says what to do and ACCEPT shows.
        WebView page = (WebView) activity.findViewById(R.id.webViewWV);
        // The shadow WebView loads nothing, so the page-finished callback is called by hand with
        // the last requested url.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.accept_terms),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.actionBarItem1.isVisible());
        assertEquals("ACCEPT", activity.actionBarItem1.getTitle());

        shadowOf(activity).clickMenuItem(R.id.actionBarItem1);
        // Accepting pops the terms screen and leaves the main menu.
        assertEquals(null, topTag(activity));
        assertFalse(activity.actionBarItem1.isVisible());
        assertTrue(activity.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE)
                .getBoolean("TermsAccepted", false));
        assertEquals("Road Buddy", activity.getActionBar().getTitle());
        // The terms do not open again.
        assertEquals(null, topTag(start()));
    }

    @Test
    public void eachMainMenuControlOpensItsScreen() {
        acceptTerms();
        // The two arrays are parallel: each control is clicked on a fresh activity and must leave
        // the screen at the same index on top, with its view created.
        int[] controls = { R.id.carIB, R.id.bikeIB, R.id.cycleIB, R.id.jogIB, R.id.sosIB,
                R.id.settingsIB, R.id.termsB };
        String[] screens = { "Trip", "Trip", "NewWorkout", "NewWorkout", "SOS", "Settings", "Web" };
        for (int i = 0; i < controls.length; i++) {
            MainActivity activity = start();
            assertEquals(null, topTag(activity));
            activity.findViewById(controls[i]).performClick();
            assertEquals(screens[i], topTag(activity));
            assertNotNull(activity.getFragmentManager().findFragmentByTag(screens[i]).getView());
            // The activity is finished so the next pass starts from an empty back stack in a new
            // activity.
            activity.finish();
        }
        MainActivity activity = start();
        activity.findViewById(R.id.logoIB).performClick();
        // The logo opens a browser intent rather than a screen.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }

    @Test
    public void recreatedActivityKeepsOneTermsScreen() {
        resetBroadcasts();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Web", topTag(controller.get()));
        // Recreation restores the back stack, and the count below would reveal a second terms
        // screen added on restart.
        controller.recreate();
        assertEquals("Web", topTag(controller.get()));
        assertEquals(1, controller.get().getFragmentManager().getBackStackEntryCount());
    }
}
