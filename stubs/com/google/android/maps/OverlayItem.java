/*
 * Stand-in for the outside library Google Maps v1 (the Google APIs add-on com.google.android.maps),
 * which no registry serves: a pin of an ItemizedOverlay.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint mPoint;
	/**
	 * The title and snippet are stored, but nothing here returns them. The add-on's OverlayItem
	 * returns them through getTitle and getSnippet.
	 */
	private final String mTitle;
	private final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
