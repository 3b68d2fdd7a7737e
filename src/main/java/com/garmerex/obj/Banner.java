/*
 * Pairs a banner bitmap with an id and a label; built from an image alone, the id is -1 and the
 * label is empty.
 */
package com.garmerex.obj;

import android.graphics.Bitmap;

public class Banner {
	public Bitmap image;
	public int id;
	public String label;
	
	public Banner(Bitmap image) {
		this(image, -1, "");
	}
	
	public Banner(Bitmap image, int id, String label) {
		this.image = image;
		this.id = id;
		this.label = label;
	}

	@Override
	public String toString() {
		return "Banner [image=" + image + ", id=" + id + ", label=" + label
				+ "]";
	}
}
