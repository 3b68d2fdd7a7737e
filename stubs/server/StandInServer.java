/*
 * Stand-in for the app's web services, which cannot be had here: the alerts backend (devices,
 * monitored locations, county polygons, alerts, tweets, settings), stats, content updates, push
 * pages, shelters, the Google geocoder and static map, the disaster-history and other-apps feeds,
 * the weather layers' times and tiles and the test-push endpoint. A small HTTP server on
 * 127.0.0.1; a run points Java's HTTP at it with http.proxyHost/http.proxyPort, so it serves by
 * path. It keeps devices, monitored locations and alerts in memory and answers from the small data
 * files beside it (places.json, shelters.json, alerts.json, feeds.json).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer implements HttpHandler {
	/** Where the data files are, relative to the working directory (Maven runs from the project root). */
	public static final String DATA_DIR = "stubs/server";

	private static final Pattern CONTENT = Pattern.compile("/(content|dev)/([^/]*)/(High|Low)\\.aspx");
	private static final Pattern CONTENT_FILE = Pattern.compile("/(content|dev)/files/(.+)");
	private static final Pattern SERVICES = Pattern.compile("/(erv|location)/(\\d+)/(resources|services)");
	/** A weather tile: its layer, its series time and its quadkey. */
	private static final Pattern WEATHER_TILE = Pattern.compile("/TileServer/imgs/([^/]+)/u(\\d+)/([0-3]*)\\.png");
	/** The weather layers that have tiles. */
	private static final List<String> WEATHER_LAYERS = Arrays.asList("sat", "radar", "clouds", "rain", "windspeed");
	/** At most this many shelters, locations and ERVs each, nearest first. */
	private static final int MAX_SHELTERS = 20;
	/** Disaster events farther than this from the asked point are left out. */
	private static final double EVENT_KM = 500;

	private final HttpServer mServer;
	private final Geo mGeo;
	private final JsonObject mShelters;
	private final JsonObject mFeeds;
	/** Devices by the id they send: settings, push token, stats fields and pages seen. */
	private final Map<String, JsonObject> mDevices = new HashMap<String, JsonObject>();
	/** Monitored locations by id. */
	private final Map<Integer, Place> mPlaces = new LinkedHashMap<Integer, Place>();
	/** Alerts by id, in the order they came. */
	private final Map<String, Area> mAlerts = new LinkedHashMap<String, Area>();
	private final List<JsonObject> mPushTests = new ArrayList<JsonObject>();
	/** The paths of the weather tiles served so far. */
	private final List<String> mWeatherTiles = new ArrayList<String>();
	private int mNextId = 1;

	/** A monitored location: its device, whether it is the device's current location, and the reply for it. */
	private static class Place {
		String mDevice;
		boolean mCurrent;
		double[] mPoint;
		JsonObject mJson;
	}

	/** An alert: the polygon it covers, its tweets and its fields as the app reads them. */
	private static class Area {
		JsonArray mPolygon;
		JsonArray mTweets;
		JsonObject mJson;
	}

	private StandInServer(int port, String dataDir) throws IOException {
		mGeo = new Geo(read(dataDir, "places.json"));
		mShelters = read(dataDir, "shelters.json");
		mFeeds = read(dataDir, "feeds.json");
		for (JsonElement e : read(dataDir, "alerts.json").getAsJsonArray("alerts")) {
			addAlert(e.getAsJsonObject().getAsJsonArray("area"), e.getAsJsonObject());
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	private static JsonObject read(String dir, String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Starts the server with the data files of {@link #DATA_DIR}; port 0 takes any free port. */
	public static StandInServer start(int port) throws IOException {
		return start(port, DATA_DIR);
	}

	public static StandInServer start(int port, String dataDir) throws IOException {
		return new StandInServer(port, dataDir);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Usage: StandInServer [port [data dir]]; prints the port it listens on. */
	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DATA_DIR);
		System.out.println(server.getPort());
	}

	/**
	 * Adds an alert covering the polygon area ([lat, lng] points). The fields are those the app
	 * reads (title, description, optionally alertId, latitude, longitude, issued, expires); an
	 * optional "hours" sets expires that long after issued, and "tweets" holds the alert's tweets.
	 * Missing ones are filled in: a new id, the area's centre, issued now.
	 *
	 * @return The alert's id
	 */
	public synchronized String addAlert(JsonArray area, JsonObject alertFields) {
		JsonObject fields = alertFields.deepCopy();
		fields.remove("area");
		Area alert = new Area();
		alert.mPolygon = area;
		JsonElement tweets = fields.remove("tweets");
		alert.mTweets = tweets == null ? new JsonArray() : tweets.getAsJsonArray();
		if (!fields.has("alertId")) {
			fields.addProperty("alertId", String.valueOf(mNextId++));
		}
		if (!fields.has("latitude")) {
			double lat = 0, lng = 0;
			for (JsonElement p : area) {
				lat += Geo.point(p)[0] / area.size();
				lng += Geo.point(p)[1] / area.size();
			}
			fields.addProperty("latitude", lat);
			fields.addProperty("longitude", lng);
		}
		if (!fields.has("issued")) {
			fields.addProperty("issued", System.currentTimeMillis());
		}
		JsonElement hours = fields.remove("hours");
		if (hours != null) {
			fields.addProperty("expires", fields.get("issued").getAsLong() + (long) (hours.getAsDouble() * 3600000));
		}
		alert.mJson = fields;
		mAlerts.put(fields.get("alertId").getAsString(), alert);
		return fields.get("alertId").getAsString();
	}

	/** The test pushes asked for so far: the query and form fields of each. */
	public synchronized List<JsonObject> getPushTests() {
		return new ArrayList<JsonObject>(mPushTests);
	}

	/** The paths of the weather tiles served so far. */
	public synchronized List<String> getWeatherTiles() {
		return new ArrayList<String>(mWeatherTiles);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = route(new Request(exchange));
		} catch (RuntimeException | IOException e) {
			reply = error(400, String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.mType);
		exchange.sendResponseHeaders(reply.mStatus, reply.mData.length == 0 ? -1 : reply.mData.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.mData);
		out.close();
	}

	private Reply route(Request r) throws IOException {
		String p = r.mPath;
		switch (p) {
			case "/stats":
				return json(stats(r));
			case "/api/settings":
				return json(settings(device(r.get("device"))));
			case "/api/notificationSettings":
				return json(saveSettings(r));
			case "/api/Device/Add":
				return json(registerPush(r));
			case "/api/Device/AddLocation":
				return json(addLocation(r));
			case "/api/Device/locations":
				return json(locations(r.get("device")));
			case "/api/Device/Delete":
				return json(delete(r));
			case "/api/Device/GetCountyPolygon":
				return json(countyPolygon(r.json()));
			case "/api/Alert":
				return json(alerts(r, false));
			case "/api/Alert/GetAlertForMonitoringLocation":
				return json(alerts(r, true));
			case "/api/twitter":
				return twitter(r.get("alertId"));
			case "/shelters":
				return json(shelters(r.point("lat", "long")));
			case "/DisasterEvents":
				return json(events(r));
			case "/maps/api/geocode/json":
				return json(r.get("latlng") != null ? mGeo.reverse(r.point("latlng")) : mGeo.forward(r.get("address")));
			case "/maps/api/staticmap":
				// Only size, center, zoom and markers reach the image here, so any other parameter
				// the app sends to this path, such as maptype or scale, is ignored, unlike
				// Google's Static Maps API, which honours them.
				return new Reply(200, "image/png", Images.map(r.get("size"), r.get("center"), r.get("zoom"), r.get("markers")));
			case "/base/mediator/GetAppDetailsForOtherApps/Live":
				return json(member(mFeeds, "apps"));
			case "/PushNotification/SendTest":
				return json(pushTest(r));
			case "/weather-api.php":
				return json(weatherSeries());
			default:
				break;
		}
		Matcher m;
		if ((m = CONTENT.matcher(p)).matches()) {
			return json(contentList(r, m.group(1), m.group(2)));
		} else if ((m = CONTENT_FILE.matcher(p)).matches()) {
			return contentFile(m.group(2));
		} else if ((m = SERVICES.matcher(p)).matches()) {
			JsonElement list = mShelters.getAsJsonObject(m.group(1) + "Services").get(m.group(2));
			return list == null ? error(404, "Unknown " + m.group(1)) : json(list);
		} else if ((m = WEATHER_TILE.matcher(p)).matches()) {
			int layer = WEATHER_LAYERS.indexOf(m.group(1));
			if (layer < 0) {
				return error(404, "Unknown layer");
			}
			mWeatherTiles.add(p);
			return new Reply(200, "image/png", Images.weatherTile(layer));
		} else if (p.startsWith("/notification/")) {
			JsonElement page = mFeeds.getAsJsonObject("notifications").get(p.substring(14));
			return page == null ? error(404, "Unknown page") : json(page);
		} else if (p.startsWith("/icons/")) {
			return new Reply(200, "image/png", Images.icon(p.substring(7)));
		} else if (p.startsWith("/api/sharealerts/")) {
			Area alert = mAlerts.get(p.substring(17));
			return alert == null ? error(404, "Unknown alert") : new Reply(200, "text/html", ("<html><body><h1>"
					+ alert.mJson.get("title").getAsString() + "</h1><p>" + alert.mJson.get("description").getAsString()
					+ "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		}
		return error(404, "No such endpoint: " + p);
	}

	/* ---- the alerts backend ---- */

	/** The device's record, made with the default settings on first use. */
	private JsonObject device(String id) {
		JsonObject device = mDevices.get(id);
		if (device == null) {
			device = mFeeds.getAsJsonObject("settings").deepCopy();
			mDevices.put(id, device);
		}
		return device;
	}

	private static JsonObject settings(JsonObject device) {
		JsonObject settings = new JsonObject();
		for (String key : new String[] { "magnitude", "sound", "notifications", "radius" }) {
			settings.add(key, device.get(key));
		}
		return settings;
	}

	/** notificationSettings: the app posts {sound, notifications}, the flags that the settings GET answers. */
	private JsonObject saveSettings(Request r) {
		JsonObject body = r.json(), device = device(r.get("device"));
		device.add("sound", body.get("sound"));
		device.add("notifications", body.get("notifications"));
		return ok(settings(device));
	}

	/** Keeps the push token and device type that a location post or push registration carries. */
	private JsonObject keepToken(Request r, JsonObject body) {
		JsonObject device = device(r.get("device"));
		for (String key : new String[] { "pushToken", "deviceType" }) {
			if (body.has(key)) {
				device.add(key, body.get(key));
			}
		}
		return device;
	}

	/** Device/Add: registers the push token and, from the geocoder results sent ({results[]}), the current location. */
	private JsonObject registerPush(Request r) {
		JsonObject body = r.json();
		keepToken(r, body);
		JsonObject reply = ok(null);
		if (body.has("location")) {
			reply.add("monitoringId", addPlace(r.get("device"), body.getAsJsonObject("location"), true).mJson.get("monitoringId"));
		}
		return reply;
	}

	/**
	 * Device/AddLocation: a new monitored location from the location sent ({results[1]} in the
	 * geocoder's form); a current one replaces the device's previous current one. Answers
	 * {monitoringId, title (the town), description (the address), latitude, longitude}.
	 */
	private JsonObject addLocation(Request r) {
		JsonObject body = r.json();
		keepToken(r, body);
		JsonElement current = body.get("currentLocation");
		return addPlace(r.get("device"), body.getAsJsonObject("location"), current != null && current.getAsBoolean()).mJson;
	}

	private Place addPlace(String device, JsonObject location, boolean current) {
		if (current) {
			mPlaces.values().removeIf(old -> old.mCurrent && old.mDevice.equals(device));
		}
		Place place = new Place();
		place.mDevice = device;
		place.mCurrent = current;
		place.mPoint = Geo.point(location);
		place.mJson = new JsonObject();
		place.mJson.addProperty("monitoringId", mNextId);
		JsonObject result = location.getAsJsonArray("results").get(0).getAsJsonObject();
		if (result.has("address_components")) {
			for (JsonElement part : result.getAsJsonArray("address_components")) {
				if (part.getAsJsonObject().getAsJsonArray("types").contains(new JsonPrimitive("locality"))) {
					place.mJson.add("title", part.getAsJsonObject().get("long_name"));
				}
			}
		}
		place.mJson.add("description", result.get("formatted_address"));
		place.mJson.addProperty("latitude", place.mPoint[0]);
		place.mJson.addProperty("longitude", place.mPoint[1]);
		mPlaces.put(mNextId++, place);
		return place;
	}

	/** Device/locations: the device's monitored locations, its current location left out. */
	private JsonObject locations(String device) {
		JsonArray list = new JsonArray();
		for (Place place : mPlaces.values()) {
			if (place.mDevice.equals(device) && !place.mCurrent) {
				list.add(place.mJson);
			}
		}
		JsonObject reply = ok(null);
		reply.add("locations", list);
		return reply;
	}

	/** The device's monitored location named by the monitoringId parameter, or null. */
	private Place place(Request r) {
		Place place = mPlaces.get(Integer.valueOf(r.get("monitoringId")));
		return place != null && place.mDevice.equals(r.get("device")) ? place : null;
	}

	private JsonObject delete(Request r) {
		Place place = place(r);
		if (place == null) {
			return failed("Unknown monitoring location");
		}
		mPlaces.values().remove(place);
		return ok(null);
	}

	/** GetCountyPolygon: the county from the table that holds the point of the geocoder result sent. */
	private JsonObject countyPolygon(JsonObject geocode) {
		JsonObject county = mGeo.county(Geo.point(geocode.getAsJsonArray("results").get(0).getAsJsonObject().get("geometry")));
		if (county == null) {
			return failed("No county found for this location");
		}
		JsonArray polygon = new JsonArray();
		for (JsonElement e : county.getAsJsonArray("polygon")) {
			JsonObject point = new JsonObject();
			point.addProperty("latitude", Geo.point(e)[0]);
			point.addProperty("longitude", Geo.point(e)[1]);
			polygon.add(point);
		}
		JsonObject reply = ok(null);
		reply.add("county", county.get("name"));
		reply.add("polygon", polygon);
		return reply;
	}

	/** Alert: the alerts over any of the device's monitored locations; or over the one asked for. */
	private JsonObject alerts(Request r, boolean one) {
		List<Place> places = new ArrayList<Place>();
		if (one) {
			Place place = place(r);
			if (place == null) {
				return failed("Unknown monitoring location");
			}
			places.add(place);
		} else {
			for (Place place : mPlaces.values()) {
				if (place.mDevice.equals(r.get("device"))) {
					places.add(place);
				}
			}
		}
		JsonArray list = new JsonArray();
		for (Area alert : mAlerts.values()) {
			for (Place place : places) {
				if (place.mPoint != null && Geo.inside(alert.mPolygon, place.mPoint)) {
					list.add(alert.mJson);
					break;
				}
			}
		}
		JsonObject reply = ok(null);
		reply.add("alerts", list);
		return reply;
	}

	/** twitter: an object with the alert's id and its tweets. */
	private Reply twitter(String alertId) {
		Area alert = mAlerts.get(alertId);
		if (alert == null) {
			return error(404, "Unknown alert");
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("alertId", alertId);
		reply.add("results", alert.mTweets);
		return json(reply);
	}

	/* ---- the other services ---- */

	/** stats: mode=register keeps the fields sent on the device, mode=page adds the page to the device's list. */
	private JsonObject stats(Request r) {
		JsonObject device = device(r.get("device_id"));
		if ("page".equals(r.get("mode"))) {
			if (!device.has("pages")) {
				device.add("pages", new JsonArray());
			}
			device.getAsJsonArray("pages").add(r.get("name"));
		} else {
			for (Map.Entry<String, String> e : r.mQuery.entrySet()) {
				device.addProperty(e.getKey(), e.getValue());
			}
		}
		JsonObject reply = ok(null);
		reply.addProperty("registered", true);
		return reply;
	}

	/** Content update: the files of feeds.json newer than the time asked, with urls back to this server. */
	private JsonObject contentList(Request r, String root, String since) {
		long time = since.matches("\\d+") ? Long.parseLong(since) : 0;
		JsonArray files = new JsonArray();
		for (JsonElement e : mFeeds.getAsJsonArray("content")) {
			JsonObject file = e.getAsJsonObject();
			if (file.get("time").getAsLong() > time) {
				JsonObject entry = new JsonObject();
				entry.add("name", file.get("name"));
				entry.addProperty("url", "http://" + r.mHost + "/" + root + "/files/" + file.get("name").getAsString());
				files.add(entry);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("files", files);
		return reply;
	}

	/** A content file, read from its path (relative to the working directory). */
	private Reply contentFile(String name) throws IOException {
		for (JsonElement e : mFeeds.getAsJsonArray("content")) {
			File file = new File(e.getAsJsonObject().get("file").getAsString());
			if (e.getAsJsonObject().get("name").getAsString().equals(name) && file.isFile()) {
				return new Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
		}
		return error(404, "No such file: " + name);
	}

	private JsonObject shelters(double[] p) {
		JsonObject reply = new JsonObject();
		for (String kind : new String[] { "shelters", "locations", "ervs" }) {
			reply.add(kind, Geo.nearest(mShelters.getAsJsonArray(kind), p, MAX_SHELTERS, Double.MAX_VALUE));
		}
		return reply;
	}

	/** DisasterEvents: the events of the type asked, near the point asked, nearest first. */
	private JsonObject events(Request r) {
		JsonArray ofType = new JsonArray();
		for (JsonElement e : mFeeds.getAsJsonArray("events")) {
			if (e.getAsJsonObject().get("type").getAsString().equals(r.get("type"))) {
				ofType.add(e);
			}
		}
		JsonObject disaster = new JsonObject();
		disaster.addProperty("type", r.get("type"));
		disaster.add("events", Geo.nearest(ofType, r.point("lat", "long"), Integer.MAX_VALUE, EVENT_KM));
		JsonObject reply = new JsonObject();
		reply.add("disaster", disaster);
		return reply;
	}

	/** SendTest: records the test push with the device's push token, if it has one. */
	private JsonObject pushTest(Request r) {
		JsonObject test = new JsonObject();
		for (Map.Entry<String, String> e : r.mQuery.entrySet()) {
			test.addProperty(e.getKey(), e.getValue());
		}
		test.add("pushToken", device(r.get("device")).get("pushToken"));
		mPushTests.add(test);
		return ok(test);
	}

	/**
	 * weather-api.php: for each weather layer, its series of times, the latest first; each layer's
	 * latest is the last whole ten minutes.
	 */
	private static JsonObject weatherSeries() {
		String latest = String.valueOf(System.currentTimeMillis() / 600000 * 600);
		JsonObject info = new JsonObject();
		for (String layer : WEATHER_LAYERS) {
			JsonObject attributes = new JsonObject();
			attributes.addProperty("unixDate", latest);
			JsonObject time = new JsonObject();
			time.add("@attributes", attributes);
			JsonArray series = new JsonArray();
			series.add(time);
			JsonObject entry = new JsonObject();
			entry.add("series", series);
			info.add(layer, entry);
		}
		JsonObject answer = new JsonObject();
		answer.add("seriesInfo", info);
		return answer;
	}

	/* ---- plumbing ---- */

	private static JsonObject member(JsonObject o, String name) {
		JsonObject reply = new JsonObject();
		reply.add(name, o.get(name));
		return reply;
	}

	/** A reply with "error": null, holding the members of fields (if any). */
	private static JsonObject ok(JsonObject fields) {
		JsonObject reply = new JsonObject();
		reply.add("error", JsonNull.INSTANCE);
		if (fields != null) {
			for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
				reply.add(e.getKey(), e.getValue());
			}
		}
		return reply;
	}

	private static JsonObject failed(String message) {
		JsonObject reply = new JsonObject();
		reply.addProperty("error", message);
		return reply;
	}

	private static Reply json(JsonElement body) {
		return new Reply(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply error(int status, String message) {
		Reply reply = json(failed(message));
		return new Reply(status, reply.mType, reply.mData);
	}

	private static class Reply {
		final int mStatus;
		final String mType;
		final byte[] mData;

		Reply(int status, String type, byte[] data) {
			mStatus = status;
			mType = type;
			mData = data;
		}
	}

	/** A request: path (no trailing slash), host, query and form fields, body. */
	private static class Request {
		final String mPath;
		final String mHost;
		final String mBody;
		final Map<String, String> mQuery = new LinkedHashMap<String, String>();

		Request(HttpExchange exchange) throws IOException {
			mPath = exchange.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
			String host = exchange.getRequestURI().getHost();
			mHost = host != null ? host : exchange.getRequestHeaders().getFirst("Host");
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			mBody = body.toString("UTF-8").trim();
			parse(exchange.getRequestURI().getRawQuery());
			if (!mBody.startsWith("{")) {
				parse(mBody);
			}
		}

		private void parse(String form) throws UnsupportedEncodingException {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				mQuery.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		String get(String key) {
			return mQuery.get(key);
		}

		/** The point given as two parameters, or as one "lat,lng" parameter. */
		double[] point(String... keys) {
			String value = keys.length == 1 ? get(keys[0]) : get(keys[0]) + "," + get(keys[1]);
			String[] parts = value.split(",");
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		}

		JsonObject json() {
			return JsonParser.parseString(mBody).getAsJsonObject();
		}
	}
}
