/*
 * Full-screen activity that plays the video named by the "filename" extra, preferring a copy in
 * the external cache dir and otherwise a raw resource derived from that name. It finishes itself
 * when playback completes, and stops playback before leaving on back.
 */
package com.garmerex.arc;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garmerex.arc.wfa.R;

import java.io.File;

public class VideoViewActivity extends Activity {

	public VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView; the platform rejects the
		// request afterwards.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_video_view);

		Bundle extras = this.getIntent().getExtras();
		final String fileName = extras.getString("filename");

		videoView = (VideoView) this.findViewById(R.id.video_view);
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		File f = new File(this.getExternalCacheDir().getAbsoluteFile() + "/" + fileName);

		if(!f.exists()) {
			// The resource name is the file name up to its first dot, with hyphens changed to
			// underscores and then lower-cased, so "CPR-Intro.mp4" becomes "cpr_intro". A name
			// with no dot makes indexOf return -1, and substring then throws.
			Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + getResources().getIdentifier(fileName.substring(0,fileName.indexOf('.')).replace('-', '_').toLowerCase(), "raw", getPackageName()));
			videoView.setVideoURI(video);
		} else {
			videoView.setVideoPath(f.getAbsolutePath());
		}

		videoView.start();
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				VideoViewActivity.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Playback is stopped before super finishes the activity.
		videoView.stopPlayback();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		videoView.destroyDrawingCache();
		videoView = null;
		super.onDestroy();
	}
}
