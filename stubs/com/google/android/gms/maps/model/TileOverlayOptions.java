/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: what a new tile overlay shows.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	private TileProvider mTileProvider;

	public TileOverlayOptions tileProvider(TileProvider provider) {
		mTileProvider = provider;
		return this;
	}

	public TileProvider getTileProvider() {
		return mTileProvider;
	}
}
