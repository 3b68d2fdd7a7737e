/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: which controls and gestures a map offers. The stand-in has no camera gestures
 * nor zoom buttons, so it only holds the settings.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mAllGesturesEnabled = true;
	private boolean mZoomControlsEnabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		mAllGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}
}
