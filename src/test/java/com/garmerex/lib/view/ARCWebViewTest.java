/*
 * Runs the article and hub screens under Robolectric: setUp readies Run's server and device and
 * sets a static flag before each test. Each test then builds real activities and passes URLs
 * straight to the WebViewClient of their WebView through link. A true answer from link means the
 * client took the URL instead of letting the view load it. The shadow's next started activity
 * shows whether anything was launched.
 */
package com.garmerex.lib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garmerex.arc.MainView;
import com.garmerex.arc.Run;
import com.garmerex.arc.WebContentView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Content screens (an article) and pages (the hub): links that a page raises, and an article
 * opened while the SD card is shared.
 */
@RunWith(RobolectricTestRunner.class)
public class ARCWebViewTest {
	@Before
	public void setUp() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		ARCMainView.mIsDownloading = true;
	}

	/** With the card shared there is no web view: the article goes to the background and back, is left with Back and closed. */
	@Test
	public void articleWithoutCardSavesGoesBackAndCloses() {
		// Set before buildActivity, because setup() already runs onCreate and must see the card as
		// shared.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		ActivityController<WebContentView> c = Robolectric.buildActivity(WebContentView.class, new Intent().putExtra("id", 7703)).setup();
		// An empty Bundle is enough here; the point is that saving state and restarting get
		// through without a web view.
		c.pause().saveInstanceState(new Bundle()).stop().start().resume();
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	/** An SMS link without its number and text opens nothing; a plain web link of the hub opens outside. */
	@Test
	public void shortSmsLinkOpensNothingAndHubWebLinkOpensOutside() {
		WebContentView article = Robolectric.buildActivity(WebContentView.class, new Intent().putExtra("id", 7703)).setup().get();
		assertTrue(link(article.mWebView, "internal:///external/sms/90999"));
		assertNull(shadowOf(article).getNextStartedActivity());

		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		main.selectTab(2);
		// Runs what selectTab posted to the main looper, so the current fragment has its view
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the WebView to be the first child of the fragment's root view; the cast fails if
		// the layout differs.
		WebView hub = (WebView) ((ViewGroup) main.getCurrentFragment().getView()).getChildAt(0);
		assertTrue(link(hub, "internal:///external/sms/90999"));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(link(hub, "http://alerts.example/redflag"));
		Intent browse = shadowOf(main).getNextStartedActivity();
		// Action and data are joined into one string so that a failing assertion shows both at
		// once.
		assertEquals(Intent.ACTION_VIEW + " http://alerts.example/redflag", browse.getAction() + " " + browse.getDataString());
	}

	/**
	 * Calls the client directly, so no page is ever loaded and only the client's decision is
	 * tested.
	 */
	private static boolean link(WebView w, String url) {
		return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}
}
