/*
 * Stand-in for the outside library Google Maps v1 (the Google APIs add-on com.google.android.maps),
 * which no registry serves: moves a MapView's camera.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * @return the zoom set, within 1 to 21
	 */
	public int setZoom(int zoom) {
		mMapView.mZoom = Math.max(1, Math.min(21, zoom));
		mMapView.invalidate();
		return mMapView.mZoom;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	/**
	 * Moves the centre there at once.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Zooms in as far as the spans (in micro-degrees) still fit into the map, about its centre.
	 */
	public void zoomToSpan(int latitudeSpanE6, int longitudeSpanE6) {
		Projection projection = mMapView.getProjection();
		int zoom = 21;
		while (zoom > 1 && (projection.degreesToPixels(longitudeSpanE6 / 1e6, zoom) > mMapView.width()
				|| projection.degreesToPixels(latitudeSpanE6 / 1e6, zoom) > mMapView.height())) {
			zoom--;
		}
		setZoom(zoom);
	}
}
