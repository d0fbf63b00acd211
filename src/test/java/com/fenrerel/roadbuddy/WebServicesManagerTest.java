/*
 * Tests WebServicesManager end to end against a RoadBuddyServer started on a free loopback port,
 * whose URL reaches the manager through the roadbuddy.server system property. Every request ends
 * in a local broadcast, WebServiceSucceeded or WebServiceFailed, carrying a RequestName extra. The
 * receiver queues these broadcasts and assertReply pumps the main looper until one arrives.
 * newUser resets the manager with a null token, creates a user and reads back the token stored in
 * MinorPrefs. initializeObject with a stored token then switches which user the next requests act
 * for. setUp and tearDown save and restore the system property and stop the server so nothing
 * leaks into the next test.
 */
package com.fenrerel.roadbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrerel.roadbuddy.Enums.TripType;
import com.fenrerel.roadbuddy.server.RoadBuddyServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The real WebServicesManager against the stand-in server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServicesManagerTest {

	private Context context;
	private String serverSetting;
	/**
	 * Filled in arrival order; assertReply always takes the front entry, so each test must consume
	 * replies in the order the requests were made.
	 */
	private final ArrayList<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context aContext, Intent anIntent) {
			broadcasts.add(anIntent);
		}
	};

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		MainActivityTest.resetBroadcasts();
		// Kept so tearDown can put back whatever value was set before this test.
		serverSetting = System.getProperty("roadbuddy.server");
		// Port 0 lets the server bind any free port; the returned port is built into the base URL,
		// which ends in a slash.
		System.setProperty("roadbuddy.server", "http://127.0.0.1:" + RoadBuddyServer.start(0) + "/");
		// A fresh map, so TripPoints left by an earlier test cannot satisfy the assertions here.
		AppSupport.getInstance().objectExchangeMap = new LinkedHashMap<String, Object>();
		// One receiver instance takes both actions, so the single unregisterReceiver in tearDown
		// drops both registrations.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("WebServiceSucceeded"));
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("WebServiceFailed"));
	}

	@After
	public void tearDown() throws Exception {
		MainActivityTest.finishRequests();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		// Stopped after unregistering, so a late failure broadcast from the closed server is not
		// recorded.
		RoadBuddyServer.stop();
		System.setProperty("roadbuddy.server", serverSetting);
	}

	@Test
	public void newUserTokenIsStoredAndReused() throws Exception {
		String token = newUser();
		assertNotNull(token);
		// The server answers only a known token, as on the app's next launch with the stored one.
		WebServicesManager.getInstance().initializeObject(context, token);
		LinkedHashMap<String, Object> profile = new LinkedHashMap<String, Object>();
		profile.put("name", "Ann");
		// Succeeds only if the server accepts the token passed to initializeObject; the reply's
		// RequestName is "User".
		WebServicesManager.getInstance().userRequest("PATCH", profile);
		assertReply("WebServiceSucceeded", "User");
	}

	@Test
	public void nearbyTripOfAnotherUserShowsUp() throws Exception {
		String firstToken = newUser();
		// The trip type travels as the enum's ordinal under trip_type; the NewTrip reply carries
		// the server's TripID.
		WebServicesManager.getInstance().createTrip(tripPoint(52.0, 4.0, "trip_type", TripType.TripTypeCar.ordinal()));
		String firstTripID = assertReply("WebServiceSucceeded", "NewTrip").getStringExtra("TripID");

		// The second newUser calls initializeObject with null again, so this trip belongs to a
		// different user.
		newUser();
		WebServicesManager.getInstance().createTrip(tripPoint(52.01, 4.01, "trip_type", TripType.TripTypeBicycle.ordinal()));
		String secondTripID = assertReply("WebServiceSucceeded", "NewTrip").getStringExtra("TripID");

		// Back to the first user's token, so the point below is submitted on the first trip and
		// the nearby trip belongs to someone else.
		WebServicesManager.getInstance().initializeObject(context, firstToken);
		WebServicesManager.getInstance().submitTripPoint(tripPoint(52.0, 4.0, "trip", firstTripID));
		assertEquals(firstTripID, assertReply("WebServiceSucceeded", "Trip").getStringExtra("TripID"));
		@SuppressWarnings("unchecked")
		ArrayList<LinkedHashMap<String, Object>> tripPoints =
				(ArrayList<LinkedHashMap<String, Object>>) AppSupport.getInstance().objectExchangeMap.get("TripPoints");
		// The second trip starts 0.01 degrees north and east of the first, and it is the only
		// other trip, so the Trip reply lists exactly one point.
		assertEquals(1, tripPoints.size());
		// The ordinal sent as trip_type comes back converted to the TripType enum, and Lat comes
		// back as a Double.
		assertEquals(TripType.TripTypeBicycle, tripPoints.get(0).get("TripType"));
		assertEquals(secondTripID, tripPoints.get(0).get("TripID"));
		assertEquals(52.01, (Double) tripPoints.get(0).get("Lat"), 1e-9);
	}

	@Test
	public void noServerBroadcastsFailure() throws Exception {
		// Stopped before any request, so the connection fails and the manager must report failure
		// with a non-null Error extra.
		RoadBuddyServer.stop();
		WebServicesManager.getInstance().initializeObject(context, "token");
		WebServicesManager.getInstance().createTrip(tripPoint(52.0, 4.0, "trip_type", 1));
		assertNotNull(assertReply("WebServiceFailed", "NewTrip").getStringExtra("Error"));
	}

	@Test
	public void replyWithoutTokenOrTripIDBroadcastsFailure() throws Exception {
		// A server that answers every request with an empty object.
		HttpServer emptyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		emptyServer.createContext("/", exchange -> {
			// The length 2 matches the two bytes of "{}"; a mismatch would make the client wait
			// for or drop bytes.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes("UTF-8"));
			exchange.close();
		});
		emptyServer.start();
		try {
			// Overrides the URL set in setUp; tearDown still restores the original property.
			System.setProperty("roadbuddy.server", "http://127.0.0.1:" + emptyServer.getAddress().getPort() + "/");
			WebServicesManager.getInstance().initializeObject(context, null);
			WebServicesManager.getInstance().createNewUser();
			assertReply("WebServiceFailed", "NewUser");
			// A NewUser reply without a token must not store anything under UserToken.
			assertNull(context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE).getString("UserToken", null));
			// Even with no token, createTrip reaches the server, and a reply lacking TripID is
			// reported as a NewTrip failure.
			WebServicesManager.getInstance().createTrip(tripPoint(52.0, 4.0, "trip_type", 1));
			assertReply("WebServiceFailed", "NewTrip");
		} finally {
			// Runs even when an assertion fails, so the port is released.
			emptyServer.stop(0);
		}
	}

	/**
	 * Makes a new user as MainActivity does and returns the token it stored.
	 */
	private String newUser() throws Exception {
		// A null token, as on a first launch, makes createNewUser ask the server for one.
		WebServicesManager.getInstance().initializeObject(context, null);
		WebServicesManager.getInstance().createNewUser();
		assertReply("WebServiceSucceeded", "NewUser");
		return context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE).getString("UserToken", null);
	}

	/**
	 * The key and value let callers add trip_type for createTrip or trip (the TripID) for
	 * submitTripPoint; the other fields are fixed, with elevation as a Long and the rest as
	 * Integers.
	 */
	private LinkedHashMap<String, Object> tripPoint(double lat, double lon, String key, Object value) {
		LinkedHashMap<String, Object> tripPoint = new LinkedHashMap<String, Object>();
		tripPoint.put("lat", lat);
		tripPoint.put("lon", lon);
		tripPoint.put("elevation", 10L);
		tripPoint.put("horizontal_accuracy", 5);
		tripPoint.put("speed", 3);
		tripPoint.put("course", 90);
		tripPoint.put(key, value);
		return tripPoint;
	}

	/**
	 * Runs the main looper until the next broadcast arrives and checks its action and RequestName.
	 */
	private Intent assertReply(String action, String requestName) throws InterruptedException {
		// Waits at most 10 seconds; each pass sleeps 10 ms so the request thread can post its
		// result, then idles the main looper so the broadcast is delivered to the receiver.
		long deadline = System.currentTimeMillis() + 10000;
		while (broadcasts.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Reached with an empty list only after the deadline, which fails with "no broadcast".
		assertFalse("no broadcast", broadcasts.isEmpty());
		Intent intent = broadcasts.remove(0);
		assertEquals(action, intent.getAction());
		assertEquals(requestName, intent.getStringExtra("RequestName"));
		return intent;
	}
}
