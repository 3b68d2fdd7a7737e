/*
 * Stand-in for the outside library Google Maps v1 (the Google APIs add-on com.google.android.maps),
 * which no registry serves: an overlay of pins, each drawn with the overlay's marker, its bottom centre on
 * the pin's point.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	private Item mFocus;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again through createItem; to be called when they change.
	 */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public Item getItem(int position) {
		return mItems.get(position);
	}

	public Item getFocus() {
		return mFocus;
	}

	public void setFocus(Item item) {
		mFocus = item;
	}

	/**
	 * Called when the pin at this index is tapped: focuses it.
	 *
	 * @return true when the tap was taken
	 */
	protected boolean onTap(int index) {
		setFocus(mItems.get(index));
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn on the shadow pass. The Maps add-on's ItemizedOverlay draws each
		// marker's shadow on that pass.
		if (!shadow) {
			Point point = new Point();
			for (Item item : mItems) {
				mapView.getProjection().toPixels(item.getPoint(), point);
				mDefaultMarker.setBounds(point.x - markerWidth(mapView) / 2, point.y - markerHeight(mapView),
						point.x + markerWidth(mapView) / 2, point.y);
				mDefaultMarker.draw(canvas);
			}
		}
	}

	/**
	 * Hands a tap on a pin's marker to onTap(int), the top pin first.
	 */
	@Override
	public boolean onTap(GeoPoint tap, MapView mapView) {
		Point at = mapView.getProjection().toPixels(tap, null);
		Point point = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(mItems.get(i).getPoint(), point);
			if (Math.abs(at.x - point.x) <= markerWidth(mapView) / 2 && at.y <= point.y && at.y >= point.y - markerHeight(mapView)) {
				return onTap(i);
			}
		}
		return false;
	}

	/** The marker's size, or 24 dp when it has none of its own. */
	private int markerWidth(MapView mapView) {
		int width = mDefaultMarker.getIntrinsicWidth();
		return width > 0 ? width : (int) (24 * mapView.getResources().getDisplayMetrics().density);
	}

	private int markerHeight(MapView mapView) {
		int height = mDefaultMarker.getIntrinsicHeight();
		return height > 0 ? height : (int) (24 * mapView.getResources().getDisplayMetrics().density);
	}
}
