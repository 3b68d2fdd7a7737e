/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: a polygon on the map, made by GoogleMap.addPolygon.
 */
package com.google.android.gms.maps.model;

public final class Polygon {
	private final PolygonOptions mOptions;

	public Polygon(PolygonOptions options) {
		mOptions = options;
	}
}
