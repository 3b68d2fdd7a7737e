/*
 * Runs the Test tab's quizzes and the past-disasters map from a returning user's launch, through
 * the splash screen to MainView. testTab starts the app, and open taps a quiz row and builds the
 * QuizItemView it starts. Robolectric runs no page script, so the quiz is driven by reading the
 * last script loaded into its WebView and by raising its links by hand. Results go back to the
 * starting activity through back, using the intent kept in mStarted or returned by started. mPrefs
 * is the package preferences store where badges, has_rated and skipTutorial are read and written.
 */
package com.garmerex.arc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.garmerex.obj.DisasterPoint;
import com.garmerex.obj.ListItem;
import com.garmerex.obj.MapPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The Test tab (J4, J4a), past disasters around a place (J23): quizzes, badges, the map question.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuizTest {
	/**
	 * Robolectric creates the application anew for each test, and with it these fields, so each
	 * test reads its own fresh store.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = mApp.getSharedPreferences(mApp.getPackageName(), 0);
	/** The intent that started the open quiz. */
	private Intent mStarted;

	/** A returning user's launch: splash, then MainView on its Test tab. */
	private MainView testTab(boolean located) throws Exception {
		Run.server();
		// Without a location only the SD card is set up and no fix is given, which leaves the map
		// question to fall back to a chosen place.
		if (located) {
			Run.device(34.05, -118.25);
		} else {
			org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
			org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		}
		// With skipTutorial stored, Run.next is applied twice, so MainView is the second activity
		// started after the splash.
		mPrefs.edit().putBoolean("skipTutorial", true).commit();
		MainView main = (MainView) Run.next(Run.next(Robolectric.buildActivity(SplashView.class).setup().get()));
		// Tab 1 is the Test tab. settle gives its list time to fill in.
		main.selectTab(1);
		Run.settle(100);
		return main;
	}

	/** Taps a quiz in the list and opens it as the system would, its page loaded. */
	private QuizItemView open(MainView main, String quiz) throws Exception {
		// The match is the title text; the loop below climbs from it to the first parent that has
		// a click listener, the row.
		View row = find(main.getWindow().getDecorView(), quiz);
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		row.performClick();
		// started waits until the quiz is started for a result and keeps its intent, which is
		// needed later to return the result.
		mStarted = started(main, QuizItemView.class);
		QuizItemView view = (QuizItemView) Run.next(main);
		// The page never loads here, so page-finished is raised by hand to make the quiz send its
		// first question.
		shadowOf(view.mWebView).getWebViewClient().onPageFinished(view.mWebView, "questionview.html");
		return view;
	}

	/** The script the page was last asked to run. */
	private static String js(QuizItemView quiz) {
		// Scripts are run through loadUrl with a javascript: url, so the last loaded url is the
		// last script, as the startsWith check in the badge test shows.
		return shadowOf(quiz.mWebView).getLastLoadedUrl();
	}

	/** A link raised by the page, as a tap on it reaches the app. */
	private static void link(QuizItemView quiz, String url) {
		shadowOf(quiz.mWebView).getWebViewClient().shouldOverrideUrlLoading(quiz.mWebView, url);
	}

	/** Taps the action bar's menu item with that id (it must be shown). */
	static void select(Activity a, int id) {
		Menu menu = ((ActionMenuView) find(a.getWindow().getDecorView(), ActionMenuView.class)).getMenu();
		// Fails at once if the item is hidden, so a step can never press an item the user could
		// not see.
		assertTrue(menu.findItem(id).isVisible());
		// performIdentifierAction runs the item's handler as a tap would.
		menu.performIdentifierAction(id, 0);
	}

	/** Waits until the activity has started one of that class for a result; its intent. */
	private static Intent started(Activity a, Class<?> c) throws Exception {
		// Both peeks leave the intent in the queue; it is taken only once its class matches, so
		// earlier non-matching starts do not end the wait.
		assertTrue(Run.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null
				&& shadowOf(a).peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(c.getName())));
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** Hands the result of a finished activity to the one that started it, as the system does. */
	private static void back(Activity from, Activity to, Intent started) {
		// The activity must have finished itself; only then has it set the result that is read
		// below.
		assertTrue(from.isFinishing());
		// receiveResult needs the intent that was started, so the result reaches the matching
		// request.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The first view under v that is of the class, or a text view that shows the text. */
	static View find(View v, Object what) {
		// what is either a Class, matched by instance, or a text, matched against a TextView's
		// exact string. The search is depth-first, so the first match in child order wins; null
		// means there is none.
		if (what instanceof Class ? ((Class<?>) what).isInstance(v) : v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), what);
			if (f != null) return f;
		}
		return null;
	}

	/** J4: a quiz run from its row, back and forth, to its score; the badge, the toast, the share, the slider. */
	@Test
	public void quizEarnsItsBadge() throws Exception {
		MainView main = testTab(true);
		assertNotNull(find(main.getWindow().getDecorView(), "Take a challenge to earn badges."));
		QuizItemView quiz = open(main, "Kit Quiz");
		// The first script starts the quiz with its first question, given as JSON.
		assertTrue(js(quiz), js(quiz).contains("Challenge.startQuestion({\"content\":{\"questions\":{\"type\":\"choice\",\"question\":\"Which light"));
		// Menu item 1 moves on one question; onBackPressed goes back one.
		select(quiz, 1);
		assertTrue(js(quiz).contains("\"question\":\"How many days"));
		quiz.onBackPressed();
		assertTrue(js(quiz).contains("\"question\":\"Which light"));
		select(quiz, 1);
		select(quiz, 1);
		select(quiz, 1);
		// After four forward presses the quiz ends: the end script carries id 2 and testId 2.
		assertTrue(js(quiz), js(quiz).startsWith("javascript:Challenge.end({\"content\":{\"id\":2,") && js(quiz).contains("\"testId\":2"));

		link(quiz, "internal:///challenge");
		// The challenge link stores the earned badge id in the badges JSON array.
		assertEquals("[7752]", mPrefs.getString("badges", ""));
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals("Kit Quiz badge!", ((TextView) toast.findViewById(R.id.message)).getText().toString());
		link(quiz, "internal:///share");
		Intent share = shadowOf(quiz).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text is read from the send intent wrapped in the chooser.
		assertEquals("I earned the Kit Quiz badge. http://alerts.example/app", share.getStringExtra(Intent.EXTRA_TEXT));

		// Item 2 finishes the quiz, so its result can be handed to MainView.
		select(quiz, 2);
		back(quiz, main, mStarted);
		View badge = main.findViewById(R.id.test_badge_id);
		// The tab's badge view is tagged with the badge id, and its click opens that id's page. No
		// rate dialog has shown, since only one badge is stored.
		assertEquals(7752, badge.getTag());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		badge.performClick();
		assertEquals(7752, shadowOf(main).getNextStartedActivity().getIntExtra("id", 0));
	}

	/** J4a: the map question asks the feed near the user, DisasterView shows the fires, Next returns to the quiz. */
	@Test
	public void mapQuestionShowsPastFires() throws Exception {
		QuizItemView quiz = open(testTab(true), "Wildfire Quiz");
		// Two presses reach the map question. The fix given afterwards is what the request to the
		// feed is made around.
		select(quiz, 1);
		select(quiz, 1);
		Run.locate(34.05, -118.25);
		Intent started = started(quiz, DisasterView.class);
		ArrayList<?> points = (ArrayList<?>) started.getSerializableExtra("points");
		// count and points both hold 5. The first point, at lat 34.23 with the fire icon, is the
		// nearest.
		assertEquals(5, started.getIntExtra("count", 0));
		assertEquals(5, points.size());
		DisasterPoint nearest = (DisasterPoint) points.get(0);
		assertEquals(34.23, nearest.lat, 1e-9);
		assertEquals(R.drawable.disaster_fire, nearest.resource);
		assertEquals(DisasterView.ViewType.WILDFIRE, started.getSerializableExtra("type"));

		Activity map = Robolectric.buildActivity(DisasterView.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		// 700 ms of looper time lets the map add its overlays: 6 for 5 points.
		assertEquals(6, ((MapView) map.findViewById(R.id.map_view)).getOverlays().size());
		assertTrue(Run.text(map).contains("5\nPast fires\n0"));
		Run.screenshot(map, "disaster-quiz");
		// Item 1 is Next; its result takes the quiz on to the question after the map.
		select(map, 1);
		back(map, quiz, started);
		assertTrue(js(quiz).contains("\"question\":\"How wide"));
	}

	/** The past-events request fails: the progress goes and the next press asks the map question again. */
	@Test
	public void mapQuestionAgainAfterFailedRequest() throws Exception {
		QuizItemView quiz = open(testTab(true), "Wildfire Quiz");
		select(quiz, 1);
		// A port is bound and then closed, so a proxy pointed at it refuses connections and the
		// request fails.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		select(quiz, 1);
		Run.locate(34.05, -118.25);
		// After the failure, the Searching... progress dialog must no longer be showing.
		assertTrue(Run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing()
				&& "Searching...".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString())));
		// Run.server points the proxy back at the working server. Another press then asks the map
		// question again and reaches DisasterView.
		Run.server();
		select(quiz, 1);
		Run.locate(34.05, -118.25);
		started(quiz, DisasterView.class);
	}

	/** Earned badge 12 does not count for test 1: its icon stays faded, badge 12's does not. */
	@Test
	public void onlyWholeBadgeIdsCount() throws Exception {
		MainView main = testTab(true);
		// Only 12 is stored. setTests fades the icon of every test whose id is not among the
		// stored ids.
		mPrefs.edit().putString("badges", "[12]").commit();
		ListItem one = new ListItem(new StateListDrawable(), "One", "", 1, null);
		ListItem twelve = new ListItem(new StateListDrawable(), "Twelve", "", 12, null);
		((QuizPage) main.getCurrentFragment()).setTests("QUIZ", new ListItem[] { one, twelve });
		// Alpha 116 is the faded level and 255 is full. Test 1 stays faded because 12 is compared
		// as a whole id, not by its digits.
		assertEquals(116, one.icon.getAlpha());
		assertEquals(255, twelve.icon.getAlpha());
	}

	/** With no location known, the quiz offers the dictionary's places and maps the one picked. */
	@Test
	public void mapQuestionFallsBackToChosenPlace() throws Exception {
		QuizItemView quiz = open(testTab(false), "Wildfire Quiz");
		select(quiz, 1);
		select(quiz, 1);
		// Ten seconds of looper time pass the wait for a fix, after which the place chooser
		// appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose a place", shadowOf(dialog).getTitle().toString());
		// The picked place gives the center 34.0522, and the feed is asked around it.
		find(dialog.getWindow().getDecorView(), "Los Angeles, CA").performClick();
		Intent started = started(quiz, DisasterView.class);
		android.location.Location center = (android.location.Location) started.getExtras().get("center");
		assertEquals(34.0522, center.getLatitude(), 1e-9);
		assertEquals(5, started.getIntExtra("count", 0));
	}

	/** The rate dialog comes once three badges are stored, once; Later asks again next time. */
	@Test
	public void rateDialogAfterThreeBadges() throws Exception {
		MainView main = testTab(true);
		mPrefs.edit().putString("badges", "[7751,7752]").commit();
		// RESULT_REFRESH makes the page count the stored badges again. Two entries give no dialog.
		main.getCurrentFragment().onActivityResult(1234, QuizItemView.RESULT_REFRESH, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Three entries, one of them repeated, are enough: entries are counted, not distinct ids.
		mPrefs.edit().putString("badges", "[7751,7752,7751]").commit();
		main.getCurrentFragment().onActivityResult(1234, QuizItemView.RESULT_REFRESH, null);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate the app", shadowOf(rate).getTitle().toString());
		// has_rated is set as soon as the dialog shows, so the next refresh shows no new dialog;
		// the latest one is still the same object.
		assertTrue(mPrefs.getBoolean("has_rated", false));
		main.getCurrentFragment().onActivityResult(1234, QuizItemView.RESULT_REFRESH, null);
		assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
		// The neutral button clears has_rated, so the dialog can come again later.
		rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mPrefs.getBoolean("has_rated", true));
	}

	/** J23: started by its intent with a place, the viewer's Plot item maps the feed's fires around it. */
	@Test
	public void pastDisastersAroundAPlace() throws Exception {
		Run.server();
		MapPoint place = new MapPoint();
		place.lat = 34.05;
		place.lng = -118.25;
		place.title = "Home";
		// The place is passed as a serializable MapPoint under the location extra.
		LocationViewerView viewer = Robolectric.buildActivity(LocationViewerView.class, new Intent(mApp, LocationViewerView.class).putExtra("location", place)).setup().get();
		// Item 0 is Plot.
		select(viewer, 0);
		Intent started = started(viewer, DisasterView.class);
		assertEquals(5, ((ArrayList<?>) started.getSerializableExtra("points")).size());
		// The test extra is false here, and the map then has no item 1, the Next that the quiz
		// path uses.
		assertFalse(started.getBooleanExtra("test", true));
		Activity map = Robolectric.buildActivity(DisasterView.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(6, ((MapView) map.findViewById(R.id.map_view)).getOverlays().size());
		assertNull(((ActionMenuView) find(map.getWindow().getDecorView(), ActionMenuView.class)).getMenu().findItem(1));
	}
}
