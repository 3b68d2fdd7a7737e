/*
 * Runs MonitoredLocationManager against the server after Run.server(), with the test class as its
 * listener. Each callback appends to mEvents: the added location, the removed id, or the string
 * error. The tests wait on the size of that list and then read its entries by index. The first
 * test loads the list, adds a location twice with different flags, deletes both, then deletes one
 * again to get an error. The second adds and deletes with the cached list file removed.
 */
package com.garmerex.lib.manager;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmerex.arc.Run;
import com.garmerex.model.GeoLocation;
import com.garmerex.model.MonitoredLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MonitoredLocationManager against the stand-in server: add, list, delete, and the server's error reply.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoredLocationManagerTest implements MonitoredLocationManager.MonitoredLocationCallback {
	/**
	 * Events are kept in arrival order because the assertions read them by position.
	 */
	private final List<Object> mEvents = new ArrayList<Object>();

	@Test
	public void addAndDeleteRoundTrip() throws Exception {
		Run.server();
		Context c = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), 0);
		MonitoredLocationManager manager = new MonitoredLocationManager(c, "mlm-test");
		manager.setListener(this);
		GeoLocation place = new GeoLocation();
		place.setLatitude(34.1478);
		place.setLongitude(-118.1445);

		manager.forceReloadOfMonitoredLocations();
		// getCurrentMonitoredLocations stays null until the load finishes, which is why the test
		// waits for a non-null list before adding.
		assertTrue(Run.waitFor(() -> manager.getCurrentMonitoredLocations() != null));
		manager.createMonitoredLocation(place, false);
		assertTrue(Run.waitFor(() -> mEvents.size() == 1));
		MonitoredLocation added = (MonitoredLocation) mEvents.get(0);
		assertEquals(34.1478, added.getLatitude(), 1e-9);
		// The second add passes true. No listener event is awaited; instead the test waits for an
		// alertId preference larger than the first location's id, and afterwards the list still
		// holds only the first location.
		manager.createMonitoredLocation(place, true);
		assertTrue(Run.waitFor(() -> prefs.getInt("alertId", -1) > added.getId()));
		Run.settle(300);
		assertEquals(1, manager.getCurrentMonitoredLocations().size());
		assertEquals(added.getId(), manager.getCurrentMonitoredLocations().get(0).getId());

		// Deleting the id stored as alertId fires the removal callback and clears that preference.
		manager.deleteMonitoredLocation(prefs.getInt("alertId", -1));
		assertTrue(Run.waitFor(() -> mEvents.size() == 2 && !prefs.contains("alertId")));
		manager.deleteMonitoredLocation(added.getId());
		assertTrue(Run.waitFor(() -> mEvents.size() == 3 && manager.getCurrentMonitoredLocations().isEmpty()));
		assertEquals(added.getId(), mEvents.get(2));
		// Deleting an id that is already gone must reach onMonitoredLocationError, which is
		// recorded as the fourth event.
		manager.deleteMonitoredLocation(added.getId());
		assertTrue(Run.waitFor(() -> mEvents.size() == 4));
		assertEquals("error", mEvents.get(3));
	}

	/** A first location added, and later deleted, while no list is cached. */
	@Test
	public void addAndDeleteWithNothingCached() throws Exception {
		Run.server();
		Context c = RuntimeEnvironment.getApplication();
		MonitoredLocationManager manager = new MonitoredLocationManager(c, "mlm-first");
		manager.setListener(this);
		GeoLocation place = new GeoLocation();
		place.setLatitude(34.1478);
		place.setLongitude(-118.1445);
		manager.createMonitoredLocation(place, false);
		assertTrue(Run.waitFor(() -> mEvents.size() == 1));
		int id = ((MonitoredLocation) mEvents.get(0)).getId();
		Run.settle(300);
		// The assertion requires that the cached list file existed in the external cache dir.
		// Deleting it means the delete below runs with nothing cached, and it must still report
		// the id.
		assertTrue(new File(c.getExternalCacheDir(), "alert_locations").delete());
		manager.deleteMonitoredLocation(id);
		assertTrue(Run.waitFor(() -> mEvents.size() == 2));
		assertEquals(id, mEvents.get(1));
	}

	public void onLocationAddedSuccessfully(MonitoredLocation location) {
		mEvents.add(location);
	}

	/**
	 * Updates are not recorded, so they never change the counts the tests wait on.
	 */
	public void onLocationUpdatedSuccessfully(MonitoredLocation location) {
	}

	public void onLocationRemovedSuccessfully(int locationId) {
		mEvents.add(locationId);
	}

	public void onMonitoredLocationError(String errorMessage) {
		mEvents.add("error");
	}
}
