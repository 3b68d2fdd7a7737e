/*
 * Stand-in for the outside library Google Maps v1 (the Google APIs add-on com.google.android.maps),
 * which no registry serves: turns map points into a MapView's pixels and back, on a Web Mercator world
 * 256 dp wide at zoom 0.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * @param out the point to fill, or null for a new one
	 * @return the point's pixel on the map view
	 */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		double world = worldSize(mMapView.mZoom);
		out.x = (int) Math.round(mMapView.width() / 2 + (x(point) - x(mMapView.mCenter)) * world);
		out.y = (int) Math.round(mMapView.height() / 2 + (y(point) - y(mMapView.mCenter)) * world);
		return out;
	}

	public GeoPoint fromPixels(int pixelX, int pixelY) {
		double world = worldSize(mMapView.mZoom);
		double x = x(mMapView.mCenter) + (pixelX - mMapView.width() / 2) / world;
		double y = y(mMapView.mCenter) + (pixelY - mMapView.height() / 2) / world;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new GeoPoint((int) (latitude * 1e6), (int) ((x * 360 - 180) * 1e6));
	}

	/**
	 * @return how many pixels the distance covers at the equator
	 */
	public float metersToEquatorPixels(float meters) {
		return (float) (meters / 40075016.686 * worldSize(mMapView.mZoom));
	}

	/** Pixels that so many degrees of longitude cover at a zoom. */
	double degreesToPixels(double degrees, int zoom) {
		return degrees / 360 * worldSize(zoom);
	}

	private double worldSize(int zoom) {
		return 256 * mMapView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
	}

	/** Web Mercator x of a point, 0 to 1 from west to east. */
	private static double x(GeoPoint point) {
		return (point.getLongitudeE6() / 1e6 + 180) / 360;
	}

	/** Web Mercator y of a point, 0 to 1 from north to south. */
	private static double y(GeoPoint point) {
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1e6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
