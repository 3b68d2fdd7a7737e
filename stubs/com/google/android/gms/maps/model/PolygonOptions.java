/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: the outline and colours of a new polygon.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	private int mFillColor;
	private int mStrokeColor;
	private float mStrokeWidth;

	public PolygonOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public PolygonOptions fillColor(int argb) {
		mFillColor = argb;
		return this;
	}

	public PolygonOptions strokeColor(int argb) {
		mStrokeColor = argb;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}
}
