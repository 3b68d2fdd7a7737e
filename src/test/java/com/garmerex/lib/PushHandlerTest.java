/*
 * Simulates pushes by broadcasting C2DMReceiver's actions to the app, waits for the notification
 * each one posts, fires that notification's content intent and inspects the activity intent it
 * starts. deliver builds the broadcast, push clears old notifications and waits for exactly one
 * new one, tap checks auto-cancel and sends the pending intent, and open chains push and tap. Each
 * test covers one message type or flow: registration, RemotePage with its link rows, Update,
 * SelectTab, LocalPage, ExternalURI and untyped or other messages. Tests that reach the server
 * first call Run.server() and Run.device with fixed coordinates.
 */
package com.garmerex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.arc.ImSafeView;
import com.garmerex.arc.MainView;
import com.garmerex.arc.MakePlanView;
import com.garmerex.arc.NotificationView;
import com.garmerex.arc.Run;
import com.garmerex.arc.SplashView;
import com.garmerex.arc.ToolKitView;
import com.garmerex.arc.WebContentView;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.manager.StatsManager;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Push messages as the push service delivers them (broadcasts to the app's receiver, PushHandler),
 * their notifications, and what tapping each one opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushHandlerTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Sends the push service's broadcast to the app. Robolectric registers the manifest's receivers
	 * without their categories and permission, so the intent carries neither.
	 */
	private void deliver(String action, String... extras) {
		// Setting the package limits the broadcast to this app's receivers.
		Intent intent = new Intent(action).setPackage(mApp.getPackageName());
		// Extras are name/value pairs taken two at a time. For example ("type", "Update",
		// "message", "m") puts two string extras. An odd count would throw
		// ArrayIndexOutOfBoundsException at extras[i + 1].
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		mApp.sendBroadcast(intent);
	}

	/** Delivers a push and returns the one notification it posts. */
	private Notification push(String... extras) throws Exception {
		final NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first means a count of exactly one is the notification from this push, not
		// one left over from an earlier push in the same test.
		manager.cancelAll();
		deliver(C2DMReceiver.ACTION_RECEIVE, extras);
		// The notification may not be posted yet when sendBroadcast returns, so the count is
		// polled through Run.waitFor, and the assertion requires it to reach one.
		assertTrue(Run.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1));
		return shadowOf(manager).getAllNotifications().get(0);
	}

	/** Taps the notification and returns the intent of the activity that it starts. */
	private Intent tap(Notification notification) throws Exception {
		// Every tap goes through here, so every notification in this file must carry
		// FLAG_AUTO_CANCEL.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		notification.contentIntent.send();
		// Sending the PendingIntent records the activity start on the application's shadow, which
		// is where the next started activity is read from.
		return shadowOf(mApp).getNextStartedActivity();
	}

	private Intent open(String... extras) throws Exception {
		return tap(push(extras));
	}

	@Test
	public void registrationStoresTheTokenAndRegistersWithTheServer() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		Robolectric.buildActivity(SplashView.class).setup();
		// The SplashView launch must have started the REGISTER service, carrying
		// R.string.push_email as the sender.
		Intent register = shadowOf(mApp).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(mApp.getString(R.string.push_email), register.getStringExtra("sender"));
		final SharedPreferences prefs = mApp.getSharedPreferences(mApp.getPackageName(), 0);
		// Waiting here fixes the order of steps: the registration broadcast is delivered only
		// after google_results is stored.
		assertTrue(Run.waitFor(() -> prefs.contains("google_results")));

		deliver(C2DMReceiver.ACTION_REGISTRATION, "registration_id", "token-1");
		// The server answers with the monitoring id of the location sent along (the geocoder results).
		assertTrue(Run.waitFor(() -> prefs.contains("alertId")));
		// The registration id from the broadcast is stored under the push key.
		assertEquals("token-1", prefs.getString("push", null));
		// The device key is the StatsManager device id with R.string.device_id_suffix appended.
		// The test endpoint below is queried with that same key.
		String device = StatsManager.getDeviceId(mApp) + mApp.getString(R.string.device_id_suffix);
		InputStream in = new URL("http://alerts.example/PushNotification/SendTest?device=" + device).openStream();
		// The \A delimiter makes Scanner return the whole stream as a single token, so reply is
		// the full JSON body.
		String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// The server's record must hold token-1, which shows the app forwarded the registration id
		// it received.
		assertEquals("token-1", JsonParser.parseString(reply).getAsJsonObject().get("pushToken").getAsString());
	}

	@Test
	public void remotePageShowsTheServersPageAndItsLinks() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		// This push carries a sound extra, and its notification must have DEFAULT_SOUND plus
		// DEFAULT_VIBRATE. The Update push below has no sound extra, and its defaults must be 0.
		Notification notification = push("type", "RemotePage", "id", "1", "message", "Fire season", "sound", "default.caf");
		assertEquals("Fire season", notification.tickerText.toString());
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
		// The intent from the tap is fed to a new NotificationView, so the push's extras decide
		// which page it loads.
		final Activity page = Robolectric.buildActivity(NotificationView.class, tap(notification)).setup().get();
		// Page text is read only after the notification image has a drawable, which the test waits
		// for.
		assertTrue(Run.waitFor(() -> ((ImageView) page.findViewById(R.id.notification_image)).getDrawable() != null));
		String text = Run.text(page);
		assertTrue(text, text.contains("Fire season is here") && text.contains("Dry winds are back"));
		Run.screenshot(page, "push_remote_page");

		// Each link row starts a different kind of intent: a call to a number, an SMS with FIRE as
		// its body, an in-app WebContentView with id 7702, and an external ACTION_VIEW.
		Intent call = click(page, "Call the fire information line");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());
		Intent sms = click(page, "Text FIRE to give");
		assertEquals("smsto:90999", sms.getDataString());
		assertEquals("FIRE", sms.getStringExtra("sms_body"));
		Intent internal = click(page, "Before a fire");
		assertEquals(WebContentView.class.getName(), internal.getComponent().getClassName());
		assertEquals(7702, internal.getIntExtra("id", 0));
		Intent external = click(page, "Read the fire safety guide");
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://charity.example/wildfire", external.getDataString());
	}

	/** A second push of the page leaves the first notification opening it too. */
	@Test
	public void olderRemotePageNotificationStillOpens() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		Notification older = push("type", "RemotePage", "id", "1", "message", "Fire season");
		final NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same page is delivered again without cancelling, so two notifications exist at once.
		// Tapping the older one must still open NotificationView, meaning the second post must not
		// leave the first content intent unusable.
		deliver(C2DMReceiver.ACTION_RECEIVE, "type", "RemotePage", "id", "1", "message", "Fire season");
		assertTrue(Run.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 2));
		assertEquals(NotificationView.class.getName(), tap(older).getComponent().getClassName());
	}

	/** Taps the page's link row with the given title; returns the intent that it starts. */
	private static Intent click(Activity page, String title) {
		// Rows are the children of R.id.related_links. The null check skips any row without an
		// R.id.title child.
		ViewGroup links = (ViewGroup) page.findViewById(R.id.related_links);
		for (int i = 0; i < links.getChildCount(); i++) {
			View row = links.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.title);
			if (name != null && title.equals(name.getText().toString())) {
				row.performClick();
				// The first row whose title matches is clicked and its started intent returned;
				// later rows with the same title are never reached.
				return shadowOf(page).getNextStartedActivity();
			}
		}
		// Failing with the title named makes a missing link show up in the report, instead of as a
		// NullPointerException in the caller.
		throw new AssertionError("No link " + title);
	}

	@Test
	public void updateOpensTheStorePage() throws Exception {
		Notification notification = push("type", "Update", "message", "A new version");
		assertEquals(0, notification.defaults);
		Intent store = tap(notification);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + mApp.getPackageName(), store.getDataString());
	}

	@Test
	public void selectTabOpensMainViewWithTheTab() throws Exception {
		// With linkedId 2, the index wins: startTabIndex is 2 and startTabName is absent even
		// though a link is sent. Without linkedId, the link name is passed as startTabName
		// instead.
		Intent byIndex = open("type", "SelectTab", "linkedId", "2", "link", "Shelters", "message", "m");
		assertEquals(MainView.class.getName(), byIndex.getComponent().getClassName());
		assertEquals(2, byIndex.getIntExtra("startTabIndex", -1));
		assertFalse(byIndex.hasExtra("startTabName"));
		assertTrue(byIndex.getBooleanExtra("alert", false));
		Intent byName = open("type", "SelectTab", "link", "Shelters", "message", "m");
		assertEquals("Shelters", byName.getStringExtra("startTabName"));
		assertFalse(byName.hasExtra("startTabIndex"));
	}

	@Test
	public void localPageOpensMainViewWithThePage() throws Exception {
		Intent main = open("type", "LocalPage", "linkedId", "7702", "message", "m");
		assertEquals(MainView.class.getName(), main.getComponent().getClassName());
		assertEquals(7702, main.getIntExtra("pageId", 0));
	}

	@Test
	public void externalUriOpensAppScreensOrTheLink() throws Exception {
		assertEquals(ImSafeView.class.getName(), open("type", "ExternalURI", "link", "internal:///App/ImSafe", "message", "m").getComponent().getClassName());
		assertEquals(ToolKitView.class.getName(), open("type", "ExternalURI", "link", "internal:///app/toolkit", "message", "m").getComponent().getClassName());
		assertEquals(MakePlanView.class.getName(), open("type", "ExternalURI", "link", "internal:///app/makeplan", "message", "m").getComponent().getClassName());
		assertEquals(MainView.class.getName(), open("type", "ExternalURI", "link", "internal:///app/news", "message", "m").getComponent().getClassName());
		Intent link = open("type", "ExternalURI", "link", "http://charity.example/wildfire", "message", "m");
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://charity.example/wildfire", link.getDataString());
	}

	@Test
	public void otherTypesOpenMainView() throws Exception {
		Intent main = open("type", "Alert", "message", "Disaster Alert");
		assertEquals(MainView.class.getName(), main.getComponent().getClassName());
		// An Alert push opens MainView with no extras at all, and a push with no type extra also
		// opens MainView.
		assertNull(main.getExtras());
		assertEquals(MainView.class.getName(), open("message", "No type").getComponent().getClassName());
	}
}
