/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: one encoded tile image.
 */
package com.google.android.gms.maps.model;

public final class Tile {
	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
