/*
 * Turns each public call into a request name, HTTP method, path, body and content type, and hands
 * them to request, which queues them on a single background thread. On that thread, send performs
 * the HTTP exchange and parses the JSON reply; request then acts on the reply according to the
 * name and posts the outcome to the main thread. initializeObject must run before any request,
 * because the request thread reads the context, server address and token that it sets. userToken
 * is written on both threads, while AppSupport's exchange map is written only on the main thread.
 */
package com.fenrerel.roadbuddy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenrerel.roadbuddy.Enums.TripType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the app's web service: users, live trips and shared routes. Requests run one at a
 * time on a background thread, in the order they were made. Each ends with the local broadcast
 * "WebServiceSucceeded" or "WebServiceFailed", sent on the main thread with the extras
 * RequestName and, for a trip, TripID, or for a failure, Error.
 *
 * The server address is the system property "roadbuddy.server", read by initializeObject.
 */
public class WebServicesManager {

	//----------------------------------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------------------------------

	private static final String LOGTAG = WebServicesManager.class.getSimpleName();
	/**
	 * This is the address used when the system property is unset.
	 */
	private static final String DEFAULT_SERVER = "http://api.app-site.example/";

	//----------------------------------------------------------------------------------------------
	// Variables
	//----------------------------------------------------------------------------------------------

	private static WebServicesManager anInstance = new WebServicesManager();

	/**
	 * Holds the application context, so the singleton keeps no activity; it is used for the
	 * preferences and the broadcast manager.
	 */
	private Context context;
	/**
	 * After initializeObject this always ends in "/", so the paths below are appended without a
	 * separator.
	 */
	private String serverAddress;
	// Written by the request thread once a new user is made; read by later requests.
	private volatile String userToken;
	/**
	 * A single thread runs requests one after another, so each request sees the token that an
	 * earlier NewUser stored. The thread is a daemon, so it never keeps the process alive.
	 */
	private final ExecutorService requestExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, LOGTAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	//----------------------------------------------------------------------------------------------
	// Initialization
	//----------------------------------------------------------------------------------------------

	// Private constructor prevents instantiation from other classes.
	private WebServicesManager() {
	}

	/**
	 * WebServicesManager is a singleton; please use getInstance().
	 */
	public static WebServicesManager getInstance() {
		return anInstance;
	}

	/**
	 * A null token means no user has been made yet: call createNewUser.
	 */
	public void initializeObject(Context aContext, String aUserToken) {
		context = aContext.getApplicationContext();
		userToken = aUserToken;
		serverAddress = System.getProperty("roadbuddy.server", DEFAULT_SERVER);
		// An address set without a trailing slash gets one, so "trips" is joined as a path segment
		// instead of running into the host name.
		if (!serverAddress.endsWith("/")) {
			serverAddress = serverAddress + "/";
		}
	}

	//----------------------------------------------------------------------------------------------
	// Requests
	//----------------------------------------------------------------------------------------------

	/**
	 * Makes a new user; its token is stored under MinorPrefs "UserToken" and sent from then on.
	 */
	public void createNewUser() {
		request("NewUser", "POST", "users", null, null);
	}

	/**
	 * Sends the user's own record, e.g. "PATCH" with the profile fields that are set.
	 */
	public void userRequest(String aMethod, LinkedHashMap<String, Object> aDataMap) {
		request("User", aMethod, "users/me", new JSONObject(aDataMap).toString(), "application/json");
	}

	/**
	 * Starts a trip on the server with its first point and trip_type; answers with its TripID.
	 */
	public void createTrip(LinkedHashMap<String, Object> aTripPoint) {
		request("NewTrip", "POST", "trips", new JSONObject(aTripPoint).toString(), "application/json");
	}

	/**
	 * Adds a point to the server trip named by its "trip" entry.
	 */
	public void submitTripPoint(LinkedHashMap<String, Object> aTripPoint) {
		// The trip ID for the path comes from the point's "trip" entry, and the point, that entry
		// included, is also sent as the body.
		request("Trip", "POST", "trips/" + aTripPoint.get("trip") + "/points",
				new JSONObject(aTripPoint).toString(), "application/json");
	}

	public void completeTrip(String aTripID) {
		// There is no body, so send sets no Content-Type and opens no output stream.
		request("CompleteTrip", "POST", "trips/" + aTripID + "/complete", null, null);
	}

	/**
	 * Uploads the route; the server then serves it at static/<fileName>.
	 */
	public void shareRouteData(String aKMLString, String aFileName) {
		// The KML text is sent as the body as it stands, and the file name forms the last path
		// segment.
		request("ShareRouteData", "PUT", "static/" + aFileName, aKMLString,
				"application/vnd.google-earth.kml+xml");
	}

	//----------------------------------------------------------------------------------------------
	// Support
	//----------------------------------------------------------------------------------------------

