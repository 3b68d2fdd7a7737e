/*
 * Drives a newly built TutorialView through its eight pages by clicking the advance control on
 * each one. It then checks that the last page shows the terms, that MainView is started, that the
 * activity finishes and that skipTutorial is stored as true. A second launch reads that stored
 * flag and goes straight to MainView, so the two halves have to run in this order inside one test.
 */
package com.garmerex.arc.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmerex.arc.MainView;
import com.garmerex.arc.Run;
import com.garmerex.arc.wfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the tutorial's eight pages, the terms, accept, and the next launch straight to MainView.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialViewTest {
	@Test
	public void pagesThenAcceptThenSkipped() throws Exception {
		TutorialView tutorial = Robolectric.buildActivity(TutorialView.class).setup().get();
		// The bar is the first child of the content view. Its child 0 holds the current page
		// title, and its child 1 is the control that moves to the next page.
		ViewGroup bar = (ViewGroup) ((ViewGroup) tutorial.findViewById(R.id.content)).getChildAt(0);
		String[] titles = { "Welcome", "Location Alerts", "Stay Informed", "Make a Plan", "I'm Safe", "Earn Badges", "Fire History", "Terms of Use" };
		for (String title : titles) {
			// Idling the main looper before each read lets the page change posted by the previous
			// click take effect; without it the title check would still see the old page.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(title, ((TextView) bar.getChildAt(0)).getText().toString());
			bar.getChildAt(1).performClick();
		}
		assertTrue(Run.text(tutorial).contains("By using this app you accept these terms."));
		assertEquals(MainView.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
		SharedPreferences prefs = tutorial.getSharedPreferences(tutorial.getPackageName(), 0);
		assertTrue(prefs.getBoolean("skipTutorial", false));

		// Preferences persist for the length of the test, so this second activity reads
		// skipTutorial as true and shows no pages.
		TutorialView again = Robolectric.buildActivity(TutorialView.class).setup().get();
		assertEquals(MainView.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
