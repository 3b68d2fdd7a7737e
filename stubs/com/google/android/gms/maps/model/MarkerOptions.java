/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: what a new marker looks like and where it sits.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng mPosition;
	String mTitle;
	String mSnippet;
	boolean mDraggable;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		mDraggable = draggable;
		return this;
	}
}
