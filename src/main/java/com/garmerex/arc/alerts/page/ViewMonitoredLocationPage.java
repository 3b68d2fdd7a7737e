/*
 * Shows one monitored alert location on a county polygon map and, when the map fragment reports a
 * newly found location, swaps the old entry for the new one on the server. onCreateView embeds the
 * map fragment and registers this page as its location listener. onActivityCreated reads the
 * monitored location from the arguments, centres the map once it exists, and loads the cached
 * location list. onLocationFound then calls updateLocation, which sends a delete and, only after
 * the delete finishes cleanly, an add. monitoredLocation and monitoredLocations are shared by
 * these steps, so onActivityCreated must have run before a location is found.
 */
package com.garmerex.arc.alerts.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmerex.arc.alerts.LocationAlertsActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.manager.CacheManager;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.lib.view.CountyPolygonMapFragment;
import com.garmerex.lib.view.Views;
import com.garmerex.model.GeoLocation;
import com.garmerex.model.MonitoredLocation;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.callumtaylor.asynchttp.AsyncHttpClient;
import net.callumtaylor.asynchttp.obj.entity.JsonEntity;
import net.callumtaylor.asynchttp.response.JsonResponseHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ViewMonitoredLocationPage extends ARCFragment implements CountyPolygonMapFragment.OnLocationFoundListener {

    /**
     * Built in onActivityCreated from the monitored location's coordinates, title and description,
     * and handed to the map fragment for drawing.
     */
    private GeoLocation selectedLocation;
    /**
     * The entry on view; its id picks the server record to delete, and after a successful add it
     * holds the location parsed from the reply.
     */
    private MonitoredLocation monitoredLocation;

    /**
     * Stays null until the map fragment reports that its map was created.
     */
    private GoogleMap map;
    private AsyncHttpClient overlayClient;
    private CountyPolygonMapFragment mapFragment;

    public GeoLocation getSelectedLocation() {
        return selectedLocation;
    }

    public void setSelectedLocation(GeoLocation selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    public MonitoredLocation getMonitoredLocation() {
        return monitoredLocation;
    }

    public void setMonitoredLocation(MonitoredLocation monitoredLocation) {
        this.monitoredLocation = monitoredLocation;
    }

    public GoogleMap getMap() {
        return map;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public AsyncHttpClient getOverlayClient() {
        return overlayClient;
    }

    public void setOverlayClient(AsyncHttpClient overlayClient) {
        this.overlayClient = overlayClient;
    }

    public CountyPolygonMapFragment getMapFragment() {
        return mapFragment;
    }

    /**
     * Cached copy of the "alert_locations" file; updateLocation removes the old entry, appends the
     * new one and writes the file back after each change.
     */
    private ArrayList<MonitoredLocation> monitoredLocations;

    public ArrayList<MonitoredLocation> getMonitoredLocations() {
        return monitoredLocations;
    }

    public void setMonitoredLocations(ArrayList<MonitoredLocation> monitoredLocations) {
        this.monitoredLocations = monitoredLocations;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.view_location_view, container, false);
        Views.inject(this, v);

        // Create the map fragment to show the polygon.
        final Bundle bundle = new Bundle();
        // Device id plus suffix, the same form updateLocation sends as the "device" query value,
        // so the map fragment and the API calls use one identifier.
        bundle.putString("device_id", getDeviceId() + getString(R.string.device_id_suffix));
        mapFragment = (CountyPolygonMapFragment) Fragment.instantiate(getContext(), CountyPolygonMapFragment.class.getName(), bundle);
        // Set before the transaction commits so that every location the fragment resolves reaches
        // onLocationFound.
        mapFragment.setOnLocationFoundListener(this);
        // The commit is asynchronous, so the child map may not exist yet in onActivityCreated;
        // hence the map-created callback below.
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();

        ((TextView) v.findViewById(R.id.view_alerts)).setText(getString("ViewAlertsButton"));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this argument both location fields stay null and no camera move is registered.
        if (getArguments() != null && getArguments().containsKey("monitored_location")) {

            MonitoredLocation location = (MonitoredLocation) getArguments().get("monitored_location");
            monitoredLocation = location;

            selectedLocation = new GeoLocation();
            selectedLocation.setLatitude(location.getLatitude());
            selectedLocation.setLongitude(location.getLongitude());
            selectedLocation.setTownName(location.getTitle());
            selectedLocation.setCountryName(location.getDescription());

            // The camera move waits for the map: zoom 14 centred on the monitored coordinates,
            // then the polygon is drawn for selectedLocation.
            getMapFragment().setOnMapCreatedListener(new CountyPolygonMapFragment.OnMapCreatedListener() {
                @Override
                public void onMapCreated(GoogleMap map, Fragment fragment) {
                    setMap(map);
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(monitoredLocation.getLatitude(), monitoredLocation.getLongitude()), 14);
                    map.moveCamera(update);
                    getMapFragment().updateMapForLocation(selectedLocation, false);
                }
            });
        }

        // Read whether or not an argument was given; the raw ArrayList is cast to the typed field
        // unchecked.
        monitoredLocations = CacheManager.getInstance().readFileAsObject("alert_locations", ArrayList.class);
    }

    public void showError(String errorMessage) {
        new AlertDialog.Builder(getContext())
                .setTitle("Error")
                .setMessage(errorMessage)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Hands the current entry on under the same key this page reads from its arguments.
     */
    @Views.OnClick
    public void onViewAlertsClick(View v) {
        Intent intent = new Intent(getContext(), LocationAlertsActivity.class);
        intent.putExtra("monitored_location", monitoredLocation);
        startActivity(intent);
    }

    /**
     * Two chained calls: DELETE Device/Delete for the old monitoringId, then in its onFinish a
     * POST Device/AddLocation with the new location. Returns early when detached or given null.
     */
    private void updateLocation(final GeoLocation geoLocation) {

        if (getActivity() == null || geoLocation == null) {
            return;
        }

        // Do the API call.
        String baseUrl = getString(R.string.base_url);
        AsyncHttpClient client = new AsyncHttpClient(baseUrl);

        // Read while the page is attached: the add below still runs when the page has been left
        // before the delete is answered, so it reads resources through the context only.
        final String device = getDeviceId() + getString(R.string.device_id_suffix);

        List<NameValuePair> query = new ArrayList<>();
        query.add(new BasicNameValuePair("device", device));
        query.add(new BasicNameValuePair("app", getString(R.string.short_app_name)));
        query.add(new BasicNameValuePair("monitoringId", String.valueOf(monitoredLocation.getId())));

        client.delete("Device/Delete", query, new JsonResponseHandler() {

            // Set in onSuccess and read in onFinish, so a reply whose body carries a non-null
            // "error" counts as a failure even if the HTTP call succeeded.
            private boolean error = false;

            @Override
            public void onSuccess() {

                JsonElement resp = this.getContent();
                // An empty body leaves error false, so the delete is treated as done.
                if (resp != null) {
                    JsonObject obj = resp.getAsJsonObject();
                    JsonElement err = obj.get("error");
                    if (!err.isJsonNull()) {

                        error = true;
                    }
                }
            }

            @Override
            public void onFinish(boolean failure) {

                // On failure neither the cache nor the preferences change and no add is sent.
                if (failure || error) {

                    showError("There was a problem updating the location. Please try again.");
                    return;
                }

                // Only the first entry with a matching id is removed, and the loop stops at once,
                // so shifted indices never matter; e.g. ids [3, 7, 9] with id 7 gives [3, 9],
                // which is written to the cache.
                for(int i = 0; i < monitoredLocations.size(); i++) {

                    MonitoredLocation l = monitoredLocations.get(i);
                    if (l.getId() == monitoredLocation.getId()) {

                        monitoredLocations.remove(i);
                        CacheManager.getInstance().writeFile("alert_locations", monitoredLocations);
                        break;
                    }
                }

                // Remove old alertId value.
                SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
                // The stored alertId is cleared only when it points at the deleted entry; -1 is
                // returned when the key is absent.
                if (prefs.getInt("alertId", -1) == monitoredLocation.getId()) {

                    prefs.edit().remove("alertId").commit();
                }

                // Call the add location.
                String baseUrl = getContext().getString(R.string.base_url);
                AsyncHttpClient client = new AsyncHttpClient(baseUrl);
                try {
                    List<NameValuePair> query = new ArrayList<>();
                    query.add(new BasicNameValuePair("device", device));
                    query.add(new BasicNameValuePair("app", getContext().getString(R.string.short_app_name)));

                    // Construct post body.
                    JsonObject data = new JsonObject();
                    // Push token from the "push" preference, or an empty string if none was saved.
                    data.addProperty("pushToken", getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).getString("push", ""));

                    JsonObject location = geoLocation.toJsonObject();
                    data.add("location", location);

                    data.addProperty("currentLocation", false);
                    data.addProperty("deviceType", "Android");

                    JsonEntity postData = new JsonEntity(data);
                    client.post("Device/AddLocation", query, postData, new JsonResponseHandler() {
                        @Override
                        public void onSuccess() {

                            JsonElement resp = this.getContent();
                            if (resp != null) {

                                // The new entry replaces monitoredLocation, so later alert views
                                // and later updates use the server's record.
                                monitoredLocation = new MonitoredLocation().createFrom(resp);
                            }
                        }

                        @Override
                        public void onFinish(boolean failure) {

                            if (!failure) {

                                // Only a location read from this reply is added; monitoredLocation
                                // otherwise still holds the entry just deleted.
                                if (getContent() != null && monitoredLocation != null) {
                                    monitoredLocations.add(monitoredLocation);
                                    CacheManager.getInstance().writeFile("alert_locations", monitoredLocations);
                                }

                                // Result code 1 is reported only while an activity is still
                                // attached.
                                if (getActivity() != null) {

                                    getActivity().setResult(1);
                                }
                            }
                            else {

                                showError("There was a problem updating the location. Please try again.");
                            }
                        }
                    });
                } catch (Exception e) {

                    showError("There was a problem updating the location. Please try again.");
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLocationFound(GeoLocation location) {

        // A null location means the map fragment could not resolve one; a localized message is
        // shown and nothing is sent. Any other location starts a delete-then-add round trip.
        if (location == null) {

            showError(getString("LocationNotFoundDetail"));
        }
        else {

            updateLocation(location);
        }
    }
}
