/*
 * Serializable base for map locations with coordinates, distance and address text; subclasses
 * override both createFrom methods to parse JSON, and these base versions return null.
 */
package com.garmerex.obj;

import java.io.Serializable;

import x.json.JSONArray;
import x.json.JSONObject;

public class MapPoint implements Serializable {
	static final long serialVersionUID = 6649732795239165915L;
	
	public double
		lat = 0,
		lng = 0,
		distance;
	
	public String 
		title,
		description,
		country,
		state,
		city,
		postCode,
		stateCode,
		county,
		googleJSON,
		fullAddress;

	/**
	 * Prints only the coordinates, title, description and googleJSON, prefixed with the hash code.
	 */
	@Override
	public String toString() {
		return 
				"MapPoint " + hashCode() +
				"\n[" +
				"\n    lat=" + lat +
				", \n    lng=" + lng +
				", \n    title=" + title +
				", \n    description=" + description +
				", \n    googleJSON=" + googleJSON +
				"\n]";
	}

	public MapPoint createFrom(JSONObject data) {
		return null;
	}
	
	public MapPoint[] createFrom(JSONArray data) {
		return null;
	}
}