	/**
	 * Queues the request and broadcasts its outcome. A trip's reply also leaves the other
	 * travellers near its point in AppSupport's objectExchangeMap under "TripPoints".
	 */
	private void request(final String aRequestName, final String aMethod, final String aPath,
			final String aBody, final String aContentType) {
		requestExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Success is assumed here; the catch below replaces this intent, so any extra put
				// on it before a failure is dropped.
				Intent intent = new Intent("WebServiceSucceeded");
				ArrayList<LinkedHashMap<String, Object>> tripPoints = null;
				try {
					// Every failure from here on (connection, error status, JSON parsing or a
					// missing field) ends in the one catch.
					JSONObject reply = send(aMethod, aPath, aBody, aContentType);
					if (aRequestName.equals("NewUser")) {
						String newToken = AppSupport.getInstance().stringFromJSONObject(reply, "token");
						// An empty token counts as a failure, so userToken and the stored
						// preference keep their previous values.
						if (newToken.isEmpty()) {
							throw new JSONException("no token in the reply");
						}
						userToken = newToken;
						// commit writes synchronously on this background thread, so the token is
						// on disk before the success broadcast is posted.
						context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE).edit()
								.putString("UserToken", newToken).commit();
					} else if (aRequestName.equals("NewTrip") || aRequestName.equals("Trip")) {
						// Both a new trip and each added point are answered with the trip's id,
						// which goes out as TripID.
						String tripID = AppSupport.getInstance().stringFromJSONObject(reply, "id");
						if (tripID.isEmpty()) {
							throw new JSONException("no trip id in the reply");
						}
						intent.putExtra("TripID", tripID);
						// A reply without a "nearby" array throws here, which turns the whole
						// request into a failure and drops TripID.
						tripPoints = tripPointsFromJSONArray(reply.getJSONArray("nearby"));
					}
				} catch (Exception e) {
					Log.e(LOGTAG, aRequestName + " failed", e);
					intent = new Intent("WebServiceFailed");
					// A 404 whose body has error "not found" gives "The web service request
					// failed: the server answered 404 (not found)". An exception without a message
					// falls back to its toString.
					intent.putExtra("Error", "The web service request failed: " +
							(e.getMessage() != null ? e.getMessage() : e.toString()));
				}
				// This is added after the try, so both success and failure intents carry it.
				intent.putExtra("RequestName", aRequestName);

				// Receivers run on the main thread, as they would for any broadcast.
				final Intent broadcast = intent;
				// These are copied into final locals because the anonymous Runnable can only
				// capture final variables.
				final ArrayList<LinkedHashMap<String, Object>> nearbyTripPoints = tripPoints;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (nearbyTripPoints != null) {
							// The list is stored before the broadcast is sent, so a receiver of
							// the success broadcast finds it already in place. A failure leaves
							// the previous list untouched.
							AppSupport.getInstance().objectExchangeMap.put("TripPoints", nearbyTripPoints);
						}
						LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
					}
				});
			}
		});
	}

	/**
	 * Sends one request and returns its JSON reply; an error status throws an IOException.
	 */
	private JSONObject send(String aMethod, String aPath, String aBody, String aContentType)
			throws IOException, JSONException {
		// Each call opens its own connection and disconnects it in the finally below. The 15
		// second timeouts turn a stalled server into a failure broadcast.
		HttpURLConnection connection = (HttpURLConnection) new URL(serverAddress + aPath).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		if (aMethod.equals("PATCH")) {
			// HttpURLConnection may refuse PATCH, so it goes as a POST naming the method.
			connection.setRequestMethod("POST");
			connection.setRequestProperty("X-HTTP-Method-Override", aMethod);
		} else {
			connection.setRequestMethod(aMethod);
		}
		if (userToken != null) {
			// Until createNewUser has succeeded the token is null, and requests go out without
			// Authorization.
			connection.setRequestProperty("Authorization", "Token " + userToken);
		}
		if (aBody != null) {
			connection.setDoOutput(true);
			// This gives, for example, "application/json; charset=utf-8", which matches the UTF-8
			// bytes written next.
			connection.setRequestProperty("Content-Type", aContentType + "; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(aBody.getBytes("UTF-8"));
			out.close();
		}

		try {
			int status = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream, which can be null. The
			// loop then reads nothing and the reply becomes {}.
			InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream replyBytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; in != null && (count = in.read(buffer)) != -1; ) {
				replyBytes.write(buffer, 0, count);
			}
			String replyString = replyBytes.toString("UTF-8");
			// An empty body parses as an empty object; any other body that is not a JSON object
			// throws JSONException and fails the request.
			JSONObject reply = new JSONObject(replyString.isEmpty() ? "{}" : replyString);
			// Any status of 300 or above fails the request, with the reply's "error" text added
			// when there is one.
			if (status >= 300) {
				String error = AppSupport.getInstance().stringFromJSONObject(reply, "error");
				throw new IOException("the server answered " + status + (error.isEmpty() ? "" : " (" + error + ")"));
			}
			return reply;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Turns the reply's "nearby" list into the maps TripFragment reads: TripType, TripID, Lat, Lon.
	 */
	private ArrayList<LinkedHashMap<String, Object>> tripPointsFromJSONArray(JSONArray anArray)
			throws JSONException {
		AppSupport support = AppSupport.getInstance();
		ArrayList<LinkedHashMap<String, Object>> tripPoints = new ArrayList<LinkedHashMap<String, Object>>();
		for (int i = 0; i < anArray.length(); i++) {
			JSONObject nearby = anArray.getJSONObject(i);
			LinkedHashMap<String, Object> tripPoint = new LinkedHashMap<String, Object>();
			// trip_type is used as an index into TripType's constants. A value outside them throws
			// ArrayIndexOutOfBoundsException, which request reports as a failure.
			tripPoint.put("TripType", TripType.values()[support.integerFromJSONObject(nearby, "trip_type")]);
			tripPoint.put("TripID", support.stringFromJSONObject(nearby, "trip"));
			tripPoint.put("Lat", support.doubleFromJSONObject(nearby, "lat"));
			tripPoint.put("Lon", support.doubleFromJSONObject(nearby, "lon"));
			tripPoints.add(tripPoint);
		}
		return tripPoints;
	}
}
