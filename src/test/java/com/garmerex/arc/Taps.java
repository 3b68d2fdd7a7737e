/*
 * Static helpers that let tests walk the app with Robolectric as a user and the system would. main
 * reaches the main screen and open builds each started activity with its own intent. open records
 * each activity's controller in sScreens so back can later take the same activity through pause,
 * stop and destroy. Every tap, dialog and menu helper either idles the main looper after acting or
 * leaves it to the caller, so posted work has run before the test checks the result.
 */
package com.garmerex.arc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: reaches MainView from the launcher as a returning user does, opens and leaves
 * screens as the system does, and taps rows, menu items and dialogs as a finger would.
 */
public class Taps {
	/**
	 * Filled by open and emptied by back; each key is the activity that its controller built.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> sScreens = new HashMap<>();

	/**
	 * Launches SplashView (past the tutorial, as on a later launch) and follows it to MainView.
	 */
	public static Activity main() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		Context c = RuntimeEnvironment.getApplication();
		// Written with commit before the splash is built, so the splash reads skipTutorial already
		// set to true.
		c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("skipTutorial", true).commit();
		Activity splash = Robolectric.buildActivity(SplashView.class).setup().get();
		Run.settle(300);
		// Two hops are followed: the screen the splash starts, then the screen that one starts,
		// which is returned.
		return Run.next(Run.next(splash));
	}

	/**
	 * Starts the screen that the given one started last, as the system would.
	 */
	public static Activity open(Activity from) throws Exception {
		// Takes the next intent off the queue of activities that from started, so a second call
		// returns the one after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The activity is built with the same intent so its getIntent matches, and setup runs it
		// through create, start and resume.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		sScreens.put(c.get(), c);
		return c.get();
	}

	/**
	 * Presses Back on a screen that open() started; once it finishes it is stopped and destroyed.
	 */
	public static void back(Activity a) {
		a.onBackPressed();
		// Only a screen that finished on Back is torn down. One that handled Back without
		// finishing, for example by closing something, stays open and stays in the map.
		if (a.isFinishing()) sScreens.remove(a).pause().stop().destroy();
	}

	/**
	 * Hands the result that the finished screen set back to the screen that started it.
	 */
	public static void result(Activity from, Activity to) {
		// The finished screen's own intent serves as the request, and receiveResult matches it to
		// the earlier start for result to find the request code.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/**
	 * Picks the options-menu item with the id (its effect, such as a started screen, follows).
	 */
	public static void menu(Activity a, int id) {
		// Runs the item as if it had been picked from the options panel, so the activity's menu
		// handling reacts.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	/**
	 * Taps the shown row that holds the text; long-presses it if asked.
	 */
	public static void tap(Activity a, String text, boolean... longPress) {
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("not shown: " + text + "\n" + Run.text(a));
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		// Only the presence of an argument is checked, so tap(a, t, false) also long-presses.
		if (longPress.length > 0) v.performLongClick(); else v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The shown view whose text (or, for a field, hint) is the text.
	 */
	public static TextView find(View v, String text) {
		// A field is matched by its hint, not by its typed text. Views that are not shown never
		// match, and the first match in depth-first child order wins.
		if (v instanceof TextView && v.isShown() && text.equals(String.valueOf(v instanceof EditText ? ((TextView) v).getHint() : ((TextView) v).getText()))) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * Types the text into the open dialog's field and presses its OK button.
	 */
	public static void type(String text) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(com.garmerex.arc.wfa.R.id.input)).setText(text);
		// ok idles the main looper as well, so the dialog's handling of the typed text has run
		// when type returns.
		ok();
	}

	/**
	 * Presses the OK button of the open dialog.
	 */
	public static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks the item of the open list dialog.
	 */
	public static void choose(int item) {
		// The item is given as its 0-based index in the dialog's list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the done button of the screen's action mode.
	 */
	public static void done(Activity a) {
		// The close button of the action mode is looked up by name from the android package at
		// runtime, then clicked.
		a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("action_mode_close_button", "id", "android")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
