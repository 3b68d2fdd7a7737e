/*
 * Holds one location the server watches for this device. It is filled in place from a Gson element
 * by createFrom and then read only through its getters. Callers use the reference returned by
 * createFrom, as in new MonitoredLocation().createFrom(element), because a null return is the only
 * sign that parsing failed.
 */
package com.garmerex.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * A location the server watches for alerts on this device's behalf.
 */
public class MonitoredLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mId;
	private String mTitle;
	private String mDescription;
	private double mLatitude;
	private double mLongitude;

	/**
	 * Reads one element of the server's "locations" array, or the Device/AddLocation answer:
	 * "monitoringId" (int), "title" (the town; may be empty or absent), "description" (the
	 * address), "latitude", "longitude" (numbers).
	 *
	 * @return This location, or null when the id or position is missing
	 */
	public MonitoredLocation createFrom(JsonElement element) {
		// A missing monitoringId, latitude or longitude makes get return null, so the next call
		// throws and is caught below. Fields assigned before the failure stay set on this
		// instance.
		try {
			JsonObject location = element.getAsJsonObject();
			mId = location.get("monitoringId").getAsInt();
			mTitle = getText(location, "title");
			mDescription = getText(location, "description");
			mLatitude = location.get("latitude").getAsDouble();
			mLongitude = location.get("longitude").getAsDouble();
			return this;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String getText(JsonObject object, String name) {
		JsonElement value = object.get(name);
		// An absent key and a JSON null both give an empty string, so title and description are
		// never null after a successful parse.
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	public int getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
