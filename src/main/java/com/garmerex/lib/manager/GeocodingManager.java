package com.garmerex.lib.manager;

import android.net.Uri;

import com.garmerex.lib.Debug;
import com.garmerex.lib.UrlSigner;
import com.garmerex.model.GeoLocation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.callumtaylor.asynchttp.AsyncHttpClient;
import net.callumtaylor.asynchttp.response.JsonResponseHandler;

/**
 * A class for handling generalized geo-location processing
 */
public class GeocodingManager {
	private static final String BASE_URL = "http://maps.googleapis.com/";
	private static final int DEFAULT_TIMEOUT = 10 * 1000;

	private static final String GEO_RESULT_STATUS_OK = "OK";
	private static final String GEO_RESULT_OVER_LIMIT = "OVER_QUERY_LIMIT";
	private static final String GEO_RESULT_UNKNOWN_ERROR = "UNKNOWN_ERROR";
	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_NOT_FOUND = -2;

	/**
	 * Exactly one of these methods is called per request, and only from onFinish.
	 */
	public interface GeocodingListener {
		void onGeocodedLocation(JsonObject data, List<GeoLocation> locations);
		void onGeocodingFailed(int error);
	}
	
	/**
	 * Convert JSON data in to an array of GeoLocations as parsed by GeoLocation for this current object
	 */
	private class GeocodingResponseHandler extends JsonResponseHandler {
		private GeocodingListener geocodingListener;
		/**
		 * Stays null after a transport failure, a limit or unknown-error status, or unreadable
		 * JSON. onFinish relies on that to report ERROR_UNKNOWN.
		 */
		private List<GeoLocation> locations;
		private JsonObject data;
		private boolean didFailToDecode;

		/**
		 * A constructor that accepts a GeocodingListener to be invoked when
		 * the asynchronous load is complete
		 * @param geocodingListener A {@link GeocodingListener} to be notified of success or failure of the load request
		 */
		public GeocodingResponseHandler(GeocodingListener geocodingListener) {
			super();
			this.geocodingListener = geocodingListener;
		}

		@Override
		public void onSuccess() {
			JsonElement response = getContent();
			if (response != null) {
				try {
					data = response.getAsJsonObject();
					String status = data.get("status").getAsString();
					// "OK" builds the list and drops entries for which createFrom returns null.
					// The two error statuses mark a decode failure. Any other status leaves an
					// empty list, which onFinish reports as ERROR_NOT_FOUND.
					if (GEO_RESULT_STATUS_OK.equals(status)) {
						JsonArray results = data.get("results").getAsJsonArray();
						locations = new ArrayList<GeoLocation>(results.size());
						for (JsonElement element : results) {
							GeoLocation location = new GeoLocation().createFrom(element);
							if (location != null) {
								locations.add(location);
							}
						}
					} else if (GEO_RESULT_OVER_LIMIT.equals(status) || GEO_RESULT_UNKNOWN_ERROR.equals(status)) {
						Debug.out(response);
						didFailToDecode = true;
					} else {
						locations = new ArrayList<GeoLocation>();
					}
				} catch (Exception e) {
					e.printStackTrace();
					didFailToDecode = true;
				}
			}
		}

		@Override
		public void onFailure() {
			// Only logs here; the listener is notified from onFinish.
			super.onFailure();
			Debug.out(getConnectionInfo());
		}

		@Override
		public void onFinish(boolean failed) {
			super.onFinish(failed);

			// If there was a problem with the request, or no locations were returned return an error,
			// otherwise the GeoLocation array
			if (!failed && !didFailToDecode && (locations != null && locations.size() >= 1)) {
				if (geocodingListener != null) {
					geocodingListener.onGeocodedLocation(data, locations);
				}
			} else if (locations != null && locations.size() < 1) {
				if (geocodingListener != null) {
					geocodingListener.onGeocodingFailed(ERROR_NOT_FOUND);
				}
			} else {
				if (geocodingListener != null) {
					geocodingListener.onGeocodingFailed(ERROR_UNKNOWN);
				}
			}
		}
	}

	/**
	 * Given a latitude and longitude send a request to Google geo-lookup and
	 * attempt to fetch the location data
	 * @param latitude The latitude of the location
	 * @param longitude The longitude of the location
	 * @param geocodingListener The {@link GeocodingListener} to be fired when
	 * the asynchronous request completes
	 */
	public void getAddressForLocation(double latitude, double longitude, GeocodingListener geocodingListener) {
		// For example, 51.5 and -0.12 become "51.5,-0.12"; Uri.encode later turns the comma into
		// %2C.
		getAddressForLocation(latitude + "," + longitude, geocodingListener);
	}

	/**
	 * Given a "latitude,longitude" string send a request to Google geo-lookup and
	 * attempt to fetch the address of that location
	 * @param location The coordinates to be reverse geocoded
	 * @param geocodingListener The {@link GeocodingListener} to be fired when
	 * the asynchronous request completes
	 */
	public void getAddressForLocation(String location, GeocodingListener geocodingListener) {
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(BASE_URL, DEFAULT_TIMEOUT);

		String query = "";
		try {
			UrlSigner signer = new UrlSigner();

			// The signature covers this exact path and query, so no parameter may change once it
			// is computed. If the signer cannot be built, the query stays empty; if signing
			// throws, the unsigned query is sent.
			query = "latlng=" + Uri.encode(location) + "&sensor=true&client=YOUR_CLIENT_ID";
			String signature = signer.signRequest("/maps/api/geocode/json", query);
			query += "&signature=" + signature;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		asyncHttpClient.get("maps/api/geocode/json?" + query, new GeocodingResponseHandler(geocodingListener));
	}

	/**
	 * Given an address send a request to Google geo-lookup and
	 * attempt to fetch the latitude and longitude of that address
	 * @param address The address to be geo-located
	 * @param geocodingListener The {@link GeocodingListener} to be fired when
	 * the asynchronous request completes
	 */
	public void getLocationForAddress(String address, GeocodingListener geocodingListener) {
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(BASE_URL, DEFAULT_TIMEOUT);

		String query = "";
		try {
			UrlSigner signer = new UrlSigner();
			
			query = "address=" + Uri.encode(address) + "&sensor=true&client=YOUR_CLIENT_ID";
			String signature = signer.signRequest("/maps/api/geocode/json", query);
			query += "&signature=" + signature;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		asyncHttpClient.get("maps/api/geocode/json?" + query, new GeocodingResponseHandler(geocodingListener));
	}
}
