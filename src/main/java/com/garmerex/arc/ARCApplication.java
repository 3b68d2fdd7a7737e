/*
 * Sets up process-wide state when the app starts: analytics, the cache directory, the dictionary
 * and metadata (each read from a cached file or else a bundled asset), locale date and time
 * formats, a User-Agent header sent with every AsyncHttpClient request, and the starting
 * connectivity flag. updateCurrentLocation uses a cached fix or fetches a fresh one, then hands it
 * to registerLocation, which reverse-geocodes it, stores state and postal code in the package's
 * shared preferences and reports them to StatsManager. The last registered point is kept in the
 * same preferences as integer microdegrees. Screens read the dictionary through getString, which
 * reloads it when it is missing.
 */
package com.garmerex.arc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.garmerex.lib.Debug;
import com.garmerex.lib.LocationHelper;
import com.garmerex.lib.manager.CacheManager;
import com.garmerex.lib.manager.DictionaryManager;
import com.garmerex.lib.manager.GeocodingManager;
import com.garmerex.lib.manager.MetaManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.model.GeoLocation;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.DateFormat;
import java.util.List;

import x.lib.AsyncHttpClient;
import x.type.HttpParams;

public class ARCApplication extends Application {

	/**
	 * Set by loadDictionary; stays null if both the cached file and the bundled asset fail to
	 * load, which getString then tries to recover from.
	 */
	public DictionaryManager mDictionary;
	public MetaManager mMetaData;
	/**
	 * Static so any class can format dates; both formats are filled once in onCreate from the
	 * device's locale settings.
	 */
	public static DateFormat dateFormat;
	public static DateFormat timeFormat;
	public Location mUsersLocation; // Cached last known location
	/**
	 * Starts true and is only recomputed in onCreate here; listeners get this value when they
	 * register.
	 */
	public boolean isConnectionActive = true;
	public OnConnectionChangedListener onConnectionChangedListener;

	@Override
	public void onCreate() {
		super.onCreate();
		// Debug output off
		Debug.setDebugMode(false);

		// Initialize analytics
		EasyTracker.getInstance().setContext(this);
		StatsManager.registerDevice(this);

		// Set up the caching directory
		CacheManager.setCachePath(getExternalCacheDir().getAbsolutePath());
		x.lib.CacheManager.setPrefix("");

		// Load the dictionary
		loadDictionary();

		// Metadata uses the same order as the dictionary: the cached JSON file if present,
		// otherwise the bundled asset.
		loadMeta();

		// Initialize the date format library
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);

