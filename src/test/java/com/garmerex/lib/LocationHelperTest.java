/*
 * Exercises LocationHelper against Robolectric's shadow LocationManager, using locations that
 * differ only in provider and accuracy. One test asks the same helper twice and counts the
 * callbacks. The other seeds last-known locations for two providers and checks which one
 * getCachedLocation returns.
 */
package com.garmerex.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LocationHelper on a phone whose providers give fixes of different accuracy.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final LocationManager mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

	/**
	 * Every location gets the same coordinates and the current time as its timestamp, so provider
	 * and accuracy are the only things a test varies.
	 */
	private static Location fix(String provider, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(34.05);
		l.setLongitude(-118.25);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** A second request on the same helper (as a screen asking again) gets its own fix. */
	@Test
	public void everyRequestReportsItsFix() {
		final List<Location> acquired = new ArrayList<Location>();
		LocationHelper.LocationResponse response = new LocationHelper.LocationResponse() {
			@Override
			public void onLocationAquired(Location location) {
				acquired.add(location);
			}
		};
		// Only GPS is enabled, which matches the provider of the locations simulated below.
		shadowOf(mManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationHelper helper = new LocationHelper(mContext);
		// Each pass requests a location, simulates one, then idles the main looper so any callback
		// posted there runs. After two passes the list must hold two entries, so a helper that
		// answered only its first request would leave the count at 1.
		for (int i = 0; i < 2; i++) {
			helper.fetchLocation(10000, response);
			shadowOf(mManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, acquired.size());
	}

	/** The cached location is the most accurate of the providers' last fixes. */
	@Test
	public void cachedLocationIsTheMostAccurate() {
		// GPS reports 8 and network reports 900. The expected result of 8 means the smaller
		// accuracy value is chosen, not simply the first provider set.
		shadowOf(mManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 8));
		shadowOf(mManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 900));
		assertEquals(8, new LocationHelper(mContext).getCachedLocation().getAccuracy(), 0);
	}
}
