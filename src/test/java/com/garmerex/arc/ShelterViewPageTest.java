/*
 * Exercises the Shelters tab from a returning user's launch near Los Angeles: the map page, the
 * list it switches to, detail screens, the search button's two options, reuse of the last search
 * and failed replies. open starts the app through the splash screen and waits for the first
 * points. shelters selects tab 3 and returns its fragment, and moveTo changes the location the app
 * holds without a new fix. mApp and mMain are set by open, or inline in the no-fix test, and the
 * helpers share them. Two tests point the proxy at their own HttpServer and restore it to
 * Run.server in finally.
 */
package com.garmerex.arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import com.garmerex.arc.alerts.AddMonitoredLocationActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.obj.MapPoint;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import x.lib.CacheManager;

/**
 * The Shelters tab (J7): shelters near the user from the stand-in, list and map, details with
 * services, directions, the search button, the no-shelters page, the one-minute cache and failed
 * searches.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelterViewPageTest {
	/**
	 * Must be set by open, or by the no-fix test's own setup, before moveTo or any lookup uses it.
	 */
	private ARCApplication mApp;
	private MainView mMain;

	@Test
	public void listsNearestSheltersAndOpensTheirDetails() throws Exception {
		ShelterViewPage page = open();
		// The warning may not be the latest dialog, so every shown dialog is scanned for an alert
		// with that title.
		boolean warned = false;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			warned |= d instanceof AlertDialog && mApp.getString("ShelterOpenWarningTitle").equals(shadowOf((AlertDialog) d).getTitle());
		}
		assertTrue(warned);

		// The list, grouped by state, the nearest shelter first.
		page.findViewById(R.id.list_view_button).performClick();
		// Idling commits the switch to the list fragment.
		shadowOf(Looper.getMainLooper()).idle();
		ShelterListPage list = (ShelterListPage) mMain.getCurrentFragment();
		String text = Run.text(mMain);
		// The list opens with the refresh button and the state group CA, and its first row is
		// Pasadena, the shelter nearest the fix.
		assertTrue(text, text.contains("REFRESH\nCA\nPasadena Civic Center Shelter\n"));
		ListView rows = list.getListView();
		assertEquals("St. Francis Community Building", ((MapPoint) rows.getItemAtPosition(rows.getCount() - 1)).title);

		// A location's row: its services in use, and directions from here.
		int row = 0;
		while (!"Thousand Oaks Relief Point".equals(((MapPoint) rows.getItemAtPosition(row)).title)) row++;
		// Rows are found by title rather than by a fixed position; the click opens the details
		// activity that Run.next builds.
		shadowOf(rows).performItemClick(row);
		final Activity location = Run.next(mMain);
		assertTrue(Run.waitFor(() -> Run.text(location).contains("SERVICES\nFood\nCots\n")));
		assertFalse(Run.text(location).contains("Showers"));
		// A row of type Location lists its services in use, and Showers is not among them.
		assertTrue(Run.text(location).contains("Type: Location\n"));
		location.findViewById(1).performClick();
		Intent chooser = shadowOf(location).getNextStartedActivity();
		// saddr is the device fix 34.05,-118.25 and daddr is the row's position.
		assertEquals("http://maps.google.com/maps?saddr=34.05,-118.25&daddr=34.175,-118.84",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		// Back on the map, the user zooms in on an ERV and taps its pin, then its balloon.
		list.findViewById(R.id.map_view_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		page = (ShelterViewPage) mMain.getCurrentFragment();
		MapView map = (MapView) page.findViewById(R.id.map_view);
		// GeoPoint takes microdegrees: 34300000 is 34.3 degrees and -118450000 is -118.45.
		GeoPoint erv = new GeoPoint(34300000, -118450000);
		// At zoom 12 with the map centered on the ERV, its pixel position is found through the
		// projection.
		map.getController().setZoom(12);
		map.getController().setCenter(erv);
		Point at = map.getProjection().toPixels(erv, null);
		// The touch falls 5 pixels above the point, and the same ACTION_UP is sent twice.
		for (int i = 0; i < 2; i++) {
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
		}
		final Activity details = Run.next(mMain);
		// ERV details list resources rather than services, and First aid is not among them.
		assertTrue(Run.waitFor(() -> Run.text(details).contains("RESOURCES\nDrinking water\nHot meals\n")));
		assertFalse(Run.text(details).contains("First aid"));
	}

	@Test
	public void searchButtonAndNoSheltersPage() throws Exception {
		final ShelterViewPage page = open();
		// The user is moved far from the first search before pressing search. Item 0 searches at
		// the current place, so the nearest point becomes St. Francis.
		moveTo(39.77, -101.8);
		page.findViewById(R.id.search_button).performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString("PickOptionTitle"), shadowOf(pick).getTitle());
		shadowOf(pick).clickOnItem(0);
		assertTrue(Run.waitFor(() -> page.getPoints()[0].title.equals("St. Francis Community Building")));

		// The no-shelters view opens a WebContentView with the page id from the app's metadata,
		// compared as text because the metadata holds it as a string.
		page.findViewById(R.id.no_shelters).performClick();
		Intent web = shadowOf(mMain).getNextStartedActivity();
		assertEquals(WebContentView.class.getName(), web.getComponent().getClassName());
		assertEquals(mApp.mMetaData.getString("NoSheltersPage"), String.valueOf(web.getIntExtra("id", 0)));

		page.findViewById(R.id.list_view_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((ShelterListPage) mMain.getCurrentFragment()).findViewById(R.id.search_button).performClick();
		// Item 1 asks for a place through AddMonitoredLocationActivity, started for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent add = shadowOf(mMain).getNextStartedActivityForResult().intent;
		assertEquals(AddMonitoredLocationActivity.class.getName(), add.getComponent().getClassName());
		com.garmerex.model.GeoLocation place = new com.garmerex.model.GeoLocation();
		place.setLatitude(32.71);
		place.setLongitude(-117.16);
		// The result reaches the list through MainView, which started the request.
		shadowOf(mMain).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("geo_location", place));
		final ShelterListPage list = (ShelterListPage) mMain.getCurrentFragment();
		assertTrue(Run.waitFor(() -> list.getShelters() != null && list.getShelters()[0].title.equals("San Diego Convention Hall")));
		// Refresh searches the entered place again.
		final MapPoint[] found = list.getShelters();
		// found is compared by identity, so any new array from the refresh counts, even one with
		// the same content.
		list.findViewById(R.id.refresh_button).performClick();
		assertTrue(Run.waitFor(() -> list.getShelters() != found));
		assertEquals("San Diego Convention Hall", list.getShelters()[0].title);
	}

	@Test
	public void lastSearchIsReusedForSixtySeconds() throws Exception {
		open();
		moveTo(39.77, -101.8);
		// The record of shown dialogs is cleared, so a later null proves no dialog appeared on
		// this visit.
		ShadowDialog.reset();
		// Leaving to tab 0 and selecting the Shelters tab again creates the page anew.
		mMain.selectTab(0);
		ShelterViewPage page = shelters();
		// Within a minute: the cached points near the old place, no search and no second warning.
		assertEquals("Pasadena Civic Center Shelter", page.getPoints()[0].title);
		assertNull(ShadowDialog.getLatestDialog());

		// The file that holds the last search; its age decides whether it is reused.
		File cache = new File(new CacheManager(mApp, mApp.getPackageName(), true).getFilePath("shelters"));
		// Backdating by 61 seconds, just past the 60-second window, makes the next visit search
		// again at the new place.
		cache.setLastModified(System.currentTimeMillis() - 61000);
		mMain.selectTab(0);
		final ShelterViewPage later = shelters();
		assertTrue(Run.waitFor(() -> later.getPoints() != null && later.getPoints()[0].title.equals("St. Francis Community Building")));
	}

	@Test
	public void replyWithoutAllArraysOrPointsFails() throws Exception {
		final ShelterViewPage page = open();
		MapPoint[] shown = page.getPoints();
		File cache = new File(new CacheManager(mApp, mApp.getPackageName(), true).getFilePath("shelters"));
		// The cache's modified time is kept to prove that a failed reply does not write the cache.
		long cached = cache.lastModified();
		// A one-cell array, so the handler lambda reads whichever reply the loop has set.
		final String[] reply = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			// The first reply lacks the ervs array, and the second has all three arrays but no
			// points. Both must end in the UnableToFindShelters alert.
			for (String r : new String[] { "{\"shelters\": [{\"name\": \"Lone\", \"position\": {\"lat\": 34, \"lng\": -118},"
					+ " \"address\": {\"state\": \"CA\"}}], \"locations\": []}", "{\"shelters\": [], \"locations\": [], \"ervs\": []}" }) {
				reply[0] = r;
				ShadowDialog.reset();
				page.findViewById(R.id.refresh_button).performClick();
				assertTrue(r, Run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
						&& mApp.getString("UnableToFindShelters").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
				// The shown points remain the same array object, and the cache file keeps its
				// time.
				assertSame(shown, page.getPoints());
				assertEquals(cached, cache.lastModified());
			}
		} finally {
			// Restores the proxy to the shared server even when an assertion fails, so later tests
			// reach it.
			System.setProperty("http.proxyPort", String.valueOf(Run.server().getPort()));
			server.stop(0);
		}
	}

	/** Opened with no fix, the map reached again through the list still draws once a fix has come and it is refreshed. */
	@Test
	public void mapFromListBeforeAFixDrawsAfterRefresh() throws Exception {
		// Same setup as open, but without Run.device, so the tab opens with no fix.
		Run.server();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		mApp = (ARCApplication) RuntimeEnvironment.getApplication();
		mApp.getSharedPreferences(mApp.getPackageName(), 0).edit().putBoolean("skipTutorial", true).commit();
		mMain = (MainView) Run.next(Run.next(Robolectric.buildActivity(SplashView.class).setup().get()));
		final ShelterViewPage page = shelters();
		// Points still arrive when there is no fix.
		assertTrue(Run.waitFor(() -> page.getPoints() != null));
		page.findViewById(R.id.list_view_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((ShelterListPage) mMain.getCurrentFragment()).findViewById(R.id.map_view_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ShelterViewPage map = (ShelterViewPage) mMain.getCurrentFragment();
		// given holds the points the map got back from the list. A change of identity marks the
		// refreshed points.
		final MapPoint[] given = map.getPoints();
		moveTo(34.05, -118.25);
		map.findViewById(R.id.refresh_button).performClick();
		assertTrue(Run.waitFor(() -> map.getPoints() != given));
		// Drawing into a 64 by 64 bitmap must complete once the refreshed points are set.
		map.findViewById(R.id.map_view).draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)));
	}

	/** A list opened before the map had points: a refresh fills it, and a search that fails once the user has left is let go. */
	@Test
	public void listWithoutItemsRefreshesAndOutlivesItsSearch() throws Exception {
		open();
		android.os.Bundle b = new android.os.Bundle();
		// A null items entry gives a list with nothing to show; lat and lng give the place that
		// refresh searches.
		b.putSerializable("items", null);
		b.putDouble("lat", 34.05);
		b.putDouble("lng", -118.25);
		mMain.replaceCurrentFragment(ShelterListPage.class, b);
		shadowOf(Looper.getMainLooper()).idle();
		final ShelterListPage list = (ShelterListPage) mMain.getCurrentFragment();
		list.findViewById(R.id.refresh_button).performClick();
		assertTrue(Run.waitFor(() -> list.getListView().getCount() > 0));

		// The latch holds the request on the server thread until the test has left the tab.
		final java.util.concurrent.CountDownLatch leave = new java.util.concurrent.CountDownLatch(1);
		final boolean[] answered = new boolean[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				leave.await();
			} catch (InterruptedException e) {
			}
			// Status 500 with length -1 sends no body, so the search fails.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			answered[0] = true;
		});
		server.start();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			list.findViewById(R.id.refresh_button).performClick();
			// Switching to tab 0 takes the list away before the failure arrives.
			mMain.selectTab(0);
			shadowOf(Looper.getMainLooper()).idle();
			leave.countDown();
			// waitFor confirms the answer was sent, and settle then gives the failure time to
			// reach the list.
			assertTrue(Run.waitFor(() -> answered[0]));
			Run.settle(200);
			// A null activity confirms the list is detached. Getting this far also shows the late
			// failure did not break the test.
			assertNull(list.getActivity());
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(Run.server().getPort()));
			server.stop(0);
		}
	}

	/**
	 * Starts the app as a returning user near Los Angeles and opens the Shelters tab.
	 */
	private ShelterViewPage open() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		mApp = (ARCApplication) RuntimeEnvironment.getApplication();
		mApp.getSharedPreferences(mApp.getPackageName(), 0).edit().putBoolean("skipTutorial", true).commit();
		mMain = (MainView) Run.next(Run.next(Robolectric.buildActivity(SplashView.class).setup().get()));
		final ShelterViewPage page = shelters();
		// The page is returned only once its first points have arrived.
		assertTrue(Run.waitFor(() -> page.getPoints() != null));
		return page;
	}

	private ShelterViewPage shelters() {
		mMain.selectTab(3);
		// Idling commits the tab's fragment change, so getCurrentFragment returns the Shelters
		// page.
		shadowOf(Looper.getMainLooper()).idle();
		return (ShelterViewPage) mMain.getCurrentFragment();
	}

	/** The app learns that the user is now elsewhere. */
	private void moveTo(double lat, double lng) {
		Location here = new Location("gps");
		here.setLatitude(lat);
		here.setLongitude(lng);
		// The application's field is set directly and no fix is simulated, so only code that reads
		// mUsersLocation sees the move.
		mApp.mUsersLocation = here;
	}
}
