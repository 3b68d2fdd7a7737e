/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: the source of a tile overlay's images.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
	/**
	 * Called off the main thread; may block.
	 */
	Tile getTile(int x, int y, int zoom);
}
