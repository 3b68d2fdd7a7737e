package com.garmerex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;

/**
 * A place as the geocoder describes it: address parts and position.
 */
public class GeoLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String TOWN = "locality";
	private static final String COUNTY = "administrative_area_level_2";
	private static final String STATE = "administrative_area_level_1";
	private static final String COUNTRY = "country";
	private static final String POSTAL_CODE = "postal_code";

	private String mFormattedAddress;
	private String mTownName;
	private String mCountyName;
	private String mStateName;
	private String mStateCode;
	private String mCountryName;
	private String mPostalCode;
	private double mLatitude;
	private double mLongitude;

	/**
	 * Reads one element of the geocoder's "results" array: "formatted_address",
	 * "geometry.location.lat"/"lng", and the "address_components" (each with "long_name",
	 * "short_name" and "types") typed locality (town), administrative_area_level_2 (county),
	 * administrative_area_level_1 (state; its short name is the state code), country and
	 * postal_code.
	 *
	 * @return This location, or null when the address or position is missing
	 */
	public GeoLocation createFrom(JsonElement element) {
		try {
			JsonObject result = element.getAsJsonObject();
			mFormattedAddress = result.get("formatted_address").getAsString();
			JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
			mLatitude = location.get("lat").getAsDouble();
			mLongitude = location.get("lng").getAsDouble();

			if (result.has("address_components")) {
				for (JsonElement item : result.getAsJsonArray("address_components")) {
					JsonObject component = item.getAsJsonObject();
					JsonArray types = component.getAsJsonArray("types");
					String name = component.get("long_name").getAsString();
					if (types.contains(new JsonPrimitive(TOWN))) {
						mTownName = name;
					} else if (types.contains(new JsonPrimitive(COUNTY))) {
						mCountyName = name;
					} else if (types.contains(new JsonPrimitive(STATE))) {
						mStateName = name;
						mStateCode = component.get("short_name").getAsString();
					} else if (types.contains(new JsonPrimitive(COUNTRY))) {
						mCountryName = name;
					} else if (types.contains(new JsonPrimitive(POSTAL_CODE))) {
						mPostalCode = name;
					}
				}
			}
			return this;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The location in the geocoder's form, for the server: {"results": [one result with
	 * "formatted_address", "address_components" and "geometry.location.lat"/"lng", as read by
	 * createFrom]}. Parts that are not set are left out; an unset address is JSON null.
	 */
	public JsonObject toJsonObject() {
		JsonArray components = new JsonArray();
		addComponent(components, TOWN, mTownName, mTownName);
		addComponent(components, COUNTY, mCountyName, mCountyName);
		addComponent(components, STATE, mStateName, mStateCode);
		addComponent(components, COUNTRY, mCountryName, mCountryName);
		addComponent(components, POSTAL_CODE, mPostalCode, mPostalCode);

		JsonObject location = new JsonObject();
		location.addProperty("lat", mLatitude);
		location.addProperty("lng", mLongitude);
		JsonObject geometry = new JsonObject();
		geometry.add("location", location);

		JsonObject result = new JsonObject();
		result.addProperty("formatted_address", mFormattedAddress);
		result.add("address_components", components);
		result.add("geometry", geometry);

		JsonArray results = new JsonArray();
		results.add(result);
		JsonObject data = new JsonObject();
		data.add("results", results);
		return data;
	}

	private static void addComponent(JsonArray components, String type, String longName, String shortName) {
		if (longName == null) return;

		JsonObject component = new JsonObject();
		component.addProperty("long_name", longName);
		component.addProperty("short_name", shortName == null ? longName : shortName);
		JsonArray types = new JsonArray();
		types.add(type);
		component.add("types", types);
		components.add(component);
	}

	public String getFormattedAddress() {
		return mFormattedAddress;
	}

	public String getTownName() {
		return mTownName;
	}

	public void setTownName(String townName) {
		mTownName = townName;
	}

	public String getCountyName() {
		return mCountyName;
	}

	public String getStateName() {
		return mStateName;
	}

	public String getStateCode() {
		return mStateCode;
	}

	public String getCountryName() {
		return mCountryName;
	}

	public void setCountryName(String countryName) {
		mCountryName = countryName;
	}

	public String getPostalCode() {
		return mPostalCode;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}
}
