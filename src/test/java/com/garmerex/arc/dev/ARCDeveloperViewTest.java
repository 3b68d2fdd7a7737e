/*
 * Checks the developer screen against state seeded first. That state is a push token preference,
 * cache files including a lastUpdate_new timestamp, and an empty content.sqlite database. The
 * screen must show the device id, token, version and last update, and send a test push that the
 * server records. It must also reset the timestamp, list the cache and clear it along with the
 * database. Each later step depends on the earlier ones, since the reset changes what the viewer
 * lists.
 */
package com.garmerex.arc.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.garmerex.arc.Run;
import com.garmerex.arc.wfa.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Date;
import java.util.List;

import server.StandInServer;
import x.lib.CacheManager;

/**
 * J22: the developer tools.
 */
@RunWith(RobolectricTestRunner.class)
public class ARCDeveloperViewTest {
	@Test
	public void developerTools() throws Exception {
		final StandInServer server = Run.server();
		Run.device(34.05, -118.25);
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The screen reads the token from the "push" key of the package-named preferences.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("push", "token-1").commit();
		CacheManager cache = new CacheManager(app, app.getPackageName(), true);
		// Stored as seconds in a string; date() multiplies by 1000 to match the screen.
		cache.addFileAsString("lastUpdate_new", "1700000000");
		cache.addFile("7701-icon.png", new byte[] { 1 });
		// After the reset only these two files remain, and the viewer must list just one of them,
		// the icon.
		cache.addFile("notes.txt", new byte[] { 1 });
		File db = app.getDatabasePath("content.sqlite");
		db.getParentFile().mkdirs();
		// An empty file is enough for the clear step to show that the database is deleted.
		db.createNewFile();

		// Settings' "developer_view" opens it (ARCPreferenceViewTest).
		ARCDeveloperView dev = Robolectric.buildActivity(ARCDeveloperView.class).setup().get();
		assertEquals(dev.getDeviceId_2(), text(dev, R.id.device_id_text));
		assertEquals("token-1", text(dev, R.id.push_token_text));
		assertEquals("1.0", text(dev, R.id.app_version_text));
		assertEquals(date(dev, 1700000000L), text(dev, R.id.last_update_text));

		// A test push of the chosen type reaches the server for this device.
		final int sent = server.getPushTests().size();
		dev.findViewById(R.id.send_notification).performClick();
		// The dialog's second item sends a push of type SelectTab with linkedId 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(Run.waitFor(() -> server.getPushTests().size() > sent));
		List<JsonObject> tests = server.getPushTests();
		JsonObject push = tests.get(tests.size() - 1);
		assertEquals("SelectTab", push.get("type").getAsString());
		assertEquals("0", push.get("linkedId").getAsString());
		assertEquals(dev.getDeviceId_2() + "-wfa", push.get("device").getAsString());

		// Reset the timestamp: the bundled one shows again.
		dev.findViewById(R.id.reset_timestamp).performClick();
		assertFalse(cache.fileExists("lastUpdate_new"));
		assertEquals(date(dev, 1734220800L), text(dev, R.id.last_update_text));

		dev.findViewById(R.id.browse_cache).performClick();
		ARCCacheViewer viewer = (ARCCacheViewer) Run.next(dev);
		assertEquals(1, viewer.getListAdapter().getCount());
		assertTrue(Run.text(viewer).contains("7701-icon.png"));

		dev.findViewById(R.id.clear_cache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing runs after the dialog's click, so the main looper is idled before the files are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, cache.list().length);
		assertFalse(db.exists());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String date(Activity a, long seconds) {
		// The expected text uses the device's own date and time formats, joined by a space, so it
		// matches the screen whatever the locale.
		Date d = new Date(seconds * 1000);
		return android.text.format.DateFormat.getDateFormat(a).format(d) + " " + android.text.format.DateFormat.getTimeFormat(a).format(d);
	}
}
