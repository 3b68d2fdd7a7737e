/*
 * Stand-in for the outside helper library x.*: x.type.ItemList, an ArrayList that can be built
 * from an array and take a whole array at once.
 */
package x.type;

import java.util.ArrayList;
import java.util.Collections;

public class ItemList<E> extends ArrayList<E> {
	public ItemList() {
	}

	/**
	 * @param items The first items; null gives an empty list
	 */
	public ItemList(E[] items) {
		add(items);
	}

	/**
	 * Appends every item of the array in order; null appends nothing.
	 */
	public void add(E[] items) {
		if (items != null) Collections.addAll(this, items);
	}
}
