/*
 * A map fragment where the user picks a place by tapping or dragging a pin: the point is
 * reverse-geocoded, and the geocoder's JSON is posted to the server's Device/GetCountyPolygon
 * endpoint, whose returned outline is drawn with a marker and the camera fitted to it. A tap or
 * drag end goes from onMapClick to updateMapForLocation, which stores the raw geocode in
 * locationJson and then calls showOverlayForLocation. The map, geocoding manager and device id are
 * set in onActivityCreated, so the other methods need it to have run first. showOverlayForLocation
 * also needs locationJson set, either by a geocode or by setLocationJson.
 */
package com.garmerex.lib.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.manager.GeocodingManager;
import com.garmerex.model.GeoLocation;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.callumtaylor.asynchttp.AsyncHttpClient;
import net.callumtaylor.asynchttp.obj.entity.JsonEntity;
import net.callumtaylor.asynchttp.response.JsonResponseHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CountyPolygonMapFragment extends SupportMapFragment implements GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerDragListener {

    /**
     * Receives the chosen location after an overlay or geocode attempt, or null when it failed;
     * callers can suppress it with notifyUpdate false.
     */
    public interface OnLocationFoundListener {
        public void onLocationFound(GeoLocation location);
    }

    /**
     * Called once the map exists and the initial camera is set, so the host can add its own map
     * setup.
     */
    public interface OnMapCreatedListener {
        public void onMapCreated(GoogleMap googleMap, Fragment mapFragment);
    }

    private OnMapCreatedListener onMapCreatedListener;
    private OnLocationFoundListener onLocationFoundListener;
    private GoogleMap map;
    private GeocodingManager geocodingManager;
    private String deviceId;
    /**
     * The geocoder's raw response: an object with a "results" array whose entries carry
     * "formatted_address" and "geometry", plus a "status" field.
     */
    private JsonObject locationJson;

    /**
     * An outside listener told of the original tapped point once its geocode succeeds.
     */
    private GoogleMap.OnMapClickListener onMapClickListener;

    public void setOnMapCreatedListener(OnMapCreatedListener onMapCreatedListener) {
        this.onMapCreatedListener = onMapCreatedListener;
    }

    public void setOnLocationFoundListener(OnLocationFoundListener onLocationFoundListener) {
        this.onLocationFoundListener = onLocationFoundListener;
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener onMapClickListener) {
        this.onMapClickListener = onMapClickListener;
    }

    public JsonObject getLocationJson() {
        return locationJson;
    }

    public void setLocationJson(JsonObject locationJson) {
        this.locationJson = locationJson;
    }

    /**
     * Wires the map's click and drag callbacks back to this fragment before announcing the map, so
     * the listener sees a map that already reacts to taps.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            deviceId = args.getString("device_id");
        }
        map = getMap();
        map.setOnMapClickListener(this);
        map.setOnMarkerDragListener(this);

        geocodingManager = new GeocodingManager();

        // Starts with a wide view at zoom 3 centred on (40, -95) until a location is shown.
        CameraUpdate viewUSA = CameraUpdateFactory.newLatLngZoom(new LatLng(40.0, -95.0), 3f);
        map.moveCamera(viewUSA);

        if (onMapCreatedListener != null) {
            onMapCreatedListener.onMapCreated(map, this);
        }
    }

    public void showOverlayForLocation(GeoLocation location) {
        showOverlayForLocation(location, true);
    }

    /**
     * notifyUpdate false draws the overlay without calling onLocationFoundListener. The request
     * runs asynchronously, and drawing happens in the handler's onFinish.
     */
    public void showOverlayForLocation(final GeoLocation location, final boolean notifyUpdate) {
        if (getActivity() == null) {
            // this is effectively a safety check, which could happen if the fragment got detached
            // from the activity :/
            return;
        }
        String baseUrl = getString(R.string.base_url);
        AsyncHttpClient overlayClient = new AsyncHttpClient(baseUrl, 10000);
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("device", deviceId));
        query.add(new BasicNameValuePair("app", getString(R.string.short_app_name)));
        if (getActivity() != null) {
            ((SherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        }
        try {
            // Narrows the geocode to the result whose formatted_address equals the location's. For
            // example, with three results where the second matches, only that one is sent. With no
            // match, the whole locationJson is posted unchanged.
            JsonArray results = locationJson.get("results").getAsJsonArray();
            JsonObject selected = null;
            for (JsonElement result : results) {
                JsonObject candidate = result.getAsJsonObject();
                if (candidate.get("formatted_address").getAsString()
                        .equals(location.getFormattedAddress())) {
                    selected = candidate;
                    break;
                }
            }
            // Rebuilds the body around the single selected result, keeping the original status and
            // adding a pushId field.
            JsonObject newObject = new JsonObject();
            if (selected != null) {
                JsonArray res = new JsonArray();
                res.add(selected);
                newObject.add("results", res);
                newObject.add("status", locationJson.get("status"));
                newObject.add("pushId", new JsonPrimitive(""));
            }
            Debug.out(locationJson);
            // When the app's short name is "earthquake", no polygon is requested: the map shows
            // just a marker at zoom 10 and the listener is notified straight away.
            if (getActivity().getString(R.string.short_app_name).equals("earthquake")) {
                map.clear();
                addMarkerAtLocation(location);
                CameraUpdate view = CameraUpdateFactory.newLatLngZoom(new LatLng(
                        location.getLatitude(), location.getLongitude()), 10f);
                map.animateCamera(view);
                if (onLocationFoundListener != null && notifyUpdate) {
                    onLocationFoundListener.onLocationFound(location);
                }
                return;
            }

            // The body is the filtered object when a result matched, otherwise the full
            // locationJson. The device id and app name travel as query parameters.
            overlayClient.post("Device/GetCountyPolygon", query, new JsonEntity(
                    selected == null ? locationJson : newObject), new JsonResponseHandler() {

                private PolygonOptions polygonShape;
                private boolean error = false;
                private LatLngBounds bounds;

                @Override
                public void onSuccess() {
                    JsonElement resp = getContent();
                    if (resp != null) {
                        JsonObject polygonData = resp.getAsJsonObject();
                        // The server reports a problem with a non-null "error" field; a JSON null
                        // there means the polygon can be read.
                        if (!polygonData.get("error").isJsonNull()) {
                            error = true;
                        } else {
                            JsonArray polygon = polygonData.getAsJsonArray("polygon");
                            polygonShape = new PolygonOptions();
                            // Android ARGB colours: a black fill with alpha 0x55 and a black
                            // stroke with alpha 0x99, so the area under the shape stays visible.
                            polygonShape.fillColor(0x55000000);
                            polygonShape.strokeWidth(3);
                            polygonShape.strokeColor(0x99000000);
                            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                            if (polygon != null) {
                                for (int index = 0; index < polygon.size(); index++) {
                                    JsonObject pointObject = polygon.get(index).getAsJsonObject();
                                    // A point whose latitude or longitude can't be parsed as a
                                    // number is skipped. Of five points with one bad latitude,
                                    // four are drawn and bounded.
                                    try {
                                        double lat = pointObject.get("latitude").getAsDouble();
                                        double lng = pointObject.get("longitude").getAsDouble();
                                        LatLng point = new LatLng(lat, lng);
                                        boundsBuilder.include(point);
                                        polygonShape.add(point);
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                // Bounds are built only when a "polygon" array exists; without it,
                                // bounds stays null and the empty shape takes the zoom branch
                                // below.
                                bounds = boundsBuilder.build();
                            }

                        }
                    } else {
                        error = true;
                    }
                }

                @Override
                public void onFinish(boolean failed) {
                    super.onFinish(failed);
                    hideProgress();
                    // failed comes from the HTTP client and error from onSuccess's parsing; either
                    // one sends null to the listener instead of redrawing.
                    if (!failed && !error) {
                        map.clear();
                        addMarkerAtLocation(location);
                        // A polygon with points is drawn and the camera fits its bounds with 100
                        // pixels of padding. With no points, the camera zooms to 10 around the
                        // location instead.
                        if (polygonShape.getPoints().size() > 0) {
                            map.addPolygon(polygonShape);
                            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                            map.animateCamera(update);
                        } else {
                            CameraUpdate view = CameraUpdateFactory.newLatLngZoom(new LatLng(
                                    location.getLatitude(), location.getLongitude()), 10f);
                            map.animateCamera(view);
                        }
                        if (onLocationFoundListener != null && notifyUpdate) {
                            onLocationFoundListener.onLocationFound(location);
                        }
                    } else {
                        if (onLocationFoundListener != null && notifyUpdate) {
                            onLocationFoundListener.onLocationFound(null);
                        }
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            hideProgress();
            e.printStackTrace();
        }
    }

    /**
     * Wraps a bare coordinate in a GeoLocation so both marker paths share one builder; only
     * latitude and longitude are set on it.
     */
    private void addMarkerAtLocation(LatLng point) {
        GeoLocation location = new GeoLocation();
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        addMarkerAtLocation(location);
    }

    /**
     * The pin is draggable, and dropping it triggers onMarkerDragEnd, which restarts the whole
     * geocode and overlay flow.
     */
    private void addMarkerAtLocation(GeoLocation location) {
        MarkerOptions marker = new MarkerOptions();
        marker.position(new LatLng(location.getLatitude(), location.getLongitude()));
        marker.title(location.getTownName() + " " + location.getCountryName());
        marker.snippet(getString("DragPinMonitorLocation"));
        marker.draggable(true);
        map.addMarker(marker);
    }

    /**
     * Looks up a text by key through the ARCApplication. Any exception, including when the
     * fragment has no activity, is printed and an empty string is returned.
     */
    public String getString(String key) {
        String string = "";
        try {
            string = ((ARCApplication) getActivity().getApplication()).getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    public void updateMapForLocation(final LatLng point) {
        GeoLocation location = new GeoLocation();
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        updateMapForLocation(location);
    }

    public void updateMapForLocation(final GeoLocation point) {
        updateMapForLocation(point, true);
    }

    /**
     * Shows progress, then reverse-geocodes the point. Failure hides progress and reports null,
     * while success goes on to the overlay request, which hides progress when it finishes.
     */
    public void updateMapForLocation(final GeoLocation point, final boolean notifyUpdate) {
        showProgress();
        geocodingManager.getAddressForLocation(point.getLatitude(), point.getLongitude(),
                new GeocodingManager.GeocodingListener() {
                    @Override
                    public void onGeocodingFailed(int errorCode) {
                        hideProgress();
                        Debug.out(String.valueOf(errorCode));
                        if (onLocationFoundListener != null && notifyUpdate) {
                            onLocationFoundListener.onLocationFound(null);
                        }
                    }

                    @Override
                    public void onGeocodedLocation(JsonObject rawData, List<GeoLocation> locations) {
                        locationJson = rawData;
                        // Takes the first geocode result's geometry.location and overwrites its
                        // lat and lng with the requested point, so that result carries the exact
                        // coordinates rather than the geocoder's. Other results are left
                        // unchanged.
                        JsonObject location = locationJson.getAsJsonArray("results").get(0)
                                .getAsJsonObject().getAsJsonObject("geometry")
                                .getAsJsonObject("location");
                        location.addProperty("lat", point.getLatitude());
                        location.addProperty("lng", point.getLongitude());
                        // The marker is placed before the server replies, so the user sees the pin
                        // while the polygon loads; onFinish clears and redraws it.
                        map.clear();
                        addMarkerAtLocation(point);
                        showOverlayForLocation(point, notifyUpdate);
                    }
                });

    }

    private void showProgress() {
        if (getActivity() != null) {
            ((SherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    private void hideProgress() {
        if (getActivity() != null) {
            ((SherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Only moves the view: it clears the map, drops a marker and zooms to 13 without geocoding,
     * calling the server or notifying listeners.
     */
    public void zoomToPoint(LatLng point) {
        map.clear();
        addMarkerAtLocation(point);

        CameraUpdate mapLocationUpdate = CameraUpdateFactory.newLatLngZoom(point, 13);
        map.animateCamera(mapLocationUpdate);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Dropping the pin is handled exactly like a tap at its new position.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        onMapClick(marker.getPosition());
    }

    /**
     * Geocodes the tapped point and uses the first candidate's GeoLocation. updateMapForLocation
     * then geocodes that candidate's coordinates again. If the first geocode fails, nothing
     * happens and the outside listener is not called.
     */
    @Override
    public void onMapClick(final LatLng point) {
        GeocodingManager.GeocodingListener handler = new GeocodingManager.GeocodingListener() {

            @Override
            public void onGeocodingFailed(int errorCode) {
            }

            @Override
            public void onGeocodedLocation(JsonObject rawData, List<GeoLocation> locations) {
                // The outside click listener gets the original tap point right after the update
                // starts, before the second geocode or the polygon request completes.
                updateMapForLocation(locations.get(0));
                if (onMapClickListener != null) {
                    onMapClickListener.onMapClick(point);
                }
            }
        };
        geocodingManager.getAddressForLocation(point.latitude, point.longitude, handler);
    }

}
