/*
 * Splash activity that starts a location update when created, fetches per-device alert settings
 * when moving on, and then opens the tutorial. The location path runs from updateCurrentLocation
 * through the LocationHelper callback and GeocodingManager to postCurrentLocation, which sends the
 * first geocoded match to the server. Both server calls identify the device by getDeviceId_2()
 * plus a suffix resource, and the app by its short name. The settings request is sent only while a
 * push preference key is missing, and its response writes all four push preferences in one commit.
 */
package com.garmerex.arc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garmerex.arc.tutorial.TutorialView;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.manager.GeocodingManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.view.ARCSplashView;
import com.garmerex.model.GeoLocation;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.callumtaylor.asynchttp.obj.entity.JsonEntity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import x.json.JSONObject;
import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import com.garmerex.lib.LocationHelper;
import x.type.HttpParams;

public class SplashView extends ARCSplashView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation of the splash screen; results arrive through the LocationHelper
		// and GeocodingManager callbacks, not as a return value.
		updateCurrentLocation();
	}

	@Override
	public void goNext() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// If either key is missing, settings have never been stored, so they are fetched. Once a
		// successful response has written both keys, later launches skip the request.
		if(!prefs.contains("allow_push") || !prefs.contains("allow_sound_push")) {
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(getString(R.string.alert_settings_url), new HttpParams(new String[] { "device", getDeviceId_2() + getString(R.string.device_id_suffix)}, new String[] { "type", getString(R.string.short_app_name)}), new AsyncHttpResponse() {
				@Override
				public void onSuccess(Object response) {
					try {
						JSONObject obj = new JSONObject(response.toString());
						// Missing fields fall back to the defaults written here: magnitude 5.0,
						// and sound and notifications on.
						float mag = (float) obj.optDouble("magnitude", 5.0);
						boolean sound = obj.optBoolean("sound", true);
						boolean push = obj.optBoolean("notifications", true);
						int radius = obj.optInt("radius");

						Debug.out(response);

						// All four keys are written in one commit, so the check in goNext later
						// finds both push keys together.
						prefs.edit()
						.putBoolean("allow_push", push)
						.putBoolean("allow_sound_push", sound)
						.putInt("push_radius", radius)
						.putFloat("push_mag", mag)
						.commit();
					} catch (Exception e) {
						// A response that fails to parse leaves the preferences untouched, so the
						// request is tried again on the next goNext.
						e.printStackTrace();
					}
				}
			});
		}

		// The tutorial opens without waiting for the settings reply; that reply only writes
		// preferences, so it can arrive after this screen has moved on.
		Intent next = new Intent(this, TutorialView.class);
		next.putExtra("showTool", true);
		startActivity(next);
	}

	@Override
	public void registerForPush() {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The request carries a broadcast PendingIntent as the app identity and the sender account
		// from resources.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", getString(R.string.push_email));
		// Services are started by explicit intents only: the push service's own package.
		registrationIntent.setPackage("com.google.android.gsf");

		startService(registrationIntent);
	}
	
	public void updateCurrentLocation() {
		final LocationHelper lh = new LocationHelper(this);

		lh.fetchLocation(10000L, new LocationHelper.LocationResponse() {
			@Override
			public void onLocationAquired(Location location) {
				GeocodingManager gm = new GeocodingManager();
				gm.getAddressForLocation(location.getLatitude(), location.getLongitude(), new GeocodingManager.GeocodingListener() {
					@Override
					public void onGeocodingFailed(int code) {
						StatsManager.registerEvent("User location update", "Geocoding failed: " + code);
					}
					@Override
					public void onGeocodedLocation(JsonObject result, List<GeoLocation> locations) {
						// Only the first match is posted; a null or empty list posts nothing and
						// records no stats event.
						if(locations != null && locations.size() > 0) {
							postCurrentLocation(locations.get(0));
						}
					}
				});
			}
			@Override
			public void onLocationFailed(String message, int reason) {
				super.onLocationFailed(message, reason);

				// When a fresh fix fails but a cached one exists, the cached fix goes through
				// onLocationAquired, so geocoding and posting still happen.
				if(lh.getCachedLocation() != null) {
					onLocationAquired(lh.getCachedLocation());
				} else {
					StatsManager.registerEvent("User location update", "Location accquisition failed");
				}
			}
		});
	}

	private void postCurrentLocation(GeoLocation geolocation) {
		net.callumtaylor.asynchttp.AsyncHttpClient client = new net.callumtaylor.asynchttp.AsyncHttpClient(getString(R.string.base_url));

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device", getDeviceId_2() + getString(R.string.device_id_suffix)));
			params.add(new BasicNameValuePair("app", getString(R.string.short_app_name)));

			JsonObject json = new JsonObject();
			// The push token is read from the package-named preferences under "push". It is an
			// empty string until one is stored, so a location can be posted before push
			// registration has finished.
			json.addProperty("pushToken", getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("push", ""));

			JsonArray array = new JsonArray();
			JsonObject location = geolocation.toJsonObject();
			array.add(location);

			json.add("location", location);
			json.addProperty("currentLocation", Boolean.valueOf(true));
			json.addProperty("deviceType", "Android");

			JsonEntity body = new JsonEntity(json);
			// The path is relative to base_url, with device and app as request parameters. The
			// null handler means the reply is not processed here.
			client.post("Device/AddLocation", params, body, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
