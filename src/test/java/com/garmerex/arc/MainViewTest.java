/*
 * Drives MainView under Robolectric from its launch intent and checks its action-bar tabs and
 * menu, the content update it starts in the background, the tab or page a push intent asks for,
 * and how a tab fragment's activity result is routed back to that fragment. Before every test,
 * setUp points HTTP at the StandInServer through Run.server and gives the device a location fix
 * through Run.device. Each test then builds its own activity through main.
 */
package com.garmerex.arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.view.ARCMainView;
import com.garmerex.lib.view.ARCPreferenceView;
import com.garmerex.model.GeoLocation;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * J0: MainView's tabs, menu and content update; the tab or page that a push asks for; results
 * of the tab fragments' own requests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {
	@Before
	public void setUp() throws Exception {
		// This must run before main() builds the activity, because the content update that the
		// activity starts goes through the proxy properties that Run.server sets.
		Run.server();
		Run.device(34.3917, -118.5426);
		// The flag is static, so it would otherwise keep whatever value an earlier test left in
		// this sandbox. The update test checks that it is false again once the downloads end.
		ARCMainView.mIsDownloading = false;
	}

	private static MainView main(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so the tabs and
		// the first fragment exist when the test reads them.
		return Robolectric.buildActivity(MainView.class, intent).setup().get();
	}

	@Test
	public void tabsAndMenu() throws Exception {
		MainView main = main(new Intent());
		// pages[i] and titles[i] pair by tab index 0 to 4. The tab at index 1 is labelled "Test",
		// yet its fragment is QuizPage.
		Class<?>[] pages = { PreparePage.class, QuizPage.class, AlertPage.class, ShelterViewPage.class, MorePage.class };
		String[] titles = { "PREPARE", "Test", "HUB", "SHELTERS", "MORE" };
		for (int i = 0; i < pages.length; i++) {
			assertEquals(titles[i], main.getSupportActionBar().getTabAt(i).getText());
			main.selectTab(i);
			assertEquals(pages[i], main.getCurrentFragment().getClass());
		}
		// menu_id_es and menu_id_settings both open ARCPreferenceView. The second assertion in the
		// loop checks that only the es item adds the "popup" extra.
		int[] items = { R.id.menu_id_imsafe, R.id.menu_id_es, R.id.menu_id_toolkit, R.id.menu_id_settings };
		Class<?>[] screens = { ImSafeView.class, ARCPreferenceView.class, ToolKitView.class, ARCPreferenceView.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(main).clickMenuItem(items[i]);
			// getNextStartedActivity takes the intent out of the queue, so each click's intent is
			// read before the next click.
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(items[i] == R.id.menu_id_es, next.hasExtra("popup"));
		}
	}

	@Test
	public void contentUpdateDownloadsNewerFilesThenStampsTime() throws Exception {
		main(new Intent());
		final x.lib.CacheManager cache = new x.lib.CacheManager(RuntimeEnvironment.getApplication(), "", true);
		// waitFor idles the main looper while the downloads finish on other threads. The
		// lastUpdate_new stamp is expected after the files, so once it exists the other files can
		// be checked.
		assertTrue(Run.waitFor(() -> cache.fileExists("lastUpdate_new")));
		// Only the files newer than the bundled timestamp come, one after the other.
		assertTrue(cache.fileExists("languagedictionary.json") && cache.fileExists("metadata.json"));
		assertFalse(cache.fileExists("content.sqlite"));
		// The stamp holds seconds, so currentTimeMillis is divided by 1000. The 60-second window
		// allows for the time the test takes to run.
		assertTrue(Math.abs(Long.parseLong(cache.readFileAsString("lastUpdate_new")) - System.currentTimeMillis() / 1000) < 60);
		assertFalse(ARCMainView.mIsDownloading);
	}

	@Test
	public void pushOpensAskedTabOrPage() throws Exception {
		// startTabIndex 3 selects the fourth tab, ShelterViewPage. startTabName is given as
		// "More", while the tab label reads "MORE".
		assertEquals(ShelterViewPage.class, main(new Intent().putExtra("startTabIndex", 3)).getCurrentFragment().getClass());
		assertEquals(MorePage.class, main(new Intent().putExtra("startTabName", "More")).getCurrentFragment().getClass());
		// A pageId extra makes MainView start another activity. Run.next builds that activity so
		// its visible text can be read.
		Activity page = Run.next(main(new Intent().putExtra("pageId", 7741)));
		assertTrue(Run.text(page).contains("About This App"));
	}

	@Test
	public void fragmentRequestResultReachesFragment() throws Exception {
		MainView main = main(new Intent().putExtra("startTabIndex", 3));
		Run.settle(100);
		// The search button is not wired in the Shelters tab, so its handler is called as a tap would.
		ShelterViewPage shelters = (ShelterViewPage) main.getCurrentFragment();
		shelters.onClick(shelters.findViewById(R.id.search_button));
		// Item 1 of the pick dialog starts a request for a place. The started intent is kept so
		// the result can be matched to that request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent request = shadowOf(main).getNextStartedActivity();
		GeoLocation place = new GeoLocation().createFrom(JsonParser.parseString(
				"{\"formatted_address\":\"Pasadena, CA\",\"geometry\":{\"location\":{\"lat\":34.1478,\"lng\":-118.1445}}}"));
		// receiveResult hands the result to MainView as the system would. The test expects it to
		// reach the Shelters fragment, which then searches around the returned place.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("geo_location", place));
		// Success means the first point near the returned coordinates is the Pasadena shelter from
		// StandInServer's answer.
		assertTrue(Run.waitFor(() -> shelters.getPoints() != null && "Pasadena Civic Center Shelter".equals(shelters.getPoints()[0].title)));
	}
}
