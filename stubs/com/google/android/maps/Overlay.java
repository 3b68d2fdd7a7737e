/*
 * Stand-in for the outside library Google Maps v1 (the Google APIs add-on com.google.android.maps),
 * which no registry serves: something drawn over a MapView that may take its taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	/**
	 * Called twice on each drawing of the map: first with shadow true, then false.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * @return true when this overlay took the tap, so that the ones below do not get it
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
