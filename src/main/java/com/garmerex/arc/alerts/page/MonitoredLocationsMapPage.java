/*
 * Shows the monitored locations from the "alert_locations" cache as pins on an embedded Google
 * map, and opens the alerts screen for a location when its pin's info window is tapped.
 * onCreateView puts a SupportMapFragment, given the device id as arguments, into the map holder.
 * onActivityCreated then creates the marker map, wires the tile spinner and starts a CacheLoader.
 * When the loader returns a non-empty list and the map exists, the list is stored and
 * refreshMapPins redraws the markers and fits the camera around them. markerMap is the state
 * shared between refreshMapPins, which fills it, and onInfoWindowClick, which reads it.
 */
package com.garmerex.arc.alerts.page;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.garmerex.arc.alerts.LocationAlertsActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.loader.Loader;
import com.garmerex.lib.manager.CacheManager;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.lib.view.Views;
import com.garmerex.model.MonitoredLocation;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class MonitoredLocationsMapPage extends ARCFragment implements GoogleMap.OnInfoWindowClickListener {

    private SupportMapFragment mapFragment;
    /**
     * Keyed by the Marker objects that addMarker returns, so a tapped marker leads back to its
     * location.
     */
    private HashMap<Marker, MonitoredLocation> markerMap;
    /**
     * refreshMapPins iterates this list, so setLocations must have been given a non-null list
     * before it runs.
     */
    private ArrayList<MonitoredLocation> locations;

    @Views.InjectView
    public Spinner mapTiles;

    public ArrayList<MonitoredLocation> getLocations() {return locations;}
    public void setLocations(ArrayList<MonitoredLocation> locations) {this.locations = locations;}

    public SupportMapFragment getMapFragment() { return mapFragment;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alert_locations_map_view, container, false);
        Views.inject(this, v);

        Bundle bundle = new Bundle();
        bundle.putString("device_id", getDeviceId());
        mapFragment = (SupportMapFragment) Fragment.instantiate(getContext(), SupportMapFragment.class.getName(),
            bundle);
        // The commit only schedules the transaction, so the map may not exist yet when later code
        // runs; hence the getMap null checks elsewhere.
        getChildFragmentManager().beginTransaction().replace(R.id.map_holder, mapFragment).commit();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before the loader starts, because the loader's result reaches refreshMapPins,
        // which puts into this map.
        markerMap = new HashMap<Marker, MonitoredLocation>();

        mapTiles.setSelection(0);
        mapTiles.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner position 0 gives normal tiles and 1 gives satellite; any other position
                // keeps MAP_TYPE_NONE, which draws no tiles.
                int type = GoogleMap.MAP_TYPE_NONE;
                if (position == 0) {
                    type = GoogleMap.MAP_TYPE_NORMAL;
                } else if (position == 1) {
                    type = GoogleMap.MAP_TYPE_SATELLITE;
                }

                // A selection made before the map is ready is ignored rather than queued.
                if (mapFragment.getMap() != null) {
                    mapFragment.getMap().setMapType(type);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The loader's name is also what getFilename returns later for the cache age check.
        new CacheLoader("alert_locations").execute();
    }

    public void showError(String errorMessage) {
        new AlertDialog.Builder(getContext())
                .setTitle("Error")
                .setMessage(errorMessage)
                .setPositiveButton("Close", null)
                .show();
    }

    public void refreshMapPins() {
        // Clearing first removes the old markers, so repeated refreshes don't stack duplicate
        // pins.
        mapFragment.getMap().clear();
        mapFragment.getMap().setOnInfoWindowClickListener(this);

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (MonitoredLocation location : locations) {
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            bounds.include(point);
            MarkerOptions marker = new MarkerOptions();
            marker.title(location.getTitle());
            marker.snippet(location.getDescription());
            marker.position(point);

            // The returned Marker is the same object the info window click later passes in, which
            // makes it usable as the key.
            Marker mark = mapFragment.getMap().addMarker(marker);
            markerMap.put(mark, location);
        }

        // The 100 is padding in pixels around the bounds. This form of newLatLngBounds needs the
        // map view to have been laid out already, so the move is posted to the map view: it runs
        // after the view's pending layout.
        final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds.build(), 100);
        mapFragment.getView().post(new Runnable() {
            @Override
            public void run() {
                mapFragment.getMap().animateCamera(update);
            }
        });
    }

    /**
     * Runs the load in the base Loader and delivers the list to onPostExecute.
     */
    private class CacheLoader extends Loader<ArrayList<MonitoredLocation>> {

        public CacheLoader(String filename) {
            super(filename);
        }

        @Override
        public void onPostExecute(ArrayList<MonitoredLocation> stream) {
            super.onPostExecute(stream);

            // Skips all work when getSherlockActivity returns null.
            if (getSherlockActivity() != null) {
                // A null or empty result leaves the current pins as they are. It also keeps
                // refreshMapPins from building empty bounds. Without a map yet no pins are drawn.
                if (stream != null && stream.size() > 0 && mapFragment.getMap() != null) {
                    setLocations(stream);
                    refreshMapPins();
                }

                // The age limit of 600000 ms is ten minutes, checked against the file this loader
                // read.
                if (stream != null && stream.size() >= 1
                        && CacheManager.getInstance().getFileAge(getFilename()) <= 600000L) {
                    if (getArguments() != null && getArguments().getBoolean("refresh", false)) {
                    }
                }
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Intent intent = new Intent(getContext(), LocationAlertsActivity.class);
        // The location comes from markerMap as filled by refreshMapPins for the tapped marker.
        intent.putExtra("monitored_location", markerMap.get(marker));
        startActivity(intent);
    }
}
