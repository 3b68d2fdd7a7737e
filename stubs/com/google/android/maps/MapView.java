/*
 * Stand-in for the outside library Google Maps v1 (the Google APIs add-on com.google.android.maps),
 * which no registry serves: the map view. It holds the centre, zoom, map type and overlays that the code
 * gives it, draws a plain background (by map type) with the overlays on it, and hands each tap to
 * the overlays, top one first, until one takes it. No tiles are fetched.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 3;
	private boolean mSatellite;
	private boolean mBuiltInZoomControls;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/**
	 * @return the overlays, bottom one first; the list may be changed
	 */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void setSatellite(boolean satellite) {
		mSatellite = satellite;
		invalidate();
	}

	/**
	 * Only held: the stand-in has no zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean enabled) {
		mBuiltInZoomControls = enabled;
	}

	/** The view's size, or the screen's before the view is laid out. */
	int width() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int height() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? 0xff3b4a35 : 0xffe8e4d8);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger lifted counts, and it counts as a tap at that spot, even at the end of a
		// drag. The add-on's MapView pans and zooms on drags and pinches; this view never does.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			GeoPoint point = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(point, this)) {
					break;
				}
			}
			invalidate();
		}
		return true;
	}
}
