/*
 * Stand-in for the outside library Google Maps v1 (the Google APIs add-on com.google.android.maps),
 * which no registry serves: the activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	/**
	 * @return whether the map shows a route
	 */
	protected abstract boolean isRouteDisplayed();
}
