/*
 * Tests the toolkit screen against Robolectric's camera, media and audio shadows. Each test
 * installs those shadows before the app starts, so the toolkit sees a back camera "0" with a flash
 * and gets players whose media always loads. A create listener collects every MediaPlayer in the
 * order it was built, and the assertions pick players by position in that list. The notification
 * volume is set to 2 first, so the tests can tell the toolkit's full volume apart from the level
 * it must restore.
 */
package com.garmerex.arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.garmerex.arc.wfa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The emergency toolkit from MainView's menu, on a phone whose back camera has a flash: the
 * flashlight and strobe drive the torch, the alarm plays at full notification volume (put back on
 * leaving), and the rows open the other screens and the First Aid app (or its store page).
 */
@RunWith(RobolectricTestRunner.class)
public class ToolKitViewTest {
	/** An alarm file that cannot be read leaves the alarm silent; leaving puts back the volume. */
	@Test
	public void unreadableAlarmFile() throws Exception {
		// Every data source reports a 1000 ms duration and no preparation delay, so players can
		// prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Players are collected in creation order, which later lookups by index rely on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
		Activity main = Taps.main();
		File custom = new File(main.getExternalCacheDir(), "alarm.mp3");
		// An empty alarm.mp3 in the external cache makes the toolkit take the custom file. The
		// added exception then makes setting that path as a data source throw an IOException.
		new FileOutputStream(custom).close();
		ShadowMediaPlayer.addException(DataSource.toDataSource(custom.getAbsolutePath()), new java.io.IOException("unreadable"));
		Taps.menu(main, R.id.menu_id_toolkit);
		Activity toolkit = Taps.open(main);
		// The alarm's player (built before the siren's) must not be called in a state it refuses.
		shadowOf(players.get(players.size() - 2)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// With ASSERT behaviour, any call to the failed player in a state it refuses fails this
		// test at once.
		Taps.tap(toolkit, "Alarm");
		Taps.back(toolkit);
		// The volume is back at 2 after leaving, even though the alarm never played.
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void flashlightStrobeAlarmAndRows() throws Exception {
		CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		((ShadowCameraCharacteristics) Shadow.extract(flash)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		// Camera "0" reports FLASH_INFO_AVAILABLE as true, which is what the flashlight rows need.
		shadowOf(cameras).addCamera("0", flash);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
		Activity main = Taps.main();
		Taps.menu(main, R.id.menu_id_toolkit);
		Activity toolkit = Taps.open(main);

		Taps.tap(toolkit, "Flashlight");
		// The first tap lights the torch and the second turns it off.
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		Taps.tap(toolkit, "Flashlight");
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		Taps.tap(toolkit, "Strobe light");
		int flips = 0;
		// Fifty steps of 10 ms cover 500 ms of main-looper time, and each step counts a change of
		// the torch state.
		for (int i = 0; i < 50; i++) {
			boolean was = shadowOf(cameras).getTorchMode("0");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (was != shadowOf(cameras).getTorchMode("0")) flips++;
		}
		// At least 3 changes in 500 ms shows that the torch keeps toggling, not just turning on
		// once.
		assertTrue(flips >= 3);
		Taps.tap(toolkit, "Strobe light");
		// After the strobe is turned off, 500 ms more are run so any toggle still queued has
		// fired, and the torch must then end off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(shadowOf(cameras).getTorchMode("0"));

		Taps.tap(toolkit, "Alarm");
		// The first player built is the built-in alarm, set from the R.raw.alarm resource.
		assertEquals(R.raw.alarm, shadowOf(players.get(0)).getSourceResId());
		assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(players.get(0)).getAudioAttributes().getVolumeControlStream());
		assertTrue(players.get(0).isPlaying());
		// While the alarm plays, no shown view reads "Siren".
		assertNull(Taps.find(toolkit.getWindow().getDecorView(), "Siren"));
		// Playing raises the notification stream to its maximum.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		Taps.back(toolkit);
		// Leaving the toolkit puts back the volume the phone had before it opened.
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		// Reopening the toolkit with an empty alarm.mp3 present switches the alarm to that file.
		File custom = new File(main.getExternalCacheDir(), "alarm.mp3");
		new FileOutputStream(custom).close();
		Taps.menu(main, R.id.menu_id_toolkit);
		toolkit = Taps.open(main);
		Taps.tap(toolkit, "Alarm");
		// Each opening builds the alarm's player before one more, so the alarm is second from the
		// end of the list.
		MediaPlayer alarm = players.get(players.size() - 2);
		assertEquals(DataSource.toDataSource(custom.getAbsolutePath()), shadowOf(alarm).getDataSource());
		assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(alarm).getAudioAttributes().getVolumeControlStream());
		assertTrue(alarm.isPlaying());

		Taps.tap(toolkit, "I'm safe");
		// The started intent is taken off the queue, so each later check reads the next one.
		assertEquals(ImSafeView.class.getName(), shadowOf(toolkit).getNextStartedActivity().getComponent().getClassName());
		Taps.tap(toolkit, "First aid");
		// With no First Aid app installed, the row opens its store page by a market URI.
		assertEquals("market://details?id=com.garmerex.arc.fa", shadowOf(toolkit).getNextStartedActivity().getDataString());
		ComponentName firstAid = new ComponentName("com.garmerex.arc.fa", "com.garmerex.arc.fa.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(toolkit.getPackageManager()).addActivityIfNotPresent(firstAid);
		// Registering a launcher activity for that package makes the same row start the app
		// directly.
		shadowOf(toolkit.getPackageManager()).addIntentFilterForActivity(firstAid, launcher);
		Taps.tap(toolkit, "First aid");
		assertEquals(firstAid, shadowOf(toolkit).getNextStartedActivity().getComponent());
	}

	/** Left far enough to be stopped and come back to, the flashlight still lights. */
	@Test
	public void flashlightAfterComingBack() throws Exception {
		CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		((ShadowCameraCharacteristics) Shadow.extract(flash)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(cameras).addCamera("0", flash);
		// The screen is built on its own, without MainView or the server, so only the camera
		// matters here.
		ActivityController<ToolKitView> screen = Robolectric.buildActivity(ToolKitView.class).setup();
		// A full stop and restart means the flashlight must work through the screen's restart and
		// resume path, not only through its first start.
		screen.pause().stop().restart().resume();
		Taps.tap(screen.get(), "Flashlight");
		assertTrue(shadowOf(cameras).getTorchMode("0"));
	}
}
