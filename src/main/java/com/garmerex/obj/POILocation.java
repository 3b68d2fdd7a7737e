/*
 * Parses point-of-interest JSON records into map points, reading id and name from the record and
 * coordinates plus address parts from its nested position object; the array form builds one new
 * instance per element.
 */
package com.garmerex.obj;

import x.json.JSONArray;
import x.json.JSONException;
import x.json.JSONObject;

public class POILocation extends MapPoint {
	public int id = 0;

	private static final long serialVersionUID = -2055348168382048519L;

	@Override
	public POILocation createFrom(JSONObject location) {
		// Populates this instance and returns it; a missing position, address or coordinates
		// object makes the method return null.
		POILocation place = this;
		try {
			JSONObject position = location.getJSONObject("position");
			JSONObject address = position.getJSONObject("address");
			JSONObject coordinates = position.getJSONObject("coordinates");
			place.id = location.optInt("id");
			place.lat = Double.parseDouble(coordinates.optString("latitude", "0.0"));
			place.lng = Double.parseDouble(coordinates.optString("longitude", "0.0"));
			place.description = address.optString("city");

			place.city = address.optString("city");
			place.postCode = address.optString("zip");
			// The state key fills both stateCode and state, and only state falls back to "All"
			// when the key is absent.
			place.stateCode = address.optString("state");
			place.county = address.optString("county");
			place.state = address.optString("state", "All");

			place.title = location.optString("name");
			
		} catch (JSONException e) {
			e.printStackTrace();
			place = null;
		}
		return place;
	}
	
	@Override
	public POILocation[] createFrom(JSONArray data) {
		POILocation[] locations = null;
		try {
			locations = new POILocation[data.length()];
			for(int i = 0; i < locations.length; i++){
				JSONObject location = data.getJSONObject(i);
				locations[i] = new POILocation().createFrom(location);
			}
		} catch (Exception e) {
			e.printStackTrace();
			locations = null;
		}
		return locations;
	}
}
