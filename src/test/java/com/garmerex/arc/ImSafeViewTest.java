package com.garmerex.arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.garmerex.arc.wfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * I'm safe, from MainView's menu: the message is edited and kept, a tap on a listed app sends it
 * straight to that app, and deny-listed apps are not offered.
 */
@RunWith(RobolectricTestRunner.class)
public class ImSafeViewTest {
	@Test
	public void tapSendsStoredMessageToThatApp() throws Exception {
		share("org.sms", "Messages");
		// Bluetooth also accepts plain-text sends, so its absence below shows it was filtered out
		// by name rather than never matched.
		share("org.bt", "Bluetooth");
		Activity main = Taps.main();
		Taps.menu(main, R.id.menu_id_imsafe);
		Activity safe = Taps.open(main);
		assertNull(Taps.find(safe.getWindow().getDecorView(), "Bluetooth"));
		Taps.tap(safe, "Edit your message");
		Taps.type("All of us are fine");
		// Leaving the screen is what has to keep the edit, because the next check reads the
		// message from a fresh copy of the screen.
		Taps.back(safe);

		Taps.menu(main, R.id.menu_id_imsafe);
		safe = Taps.open(main);
		Taps.tap(safe, "Messages");
		Intent sent = shadowOf(safe).getNextStartedActivity();
		// The intent names the exact component, so no chooser comes between the tap and the app.
		assertEquals(new ComponentName("org.sms", "org.sms.Share"), sent.getComponent());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The text is the stored message, then a link, then "via the", then text that is not
		// fixed, and it ends with the app's name.
		assertTrue(text, text.startsWith("All of us are fine http://alerts.example/safe via the ") && text.endsWith(" Fire Ready app"));
	}

	/** Installs an app whose activity takes shared text. */
	static void share(String pkg, String label) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName c = new ComponentName(pkg, pkg + ".Share");
		pm.addActivityIfNotPresent(c).nonLocalizedLabel = label;
		pm.addIntentFilterForActivity(c, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
	}
}
