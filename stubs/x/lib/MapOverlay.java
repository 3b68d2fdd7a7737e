/*
 * Stand-in for the outside helper library's x.lib.MapOverlay: a pin overlay with balloons, on the
 * maps stand-in.
 */
package x.lib;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Pins drawn with one icon. A tap on a pin opens its balloon (the pin gets the focus; the balloon
 * is not drawn); a tap on the pin whose balloon is open is a tap on the balloon and goes to the
 * OnBalloonClickListener with the pin's index in this overlay.
 */
public class MapOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final ArrayList<Item> mOverlays = new ArrayList<Item>();
	private final MapView mMapView;
	private OnBalloonClickListener<Item> mOnBalloonClickListener;

	public MapOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mMapView = mapView;
		populate();
	}

	public void addOverlay(Item item) {
		mOverlays.add(item);
		populate();
		mMapView.invalidate();
	}

	public void setOnBallonClickListener(OnBalloonClickListener<Item> listener) {
		mOnBalloonClickListener = listener;
	}

	@Override
	protected Item createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		Item item = getItem(index);
		if (item != getFocus()) {
			setFocus(item);
		} else if (mOnBalloonClickListener != null) {
			mOnBalloonClickListener.onBalloonClick(index, item);
		}
		return true;
	}

	public interface OnBalloonClickListener<T> {
		void onBalloonClick(int index, T item);
	}
}
