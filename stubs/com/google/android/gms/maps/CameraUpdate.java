/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: a camera move, made by CameraUpdateFactory and applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	/** The new centre and zoom, when not fitting bounds. */
	final LatLng mTarget;
	final float mZoom;
	/** The box to fit into the map, less the padding in pixels on each side. */
	final LatLngBounds mBounds;
	final int mPadding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mPadding = padding;
	}
}
