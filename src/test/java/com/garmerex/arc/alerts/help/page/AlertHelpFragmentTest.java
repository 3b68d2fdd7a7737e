/*
 * Walks the help screen reached from the ALERTS tab's "Alert help" row and checks what each entry
 * starts. The web-page entry starts a page with its file name and JSON extras. The
 * no-notifications and silent-notifications pages are checked with their settings buttons and test
 * sound. The area-alerts list opens the place named in startWith, and the contact page hands off a
 * mail intent and finishes. Every child page is opened from the same help activity, so the steps
 * rely on it staying alive between them.
 */
package com.garmerex.arc.alerts.help.page;

import static com.garmerex.arc.alerts.AlertsRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.garmerex.arc.MainView;
import com.garmerex.arc.Run;
import com.garmerex.arc.WebContentView;
import com.garmerex.arc.alerts.AlertSettingsActivity;
import com.garmerex.arc.alerts.ViewMonitoredLocationActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.model.MonitoredLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * J20: alert help from the ALERTS tab, each of its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertHelpFragmentTest {
	@Test
	public void helpPages() throws Exception {
		MainView main = startWith(34.27, -119.23, "Ventura");
		row(main, "Alert help");
		Activity help = open(main);

		help.findViewById(R.id.what_alerts).performClick();
		// peekNextStartedActivity leaves the intent queued, so its extras are read here and
		// started(help) can still check the same start.
		Intent what = shadowOf(help).peekNextStartedActivity();
		assertEquals(WebContentView.class.getName(), started(help));
		assertEquals("whatalertsview.html", what.getStringExtra("url"));
		assertEquals("{\"app\":\"wildfire\"}", what.getStringExtra("json"));

		help.findViewById(R.id.no_notifications).performClick();
		Activity none = open(help);
		none.findViewById(R.id.change_settings).performClick();
		assertEquals(AlertSettingsActivity.class.getName(), started(none));

		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every source gets a 1000 ms duration and no preparation delay, so whatever sound the
		// page sets can be prepared and played at once. Both hooks are installed before the click
		// so the player made by the page is captured.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		help.findViewById(R.id.silent_notifications).performClick();
		Activity silent = open(help);
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// The ring stream is set to 3, and the assertion below expects the notification stream to
		// equal it after the test sound, so the button carries the ring volume over.
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		silent.findViewById(R.id.test_sound).performClick();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		// The last player created is taken as the test sound's, since the page may build others
		// first.
		MediaPlayer sound = players.get(players.size() - 1);
		assertTrue(sound.isPlaying());
		silent.findViewById(R.id.change_settings).performClick();
		assertEquals(AlertSettingsActivity.class.getName(), started(silent));
		// Leaving the page stops the test sound and lets go of its player.
		back(silent);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());

		help.findViewById(R.id.area_alerts).performClick();
		Activity area = open(help);
		// The area list fills asynchronously, so its address line is waited for before a row is
		// tapped.
		assertTrue(Run.waitFor(() -> Run.text(area).contains("Ventura, CA 93001, United States")));
		row(area, "Ventura");
		Intent view = shadowOf(area).peekNextStartedActivity();
		assertEquals(ViewMonitoredLocationActivity.class.getName(), started(area));
		assertEquals("Ventura", ((MonitoredLocation) view.getSerializableExtra("monitored_location")).getTitle());

		help.findViewById(R.id.other_help).performClick();
		Activity contact = open(help);
		// The started intent is a wrapper whose EXTRA_INTENT holds the mail intent, the way a
		// chooser carries it.
		Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:help@alerts.example", mail.getDataString());
		// The contact page has no screen of its own: it starts the mail hand-off and finishes at
		// once.
		assertTrue(contact.isFinishing());
	}
}
