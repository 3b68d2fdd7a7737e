/*
 * Startup activity base that prepares local data before handing off to a subclass through goNext.
 * onCreate first renames cache entries, then checks external storage; only if that check passes
 * does it load the dictionary and metadata, copy bundled web views into the cache, fetch monitored
 * locations once, request push registration, and call goNext. On an app-version change,
 * checkAndMoveWebViews also resets the database, the cached dictionary, device registration and
 * the allow_push preference. The current location is updated whether or not storage passed.
 */
package com.garmerex.lib.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.Window;

import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.manager.MonitoredLocationManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.superclass.ARCActivity;
import com.garmerex.model.MonitoredLocation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.callumtaylor.asynchttp.AsyncHttpClient;
import net.callumtaylor.asynchttp.response.JsonResponseHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import x.lib.CacheManager;

public abstract class ARCSplashView extends ARCActivity
{

	private final Context mContext = this;
	private CacheManager mCacheManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mCacheManager = new CacheManager(this, getPackageName(), true);
		// Entries whose names contain "cache_" are renamed to the same name with that text
		// removed; a null listing skips this step.
		String files[] = mCacheManager.list();
		if (files != null) {
			for (String file : files) {
				if (file.contains("cache_")) {
					File f = new File(file);
					f.renameTo(new File(file.replace("cache_", "")));
				}
			}
		}

		// When storage fails, a dialog is already showing whose button finishes the activity, so
		// none of the setup runs and goNext is never called.
		if (checkStorage())
		{
			((ARCApplication) getApplication()).loadDictionary();
			((ARCApplication) getApplication()).loadMeta();
			this.checkAndMoveWebViews();
			this.getLocationsMonitored();
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.registerForPush();
			goNext();
		}

