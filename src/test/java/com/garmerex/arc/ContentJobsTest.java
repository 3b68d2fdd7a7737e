/*
 * Drives the app's content screens as a user would. Each test goes from the splash screen to
 * MainView via main(), then picks a tab, taps views found by their shown text, and raises page
 * links through the web view client exactly as the page templates do. The helpers work as a
 * pipeline. load finishes a page and returns the loadData script, link turns a path into an
 * internal URL and reports whether the app handled it, and tap and appIcon turn visible text into
 * the view a finger would hit. Each test then reads what was started from the shadow of the
 * activity that started it.
 */
package com.garmerex.arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garmerex.arc.wfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The Prepare, hub and More tabs, the articles they open, the video and the app's browser, run
 * from the launcher against the stand-in server; and the links of a pushed page.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

	/** A user reading an article: the list, the state's banners, the language card, the page and its links. */
	@Test
	public void preparePageOpensArticlesAndTheirLinks() throws Exception {
		MainView main = main();
		String text = Run.text(main);
		// The Prepare list shows each title above its subtitle, so the whole list appears as one
		// run of newline-joined text.
		assertTrue(text, text.contains("Make a Kit\nWater, food, medicine\nBefore a Fire\nProtect your home\nEvacuate\nWhen and how to leave\nAfter a Fire"));

		// the banners are California's: the first opens its page as a spotlight
		((ViewGroup) ((ViewGroup) ((TableLayout) main.findViewById(R.id.banner1)).getChildAt(0)).getChildAt(0)).performClick();
		Intent banner = shadowOf(main).getNextStartedActivity();
		assertEquals(7718, banner.getIntExtra("id", 0));
		assertEquals("Spotlight", banner.getStringExtra("section"));

		// the language card: its action opens the language choice, its X hides it for good
		tap(main, "Change language");
		Intent language = shadowOf(main).getNextStartedActivity();
		assertEquals(com.garmerex.lib.view.ARCPreferenceView.class.getName(), language.getComponent().getClassName());
		assertTrue(language.getBooleanExtra("popup", false));
		tap(main, "X");
		assertEquals(View.GONE, main.findViewById(R.id.language_card).getVisibility());
		assertTrue(prefs().contains("language_switching_card"));

		tap(main, "Make a Kit");
		WebContentView article = (WebContentView) Run.next(main);
		// load fires onPageFinished, which is when the article hands its data to the page. The
		// font_size key appears with escaped quotes because the data sits as a string inside the
		// script.
		String data = load(article.mWebView);
		assertTrue(shadowOf(article.mWebView).getLastLoadedUrl().endsWith("/prepareitem.html"));
		assertTrue(data, data.contains("Pack a kit for 3 days") && data.contains("\\\"font_size\\\""));

		// True means the app took the link and started the next article itself.
		assertTrue(link(article.mWebView, "prepare/7703"));
		assertEquals(7703, ((WebContentView) Run.next(article)).getIntent().getIntExtra("id", 0));
		// a link without a path, or a prepare link without an id, is left to the web view, here and in the prepare screen
		assertFalse(link(article.mWebView, ""));
		PrepareDetailView detail = Robolectric.buildActivity(PrepareDetailView.class, new Intent().putExtra("id", 7703)).setup().get();
		assertFalse(link(detail.mWebView, ""));
		assertFalse(link(detail.mWebView, "prepare"));
		// An external link whose target is an escaped internal URL is decoded and routed to the
		// app's own plan maker instead of a browser.
		link(article.mWebView, "external/internal%3A%2F%2F%2FmakePlan%2Fshow");
		assertEquals(MakePlanView.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());
	}

	/** The hub tab shows page 7780; its links open articles, the plan maker, an https page and the video. */
	@Test
	public void hubPageOpensItsLinks() throws Exception {
		MainView main = main();
		main.selectTab(2);
		Run.settle(100);
		// The hub fragment's root holds the web view as its first child.
		WebView hub = (WebView) ((ViewGroup) main.getCurrentFragment().getView()).getChildAt(0);
		assertTrue(shadowOf(hub).getLastLoadedUrl().endsWith("/spotlightitem.html"));
		assertTrue(load(hub).contains("Wildfire Hub"));

		assertTrue(link(hub, "prepare/7701"));
		assertEquals(7701, shadowOf(main).getNextStartedActivity().getIntExtra("id", 0));
		// A prepare link with no id is declined here just as it is in an article.
		assertFalse(link(hub, "prepare"));
		assertTrue(link(hub, "external/internal%3A%2F%2F%2FmakePlan%2Fshow"));
		assertEquals(MakePlanView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// An https link after external/ is passed to the system as a VIEW intent with that same
		// URL.
		assertTrue(link(hub, "external/https://alerts.example/redflag"));
		Intent browse = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://alerts.example/redflag", browse.getAction() + " " + browse.getDataString());
		assertTrue(link(hub, "video/Make-A-Kit.mp4"));
		// The video link is handled inside the app, so the next started activity is the video
		// player.
		assertTrue(Run.next(main) instanceof VideoViewActivity);
	}

	/** The More tab: info pages, sharing, rating, the other apps from their feed, the watermark. */
	@Test
	public void morePageOffersInfoShareRateAndOtherApps() throws Exception {
		MainView main = main();
		main.selectTab(4);
		// The last entry of the other-apps feed loads after the tab opens, so the test waits for
		// it before reading the page.
		assertTrue(Run.waitFor(() -> Run.text(main).contains("Hurricane")));
		String text = Run.text(main);
		assertTrue(text, text.contains("About This App\nVersion 1.0\nGet Help\nPhone numbers\nOur Website\nalerts.example\nShare this app\nRate this app"));

		tap(main, "Get Help");
		WebContentView help = (WebContentView) Run.next(main);
		assertTrue(load(help.mWebView).contains("In danger, call 911"));
		// A call link becomes a tel: intent for the number that follows call/.
		link(help.mWebView, "call/911");
		assertEquals("tel:911", shadowOf(help).getNextStartedActivity().getDataString());
		// The segment after to/ becomes the smsto: number, and the segment after it becomes the
		// sms_body extra.
		link(help.mWebView, "external/sms/send/to/90999/SHELTER");
		Intent sms = shadowOf(help).getNextStartedActivity();
		assertEquals("smsto:90999", sms.getDataString());
		assertEquals("SHELTER", sms.getStringExtra("sms_body"));
		link(help.mWebView, "external/http://alerts.example/redflag");
		assertEquals("http://alerts.example/redflag", shadowOf(help).getNextStartedActivity().getDataString());

		tap(main, "Share this app");
		// Share starts a chooser, so the intent with the message is found in its EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Get ready for wildfires: http://alerts.example/app", share.getStringExtra(Intent.EXTRA_TEXT));
		tap(main, "Rate this app");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The store intent is started only after the dialog's click has been processed on the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.garmerex.arc.wfa", shadowOf(main).getNextStartedActivity().getDataString());

		// The click listener sits on the icon next to the title, not on the title itself.
		appIcon(main, "First Aid").performClick();
		assertEquals("market://details?id=com.garmerex.arc.fa", shadowOf(main).getNextStartedActivity().getDataString());
		// The watermark text opens an outside page with a referral query for the app.
		tap(main, "Fire Ready 1.0");
		assertEquals("http://appmaker.example/?ref=wildfire", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** Outside pages that open in the app's browser: an info page that is a link, and an app to register for. */
	@Test
	public void externalPagesOpenInTheAppsBrowser() throws Exception {
		MainView main = main();
		main.selectTab(4);
		assertTrue(Run.waitFor(() -> Run.text(main).contains("Hurricane")));
		tap(main, "Our Website");
		Activity page = Run.next(main);
		// The info page for a link finishes itself at once and only passes the URL on to the app's
		// browser.
		assertTrue(page.isFinishing());
		WebBrowserView browser = (WebBrowserView) Run.next(page);
		assertEquals("Fire Ready", browser.getSupportActionBar().getTitle());
		// The browser's web view is the first child of the content frame.
		assertEquals("http://alerts.example/app", shadowOf((WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

		appIcon(main, "Hurricane").performClick();
		browser = (WebBrowserView) Run.next(main);
		assertEquals("Register for App", browser.getSupportActionBar().getTitle());

		// an app whose link is https registers in the browser too; one without a link opens its store page
		MorePage more = (MorePage) main.getCurrentFragment();
		// The boolean argument is false for both calls. With it set that way, an app that has a
		// link always goes to the browser, whether the link is http or https.
		more.createAppIconClickListener("com.garmerex.arc.quake", "https://apps.appmaker.example/quake", "Quake", false).onClick(null);
		assertEquals("https://apps.appmaker.example/quake", Run.next(main).getIntent().getStringExtra("url"));
		// With no link, the listener falls back to the store page for the package name.
		more.createAppIconClickListener("com.garmerex.arc.quake", null, "Quake", false).onClick(null);
		assertEquals("market://details?id=com.garmerex.arc.quake", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** A pushed page's SMS link without a message still opens the SMS screen to its number. */
	@Test
	public void pushedSmsLinkWithoutMessage() throws Exception {
		// The pushed page's JSON carries its links in jsonString.insideLinks. This one is an
		// external sms link with a number but no message segment.
		String json = "{\"name\": \"Give\", \"jsonString\": {\"insideLinks\": [{\"title\": \"Text us\", \"url\": \"internal:///sms/90999\", \"type\": \"external\"}]}}";
		Activity page = Robolectric.buildActivity(NotificationView.class, new Intent().putExtra("json", json)).setup().get();
		tap(page, "Text us");
		assertEquals("smsto:90999", shadowOf(page).getNextStartedActivity().getDataString());
	}

	/** The kit video from an article: from the cache when it is there, else from the app's raw resource. */
	@Test
	public void videoLinkPlaysFromCacheOrRaw() throws Exception {
		MainView main = main();
		tap(main, "Make a Kit");
		WebContentView article = (WebContentView) Run.next(main);
		// The article's script names the video file, which is how the page can offer the video
		// link.
		assertTrue(load(article.mWebView).contains("Make-A-Kit.mp4"));
		assertTrue(link(article.mWebView, "video/Make-A-Kit.mp4"));
		Intent play = shadowOf(article).getNextStartedActivity();
		VideoView raw = (VideoView) Robolectric.buildActivity(VideoViewActivity.class, play).setup().get().findViewById(R.id.video_view);
		// Before anything is cached, the player uses the app's raw resource URI, built from the
		// package name and the resource id.
		assertEquals("android.resource://com.garmerex.arc.wfa/" + R.raw.make_a_kit, shadowOf(raw).getVideoURIString());

		File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Make-A-Kit.mp4");
		// An empty file is enough, since only the file's presence decides the source.
		new FileOutputStream(cached).close();
		VideoView fromCache = (VideoView) Robolectric.buildActivity(VideoViewActivity.class, play).setup().get().findViewById(R.id.video_view);
		assertEquals(cached.getAbsolutePath(), shadowOf(fromCache).getVideoPath());
	}

	/** Starts the app from its launcher, past the tutorial, once the user's state is known: the Prepare tab shows. */
	private static MainView main() throws Exception {
		// The server and the device's cached fix are set up before the splash starts, because the
		// splash uses both as it launches.
		Run.server();
		Run.device(34.05, -118.25);
		prefs().edit().putBoolean("skipTutorial", true).commit();
		Activity splash = Robolectric.buildActivity(SplashView.class).setup().get();
		// Waiting for the state to become CA makes sure the location has been geocoded before
		// MainView builds its state-specific banners.
		assertTrue(Run.waitFor(() -> "CA".equals(prefs().getString("state", null))));
		return (MainView) Run.next(Run.next(splash));
	}

	private static SharedPreferences prefs() {
		// The app's preferences file is named after the package.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.garmerex.arc.wfa", 0);
	}

	/** Finishes loading the page in the web view and returns the script handed to it. */
	private static String load(WebView w) {
		// The shadow web view never finishes loading on its own, so the client's callback is
		// called directly with the last loaded URL.
		shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
		String script = shadowOf(w).getLastEvaluatedJavascript();
		// Failing here shows the script that was actually evaluated, which helps when a page sent
		// something other than loadData.
		assertTrue(script, script.startsWith("loadData("));
		return script;
	}

	/** Raises a link of the page as the templates do (arc.js: internal:///path). */
	private static boolean link(WebView w, String path) {
		// Links are raised through the client's shouldOverrideUrlLoading, and its return value is
		// what the link tests assert on.
		return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "internal:///" + path);
	}

	/** Taps the view that shows the text, as a finger would: its nearest clickable ancestor. */
	private static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	/** The icon of an app in the other-apps slider, the part a user taps. */
	private static View appIcon(Activity a, String title) {
		// The title and the icon share a parent, so the icon is found from the title's parent by
		// its id.
		return ((View) find(a.getWindow().getDecorView(), title).getParent()).findViewById(R.id.icon);
	}

	private static View find(View v, String text) {
		// Only visible views match, so copies of the text on hidden tabs or cards are skipped. The
		// first match in depth-first order is returned.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}
}
