/*
 * Drives the whole app in one test, from the launcher through every screen a user reaches. It
 * starts the server and the device location through Run, builds SplashView, and waits until the
 * location has been stored in shared preferences. Each later screen is then taken from the one
 * before it with Run.next, so every step must finish its own work before the next call. At each
 * stop, show completes the web views, prints the screen's text and saves a screenshot.
 */
package com.garmerex.arc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.view.ARCMainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start (`mvn -q test -Dtest=Start`): launches the app from its launcher under Robolectric
 * against the stand-in server, follows each screen it opens (splash, the tutorial's pages, the
 * main tabs, the menu's screens), prints each screen's text and writes its picture to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Start {
	@Test
	public void start() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		Activity splash = Robolectric.buildActivity(SplashView.class).setup().get();
		Run.locate(34.05, -118.25);
		final SharedPreferences prefs = splash.getSharedPreferences(splash.getPackageName(), 0);
		// Waits until the "state" key exists; the println then reads it, and "zip" falls back to
		// "" if absent.
		Run.waitFor(() -> prefs.contains("state"));
		System.out.println("==== splash: located in " + prefs.getString("state", "") + " " + prefs.getString("zip", ""));

		Activity tutorial = Run.next(splash);
		// The title bar is the first child of the content view, and its child at index 1 is the
		// button that moves to the next page. It is pressed once for each of the 8 pages, so the
		// last press leaves the tutorial.
		ViewGroup titleBar = (ViewGroup) ((ViewGroup) tutorial.findViewById(R.id.content)).getChildAt(0);
		for (int page = 1; page <= 8; page++) {
			// The clock moves on so that the pager's scroll to the page ends.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			show(tutorial, "tutorial-" + page);
			titleBar.getChildAt(1).performClick();
		}
		// Lets the last press's work run, so the next screen has been started before Run.next
		// looks for it.
		Run.settle(100);

		final ARCMainView main = (ARCMainView) Run.next(tutorial);
		// The main screen counts as updated once a "lastUpdate_new" file appears in its external
		// cache directory.
		Run.waitFor(() -> new java.io.File(main.getExternalCacheDir(), "lastUpdate_new").exists());
		System.out.println("==== content updated: " + Arrays.toString(main.getExternalCacheDir().list()));
		// Tabs are indexed 0 to 6, and the screenshots are named tab-1 to tab-7.
		for (int tab = 0; tab < 7; tab++) {
			main.selectTab(tab);
			Run.settle(1500);
			show(main, "tab-" + (tab + 1));
		}
		for (int item : new int[] { R.id.menu_id_imsafe, R.id.menu_id_es, R.id.menu_id_toolkit, R.id.menu_id_settings }) {
			shadowOf(main).clickMenuItem(item);
			Activity screen = Run.next(main);
			Run.settle(500);
			// The name drops the first 8 characters of the resource entry name, so
			// "menu_id_settings" becomes "menu-settings".
			show(screen, "menu-" + main.getResources().getResourceEntryName(item).substring(8));
			if (item == R.id.menu_id_es) {
				// For the es item the screen's latest alert dialog is read, and its list items are
				// printed.
				System.out.println("dialog: " + Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
			}
		}
	}

	/**
	 * The web views are completed before the text is printed, so the printout includes the data
	 * their pages were handed.
	 */
	private static void show(Activity a, String name) throws Exception {
		System.out.println("==== " + name + " (" + a.getClass().getSimpleName() + ")");
		web(a.getWindow().getDecorView());
		System.out.println(Run.text(a));
		Run.screenshot(a, name);
	}

	/**
	 * Ends the loads of the screen's web views as a device would (no page runs here), and prints
	 * the start of the data that each page is handed.
	 */
	private static void web(View v) {
		// Only a WebView that has loaded a URL is handled here. Every other ViewGroup, including a
		// WebView with no URL, is searched child by child.
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
			ShadowWebView web = shadowOf((WebView) v);
			web.getWebViewClient().onPageFinished((WebView) v, web.getLastLoadedUrl());
			String data = String.valueOf(web.getLastEvaluatedJavascript());
			// The URL is cut to its last path segment, so ".../assets/page.html" prints as
			// "page.html". The data is cut to 300 characters, and a null script prints as "null".
			System.out.println(web.getLastLoadedUrl().replaceAll(".*/", "") + ": " + data.substring(0, Math.min(300, data.length())) + "...");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) web(((ViewGroup) v).getChildAt(i));
		}
	}
}
