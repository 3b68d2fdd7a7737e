/*
 * Builds map points from JSON records that carry an id, a number used as the title, and a position
 * holding latitude and longitude strings; the array form creates one fresh instance per element.
 */
package com.garmerex.obj;

import x.json.JSONArray;
import x.json.JSONException;
import x.json.JSONObject;

public class ERV extends MapPoint {
	public int id = 0;

	private static final long serialVersionUID = 78135138490128399L;

	@Override
	public ERV createFrom(JSONObject erv) {
		// Fills this instance in place and returns it, or returns null when the record has no
		// position object.
		ERV place = this;
		try {
			JSONObject position = erv.getJSONObject("position");
			place.id = erv.optInt("id");
			place.lat = Double.parseDouble(position.optString("latitude", "0.0"));
			place.lng = Double.parseDouble(position.optString("longitude", "0.0"));
			place.title= erv.optString("number");
		} catch (JSONException e) {
			e.printStackTrace();
			place = null;
		}
		return place;
	}
	
	@Override
	public ERV[] createFrom(JSONArray data) {
		ERV[] ervs = null;
		try {
			ervs = new ERV[data.length()];
			for(int i = 0; i < ervs.length; i++){
				JSONObject erv = data.getJSONObject(i);
				ervs[i] = new ERV().createFrom(erv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ervs = null;
		}
		return ervs;
	}
}
