/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: a marker on the map, made by GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions mOptions;
	private LatLng mPosition;

	public Marker(MarkerOptions options) {
		mOptions = options;
		mPosition = options.mPosition;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public boolean isDraggable() {
		return mOptions.mDraggable;
	}
}
