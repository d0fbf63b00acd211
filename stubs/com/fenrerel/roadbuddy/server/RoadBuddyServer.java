/*
 * STAND-IN for the app's web service, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that keeps everything in memory and answers WebServicesManager.
 * Run on 127.0.0.1 (port: first argument, else -Droadbuddy.port, else 8080):
 *   mvn -q test-compile exec:java -Dexec.mainClass=com.fenrerel.roadbuddy.server.RoadBuddyServer
 * and point the app at it with -Droadbuddy.server=http://127.0.0.1:8080/
 *
 * API (JSON; every request but POST /users and GET /static/ carries "Authorization: Token <token>"):
 *   POST  /users                     -> {"token"}
 *   PATCH /users/me {profile fields} -> the profile (also as POST with X-HTTP-Method-Override: PATCH)
 *   POST  /trips {lat, lon, ..., trip_type}  -> {"id", "nearby": [{"trip", "trip_type", "lat", "lon"}]}
 *   POST  /trips/<id>/points {lat, lon, ...} -> the same
 *   POST  /trips/<id>/complete               -> {"id"}
 *   PUT   /static/<fileName> (the file) and GET /static/<fileName>
 * "nearby" lists the open trips of other users whose newest point is within 5 km of the posted
 * point and no older than three minutes.
 */
package com.fenrerel.roadbuddy.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoadBuddyServer {

	private static final double NEARBY_RADIUS_M = 5000;
	private static final long NEARBY_AGE_MS = 3 * 60 * 1000;

	private static HttpServer server;
	private static Map<String, JSONObject> profiles;	// by user token
	private static Map<Integer, Trip> trips;
	private static Map<String, byte[]> files;

	private static class Trip {
		int id;
		String userToken;
		int tripType;
		JSONObject newestPoint;
		long newestPointTime;
		boolean completed;
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : Integer.getInteger("roadbuddy.port", 8080);
		System.out.println("RoadBuddyServer on http://127.0.0.1:" + start(port) + "/");
	}

	/**
	 * Starts an empty server on 127.0.0.1; port 0 picks a free one. Returns the port.
	 */
	public static synchronized int start(int port) throws IOException {
		profiles = new HashMap<String, JSONObject>();
		trips = new HashMap<Integer, Trip>();
		files = new HashMap<String, byte[]>();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", RoadBuddyServer::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public static void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (override != null) {
			method = override;
		}
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.substring(1).split("/");
		byte[] body = exchange.getRequestBody().readAllBytes();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String token = (authorization != null) ? authorization.replaceFirst("^Token ", "") : null;

		try {
			if (parts[0].equals("static") && parts.length == 2 && method.equals("GET")) {
				byte[] file = files.get(parts[1]);
				if (file == null) {
					reply(exchange, 404, error("no such file"));
				} else {
					send(exchange, 200, file, "application/vnd.google-earth.kml+xml");
				}
			} else if (path.equals("/users") && method.equals("POST")) {
				String newToken = UUID.randomUUID().toString();
				profiles.put(newToken, new JSONObject());
				reply(exchange, 201, new JSONObject().put("token", newToken));
			} else if (token == null || !profiles.containsKey(token)) {
				reply(exchange, 401, error("unknown user token"));
			} else if (path.equals("/users/me") && method.equals("PATCH")) {
				JSONObject profile = profiles.get(token);
				JSONObject fields = new JSONObject(new String(body, "UTF-8"));
				for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
					String key = keys.next();
					profile.put(key, fields.get(key));
				}
				reply(exchange, 200, profile);
			} else if (parts[0].equals("static") && parts.length == 2 && method.equals("PUT")) {
				files.put(parts[1], body);
				reply(exchange, 201, new JSONObject().put("url", path));
			} else if (path.equals("/trips") && method.equals("POST")) {
				JSONObject point = new JSONObject(new String(body, "UTF-8"));
				Trip trip = new Trip();
				trip.id = trips.size() + 1;
				trip.userToken = token;
				trip.tripType = point.getInt("trip_type");
				trips.put(trip.id, trip);
				reply(exchange, 201, tripReply(trip, point));
			} else if (parts[0].equals("trips") && parts.length == 3 && method.equals("POST")) {
				Trip trip = trips.get(Integer.valueOf(parts[1]));
				if (trip == null || !trip.userToken.equals(token)) {
					reply(exchange, 404, error("unknown trip"));
				} else if (parts[2].equals("points") && !trip.completed) {
					reply(exchange, 200, tripReply(trip, new JSONObject(new String(body, "UTF-8"))));
				} else if (parts[2].equals("complete")) {
					trip.completed = true;
					reply(exchange, 200, new JSONObject().put("id", trip.id));
				} else {
					reply(exchange, 409, error("trip completed"));
				}
			} else {
				reply(exchange, 404, error("no such request"));
			}
		} catch (JSONException | RuntimeException e) {
			reply(exchange, 400, error(String.valueOf(e.getMessage())));
		}
	}

	/**
	 * Makes the point the trip's newest and answers with the other travellers near it.
	 */
	private static JSONObject tripReply(Trip trip, JSONObject point) throws JSONException {
		double lat = point.getDouble("lat");
		double lon = point.getDouble("lon");
		trip.newestPoint = point;
		trip.newestPointTime = System.currentTimeMillis();

		JSONArray nearby = new JSONArray();
		for (Trip other : trips.values()) {
			if (other.completed || other.userToken.equals(trip.userToken) ||
					trip.newestPointTime - other.newestPointTime > NEARBY_AGE_MS) {
				continue;
			}
			double otherLat = other.newestPoint.getDouble("lat");
			double otherLon = other.newestPoint.getDouble("lon");
			if (distanceM(lat, lon, otherLat, otherLon) <= NEARBY_RADIUS_M) {
				nearby.put(new JSONObject().put("trip", other.id).put("trip_type", other.tripType)
						.put("lat", otherLat).put("lon", otherLon));
			}
		}
		return new JSONObject().put("id", trip.id).put("nearby", nearby);
	}

	/**
	 * Great-circle (haversine) distance in metres.
	 */
	private static double distanceM(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static JSONObject error(String message) {
		return new JSONObject(Collections.singletonMap("error", message));
	}

	private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, json.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes, String contentType)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
