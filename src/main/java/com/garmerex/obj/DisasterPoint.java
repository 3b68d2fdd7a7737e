/*
 * Map point with path coordinates, radius, color, resource id and width, defaulting to an empty
 * path, black, -1 and width 1.
 */
package com.garmerex.obj;

import android.graphics.Color;

import java.io.Serializable;

public class DisasterPoint extends MapPoint implements Serializable{
	private static final long serialVersionUID = 4288094594758696457L;

	public double[][] pathPoints = new double[][]{};
	public float radius = 0;
	public int color = Color.BLACK;
	public int resource = -1;
	public float width = 1;
	
	public DisasterPoint() {
		
	}
}
