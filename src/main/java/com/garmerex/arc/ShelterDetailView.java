/*
 * Shows one map point, which may be a plain shelter, an emergency response vehicle (ERV) or a
 * POILocation, as a green pin on a map above a details list with type, address and directions
 * rows. For ERV and POILocation points the address row is hidden and a JSON list is fetched
 * asynchronously to fill a second list with resources or services. Clicking the directions row
 * asks for the user's location and opens a chooser with a map view intent from there to the point.
 * A stats page is registered in onCreate and trackers are stopped in onStop.
 */
package com.garmerex.arc;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.superclass.ARCActivityMap;
import com.garmerex.obj.ERV;
import com.garmerex.obj.MapPoint;
import com.garmerex.obj.POILocation;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.callumtaylor.asynchttp.AsyncHttpClient;
import net.callumtaylor.asynchttp.response.JsonResponseHandler;

import x.lib.MapOverlay;
import x.type.IconOverlayItem;
import x.ui.XUIMenuButton;
import x.ui.XUIMenuButtonGroup;

public class ShelterDetailView extends ARCActivityMap implements OnClickListener {
	private MapPoint mShelterDetails;
	private XUIMenuButtonGroup additionalList;
	private final int DIRECTIONS_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fails before any layout is set if the extra is missing; the value is then cast straight
		// to MapPoint.
		if ( !getIntent().getExtras().containsKey("shelter") ) {
			throw new IllegalArgumentException("You must pass an extra with the key \"shelter\" which extends MapPoint");
		}

		StatsManager.registerPage("Shelter Detail", this);

