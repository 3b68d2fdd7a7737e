/*
 * Plays a raw resource or a URI on a loop on the notification stream, raising that stream to full
 * volume. Each constructor saves the current notification volume in tempVolume before raising it.
 * destroy releases the player and puts tempVolume back, so it should be called when the alarm is
 * no longer needed. setTempVolume changes the stream volume now and also what destroy restores.
 * start and stop keep mPlaying, which togglePlay reads to choose between them.
 */
package com.garmerex.lib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class Alarm {

	private boolean mPlaying = false;
	private int tempVolume;
	private MediaPlayer mPlayer;
	private final Context mContext;

	public Alarm(final Context context, final int id) {
		mContext = context;
		final AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		tempVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
		// If creation fails, mPlayer stays null, start and stop do nothing and destroy only puts
		// back the volume. The player plays on the notification stream that was raised.
		try {
			mPlayer = MediaPlayer.create(mContext, id, new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build(), audio.generateAudioSessionId());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public Alarm(final Context context, final String file) {
		mContext = context;
		final AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		tempVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
		// If any step fails, the player is released and set to null. Afterwards start and stop do
		// nothing, as with the resource constructor.
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build());
			mPlayer.setDataSource(context, Uri.parse(file));
			// prepare blocks until the source is ready, so this constructor can stall on a slow
			// URI.
			mPlayer.prepare();
		} catch (final Exception e) {
			e.printStackTrace();
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Sets the notification stream volume right away. destroy later restores this value in place
	 * of the one saved at construction.
	 */
	public void setTempVolume(final int vol) {
		tempVolume = vol;
		final AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, tempVolume, 0);
	}

	public void togglePlay() {
		if (mPlaying) {
			stop();
		} else {
			start();
		}
	}

	public void start() {
		if (mPlayer != null) {
			mPlaying = true;
			// Full player gain relative to the stream, whose level this class sets separately.
			mPlayer.setVolume(1, 1);
			// stop only pauses, so rewinding here makes every start play from the beginning.
			mPlayer.seekTo(0);
			mPlayer.start();
			mPlayer.setLooping(true);
		}
	}

	public void stop() {
		if (mPlayer != null) {
			mPlaying = false;
			mPlayer.pause();
		}
	}

	public void destroy() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
		final AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, tempVolume, 0);
	}

}
