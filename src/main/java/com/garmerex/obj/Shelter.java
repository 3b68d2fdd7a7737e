/*
 * Parses shelter JSON, with lat/lng under position and location parts under address, into a map
 * point and composes a multi-line full address; the array form builds a new instance per element.
 */
package com.garmerex.obj;

import x.json.JSONArray;
import x.json.JSONException;
import x.json.JSONObject;

public class Shelter extends MapPoint {
	public String agency;

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		// Prints only the agency, leaving out the base class's coordinates and title.
		return "Shelter(agency=" + agency + ")";
	}

	@Override
	public Shelter createFrom(JSONObject shelter) {
		Shelter place = this;
		try {
			// A missing position or address object makes the method return null, even after lat
			// and lng were already set on this instance.
			JSONObject position = shelter.getJSONObject("position");
			place.lat = Double.parseDouble(position.optString("lat", "0.0"));
			place.lng = Double.parseDouble(position.optString("lng", "0.0"));

			JSONObject address = shelter.getJSONObject("address");
			place.description = address.optString("city");

			place.city = address.optString("city");
			place.postCode = address.optString("zip");
			place.stateCode = address.optString("state");
			place.county = address.optString("county");
			place.state = address.optString("state", "All");
			
			place.agency = shelter.optString("agencyName", "");
			place.title = shelter.optString("name", "");
			
			String number = address.optString("number", "");
			String road = address.optString("road", "");
			// Lines run number, road, city, county; a number of 12 and a road of Main give
			// "12\nMain\n" followed by the city and county.
			place.fullAddress = number + "\n"+road+"\n"+place.city+"\n"+place.county;
		} catch (JSONException e) {
			e.printStackTrace();
			place = null;
		}
		return place;
	}
	
	@Override
	public Shelter[] createFrom(JSONArray data) {
		Shelter[] shelters = null;
		try {
			shelters = new Shelter[data.length()];
			for(int i = 0; i < shelters.length; i++){
				JSONObject shelter = data.getJSONObject(i);
				shelters[i] = new Shelter().createFrom(shelter);
			}
		} catch (Exception e) {
			e.printStackTrace();
			shelters = null;
		}
		return shelters;
	}
}
