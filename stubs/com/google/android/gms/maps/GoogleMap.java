/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: the map. It holds the camera, map type, markers, polygons and tile overlays that the code
 * gives it and shows them on a View that draws a plain background (by map type), the tiles of the
 * tile overlays and a small circle per marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Taps: a tap on a marker opens its info window (not drawn), a tap on the marker whose info window
 * is open is a tap on that window, a tap elsewhere is a map click. A draggable marker follows the
 * finger. The camera is a centre and a zoom on a Web Mercator world 256 dp wide at zoom 0.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	final View mView;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polygon> mPolygons = new ArrayList<Polygon>();
	private final List<TileLayer> mTileLayers = new ArrayList<TileLayer>();
	/** Where the tiles fetched off the main thread are handed back. */
	private final Handler mMainThread = new Handler(Looper.getMainLooper());
	private LatLng mTarget = new LatLng(0, 0);
	private float mZoom = 2;
	private int mMapType = MAP_TYPE_NORMAL;
	/** The marker whose info window is open. */
	private Marker mInfoWindow;
	private OnMapClickListener mOnMapClickListener;
	private OnMarkerDragListener mOnMarkerDragListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	GoogleMap(Context context) {
		mView = new MapSurface(context);
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		mView.invalidate();
		return marker;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		// Polygons are only stored: this stub never draws them, while the library's map shows them
		// with their fill and stroke.
		mPolygons.add(polygon);
		return polygon;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		mTileLayers.add(new TileLayer(options.getTileProvider()));
		requestTiles();
		return new TileOverlay(options);
	}

	/**
	 * Removes all markers, polygons and tile overlays.
	 */
	public void clear() {
		mMarkers.clear();
		mPolygons.clear();
		mTileLayers.clear();
		mInfoWindow = null;
		mView.invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.mBounds == null) {
			mTarget = update.mTarget;
			mZoom = update.mZoom;
		} else {
			// Before layout, the screen's size is used for the view's; the library's map throws
			// IllegalStateException for a padded bounds update until the map is laid out.
			LatLng sw = update.mBounds.southwest, ne = update.mBounds.northeast;
			mTarget = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
			double fitX = Math.max(1, width() - 2 * update.mPadding) / (256 * density() * (x(ne) - x(sw)));
			double fitY = Math.max(1, height() - 2 * update.mPadding) / (256 * density() * (y(sw) - y(ne)));
			mZoom = (float) Math.max(2, Math.min(21, Math.log(Math.min(fitX, fitY)) / Math.log(2)));
		}
		requestTiles();
		mView.invalidate();
	}

	/**
	 * Asks each tile overlay's provider, off the main thread, for the tiles that cover the view at
	 * the camera's rounded zoom and that it doesn't hold yet, and drops the tiles off the view.
	 */
	private void requestTiles() {
		int zoom = Math.round(mZoom), n = 1 << zoom;
		double halfWidth = width() / 2.0 / worldSize(), halfHeight = height() / 2.0 / worldSize();
		Set<String> onView = new HashSet<String>();
		for (int x = tile(x(mTarget) - halfWidth, n); x <= tile(x(mTarget) + halfWidth, n); x++) {
			for (int y = tile(y(mTarget) - halfHeight, n); y <= tile(y(mTarget) + halfHeight, n); y++) {
				onView.add(zoom + "/" + x + "/" + y);
			}
		}
		for (TileLayer layer : mTileLayers) {
			layer.mTiles.keySet().retainAll(onView);
			for (String key : onView) {
				if (!layer.mTiles.containsKey(key)) {
					layer.mTiles.put(key, null);
					fetch(layer, key);
				}
			}
		}
	}

	/** The tile of n across the world that holds a Web Mercator coordinate, kept on the world. */
	private static int tile(double coordinate, int n) {
		return Math.max(0, Math.min(n - 1, (int) Math.floor(coordinate * n)));
	}

	/** Fetches the tile ("zoom/x/y") in a thread of its own and shows it if the view still holds its place. */
	private void fetch(final TileLayer layer, final String key) {
		final String[] zxy = key.split("/");
		new Thread() {
			@Override
			public void run() {
				Tile tile = layer.mProvider.getTile(Integer.parseInt(zxy[1]), Integer.parseInt(zxy[2]), Integer.parseInt(zxy[0]));
				final Bitmap bitmap = tile == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
				mMainThread.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && mTileLayers.contains(layer) && layer.mTiles.containsKey(key)) {
							layer.mTiles.put(key, bitmap);
							mView.invalidate();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Moves the camera at once.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMapType(int type) {
		mMapType = type;
		mView.invalidate();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mOnMarkerDragListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	private float density() {
		return mView.getResources().getDisplayMetrics().density;
	}

	/** The view's size, or the screen's before the view is laid out. */
	private int width() {
		return mView.getWidth() > 0 ? mView.getWidth() : mView.getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		return mView.getHeight() > 0 ? mView.getHeight() : mView.getResources().getDisplayMetrics().heightPixels;
	}

	/** Web Mercator x of a point, 0 to 1 from west to east. */
	private static double x(LatLng point) {
		return (point.longitude + 180) / 360;
	}

	/** Web Mercator y of a point, 0 to 1 from north to south. */
	private static double y(LatLng point) {
		double sin = Math.sin(Math.toRadians(point.latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private double worldSize() {
		return 256 * density() * Math.pow(2, mZoom);
	}

	private float screenX(LatLng point) {
		return (float) (width() / 2 + (x(point) - x(mTarget)) * worldSize());
	}

	private float screenY(LatLng point) {
		return (float) (height() / 2 + (y(point) - y(mTarget)) * worldSize());
	}

	private LatLng toLatLng(float screenX, float screenY) {
		double x = x(mTarget) + (screenX - width() / 2) / worldSize();
		double y = y(mTarget) + (screenY - height() / 2) / worldSize();
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/** The top marker within 16 dp of the point, or null. */
	private Marker markerAt(float screenX, float screenY) {
		for (int i = mMarkers.size() - 1; i >= 0; i--) {
			Marker marker = mMarkers.get(i);
			if (Math.hypot(screenX(marker.getPosition()) - screenX, screenY(marker.getPosition()) - screenY) < 16 * density()) {
				return marker;
			}
		}
		return null;
	}

	/** A tile overlay's tiles on the view by "zoom/x/y"; null while one is being fetched. */
	private static class TileLayer {
		final TileProvider mProvider;
		final Map<String, Bitmap> mTiles = new HashMap<String, Bitmap>();

		TileLayer(TileProvider provider) {
			mProvider = provider;
		}
	}

	private class MapSurface extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Marker mTouched;
		private boolean mDragging;
		private float mDownX, mDownY;

		MapSurface(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			requestTiles();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(mMapType == MAP_TYPE_SATELLITE ? 0xff3b4a35 : mMapType == MAP_TYPE_NORMAL ? 0xffe8e4d8 : Color.WHITE);
			for (TileLayer layer : mTileLayers) {
				for (Map.Entry<String, Bitmap> tile : layer.mTiles.entrySet()) {
					if (tile.getValue() != null) {
						String[] zxy = tile.getKey().split("/");
						double n = 1 << Integer.parseInt(zxy[0]);
						float left = (float) (width() / 2 + (Integer.parseInt(zxy[1]) / n - x(mTarget)) * worldSize());
						float top = (float) (height() / 2 + (Integer.parseInt(zxy[2]) / n - y(mTarget)) * worldSize());
						float side = (float) (worldSize() / n);
						canvas.drawBitmap(tile.getValue(), null, new RectF(left, top, left + side, top + side), null);
					}
				}
			}
			for (Marker marker : mMarkers) {
				mPaint.setColor(marker == mInfoWindow ? Color.BLUE : Color.RED);
				canvas.drawCircle(screenX(marker.getPosition()), screenY(marker.getPosition()), 6 * density(), mPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mTouched = markerAt(x, y);
				mDragging = false;
				mDownX = x;
				mDownY = y;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mTouched != null && mTouched.isDraggable()) {
					// Dragging starts once the finger moves 8 dp; on the library's map a draggable
					// marker is picked up only by a long press.
					if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > 8 * density()) {
						mDragging = true;
						if (mOnMarkerDragListener != null) {
							mOnMarkerDragListener.onMarkerDragStart(mTouched);
						}
					}
					if (mDragging) {
						mTouched.setPosition(toLatLng(x, y));
						invalidate();
						if (mOnMarkerDragListener != null) {
							mOnMarkerDragListener.onMarkerDrag(mTouched);
						}
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					if (mOnMarkerDragListener != null) {
						mOnMarkerDragListener.onMarkerDragEnd(mTouched);
					}
				} else if (mTouched != null && mTouched == mInfoWindow) {
					if (mOnInfoWindowClickListener != null) {
						mOnInfoWindowClickListener.onInfoWindowClick(mTouched);
					}
				} else if (mTouched != null) {
					// Opens the window without moving the camera; the library's default marker tap
					// also moves the camera to centre the marker.
					mInfoWindow = mTouched;
				} else {
					mInfoWindow = null;
					if (mOnMapClickListener != null) {
						mOnMapClickListener.onMapClick(toLatLng(x, y));
					}
				}
				invalidate();
				return true;
			default:
				return true;
			}
		}
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}
}