		setContentView(R.layout.common_shelter_view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Show the shelter detail
		mShelterDetails = (MapPoint)getIntent().getExtras().get("shelter");

		MapView mapView = (MapView) findViewById(R.id.map_view);

		// Shelter location pin
		IconOverlayItem point = new IconOverlayItem(new GeoPoint((int) (mShelterDetails.lat * 1E6), (int) (mShelterDetails.lng* 1E6)), mShelterDetails.title, "");
		MapOverlay<IconOverlayItem> pinOverlay = new MapOverlay<IconOverlayItem>(getResources().getDrawable(x.ui.R.drawable.map_pin_green), mapView);
		pinOverlay.addOverlay(point);

		mapView.getController().setZoom(13);
		// GeoPoint takes microdegrees, so a latitude of 51.5 becomes 51500000; the int cast drops
		// any smaller fraction. The pin uses the same conversion.
		mapView.getController().setCenter(new GeoPoint((int) (mShelterDetails.lat * 1E6), (int) (mShelterDetails.lng* 1E6)));

		// Clearing first leaves the shelter pin as the only overlay.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(pinOverlay);

		mapView.setSatellite(false);

		// Held in a field because the HTTP callbacks fill it after onCreate has returned.
		additionalList = (XUIMenuButtonGroup)findViewById(R.id.additional_list);

		XUIMenuButtonGroup detailsList = (XUIMenuButtonGroup)findViewById(R.id.detail_list);
		detailsList.setTitle("ADDRESS");
		View addressView = getLayoutInflater().inflate(R.layout.common_list_item, null);
		View directionsView = getLayoutInflater().inflate(R.layout.common_list_item, null);
		View typeView = getLayoutInflater().inflate(R.layout.common_list_item, null);

		// This id is how onClick picks out the directions row; it is the only row given this
		// listener.
		directionsView.setId(DIRECTIONS_ID);

		Debug.out(mShelterDetails);

		((TextView)addressView.findViewById(R.id.title)).setText(mShelterDetails.title
				+(!TextUtils.isEmpty(mShelterDetails.description) ? "\n" +mShelterDetails.description : "")
				+"\n" +mShelterDetails.fullAddress);

		((TextView)directionsView.findViewById(R.id.title)).setText("Get Directions");

		// Default label for a plain MapPoint; the ERV and POILocation branches below replace it.
		String shelterType = "Type: shelter";

		if ( mShelterDetails instanceof ERV ) {
			shelterType = "Type: Emergency Response Vehicle";
			// The address row is still added to the details list at the end, but stays GONE for
			// this kind of point.
			addressView.setVisibility(View.GONE);
			/*
			 * Parse the ERV list and get the resources available
			 */
			AsyncHttpClient client = new AsyncHttpClient(String.format(getString(R.string.erv_resources), ((ERV)mShelterDetails).id));
			// The id is formatted into the request URL and the path is empty; results are handled
			// only in onFinish.
			client.get("", new JsonResponseHandler() {

				@Override
				public void onSuccess() {
					// We don't need this...

				}

				@Override
				public void onFinish(boolean failed) {
					// Runs only on success with a body, so existing buttons are replaced rather
					// than appended to. Each array element must be an object with "status" and
					// "name"; status 0 entries are skipped, and the list is made visible only when
					// at least one entry is kept.
					if ( !failed && getContent() != null ) {
						additionalList.removeAllMenuButtons();
						additionalList.setTitle("RESOURCES");
						JsonArray array = getContent().getAsJsonArray();
						// read out the ERV list items
						for(JsonElement element : array ) {
							// create a new item view
							JsonObject asJsonObject = element.getAsJsonObject();
							if ( asJsonObject.get("status").getAsInt() != 0 ) {
								View view = getLayoutInflater().inflate(R.layout.common_list_item, null);
								((TextView)view.findViewById(R.id.title)).setText( asJsonObject.get("name").getAsString());
								additionalList.addMenuButton((XUIMenuButton)view);
								additionalList.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
		} else if ( mShelterDetails instanceof POILocation ) {
			shelterType = "Type: Location";
			addressView.setVisibility(View.GONE);
			/*
			* Parse the location's service list and get the services available
			*/
			AsyncHttpClient client = new AsyncHttpClient(String.format(getString(R.string.location_services), ((POILocation)mShelterDetails).id));
			client.get("", new JsonResponseHandler() {

				@Override
				public void onSuccess() {
					// We don't need this...

				}

				@Override
				public void onFinish(boolean failed) {
					// Same handling as the ERV branch, but titled SERVICES and filled from the
					// location's service list.
					if ( !failed && getContent() != null ) {
						additionalList.removeAllMenuButtons();
						additionalList.setTitle("SERVICES");
						JsonArray array = getContent().getAsJsonArray();
						// read out the service list items
						for(JsonElement element : array ) {
							// create a new item view
							JsonObject asJsonObject = element.getAsJsonObject();
							if ( asJsonObject.get("status").getAsInt() != 0 ) {
								View view = getLayoutInflater().inflate(R.layout.common_list_item, null);
								((TextView)view.findViewById(R.id.title)).setText( asJsonObject.get("name").getAsString());
								additionalList.addMenuButton((XUIMenuButton)view);
								additionalList.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
		}

		((TextView)typeView.findViewById(R.id.title)).setText(shelterType);

		directionsView.setOnClickListener(this);

		// Rows appear in this order: type, address, then directions.
		detailsList.addMenuButton((XUIMenuButton)typeView, (XUIMenuButton)addressView, (XUIMenuButton)directionsView);

		// Runs after all three rows are added so their text views are sized together.
		refreshTextViewSizes(detailsList);
	}

	@Override
	protected void onStop() {
		StatsManager.stopTrackers();
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if ( v.getId() == DIRECTIONS_ID ) {
			// With no known location a toast is shown instead; the directions query uses the
			// point's lat and lng in plain degrees, not the microdegrees used on the map.
			Location location = getUsersLocation();
			if (location != null) {
				startActivity(Intent.createChooser(new Intent(
		            android.content.Intent.ACTION_VIEW,
				            Uri.parse("http://maps.google.com/maps?saddr="+location.getLatitude()+","+location.getLongitude()+"&daddr="+mShelterDetails.lat+","+mShelterDetails.lng)), "Select"));
			} else {
				Toast.makeText(this, "Unable to get current location", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// The home button finishes this screen, and the superclass handler is still called
		// afterwards for every item.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
