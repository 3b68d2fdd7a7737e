/*
 * Holds a badge id, its icon bitmap and whether it is achieved; the one-argument constructor gives
 * no icon and not achieved.
 */
package com.garmerex.obj;

import android.graphics.Bitmap;

public class Badge {
	
	public int id;
	public Bitmap icon;
	public boolean acheived;
	
	public Badge(int id){
		this(id, null, false);
	}
	
	public Badge(int id, Bitmap icon, boolean acheived){
		this.id = id;
		this.icon = icon;
		this.acheived = acheived;
	}

	@Override
	public String toString() {
		return "Badge [id=" + id + ", icon=" + icon + ", acheived="
				+ acheived + "]";
	}
}
