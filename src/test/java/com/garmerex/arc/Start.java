package com.garmerex.arc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.view.ARCMainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		Activity splash = Robolectric.buildActivity(SplashView.class).setup().get();
		Run.settle(1000);
		Activity tutorial = Run.next(splash);
		for (int page = 1; page <= 8; page++) {
			Run.settle(100);
			show(tutorial, "tutorial-" + page);
			tutorial.findViewById(android.R.id.content).getRootView().findViewWithTag(null);
			((android.view.ViewGroup) tutorial.findViewById(R.id.content)).getChildAt(0).findViewById(-1);
			x.ui.XUITitleBar bar = (x.ui.XUITitleBar) ((android.view.ViewGroup) tutorial.findViewById(R.id.content)).getChildAt(0);
			bar.getChildAt(1).performClick();
		}
		Run.settle(100);
		ARCMainView main = (ARCMainView) Run.next(tutorial);
		Run.settle(3000);
		for (int tab = 0; tab < 5; tab++) {
			main.selectTab(tab);
			Run.settle(1500);
			show(main, "tab-" + tab);
		}
		int[] menu = { R.id.menu_id_imsafe, R.id.menu_id_es, R.id.menu_id_toolkit, R.id.menu_id_settings };
		for (int id : menu) {
			shadowOf(main).clickMenuItem(id);
			Activity a = Run.next(main);
			Run.settle(500);
			show(a, main.getResources().getResourceEntryName(id));
		}
	}

	private static void show(Activity a, String name) throws Exception {
		System.out.println("==== " + name + " (" + a.getClass().getSimpleName() + ")");
		System.out.println(Run.text(a));
		Run.screenshot(a, name);
	}
}
