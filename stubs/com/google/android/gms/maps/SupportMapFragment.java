/*
 * Stand-in for the outside library Google Maps Android API v2 (Play services), which no registry
 * serves: a support-library fragment that shows a map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMap = new GoogleMap(getActivity());
		return mMap.mView;
	}

	/**
	 * @return the map, or null until the fragment's view is made
	 */
	public GoogleMap getMap() {
		return mMap;
	}
}
