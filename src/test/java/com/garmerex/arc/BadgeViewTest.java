/*
 * Tests the path from an earned badge in the Test tab to sharing it. Preferences skip the tutorial
 * and record badge 7752 as earned. A single app is registered for plain-text sends, so the share
 * list has one known entry. The test checks the badge screen's text and image, opens the action
 * bar's app list, picks the first app, and checks the started intent's package and shared text.
 */
package com.garmerex.arc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.garmerex.arc.wfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * J5: an earned badge opened from the Test tab's slider, and shared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgeViewTest {
	@Test
	public void earnedBadgeIsShownAndShared() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Run.server();
		Run.device(34.05, -118.25);
		// The badges preference holds a JSON array of earned badge ids, and skipTutorial lets the
		// splash go straight on to the main screen.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("skipTutorial", true).putString("badges", "[7752]").commit();
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "mail.example";
		mail.activityInfo.name = "mail.example.Send";
		mail.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "mail.example";
		// Only an intent matching ACTION_SEND with type text/plain resolves to this entry, so it
		// is the only app the share popup can list.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		// The splash starts one screen, which starts MainView, so two Run.next hops are needed.
		MainView main = (MainView) Run.next(Run.next(Robolectric.buildActivity(SplashView.class).setup().get()));
		main.selectTab(1);
		Run.settle(100);

		main.findViewById(R.id.test_badge_id).performClick();
		Activity badge = Run.next(main);
		assertTrue(Run.text(badge).contains("Kit Quiz badge earned."));
		assertNotNull(((BitmapDrawable) ((ImageView) badge.findViewById(R.id.badge)).getDrawable()).getBitmap());
		Run.screenshot(badge, "badge");
		// This action bar button opens a popup window whose content holds the list of apps to
		// share with.
		badge.findViewById(com.actionbarsherlock.R.id.abs__expand_activities_button).performClick();
		android.widget.ListView apps = (android.widget.ListView) QuizTest.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), android.widget.ListView.class);
		// Item 0 is the mail app registered above, because it is the only one.
		shadowOf(apps).performItemClick(0);
		Intent sent = shadowOf(badge).getNextStartedActivity();
		assertEquals("mail.example", sent.getComponent().getPackageName());
		assertEquals("I earned the Kit Quiz badge. http://alerts.example/app", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
