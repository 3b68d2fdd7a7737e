package com.garmerex.lib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.util.List;

/**
 * Helper class to get the user's current location while easily handling error states and timeouts.
 */
public class LocationHelper implements LocationListener {

	public enum Accuracy {
		FINE, COARSE
	}

	/**
	 * onRequest comes first, then onLocationChanged for every fix. After that comes either a
	 * single onLocationAquired or onLocationFailed.
	 */
	public static abstract class LocationResponse {

		/**
		 * Location has been found that has met or exceeded the desired accuracy.
		 * 
		 * @param location
		 */
		public abstract void onLocationAquired(Location location);

		/**
		 * Called when a location request is started.
		 */
		public void onRequest() {
		}

		/**
		 * Location may not have met desired accuracy but is the best received so far.
		 * 
		 * @param currentLocation
		 */
		public void onLocationChanged(final Location currentLocation) {
		}

		/**
		 * Timemout threshold completed before desired accuracy met.
		 */
		public void onTimeout() {
		}

		/**
		 * An error occurred and the location could not be fetched.
		 * 
		 * @param e
		 * @param reason
		 *            LocationHelper.MESSAGE_*
		 */
		public void onLocationFailed(final String e, final int reason) {
		}
	}

	public static final int MESSAGE_PROVIDER_DISABLED = 0;
	public static final int MESSAGE_TIMEOUT = 1;
	public static final int MESSAGE_FORCED_CANCEL = 2;

	private LocationManager mLocationManager;
	private Context mContext;
	private LocationResponse mCallback = null;
	private Accuracy mAccuracy = Accuracy.FINE;
	private Handler mTimeoutHandler = new Handler();
	/**
	 * Desired accuracy in meters for FINE requests.
	 */
	private float mAccuracyMeters = 30;

	public LocationHelper(final Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void cancelRequest() {
		// Reports MESSAGE_FORCED_CANCEL to the last callback even when no request is running.
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		mLocationManager.removeUpdates(LocationHelper.this);
		if (mCallback != null) {
			mCallback.onLocationFailed("Canceld", MESSAGE_FORCED_CANCEL);
		}
	}

	/**
	 * Sets the desired accuracy in meters.
	 * 
	 * @param accuracy
	 */
	public void setAccuracy(final float accuracy) {
		mAccuracyMeters = accuracy;
	}

	/*
	 * Returns the current accuracy in meters.
	 */
	public float getAccuracy() {
		return mAccuracyMeters;
	}

	private Runnable mTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
			mLocationManager.removeUpdates(LocationHelper.this);
			if (mCallback != null) {
				// The failure with MESSAGE_TIMEOUT is reported before onTimeout.
				mCallback.onLocationFailed("Timeout", MESSAGE_TIMEOUT);
				mCallback.onTimeout();
			}
		}
	};

	/**
	 * Queries the gps, network and passive providers in effort to find the users current location.
	 * 
	 * @param timeout
	 *            the threshold before aborting and timing out in milliseconds
	 * @param callback
	 *            the response handler to pass results to
	 */
	public void fetchLocation(final long timeout, final LocationResponse callback) {
		fetchLocation(timeout, Accuracy.FINE, callback);
	}

	/**
	 * Queries the gps, network and passive providers in effort to find the users current location.
	 * 
	 * @param timeout
	 *            the threshold before aborting and timing out in milliseconds
	 * @param accuracy
	 *            either Accuracy.FINE or Accuracy.COARSE
	 * @param callback
	 *            the response handler to pass results to
	 */
	public void fetchLocation(final long timeout, final Accuracy accuracy, final LocationResponse callback) {
		mCallback = callback;
		// callback must not be null, since onRequest is called straight away.
		mCallback.onRequest();
		mAccuracy = accuracy;
		hasAquired = false;

		// A timeout of zero or less means updates run until a fix is accepted or the request is
		// stopped.
		if (timeout > 0) {
			mTimeoutHandler.postDelayed(mTimeoutRunnable, timeout);
		}
		// Each provider is registered in its own try block so that a missing or refused provider
		// does not stop the others.
		try {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, LocationHelper.this);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, LocationHelper.this);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, LocationHelper.this);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a last known location from the device's providers.
	 * 
	 * @return a last known location or null if none is available.
	 */
	public Location getCachedLocation() {
		Location best = null;
		final List<String> providers = mLocationManager.getAllProviders();
		// Keeps the fix with the smallest getAccuracy() value (the most accurate one). Returns null
		// when no provider has a last known fix.
		for (int i = providers.size() - 1; i >= 0; i--) {
			final Location found = mLocationManager.getLastKnownLocation(providers.get(i));
			if (best == null) {
				best = found;
			}
			if (found != null && found.getAccuracy() < best.getAccuracy()) {
				best = found;
			}
		}

		return best;
	}

	@Override
	public void onLocationChanged(final Location location) {
		if (location != null && mCallback != null) {
			mCallback.onLocationChanged(location);

			// Fine requests only complete once the desired accuracy is reached
			if ((mAccuracy != Accuracy.FINE || location.hasAccuracy() && !(location.getAccuracy() > mAccuracyMeters)) && !hasAquired) {
				mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
				mLocationManager.removeUpdates(LocationHelper.this);
				mCallback.onLocationAquired(location);
				hasAquired = true;
			}
		}
	}

	private boolean hasAquired = false;

	/**
	 * aborts or stops the fetchLocation() procedure
	 */
	public void stopFetch() {
		// Unlike cancelRequest, this does not notify the callback.
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		mLocationManager.removeUpdates(LocationHelper.this);
	}

	@Override
	public void onProviderDisabled(final String provider) {
		// Fails the request only when no enabled provider is left. One provider switching off is
		// not enough.
		List<String> providers = mLocationManager.getProviders(true);

		boolean enabled = false;
		for (int i = providers.size() - 1; i >= 0; i--) {
			enabled |= Settings.Secure.isLocationProviderEnabled(mContext.getContentResolver(), providers.get(i));
		}

		if (!enabled) {
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
			mLocationManager.removeUpdates(LocationHelper.this);
			if (mCallback != null) {
				mCallback.onLocationFailed("All providers disabled", MESSAGE_PROVIDER_DISABLED);
			}
		}
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}
}
