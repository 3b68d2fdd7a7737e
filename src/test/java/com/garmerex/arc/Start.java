package com.garmerex.arc;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (`mvn -q test -Dtest=Start`): launches the app from its launcher under Robolectric
 * against the stand-in server, follows each screen it opens (splash, tutorial, main tabs), prints
 * each screen's text and writes its picture to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		Activity splash = org.robolectric.Robolectric.buildActivity(SplashView.class).setup().get();
		Run.settle(1000);
		show(splash, "splash");
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(); if (d != null) System.out.println("DIALOG " + org.robolectric.Shadows.shadowOf(d).getMessage());
		System.out.println("STATE " + android.os.Environment.getExternalStorageState());
		Activity tutorial = Run.next(splash);
		show(tutorial, "tutorial");
	}

	private static void show(Activity a, String name) throws Exception {
		System.out.println("==== " + name + " (" + a.getClass().getSimpleName() + ")");
		System.out.println(Run.text(a));
		Run.screenshot(a, name);
	}
}
