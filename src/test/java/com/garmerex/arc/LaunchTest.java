/*
 * Tests the launch from the splash screen. A normal launch fixes the device's place, posts it to
 * the server, stores state and zip, and fetches settings, monitored locations and page templates
 * before it opens the tutorial. Launching with no cached fix asks for one instead. Missing or full
 * storage stops the launch with a dialog. A stored version older than the app's wipes the database
 * and dictionary and reloads the monitored locations from the server. Each test waits on the
 * observable result of background work rather than on fixed delays.
 */
package com.garmerex.arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garmerex.arc.tutorial.TutorialView;
import com.garmerex.lib.manager.CacheManager;
import com.garmerex.lib.manager.MonitoredLocationManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.model.MonitoredLocation;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * J0: the launch from the launcher, its storage check and its version-change reset.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * The app's own preferences file, named after its package, is where state, zip, version and
	 * the location cache live.
	 */
	private final SharedPreferences mPrefs = mApp.getSharedPreferences(mApp.getPackageName(), 0);

	@Test
	public void splashPreparesAndOpensTutorial() throws Exception {
		Run.server();
		Run.device(39.7722, -101.7999);
		SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
		// The fix is delivered after the splash starts, and it matches the cached one set by
		// Run.device.
		Run.locate(39.7722, -101.7999);
		// The server keys a device by its id with the -wfa suffix.
		final String device = splash.getDeviceId_2() + "-wfa";
		// The current location is geocoded and posted: the stand-in's alert over it is now the device's.
		assertTrue(Run.waitFor(() -> get("http://alerts.example/api/Alert?app=wildfire&device=" + device).contains("Fire Weather Watch")));
		// The application geocoded the fix too: state and zip from the stand-in geocoder.
		assertTrue(Run.waitFor(() -> "KS".equals(mPrefs.getString("state", null))));
		assertEquals("67756", mPrefs.getString("zip", null));
		// Alert settings, monitored locations, web templates.
		assertTrue(Run.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(mApp).getInt("push_radius", 0) == 50));
		assertTrue(Run.waitFor(() -> CacheManager.getInstance().readFileAsObject("alert_locations", ArrayList.class) != null));
		assertTrue(new File(mApp.getExternalCacheDir(), "arc.js").exists());
		assertEquals(TutorialView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// The splash shows nothing of its own: Back from the next screen leaves the app instead.
		assertTrue((splash.getPackageManager().getActivityInfo(splash.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
	}

	/** With no cached fix, no place at 0,0 is taken as the user's: a fix is fetched instead. */
	@Test
	public void launchWithoutFixFetchesOne() throws Exception {
		Run.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No Run.device call is made, so external storage is set up by hand with ample free blocks
		// to pass the storage check.
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Robolectric.buildActivity(SplashView.class).setup();
		Run.settle(200);
		// With no cached fix there is no last location, so nothing near 0,0 gets saved.
		assertFalse(mPrefs.contains("last_location_lat"));
		Run.locate(39.7722, -101.7999);
		assertTrue(Run.waitFor(() -> ((ARCApplication) mApp).mUsersLocation.getLatitude() == 39.7722));
	}

	@Test
	public void storageCheckRefusesMissingOrFullCard() throws Exception {
		Run.server();
		// With storage removed, the splash shows the SD card dialog and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity splash = Robolectric.buildActivity(SplashView.class).setup().get();
		assertEquals("You must have an SD card inserted to use this app.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(splash).getNextStartedActivity());
		// The dialog's OK button finishes the splash once the main looper runs the click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());

		Run.device(34.05, -118.25);
		// Only 100 free blocks fail the space check, even though storage is now present.
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		splash = Robolectric.buildActivity(SplashView.class).setup().get();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("does not have enough space"));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void newVersionResetsDatabaseDictionaryAndLocations() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		// A stored version different from the app's version is what triggers the reset.
		mPrefs.edit().putString("current_version", "0.9").commit();
		// The device monitors a place on the server; its cached list is stale (empty).
		HttpURLConnection post = (HttpURLConnection) new URL("http://alerts.example/api/Device/AddLocation?app=wildfire&device="
				+ StatsManager.getDeviceId(mApp) + "-wfa").openConnection();
		post.setDoOutput(true);
		// The body is a geocoder-style result: an address and a lat/lng under geometry.location.
		post.getOutputStream().write("{\"location\":{\"results\":[{\"formatted_address\":\"Pasadena, CA\",\"geometry\":{\"location\":{\"lat\":34.15,\"lng\":-118.14}}}]}}".getBytes());
		assertEquals(200, post.getResponseCode());
		CacheManager.getInstance().writeFile("alert_locations", new ArrayList<MonitoredLocation>());
		File dictionary = new File(mApp.getExternalCacheDir(), "languagedictionary.json");
		java.nio.file.Files.write(dictionary.toPath(), "{\"en\":{\"Prepare\":\"Old\"}}".getBytes());
		File db = mApp.getDatabasePath("content.sqlite");
		db.getParentFile().mkdirs();
		db.createNewFile();
		((ARCApplication) mApp).loadDictionary();
		assertEquals("Old", ((ARCApplication) mApp).getString("Prepare"));

		Robolectric.buildActivity(SplashView.class).setup();
		assertFalse(dictionary.exists());
		assertFalse(db.exists());
		assertEquals("1.0", mPrefs.getString("current_version", null));
		// With the dictionary gone, the key is returned as it is.
		assertEquals("Prepare", ((ARCApplication) mApp).getString("Prepare"));
		assertTrue(Run.waitFor(() -> CacheManager.getInstance().readFileAsObject("alert_locations", ArrayList.class).size() == 1));
	}

	@Test
	public void cacheFilesAreSharedByBothCacheManagers() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		mPrefs.edit().putString("current_version", "1.0").commit();
		ArrayList<MonitoredLocation> list = new ArrayList<MonitoredLocation>();
		// The title is set, the description is absent and so empty, and the whole numbers are read
		// as doubles.
		list.add(new MonitoredLocation().createFrom(JsonParser.parseString("{\"monitoringId\":7,\"title\":\"Home\",\"latitude\":34,\"longitude\":-118}")));
		// The location is written through the x.lib manager and read back through
		// MonitoredLocationManager, which shows both use the same file.
		new x.lib.CacheManager(mApp, mApp.getPackageName(), true).addFile("alert_locations", list);
		SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
		Run.settle(200);
		assertEquals("Home", new MonitoredLocationManager(splash, splash.getDeviceId_2()).getCurrentMonitoredLocations().get(0).getTitle());
	}

	private static String get(String url) throws Exception {
		// The \A delimiter makes the whole stream a single token. An empty response gives an empty
		// string instead of an exception.
		Scanner s = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
}
