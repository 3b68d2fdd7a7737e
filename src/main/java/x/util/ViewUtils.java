/*
 * Walks a view tree depth-first and collects the views that match any of a set of classes. Each
 * parent comes before its descendants in the result.
 */
package x.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Searches of view trees.
 */
public class ViewUtils {

	/**
	 * @return Every descendant of root, at any depth, that is an instance of one of the types
	 *         (an empty list if none is)
	 */
	public static ArrayList<View> getAllChildrenByInstance(ViewGroup root, Class<?>... types) {
		ArrayList<View> found = new ArrayList<View>();
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			for (Class<?> type : types) {
				if (type.isInstance(child)) {
					found.add(child);
					// The break stops a child that matches several types from being added more
					// than once.
					break;
				}
			}
			// The walk goes into every child group, matched or not, so matches nested under
			// non-matching groups are still found.
			if (child instanceof ViewGroup) {
				found.addAll(getAllChildrenByInstance((ViewGroup) child, types));
			}
		}
		return found;
	}
}
