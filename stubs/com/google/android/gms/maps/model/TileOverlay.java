/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: a tile overlay on the map, made by GoogleMap.addTileOverlay.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {
	private final TileOverlayOptions mOptions;

	public TileOverlay(TileOverlayOptions options) {
		mOptions = options;
	}
}
