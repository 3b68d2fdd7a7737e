/*
 * Map point with an added location id; the copy constructor takes only title, description and
 * coordinates from the given point, leaving locationId at 0.
 */
package com.garmerex.obj;

import java.io.Serializable;

public class AlertLocation extends MapPoint implements Serializable {
	static final long serialVersionUID = 6649732795239165915L;
	
	public int locationId;

	public AlertLocation(){}
	
	public AlertLocation(MapPoint point){
		this.title = point.title;
		this.description = point.description;
		this.lat = point.lat;
		this.lng = point.lng;
	}
}
