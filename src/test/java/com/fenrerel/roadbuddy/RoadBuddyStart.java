/*
 * Starts the local web service on a free loopback port and points the app at it through the
 * roadbuddy.server system property. It then launches MainActivity under Robolectric and prints the
 * title and screen tag before and after accepting the terms, followed by the texts of the visible
 * controls in the container. The finally block finishes pending requests and stops the server even
 * when a step throws.
 */
package com.fenrerel.roadbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrerel.roadbuddy.server.RoadBuddyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the web service replacement on loopback and MainActivity in its host,
 * Robolectric, and prints what the first screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class RoadBuddyStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets start choose the port, and the number it returns becomes the server URL; it
        // is set before the activity starts so the app's requests go to this server.
        System.setProperty("roadbuddy.server", "http://127.0.0.1:" + RoadBuddyServer.start(0) + "/");
        try {
            MainActivity activity = MainActivityTest.start();
            printScreen(activity);
            // ACCEPT the terms, as a user would, to reach the main menu
            shadowOf(activity).clickMenuItem(R.id.actionBarItem1);
            printScreen(activity);
            printControls(activity.findViewById(R.id.container));
        } finally {
            MainActivityTest.finishRequests();
            RoadBuddyServer.stop();
        }
    }

    private static void printScreen(MainActivity activity) {
        // A null tag from topTag is printed as the main menu.
        String tag = MainActivityTest.topTag(activity);
        System.out.println("Screen: " + activity.getActionBar().getTitle()
                + (tag == null ? " (main menu)" : " (" + tag + ")"));
    }

    /**
     * Walks the view tree depth first and prints only leaves that are shown TextViews, which
     * includes buttons, so containers and hidden views add no line.
     */
    private static void printControls(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printControls(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown()) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
    }
}
