/*
 * Stand-in for the outside helper library's x.type.IconOverlayItem: a map pin with a title and a
 * snippet, drawn with the icon of the x.lib.MapOverlay that holds it.
 */
package x.type;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class IconOverlayItem extends OverlayItem {
	public IconOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
