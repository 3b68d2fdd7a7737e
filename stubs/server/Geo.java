/*
 * Part of the stand-in for the app's web services (see StandInServer): the sums it shares
 * (distance, point in polygon, where a record stands) and the stand-in of the Google geocoder,
 * answered from a small table of places and counties (places.json).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Geo {
	/** Reverse geocoding finds no place farther than this from the point. */
	private static final double MAX_PLACE_KM = 150;

	/** places.json: country, countryCode, counties[{name, state, stateCode, polygon[[lat,lng]]}], places[{name, zip, lat, lng}]. */
	private final JsonObject mTable;

	Geo(JsonObject table) {
		mTable = table;
	}

	/** Great-circle distance in km. */
	static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}

	/** Whether the point lies in the polygon, an array of [lat, lng] (ray casting). */
	static boolean inside(JsonArray polygon, double[] p) {
		boolean in = false;
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			double[] a = point(polygon.get(i)), b = point(polygon.get(j));
			if ((a[1] > p[1]) != (b[1] > p[1]) && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0]) {
				in = !in;
			}
		}
		return in;
	}

	/**
	 * Where a record stands: a [lat, lng] pair, or an object's own lat/latitude and
	 * lng/long/longitude, else the first point found among its members (of an array, the first
	 * element's). Null when there is none.
	 */
	static double[] point(JsonElement e) {
		if (e == null || e.isJsonPrimitive() || e.isJsonNull()) {
			return null;
		}
		if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			if (a.size() == 2 && a.get(0).isJsonPrimitive() && a.get(0).getAsJsonPrimitive().isNumber()) {
				return new double[] { a.get(0).getAsDouble(), a.get(1).getAsDouble() };
			}
			return a.size() > 0 ? point(a.get(0)) : null;
		}
		JsonObject o = e.getAsJsonObject();
		JsonElement lat = member(o, "lat", "latitude"), lng = member(o, "lng", "long", "longitude");
		if (lat != null && lng != null && lat.isJsonPrimitive() && lng.isJsonPrimitive()) {
			return new double[] { lat.getAsDouble(), lng.getAsDouble() };
		}
		for (Map.Entry<String, JsonElement> m : o.entrySet()) {
			double[] p = point(m.getValue());
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	private static JsonElement member(JsonObject o, String... names) {
		for (String n : names) {
			if (o.has(n)) {
				return o.get(n);
			}
		}
		return null;
	}

	/** Copies of the records that have a point, nearest to p first, at most max of them within maxKm. */
	static JsonArray nearest(JsonArray records, final double[] p, int max, double maxKm) {
		List<JsonElement> list = new ArrayList<JsonElement>();
		for (JsonElement r : records) {
			double[] at = point(r);
			if (at != null && km(p, at) <= maxKm) {
				list.add(r);
			}
		}
		list.sort(Comparator.comparingDouble(r -> km(p, point(r))));
		JsonArray out = new JsonArray();
		for (int i = 0; i < list.size() && i < max; i++) {
			out.add(list.get(i).deepCopy());
		}
		return out;
	}

	/** The county (from the table) whose polygon holds the point, or null. */
	JsonObject county(double[] p) {
		for (JsonElement c : mTable.getAsJsonArray("counties")) {
			if (inside(c.getAsJsonObject().getAsJsonArray("polygon"), p)) {
				return c.getAsJsonObject();
			}
		}
		return null;
	}

	/** Google geocoder reply for an address: the places whose name or zip the query names. */
	JsonObject forward(String address) {
		String q = address.trim().toLowerCase(Locale.US);
		JsonArray results = new JsonArray();
		for (JsonElement e : mTable.getAsJsonArray("places")) {
			JsonObject place = e.getAsJsonObject();
			String name = place.get("name").getAsString().toLowerCase(Locale.US);
			// Only the table's town names and zips are matched, case-insensitively and by
			// substring. A street address therefore finds just its town, if it names one, and
			// nothing finer, unlike Google's geocoder.
			if (q.length() > 0 && (q.contains(name) || name.contains(q) || q.contains(place.get("zip").getAsString()))) {
				results.add(result(place, point(place)));
			}
		}
		return reply(results);
	}

	/** Google geocoder reply for a point: the nearest place, placed at the point itself. */
	JsonObject reverse(double[] p) {
		// At most one result comes back: the nearest table place within 150 km, set at the asked
		// point itself. Google's reverse geocoder usually answers with several results, from
		// street address up to country.
		JsonArray near = nearest(mTable.getAsJsonArray("places"), p, 1, MAX_PLACE_KM);
		JsonArray results = new JsonArray();
		if (near.size() > 0) {
			results.add(result(near.get(0).getAsJsonObject(), p));
		}
		return reply(results);
	}

	private static JsonObject reply(JsonArray results) {
		JsonObject reply = new JsonObject();
		reply.add("results", results);
		// Only OK or ZERO_RESULTS can come back. An empty address gets ZERO_RESULTS here, while
		// Google's service also uses statuses such as INVALID_REQUEST and REQUEST_DENIED.
		reply.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		return reply;
	}

	/** One result in Google's format for the place, located at p; the county is the one holding p (else the place). */
	private JsonObject result(JsonObject place, double[] p) {
		JsonObject county = county(p);
		if (county == null) {
			county = county(point(place));
		}
		String town = place.get("name").getAsString(), zip = place.get("zip").getAsString();
		JsonArray parts = new JsonArray();
		parts.add(part(town, town, "locality", "political"));
		String formatted = town;
		if (county != null) {
			String state = county.get("state").getAsString(), code = county.get("stateCode").getAsString();
			parts.add(part(county.get("name").getAsString(), county.get("name").getAsString(), "administrative_area_level_2", "political"));
			parts.add(part(state, code, "administrative_area_level_1", "political"));
			formatted += ", " + code;
		}
		parts.add(part(mTable.get("country").getAsString(), mTable.get("countryCode").getAsString(), "country", "political"));
		parts.add(part(zip, zip, "postal_code"));
		JsonObject location = new JsonObject();
		location.addProperty("lat", p[0]);
		location.addProperty("lng", p[1]);
		JsonObject geometry = new JsonObject();
		geometry.add("location", location);
		geometry.addProperty("location_type", "APPROXIMATE");
		// Each result here is a locality whose geometry has no viewport, and it has no place_id.
		// Google's results carry both.
		JsonObject result = new JsonObject();
		result.add("address_components", parts);
		result.addProperty("formatted_address", formatted + " " + zip + ", " + mTable.get("country").getAsString());
		result.add("geometry", geometry);
		result.add("types", types("locality", "political"));
		return result;
	}

	private static JsonObject part(String longName, String shortName, String... types) {
		JsonObject part = new JsonObject();
		part.addProperty("long_name", longName);
		part.addProperty("short_name", shortName);
		part.add("types", types(types));
		return part;
	}

	private static JsonArray types(String... types) {
		JsonArray a = new JsonArray();
		for (String t : types) {
			a.add(new JsonPrimitive(t));
		}
		return a;
	}
}
