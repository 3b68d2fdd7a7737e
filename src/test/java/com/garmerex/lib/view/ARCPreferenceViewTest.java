/*
 * Opens ARCPreferenceView from MainView's menu and drives its rows and dialogs under Robolectric.
 * The helpers idle the main looper after acting, so posted work and new dialogs are visible to the
 * next assertion. One test walks the rows of the settings screen. The other picks español from the
 * language dialog, follows the restart to MainView, and then checks the dictionary's fallback for
 * a language it lacks.
 */
package com.garmerex.lib.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.MainView;
import com.garmerex.arc.Run;
import com.garmerex.arc.SplashView;
import com.garmerex.arc.dev.ARCDeveloperView;
import com.garmerex.arc.wfa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J12 settings and J3 language, reached from MainView's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ARCPreferenceViewTest {
	private final ARCApplication mApp = (ARCApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = mApp.getSharedPreferences(mApp.getPackageName(), 0);

	@Before
	public void setUp() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		// skipTutorial true matches what TutorialView stores after the terms are accepted. The
		// preferences are written before any activity is built, so they apply from the first
		// launch.
		mPrefs.edit().putBoolean("skipTutorial", true).putString("current_version", "1.0").commit();
		ARCMainView.mIsDownloading = true;
	}

	/** Opens the settings from MainView's menu item. */
	private static ARCPreferenceView settings(int item) throws Exception {
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		shadowOf(main).clickMenuItem(item);
		// The activity started by the menu item is taken through Run.next and cast. Idling then
		// lets the screen finish its setup before rows are tapped.
		ARCPreferenceView settings = (ARCPreferenceView) Run.next(main);
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** Taps the preference's row in the list. */
	private static void tap(PreferenceActivity a, String key) {
		// Rows are matched by identity: the adapter item that is the same object as
		// findPreference(key) is clicked, passing its index as both position and id. A key with no
		// row clicks nothing, though the looper is still idled.
		ListAdapter adapter = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == a.findPreference(key)) a.getListView().performItemClick(null, i, i);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsScreen() throws Exception {
		ARCPreferenceView settings = settings(R.id.menu_id_settings);
		tap(settings, "fontSize");
		// Item 3 of the font size list stores 1.3 in font_size, shows x1.3 as the summary and sets
		// the result code to 2.
		shadowOf(dialog()).clickOnItem(3);
		assertEquals(1.3f, mPrefs.getFloat("font_size", 0), 0);
		assertEquals("x1.3", settings.findPreference("fontSize").getSummary());
		assertEquals(2, shadowOf(settings).getResultCode());

		mPrefs.edit().putString("badges", "[1,2]").commit();
		// resetBadges empties the stored list to [] and shows a toast confirming it.
		tap(settings, "resetBadges");
		assertEquals("[]", mPrefs.getString("badges", null));
		assertEquals("Badges cleared!", ShadowToast.getTextOfLatestToast());

		tap(settings, "device_id");
		ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(mPrefs.getString("device_id", null), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// The copied text must equal the stored device_id, which must be 32 characters long.
		assertEquals(32, mPrefs.getString("device_id", "").length());

		// A wrong PIN changes nothing.
		tap(settings, "developmentMode");
		((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText("1111");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(mPrefs.getBoolean("developmentMode", false));
		assertNull(shadowOf(settings).getNextStartedActivity());

		// The developer_view row opens ARCDeveloperView even though development mode stayed off.
		tap(settings, "developer_view");
		assertEquals(ARCDeveloperView.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void languageDialogRestartsInChosenLanguage() throws Exception {
		ARCPreferenceView settings = settings(R.id.menu_id_es);
		// The dialog opened through menu_id_es lists Automatic, English and español, so item 2 is
		// español.
		assertArrayEquals(new CharSequence[] { "Automatic", "English", "español" }, shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("es", mPrefs.getString("locale", null));
		// peekNextStartedActivity reads the restart intent without consuming it from the shadow's
		// queue.
		Intent restart = shadowOf(settings).peekNextStartedActivity();
		assertEquals(SplashView.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// Three Run.next hops lead from the settings screen to MainView after the restart.
		MainView main = (MainView) Run.next(Run.next(Run.next(settings)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PREPÁRESE", main.getSupportActionBar().getTabAt(0).getText());
		assertTrue(Run.text(main).contains("Prepare un equipo"));
		// Besides the Spanish tab label and page title, the screen text must contain EN as a line
		// of its own.
		assertTrue(Run.text(main).contains("\nEN\n"));

		// A language the dictionary lacks falls back to English.
		mPrefs.edit().putString("locale", "fr").commit();
		// loadDictionary reads the locale preference again. The dictionary keeps the requested
		// locale fr, while lookups return the English text.
		mApp.loadDictionary();
		assertEquals("fr", mApp.mDictionary.locale);
		assertEquals("Prepare", mApp.getString("Prepare"));
	}
}