		((ARCApplication) getApplication()).updateCurrentLocation();

	}

	protected void getLocationsMonitored() {
		// Runs only when "alert_locations" is not cached yet, so the server request happens once
		// until that file is removed.
		if (!com.garmerex.lib.manager.CacheManager.getInstance().fileExists("alert_locations")) {
			String base = getString(R.string.base_url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device", getDeviceId_2() + getString(R.string.device_id_suffix)));
			params.add(new BasicNameValuePair("app", getString(R.string.short_app_name)));

			AsyncHttpClient client = new AsyncHttpClient(base);
			client.get("Device/locations", params, new JsonResponseHandler() {
				private final ArrayList<MonitoredLocation> locations = new ArrayList<>();

				@Override
				public void onSuccess() {
					JsonElement response = getContent();
					// A null body still counts as success, so onFinish caches an empty list.
					if (response != null) {
						JsonArray locationsArr = response.getAsJsonObject().get("locations").getAsJsonArray();

						for (JsonElement location : locationsArr) {
							MonitoredLocation loc = new MonitoredLocation().createFrom(location);
							// Elements that createFrom cannot turn into a location are skipped
							// rather than failing the whole list.
							if (loc != null) {
								locations.add(loc);
							}
						}
					}
				}

				@Override
				public void onFinish(boolean failed) {
					// The file is written only after a request that did not fail, keeping the
					// cache absent so the next launch retries.
					if (!failed) {
						com.garmerex.lib.manager.CacheManager.getInstance().writeFile("alert_locations", locations);
					}
				}

				@Override
				public void onFailure() {
					Debug.out(getConnectionInfo());
				}
			});
		}
	}

	@SuppressLint("SdCardPath")
	protected void checkAndMoveWebViews() {
		try {

			// Every file under the webviews assets folder is overwritten in the cache on each
			// launch, in 1024-byte chunks.
			String assets[] = this.getAssets().list("webviews");

			for (String file : assets) {

				InputStream myInput = this.getAssets().open("webviews/" + file);

				OutputStream myOutput = new FileOutputStream(mCacheManager.getCachePath() + "/" + file);

				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
				myOutput.close();
				myInput.close();

			}

			// A stored current_version that differs from the app_version resource marks the first
			// run after an install or update; any exception earlier in the copy loop skips this
			// whole version check.
			if (!this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("current_version", "").equals(getString(R.string.app_version))) {
				new MonitoredLocationManager(mContext, getDeviceId_2()).forceReloadOfMonitoredLocations();

				String databasePath = getDatabasePath(getString(R.string.database_name)).getPath();

				File f = new File(databasePath);
				f.delete();

				if (mCacheManager.fileExists("languagedictionary.json"))
				{
					mCacheManager.removeFile("languagedictionary.json");
					((ARCApplication) getApplication()).loadDictionary();
				}

				this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putString("current_version", getString(R.string.app_version)).commit();


				StatsManager.registerDevice(mContext);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Removing allow_push lets the preference screen write it back as true on its next
				// open.
				prefs.edit().remove("allow_push").commit();
			} else StatsManager.deviceRegistered = true;

		} catch (Exception e) {
			// All failures in copying or version handling are printed and swallowed; startup
			// continues.
			e.printStackTrace();
		}
	}

	/**
	 * Adds up file sizes in bytes under dir, using an explicit stack instead of recursion to walk
	 * subdirectories.
	 */
	private static long dirSize(File dir) {

		long result = 0;
		Stack<File> dirlist = new Stack<>();
		dirlist.clear();
		dirlist.push(dir);

		while (!dirlist.isEmpty()) {
			File dirCurrent = dirlist.pop();
			// A null directory, such as a missing external cache dir, adds nothing.
			if (dirCurrent != null) {
				File[] fileList = dirCurrent.listFiles();

				for (File file : fileList) {
					if (file.isDirectory())
						dirlist.push(file);
					else
						result += file.length();
				}
			}
		}
		return result;
	}

	private boolean checkStorage() {

		boolean canContinue = true;

		final String state = Environment.getExternalStorageState();

		if (state
				.equals(Environment.MEDIA_SHARED)) {

			new AlertDialog.Builder(mContext).setTitle("Alert")
					.setMessage("Please unmount your SD Card before using this app.")
					.setIcon(R.drawable.alert_dialog_icon)
					.setPositiveButton("Close", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ARCSplashView.this.finish();
						}

					}).show();

			canContinue = false;

		} else if (Environment.MEDIA_MOUNTED.equals(state)) {

			StatFs stats = new StatFs(Environment
					.getExternalStorageDirectory().getPath());
			// Free bytes are the available blocks times the block size, divided by 1048576 to get
			// megabytes.
			double sdFreeMB = ((double) stats.getAvailableBlocks() * (double) stats
					.getBlockSize()) / 1048576;

			double appUsedSize = ((double) dirSize(mContext
					.getExternalCacheDir())) / 1048576;

			// Blocks only when both hold: 30 MB free with 5 MB cached fails, but 30 MB free with
			// 12 MB already cached continues, since the content is largely present.
			if (sdFreeMB < 40 && appUsedSize < 10) {

				new AlertDialog.Builder(mContext).setTitle("Alert")
						.setMessage("You're SD Card does not have enough space for all the content required for this application.")
						.setIcon(R.drawable.alert_dialog_icon)
						.setPositiveButton("Close", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								ARCSplashView.this.finish();
							}

						}).show();

				canContinue = false;

			}

		} else {

			new AlertDialog.Builder(mContext)
					.setTitle("Alert")
					.setMessage(
							"You must have an SD card inserted to use this app.")
					.setIcon(R.drawable.alert_dialog_icon)
					.setPositiveButton("Close", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ARCSplashView.this.finish();
						}

					}).show();

			canContinue = false;

		}

		return canContinue;

	}

	/**
	 * Subclass step run after all setup, and only when the storage check passes.
	 */
	public abstract void goNext();

	public void registerForPush() {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// Sends a cloud-to-device messaging registration request, identifying the app with a
		// broadcast PendingIntent and the sender taken from the push_email resource.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", getString(R.string.push_email));
		startService(registrationIntent);
	}

}