		// Set up default headers
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
			        getPackageName(), 0);
			// The header reads "label/versionName (Android; release; country; language)", built
			// from the package label, its versionName, the OS release and the current locale.
			AsyncHttpClient.globalHeaders = new HttpParams(
			        new String[][] { {
			                "User-Agent",
			                pi.applicationInfo.loadLabel(getPackageManager())
			                        + "/"
			                        + pi.versionName
			                        + " (Android; "
			                        + android.os.Build.VERSION.RELEASE + "; "
			                        + getResources().getConfiguration().locale
			                                .getCountry() + "; "
			                        + getResources().getConfiguration().locale
			                                .getLanguage() + ")" }, });
		} catch (Exception e) {
			// On failure the global headers keep whatever value they already had.
			e.printStackTrace();
		}

		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when there is no active network; the resulting
			// exception is caught below and treated as disconnected.
			isConnectionActive = cm.getActiveNetworkInfo().isConnected();
		} catch (Exception e) {
			isConnectionActive = false;
		}
	}

	public void updateCurrentLocation() {
		final SharedPreferences prefs = getSharedPreferences(getPackageName(),
		        Context.MODE_PRIVATE);
		final Location lastLocation = new Location("");
		// Stored values are microdegrees, so 51507400 becomes 51.5074; a missing key gives 0,
		// meaning a point at latitude and longitude 0.
		lastLocation.setLatitude(prefs.getInt("last_location_lat", 0) / 1E6);
		lastLocation.setLongitude(prefs.getInt("last_location_lng", 0) / 1E6);
		final LocationHelper helper = new LocationHelper(this);
		mUsersLocation = helper.getCachedLocation();
		Debug.out(mUsersLocation);
		// No cached fix, or one coarser than 100 m, triggers a fresh fetch, which accepts 200 m
		// accuracy.
		if (mUsersLocation == null || mUsersLocation.hasAccuracy()
		        && mUsersLocation.getAccuracy() > 100.0F) {
			helper.setAccuracy(200.0F);
			// The callback keeps a reference to helper so it can stop the fetch once a fix
			// arrives.
			helper.fetchLocation(20000L,
			        new LocationHelper.LocationResponse() {

				        @Override
				        public void onLocationAquired(Location l) {
					        mUsersLocation = l;
					        // Stopping here means later updates from this fetch do not reach
					        // onLocationChanged.
					        helper.stopFetch();
					        // Only register when within 15 km of the last stored location
					        if (lastLocation.distanceTo(mUsersLocation) < 15000.0F
					                && mUsersLocation.getLatitude() != 0.0
					                && mUsersLocation.getLongitude() != 0.0) {
						        registerLocation();
						        // The stored point moves only when a new fix lands within 15 km of
						        // it. The int cast truncates: 51.50745 is stored as 51507450.
						        prefs.edit()
						                .putInt("last_location_lat",
						                        (int) (l.getLatitude() * 1E6))
						                .putInt("last_location_lng",
						                        (int) (l.getLongitude() * 1E6))
						                .commit();
					        }
				        }

				        @Override
				        public void onLocationChanged(Location l) {
					        // Updates only replace the field; they neither register nor store the
					        // location.
					        mUsersLocation = l;
				        }
			        });
		} else if (mUsersLocation != null) {
			registerLocation();
			prefs.edit()
			        .putInt("last_location_lat",
			                (int) (mUsersLocation.getLatitude() * 1E6))
			        .putInt("last_location_lng",
			                (int) (mUsersLocation.getLongitude() * 1E6)).commit();
		}

	}

	/**
	 * Reads mUsersLocation when called, so callers must set that field first.
	 */
	private void registerLocation() {

		GeocodingManager manager = new GeocodingManager();
		manager.getAddressForLocation(mUsersLocation.getLatitude(),
		        mUsersLocation.getLongitude(),
		        new GeocodingManager.GeocodingListener() {

			        @Override
			        public void onGeocodingFailed(int errorCode) {
				        // do nothing

			        }

			        @Override
			        public void onGeocodedLocation(JsonObject rawData,
			                List<GeoLocation> locations) {
				        // Only the first geocoding result is used.
				        GeoLocation location = locations.get(0);
				        if (location != null) {
					        String stateCode;
					        if (TextUtils.isEmpty(location.getStateCode())) {
						        // When the result has no state code, "AD" is stored and reported
						        // in its place.
						        stateCode = "AD";
					        } else {
						        stateCode = location.getStateCode();
					        }

					        // Written to the same preferences file that holds the last location.
					        getSharedPreferences(getPackageName(),
					                Context.MODE_PRIVATE)
					                .edit()
					                .putString("google_results",
					                        rawData.toString())
					                .putString("state", stateCode)
					                .putString("zip", location.getPostalCode())
					                .commit();

					        StatsManager.registerLocation(
					                getApplicationContext(), mUsersLocation,
					                location.getPostalCode(), stateCode);
				        }
			        }
		        });

	}

	public interface OnConnectionChangedListener {
		public void onConnectedChanged(boolean isConnected);
	}

	public void setOnConnectionChangedListener(OnConnectionChangedListener l) {
		this.onConnectionChangedListener = l;
		// The new listener is called at once with the current connection state; passing null just
		// clears it.
		if (this.onConnectionChangedListener != null)
			this.onConnectionChangedListener.onConnectedChanged(isConnectionActive);
	}

	int tryCount = 0;
	/**
	 * tryCount is shared by all calls. With the dictionary missing, a call reloads it up to three
	 * times (tryCount 1, 2, 3) and then returns ""; after that every call returns "" before
	 * checking the dictionary.
	 */
	public String getString(String key) {
		if (tryCount > 2) {
			return "";
		}
		if (mDictionary == null) {
			loadDictionary();
			tryCount++;
			return getString(key);
		}
		return mDictionary.getString(key);
	}

	public void loadDictionary() {
		// A dictionary saved in the external cache takes precedence over the bundled copy.
		File f = new File(getExternalCacheDir().getAbsolutePath()
		        + "/languagedictionary.json");
		if (f.exists()) {
			this.mDictionary = new DictionaryManager(this, f.getAbsolutePath());
		} else {
			try {
				this.mDictionary = new DictionaryManager(this, getAssets()
				        .open("bundle/languagedictionary.json"));
			} catch (Exception e) {
				// If the asset cannot be opened, mDictionary keeps its previous value, which is
				// null on the first load.
				e.printStackTrace();
			}
		}
	}

	public void loadMeta() {
		File f = new File(getExternalCacheDir().getAbsolutePath()
		        + "/metadata.json");
		if (f.exists()) {
			this.mMetaData = new MetaManager(this, f.getAbsolutePath());
		} else {
			try {
				this.mMetaData = new MetaManager(this, getAssets().open(
				        "bundle/metadata.json"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
