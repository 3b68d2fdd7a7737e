/*
 * Static helpers for alert tests that reach the ALERTS tab and work its screens the way a user
 * would. start gives every test a new ANDROID_ID from the sDevice counter, so each run reaches the
 * server as a device it has not seen. open builds each started screen and records in sOpen its
 * controller, the screen that started it and the request intent. done uses that record to destroy
 * the screen and hand back its result. The find helpers search only views that are shown, and the
 * map helpers read the drawn map and send it touch events.
 */
package com.garmerex.arc.alerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuView;
import com.garmerex.arc.MainView;
import com.garmerex.arc.Run;
import com.garmerex.arc.SplashView;
import com.garmerex.arc.wfa.R;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: the alerts area as a user reaches and uses it, each test as a device new to the
 * stand-in server.
 */
public class AlertsRun {
	/**
	 * Incremented before use, so the first device id ends in 1, the next in 2, and so on.
	 */
	private static int sDevice;
	/** For each open screen: its controller, the screen that asked for its result and the request. */
	private static final Map<Activity, Object[]> sOpen = new HashMap<Activity, Object[]>();

	/** Sets up a new device at the place and launches the app on the ALERTS tab. */
	public static MainView start(double lat, double lng) throws Exception {
		Run.server();
		Run.device(lat, lng);
		// Each call gives a new id, for example "job12-1" and then "job12-2".
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "job12-" + ++sDevice);
		app().getSharedPreferences(app().getPackageName(), 0).edit().putBoolean("skipTutorial", true).commit();
		return launch();
	}

	/** As start, then adds the place that the search finds on the monitored locations screen. */
	public static MainView startWith(double lat, double lng, String search) throws Exception {
		MainView main = start(lat, lng);
		// Tapping the row starts the locations screen, and open builds it. back then destroys it
		// and hands any result to main.
		row(main, "Monitored locations");
		Activity locations = open(main);
		addLocation(locations, search);
		back(locations);
		return main;
	}

	/** Launches the app as a returning user (splash, then MainView) and taps the ALERTS tab. */
	public static MainView launch() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashView.class).setup().get();
		Run.settle(300);
		// Two opens follow the splash through the screen it starts to MainView.
		MainView main = (MainView) open(open(splash));
		click(find(main.getWindow().getDecorView(), "ALERTS"));
		// The tab is ready once its text contains "Monitored locations".
		Run.waitFor(() -> Run.text(main).contains("Monitored locations"));
		return main;
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Issues an alert with the title at the stand-in server, over the box from south-west to north-east. */
	public static void issue(String title, double south, double west, double north, double east) throws Exception {
		// The four corners go north-west, north-east, south-east, south-west, each as [lat, lng].
		// For example, issue("Fire", 1, 2, 3, 4) sends [[3.0,2.0],[3.0,4.0],[1.0,4.0],[1.0,2.0]].
		// The properties use unquoted keys and single quotes, which Gson's lenient parser accepts.
		Run.server().addAlert(JsonParser.parseString(String.format("[[%s,%s],[%s,%s],[%s,%s],[%s,%s]]", north, west, north, east, south, east, south, west)).getAsJsonArray(),
				JsonParser.parseString("{title: '" + title + "', description: 'About " + title + "'}").getAsJsonObject());
	}

	/** The class name of the screen that a started last. */
	public static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Starts the screen that from started last, as the system would. */
	public static Activity open(Activity from) throws Exception {
		// Both queues are read so they stay in step. request is null when the screen was started
		// without asking for a result.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		sOpen.put(c.get(), new Object[] { c, from, request == null ? null : request.intent });
		// Gives the new screen's posted work 100 ms to run before the caller uses it.
		Run.settle(100);
		return c.get();
	}

	/** Presses back on the screen. */
	public static void back(Activity a) throws Exception {
		a.onBackPressed();
		done(a);
	}

	/** Ends a finished screen and hands its result to the screen that asked for it. */
	public static void done(Activity a) throws Exception {
		Object[] open = sOpen.remove(a);
		((ActivityController<?>) open[0]).pause().stop().destroy();
		// A result is delivered only when one was asked for, and the request intent identifies
		// which request it answers.
		if (open[2] != null) shadowOf((Activity) open[1]).receiveResult((Intent) open[2], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		Run.settle(100);
	}

	/** Taps the list row that shows the text (a header or footer too). */
	public static void row(Activity a, String text) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// getPositionForView counts header and footer rows, so a position taken this way can be
		// passed straight to performItemClick.
		shadowOf(list).performItemClick(list.getPositionForView(find(list, text)));
	}

	/** Long-presses the list row that shows the text and picks the option in the menu shown. */
	public static void longPress(Activity a, String text, int option) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		int position = list.getPositionForView(find(list, text));
		// The row's child index is its position minus the first visible position, so only rows on
		// screen can be long-pressed. option is the 0-based item in the dialog that appears.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	/** On the monitored locations screen: taps Add location, searches and confirms the place. */
	public static void addLocation(Activity locations, String search) throws Exception {
		ListView list = (ListView) locations.findViewById(android.R.id.list);
		int count = list.getAdapter().getCount();
		// Add location is the second row from the end: with 5 rows it sits at position 3.
		shadowOf(list).performItemClick(count - 2);
		Activity add = open(locations);
		search(add, search);
		// The search result arrives asynchronously, so confirming waits until the question is
		// shown.
		Run.waitFor(() -> asked(add));
		confirm(add);
		// done, not back, is used because confirming finishes the add screen itself.
		done(add);
		// The new place counts as added once the list has grown beyond its old count.
		Run.waitFor(() -> list.getAdapter().getCount() > count);
	}

	/** On the add page: types the text and taps Search. */
	public static void search(Activity add, String text) {
		((EditText) add.findViewById(R.id.input)).setText(text);
		add.findViewById(R.id.search).performClick();
	}

	/** Whether the page asks "Is this right?" about a place. */
	public static boolean asked(Activity add) {
		return find(add.getWindow().getDecorView(), "Is this right?") != null;
	}

	/** Accepts the place in question (the check of the question's bar). */
	public static void confirm(Activity add) {
		// The close button of the question's action mode is the check that accepts the place.
		add.getWindow().getDecorView().findViewById(com.android.internal.R.id.action_mode_close_button).performClick();
	}

	/** Taps the action bar item with the id. */
	public static void tapMenu(Activity a, int id) {
		// Action bar items are MenuView.ItemView views, matched here by the id of their menu item.
		click(find(a.getWindow().getDecorView(), v -> v instanceof MenuView.ItemView && ((MenuView.ItemView) v).getItemData().getItemId() == id));
	}

	/** The shown view with this text, or null. */
	public static View find(View v, String text) {
		// contentEquals compares the shown CharSequence directly, so styled text still matches
		// plain text.
		return find(v, w -> w instanceof TextView && text.contentEquals(((TextView) w).getText()));
	}

	private static View find(View v, Predicate<View> wanted) {
		// A hidden view returns null without searching its children, and a shown view that matches
		// returns itself. The search is depth first, and the first match wins.
		if (!v.isShown() || wanted.test(v)) return v.isShown() ? v : null;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), wanted);
			if (found != null) return found;
		}
		return null;
	}

	/** Clicks the view, or the nearest clickable view around it. */
	public static void click(View v) {
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
	}

	/** The centre of the map on the screen. */
	public static float[] centre(Activity a) {
		View map = a.findViewById(R.id.map);
		// The centre is in the map's own coordinates, so a 480 by 600 map gives (240, 300).
		return new float[] { map.getWidth() / 2f, map.getHeight() / 2f };
	}

	/** Where the map shows its pin (a red dot), found on the drawn screen. */
	public static float[] pin(Activity a) {
		return pin(a.findViewById(R.id.map));
	}

	/** Where the map view shows its pin. */
	public static float[] pin(View map) {
		// The map is drawn into a bitmap, and the pin is the average position of all opaque
		// pure-red pixels. Red pixels at (10, 20) and (12, 20) give (11, 20). With no red pixel, n
		// stays 0 and both values are NaN.
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		float x = 0, y = 0, n = 0;
		for (int i = 0; i < b.getWidth(); i++) {
			for (int j = 0; j < b.getHeight(); j++) {
				if (b.getPixel(i, j) == 0xffff0000) { x += i; y += j; n++; }
			}
		}
		return new float[] { x / n, y / n };
	}

	/** Touches the map at the point and lifts the finger dx, dy pixels from there (a tap, or a drag). */
	public static void touchMap(Activity a, float[] at, float dx, float dy) {
		touchMap(a.findViewById(R.id.map), at, dx, dy);
	}

	/** Touches the map view at the point and lifts the finger dx, dy pixels from there. */
	public static void touchMap(View map, float[] at, float dx, float dy) {
		// All three events share the down time t, with the move at t + 100 and the lift at t +
		// 200. With dx and dy at 0 this is a tap at the point.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy, 0));
	}
}
