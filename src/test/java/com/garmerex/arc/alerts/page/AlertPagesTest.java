/*
 * Drives the alerts area from MainView end to end through the AlertsRun helpers. They tap rows,
 * open the next page, go back, issue alerts and touch maps. Run.waitFor is used wherever a page
 * fills from the server. The tests cover places added and moved, read marks and the ten-minute
 * alert cache, the alertId preference that marks the current location as monitored, and the
 * notification switches stored on the server. The tall h1000dp screen and native graphics let rows
 * lay out and maps draw for real, which pin, centre and touchMap depend on.
 */
package com.garmerex.arc.alerts.page;

import static com.garmerex.arc.alerts.AlertsRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garmerex.arc.AlertTwitterView;
import com.garmerex.arc.ImSafeView;
import com.garmerex.arc.MainView;
import com.garmerex.arc.Run;
import com.garmerex.arc.ToolKitView;
import com.garmerex.arc.WebContentView;
import com.garmerex.arc.alerts.AlertDetailsActivity;
import com.garmerex.arc.alerts.AlertSettingsActivity;
import com.garmerex.arc.alerts.LocationAlertsActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.PushHandler;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.model.GeoLocation;
import com.garmerex.model.MonitoredLocation;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The alerts area as a user runs it from MainView's ALERTS tab, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertPagesTest {

	/** J13 (with J15, J16): a place added through the add page is listed; its alerts show on the tab, Refresh brings a new one, a row opens. */
	@Test
	public void alertsOfAddedPlace() throws Exception {
		MainView main = start(34.05, -118.25);
		// The row shows its label and, on the next line, the count of monitored places, which
		// starts at zero.
		assertTrue(Run.text(main).contains("Monitored locations\n0"));
		row(main, "Monitored locations");
		Activity locations = open(main);
		addLocation(locations, "Pasadena");
		assertTrue(Run.text(locations).contains("Pasadena, CA 91101, United States"));
		back(locations);
		// Going back to the tab reloads its alerts, so an alert for the new place appears without
		// a refresh.
		assertTrue(Run.waitFor(() -> Run.text(main).contains("Red Flag Warning")));
		assertTrue(Run.text(main).contains("Monitored locations\n1"));
		// The alert is issued after the tab has loaded, so it can only show up through Refresh.
		issue("Smoke Advisory 13", 34.1, -118.2, 34.2, -118.1);
		tapMenu(main, R.id.menu_id_refresh);
		assertTrue(Run.waitFor(() -> Run.text(main).contains("Smoke Advisory 13")));
		row(main, "Smoke Advisory 13");
		Activity details = open(main);
		assertTrue(details instanceof AlertDetailsActivity && Run.text(details).contains("About Smoke Advisory 13"));
	}

	/** J13's rules: read marks (kept through refreshes, also for an alert opened twice) and the ten-minute cache. */
	@Test
	public void readMarksAndTenMinuteCache() throws Exception {
		// Issued before launch so the first fetch already includes it next to the existing
		// Evacuation Warning.
		issue("Ash Fall Advisory 13", 34.2, -119.3, 34.3, -119.2);
		MainView main = startWith(34.27, -119.23, "Ventura");
		assertTrue(Run.waitFor(() -> Run.text(main).contains("Ash Fall Advisory 13")));
		assertTrue(unread(main, "Evacuation Warning") && unread(main, "Ash Fall Advisory 13"));
		// Two rounds of open and back: a second open of a read alert must not flip its mark.
		for (int i = 0; i < 2; i++) {
			row(main, "Evacuation Warning");
			back(open(main));
		}
		assertFalse(unread(main, "Evacuation Warning"));
		// Menu item 0 marks the alert unread again, as the check after the refresh shows. The mark
		// must survive a fetch that brings a new alert.
		longPress(main, "Evacuation Warning", 0);
		issue("Pyrocumulus Warning 13", 34.2, -119.3, 34.3, -119.2);
		tapMenu(main, R.id.menu_id_refresh);
		assertTrue(Run.waitFor(() -> Run.text(main).contains("Pyrocumulus Warning 13")));
		assertTrue(unread(main, "Evacuation Warning"));
		// Menu item 1 marks every alert read, including the one just fetched.
		longPress(main, "Evacuation Warning", 1);
		assertTrue(Run.waitFor(() -> !unread(main, "Evacuation Warning") && !unread(main, "Ash Fall Advisory 13") && !unread(main, "Pyrocumulus Warning 13")));

		issue("Smoke Column 13", 34.2, -119.3, 34.3, -119.2);
		MainView again = launch();
		// Half a second lets any fetch run. The assertion then proves the new launch used the
		// cache: the fresh alert is absent and the read mark is kept.
		Run.settle(500);
		assertFalse(Run.text(again).contains("Smoke Column") || unread(again, "Ash Fall Advisory 13"));
		// Backdating the cache file by 11 * 60000 = 660000 ms puts it past ten minutes, so the
		// next launch must fetch again.
		new File(app().getExternalCacheDir(), "alert_alerts").setLastModified(System.currentTimeMillis() - 11 * 60000);
		MainView later = launch();
		assertTrue(Run.waitFor(() -> Run.text(later).contains("Smoke Column 13")));
		// The refetched list marks only the new alert unread; the older one keeps its read mark.
		assertTrue(unread(later, "Smoke Column 13") && !unread(later, "Ash Fall Advisory 13"));
	}

	private static boolean unread(Activity a, String title) {
		// The row is taken as the title view's grandparent, and a visible read_icon means unread.
		// A change in the row layout's nesting breaks this lookup.
		return ((View) find(a.getWindow().getDecorView(), title).getParent().getParent()).findViewById(R.id.read_icon).isShown();
	}

	/** J14: an alert's details, its "what now" page, tweets, I'm safe, toolkit and telling friends and family. */
	@Test
	public void alertDetails() throws Exception {
		MainView main = startWith(34.15, -118.14, "Pasadena");
		Run.waitFor(() -> Run.text(main).contains("Red Flag Warning"));
		row(main, "Red Flag Warning");
		Activity details = open(main);
		assertTrue(Run.text(details).contains("Strong dry winds"));
		details.findViewById(R.id.what_now).performClick();
		// Peeked, not taken, so started(details) can still check the same start.
		assertEquals(7722, shadowOf(details).peekNextStartedActivity().getIntExtra("id", 0));
		assertEquals(WebContentView.class.getName(), started(details));
		details.findViewById(R.id.im_safe).performClick();
		assertEquals(ImSafeView.class.getName(), started(details));
		details.findViewById(R.id.toolkit).performClick();
		assertEquals(ToolKitView.class.getName(), started(details));
		details.findViewById(R.id.notify_friends_and_family).performClick();
		assertEquals("Fire alert: http://alerts.example/api/sharealerts/wf-1#wildfire&alertType=1",
				shadowOf(details).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		details.findViewById(R.id.twitter_updates).performClick();
		// The tweet page starts only after its data is fetched, so the test waits for the start to
		// be queued.
		Run.waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
		AlertTwitterView tweets = (AlertTwitterView) open(details);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The shadow WebView loads nothing, so onPageFinished is called by hand. The page then
		// hands the tweets to its script via loadData with JSON quoted inside a string, hence the
		// escaped quotes.
		shadowOf(tweets.mWebView).getWebViewClient().onPageFinished(tweets.mWebView, "twitterview.html");
		String script = shadowOf(tweets.mWebView).getLastEvaluatedJavascript();
		assertTrue(script.startsWith("loadData(") && script.contains("\\\"results\\\":[{\\\"id_str\\\":\\\"1001\\\",\\\"from_user\\\":\\\"CountyFireInfo\\\""));

		// Turned while the tweets load: the screen comes back with its map, and the answer to the screen left opens nothing.
		ActivityController<AlertDetailsActivity> turned = Robolectric.buildActivity(AlertDetailsActivity.class, details.getIntent()).setup();
		turned.get().findViewById(R.id.twitter_updates).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		turned.recreate();
		// The loading dialog belongs to the instance torn down by recreate; it must close, and its
		// late answer must not open the tweet page.
		assertTrue(Run.waitFor(() -> !loading.isShowing()));
		assertTrue(Run.text(turned.get()).contains("Strong dry winds"));
	}

	/** J15: the current location monitored (as the push registration sets it, then by the switch) on and off, a place added and deleted. */
	@Test
	public void monitoredLocations() throws Exception {
		MainView main = start(34.15, -118.14);
		// App preferences are named after the package. alertId is present while the current
		// location is monitored and removed when it is not, as the checks below use it.
		SharedPreferences prefs = app().getSharedPreferences(app().getPackageName(), 0);
		// A registration broadcast with a token is fed to PushHandler, as the push service would
		// send it. It turns monitoring of the current location on.
		new PushHandler().onReceive(app(), new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-13"));
		assertTrue(Run.waitFor(() -> prefs.getInt("alertId", -1) > -1));
		row(main, "Monitored locations");
		Activity locations = open(main);
		CheckBox current = (CheckBox) locations.findViewById(R.id.monitor_current_checkbox);
		assertTrue(current.isChecked());
		locations.findViewById(R.id.monitor_current).performClick();
		assertTrue(Run.waitFor(() -> !prefs.contains("alertId")));
		locations.findViewById(R.id.monitor_current).performClick();
		assertTrue(Run.waitFor(() -> prefs.contains("alertId")) && current.isChecked());
		addLocation(locations, "Ventura");
		// The menu's map shows the place; a tap on its pin's info window opens its alerts.
		tapMenu(locations, 1);
		// Idling the main looper commits the map fragment that the menu put in place before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		final MonitoredLocationsMapPage map = (MonitoredLocationsMapPage) ((FragmentActivity) locations).getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(Run.waitFor(() -> map.getLocations() != null && map.getLocations().size() == 1));
		View mapView = map.getMapFragment().getView();
		float[] at = pin(mapView);
		// The first touch at the pin opens its info window. The second, at the same point, lands
		// on that window and opens the place's alerts.
		touchMap(mapView, at, 0, 0);
		touchMap(mapView, at, 0, 0);
		assertEquals(LocationAlertsActivity.class.getName(), started(locations));
		// onBackPressed leaves the map first; back then closes the locations page.
		locations.onBackPressed();
		back(locations);
		// The tab now shows alerts for both the current location and the added place.
		assertTrue(Run.waitFor(() -> Run.text(main).contains("Evacuation Warning") && Run.text(main).contains("Red Flag Warning")));

		row(main, "Monitored locations");
		Activity again = open(main);
		// Menu item 1 deletes the place, after the confirm dialog's positive button.
		longPress(again, "Ventura", 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Run.waitFor(() -> "Location removed.".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(Run.text(again).contains("Ventura"));
		again.findViewById(R.id.monitor_current).performClick();
		// Not asserted; the final check on the tab covers it through the count of 0 and the empty
		// text.
		Run.waitFor(() -> !prefs.contains("alertId"));
		back(again);
		assertTrue(Run.waitFor(() -> Run.text(main).contains("Monitored locations\n0") && Run.text(main).contains("No alerts right now.")));
	}

	/** J15: the app started without a fix, a good one came in later; ticking the current location with no fresh fix in time monitors that one, where it is. */
	@Test
	public void currentLocationFromLastFix() throws Exception {
		// The first start sets up the app. Last known fixes are then cleared for every provider,
		// so the relaunch below starts without a fix.
		start(34.15, -118.14);
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setLastKnownLocation(provider, null);
		}
		MainView main = launch();
		// Eleven seconds of main-looper time let any timed wait for a fix run out before the good
		// fix exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(34.15);
		fix.setLongitude(-118.14);
		fix.setAccuracy(20);
		// The fix is only set as last known; no update is delivered, so the page must fall back to
		// reading it.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		row(main, "Monitored locations");
		Activity locations = open(main);
		locations.findViewById(R.id.monitor_current).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		SharedPreferences prefs = app().getSharedPreferences(app().getPackageName(), 0);
		assertTrue(Run.waitFor(() -> prefs.contains("alertId")));
		back(locations);
		assertTrue(Run.waitFor(() -> Run.text(main).contains("Red Flag Warning")));
	}

	/** J16: a place not found; "lat,lng" searched and refused; a point picked on the map instead and confirmed. */
	@Test
	public void addPlace() throws Exception {
		MainView main = start(34.15, -118.14);
		row(main, "Monitored locations");
		Activity locations = open(main);
		locations.findViewById(R.id.add_location).performClick();
		Activity add = open(locations);
		search(add, "Atlantis");
		assertTrue(Run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("Location not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		search(add, "34.2746, -119.229");
		// A "lat,lng" query brings up the confirm prompt that asked() checks for.
		assertTrue(Run.waitFor(() -> asked(add)));
		tapMenu(add, 1);
		// Menu item 1 refuses the prompt: it closes and the page stays open for a map pick.
		assertTrue(Run.waitFor(() -> !asked(add)) && !add.isFinishing());
		touchMap(add, centre(add), 0, 0);
		assertTrue(Run.waitFor(() -> asked(add)));
		confirm(add);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		GeoLocation picked = (GeoLocation) shadowOf(add).getResultIntent().getSerializableExtra("geo_location");
		// The confirmed point is the map's centre, not the searched coordinates: it is more than
		// 0.05 degrees of latitude from them.
		assertTrue("Ventura".equals(picked.getTownName()) && Math.abs(picked.getLatitude() - 34.2746) > 0.05);
		done(add);
		assertTrue(Run.waitFor(() -> Run.text(locations).contains("Ventura, CA 93001, United States")));
	}

	/** J17: a place's alerts; the place moved by a tap on the map, then by dragging its pin; the list follows. */
	@Test
	public void viewAndMovePlace() throws Exception {
		MainView main = start(34.27, -119.23);
		row(main, "Monitored locations");
		Activity locations = open(main);
		addLocation(locations, "Ventura");
		ListView list = (ListView) locations.findViewById(android.R.id.list);
		MonitoredLocation before = (MonitoredLocation) list.getItemAtPosition(0);
		row(locations, "Ventura");
		Activity view = open(locations);
		view.findViewById(R.id.view_alerts).performClick();
		Activity alerts = open(view);
		assertTrue(alerts instanceof LocationAlertsActivity);
		assertTrue(Run.waitFor(() -> Run.text(alerts).contains("Evacuation Warning")));
		back(alerts);

		// Waits until the pin sits more than 5 px vertically from the centre, so a tap at the
		// centre picks a different point.
		assertTrue(Run.waitFor(() -> Math.abs(pin(view)[1] - centre(view)[1]) > 5));
		touchMap(view, centre(view), 0, 0);
		// The view page reports a move through result code 1.
		assertTrue(Run.waitFor(() -> shadowOf(view).getResultCode() == 1));
		ViewMonitoredLocationPage page = (ViewMonitoredLocationPage) ((FragmentActivity) view).getSupportFragmentManager().findFragmentById(android.R.id.content);
		MonitoredLocation tapped = page.getMonitoredLocation();
		// Each move gives the place a new id, so ids tell the moves apart.
		assertTrue(tapped.getId() != before.getId());
		// Dragging the pin 40 px up and left moves the place north and west. That is why the
		// latitude is expected to rise and the longitude to fall by more than 0.05.
		touchMap(view, pin(view), -40, -40);
		assertTrue(Run.waitFor(() -> page.getMonitoredLocation().getId() != tapped.getId()));
		back(view);
		MonitoredLocation moved = (MonitoredLocation) list.getItemAtPosition(0);
		// The adapter holds two rows that are not places, so one place means a count of 3.
		assertEquals(1, list.getAdapter().getCount() - 2);
		assertEquals(page.getMonitoredLocation().getId(), moved.getId());
		assertTrue(moved.getLatitude() - tapped.getLatitude() > 0.05 && moved.getLongitude() - tapped.getLongitude() < -0.05);

		// Moved once more and left before the server answers: the move is still made and listed.
		row(locations, moved.getTitle());
		Activity last = open(locations);
		GeoLocation place = new GeoLocation();
		place.setLatitude(34.21);
		place.setLongitude(-119.05);
		place.setTownName("Camarillo");
		((ViewMonitoredLocationPage) ((FragmentActivity) last).getSupportFragmentManager().findFragmentById(android.R.id.content)).onLocationFound(place);
		done(last);
		back(locations);
		row(main, "Monitored locations");
		Activity reopened = open(main);
		assertTrue(Run.waitFor(() -> Run.text(reopened).contains("Camarillo")));
	}

	/** J19: the push and sound switches, sent to the server on leaving, come back at a new install's launch. */
	@Test
	public void notificationSettings() throws Exception {
		MainView main = start(34.15, -118.14);
		// The switches live in the default preferences, separate from the package-named file used
		// for alertId.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		row(main, "Notification settings");
		Activity settings = open(main);
		assertTrue(settings instanceof AlertSettingsActivity);
		CheckBox push = (CheckBox) settings.findViewById(R.id.send_notifications_checkbox);
		assertTrue(push.isChecked() && ((CheckBox) settings.findViewById(R.id.notification_sounds_checkbox)).isChecked());
		settings.findViewById(R.id.send_notifications).performClick();
		// Unticking clears the box and stores allow_push false at once, before the page is left.
		assertFalse(push.isChecked() || prefs.getBoolean("allow_push", true));
		back(settings);
		String saved = "http://alerts.example/api/settings?device=" + StatsManager.getDeviceId(app()) + "-wfa";
		// The settings the server saved for this device, keyed by its id with the -wfa suffix, are
		// read whole over HTTP until they show notifications off.
		assertTrue(Run.waitFor(() -> new Scanner(new URL(saved).openStream()).useDelimiter("\\A").next().contains("\"notifications\":false")));

		// The text size changed in the app's settings from this tab's menu: back on the tab.
		shadowOf(main).clickMenuItem(R.id.menu_id_settings);
		PreferenceActivity app = (PreferenceActivity) open(main);
		Preference size = app.findPreference("fontSize");
		size.getOnPreferenceClickListener().onPreferenceClick(size);
		// Item 3 of the text-size list is chosen; the tab must still show its rows once the
		// settings page closes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		back(app);
		assertTrue(Run.text(main).contains("Notification settings"));

		// Clearing the preferences makes the next launch behave like a new install. The launch
		// restores allow_push off and allow_sound_push on from the server.
		prefs.edit().clear().commit();
		launch();
		assertTrue(Run.waitFor(() -> prefs.contains("allow_push")));
		assertFalse(prefs.getBoolean("allow_push", true));
		assertTrue(prefs.getBoolean("allow_sound_push", false));
	}
}
