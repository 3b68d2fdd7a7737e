/*
 * Developer information screen showing the device id, push token, app version, package name, last
 * data update time and build number. It also offers five buttons: send a test push, email
 * diagnostics, browse cached images, clear the cache and reset the update timestamp. onCreate
 * fills pushId, the date and time formats, mUpdateTime and updateFile, and onClick reuses them, so
 * it relies on onCreate having run. The update time comes from a cache file, or from a bundled
 * asset when that file is missing.
 */
package com.garmerex.arc.dev;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.superclass.ARCActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import x.lib.CacheManager;
import x.type.HttpParams;

public class ARCDeveloperView extends ARCActivity implements View.OnClickListener {
	
	/**
	 * Taken from the "push" preference; empty when no token was stored.
	 */
	private String pushId;
	private DateFormat mDateFormat, mTimeFormat;
	/**
	 * Milliseconds; the stored text is seconds and is multiplied by 1000, e.g. 1000000000 becomes
	 * 1000000000000.
	 */
	private long mUpdateTime;
	/**
	 * Cache file name picked by developmentMode; the reset button removes this same file.
	 */
	private String updateFile = "";
	
	@Override
	protected void onCreate (Bundle bundle) {
		
		super.onCreate(bundle);
		
		setContentView(R.layout.common_dev_view);
		setTitle("Developer Information");
		
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		CacheManager manager = new CacheManager(this, getPackageName(), true);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		pushId = prefs.getString("push", "");
		
		mDateFormat = android.text.format.DateFormat.getDateFormat(this);
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(this);
		
		if (prefs.getBoolean("developmentMode", false)) {
			
			updateFile = "lastUpdateDev_new";
		}
		else {
			
			updateFile = "lastUpdate_new";
		}
		
		// Stays "0" if the asset read below fails, so time zero is displayed.
		String lastUpdate = "0";
		
		if (manager.fileExists(updateFile)) {
			
			lastUpdate = manager.readFileAsString(updateFile);
		}
		else {
			
			try {
				// The bundled asset is always the non-dev file, even in development mode.
				InputStream input = getAssets().open("bundle/lastUpdate_new");
				
				BufferedInputStream bis = new BufferedInputStream(input, 8192);
                
				byte[] buffer = new byte[8192];
				
				StringBuffer str = new StringBuffer();
				int len;
				while ((len = bis.read(buffer)) != -1) {
					
					str.append(new String(buffer, 0, len));
				}
				
				bis.close();
				input.close();
				
				lastUpdate = str.toString();
				
			}
			catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		
		// The text must be plain digits; anything else throws here, outside the try.
		mUpdateTime = Long.parseLong(lastUpdate) * 1000;			
		
		((TextView)findViewById(R.id.device_id_text)).setText(getDeviceId_2());
		((TextView)findViewById(R.id.push_token_text)).setText(pushId);
		((TextView)findViewById(R.id.app_version_text)).setText(getString(R.string.app_version));
		((TextView)findViewById(R.id.bundle_id_text)).setText(getPackageName());
		((TextView)findViewById(R.id.last_update_text)).setText(mDateFormat.format(new Date(mUpdateTime)) + " " + mTimeFormat.format(new Date(mUpdateTime)));
		
		// If the package lookup throws, the field keeps its layout text.
		try {
			
			((TextView)findViewById(R.id.build_number_text)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode+"");
		}
		catch (Exception e) {}
		
		// All five buttons share onClick, which dispatches on the view id.
		findViewById(R.id.send_developer).setOnClickListener(this);
		findViewById(R.id.clear_cache).setOnClickListener(this);
		findViewById(R.id.reset_timestamp).setOnClickListener(this);
		findViewById(R.id.browse_cache).setOnClickListener(this);
		findViewById(R.id.send_notification).setOnClickListener(this);
		
	}
	
	@Override
	public void onClick (View v) {
		
		if (v.getId() == R.id.send_notification) {
			
			final CharSequence[] options = {"Disaster Alert", "Select Tab", "Local Page", "Remote Page", "External URL"};
			new AlertDialog.Builder(this)
				.setItems(options, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						// The option index picks the payload type in list order; message and sound
						// are added for every choice.
						HttpParams data = new HttpParams();
						if (which == 0) {
							data.addParam("type", "Alert");
							data.addParam("id", "1");
						}
						else if (which == 1) {
							data.addParam("type", "SelectTab");
							data.addParam("linkedId", "0");
						}
						else if (which == 2) {
							data.addParam("type", "LocalPage");
							data.addParam("linkedId", "1234");
						}
						else if (which == 3) {
							data.addParam("type", "RemotePage");
							data.addParam("linkedId", "1");
						}
						else if (which == 4) {
							data.addParam("type", "ExternalURI");
							data.addParam("link", "http://charity.example");
						}
						
						data.addParam("message", options[which] + " Test");
						data.addParam("sound", "default.caf");
						
						// The first character of the params' string form is dropped before it is
						// sent as a form-encoded body; device id with suffix and app name go in a
						// separate HttpParams alongside the Content-type header.
						new AsyncHttpClient().post("http://alerts.example/PushNotification/SendTest", data.toString().substring(1, data.toString().length()), 
							
							new HttpParams(
									new String[] { "device", getDeviceId_2() + getString(R.string.device_id_suffix) }, 
									new String[] { "app", getString(R.string.short_app_name) }
									),
							new HttpParams( new String[][] { { "Content-type", "application/x-www-form-urlencoded" }	} ),
							
							new AsyncHttpResponse() {
								@Override
								public void onSuccess (Object response) {
									// On success the connection info and the response are only
									// logged.
									Debug.out(getConnectionInfo());
									Debug.out(response);
								}
								public void onFailure (int responseCode, String responseMessage) {
									Toast.makeText(getBaseContext(), "Sending notification failed", Toast.LENGTH_SHORT).show();
									Debug.out(responseMessage);
								}
							}
						);
					}
				})
				.show();
		}
		else if (v.getId() == R.id.send_developer) {
			
			// Lines are joined with <br /> and turned into styled text by Html.fromHtml before
			// being put in EXTRA_TEXT.
			String email = "";
			email += "Device id: " + getDeviceId_2();
			email += "<br />";
			email += "Push id: " + pushId;
			email += "<br />";
			email += "App ID: " + getPackageName();
			email += "<br />";
			email += "App version: " + getString(R.string.app_version);
			email += "<br />";
			email += "Update time: " + mDateFormat.format(new Date(mUpdateTime)) + " " + mTimeFormat.format(new Date(mUpdateTime));
			
			try {
				
				// If the lookup throws, this break is already added but the build number line is
				// skipped.
				email += "<br />";
				email += "Build number: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			}
			catch (Exception e) {}
			
			email += "<br /><br />";
			email += "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
			email += "<br />";
			email += "OS Version: " + android.os.Build.VERSION.RELEASE;
			
			// Bytes to megabytes by dividing by 1048576; e.g. 5242880 bytes gives 5.00MB.
			Double allocated = new Double(android.os.Debug.getNativeHeapAllocatedSize())/new Double((1048576));
			Double available = new Double(android.os.Debug.getNativeHeapSize()/1048576.0);
			Double free = new Double(android.os.Debug.getNativeHeapFreeSize()/1048576.0);

			// Always exactly two decimal places.
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);

			email += "<br />";
			email += "Memory Heap Native: "
					+ "Allocated "+df.format(allocated)+"MB" + " of "
					+ df.format(available)+"MB (" + df.format(free) + "MB" + " free)"
					+ " in [" + getClass().getName() + "]";
			
			email += "<br />";
			// These divisions run on longs before wrapping, so only whole megabytes remain; e.g.
			// 3670016 bytes shows as 3.00MB.
			email += "Memory Heap App: " + "Allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576))+"MB" 
					+ " of " + df.format(new Double(Runtime.getRuntime()
							.maxMemory()/1048576))+"MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) + "MB" + " free)";
			
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email));		  
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"developer@example.com"});
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ARC: Developer information");
			
			startActivity(Intent.createChooser(intent, "Send via"));
		}
		else if (v.getId() == R.id.browse_cache) {
			
			startActivity(new Intent(this, ARCCacheViewer.class));	
		}
		else if (v.getId() == R.id.clear_cache) {
			
			new AlertDialog.Builder(this)
				.setTitle("Are you sure?")
				.setMessage("Clear the cache?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						// After confirmation, the database file named by database_name is deleted
						// first, then every cache file.
						String filePath = getDatabasePath(getString(R.string.database_name)).getPath();
						File f = new File(filePath);
						if (f.exists()) {
							f.delete();
						}
						
						CacheManager manager = new CacheManager(getBaseContext(), getPackageName(), true);
						manager.clearCache();

						Toast.makeText(getBaseContext(), "Cache cleared", Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton("No", null)
				.show();
		
		}
		else if (v.getId() == R.id.reset_timestamp) {
			
			try {
				
				CacheManager manager = new CacheManager(this, getPackageName(), true);
				
				// Once the cached file is gone, the next onCreate also falls back to the bundled
				// asset.
				manager.removeFile(updateFile);
				
				
				InputStream input = getAssets().open("bundle/lastUpdate_new");
				
				BufferedInputStream bis = new BufferedInputStream(input, 8192);
                
				byte[] buffer = new byte[8192];
				
				StringBuffer str = new StringBuffer();
				int len;
				while ((len = bis.read(buffer)) != -1) {
					
					str.append(new String(buffer, 0, len));
				}
				
				bis.close();
				input.close();
				
				// parseInt requires the value to fit an int; the 1000L factor makes the product a
				// long, so 1500000000 gives 1500000000000 without overflow.
				mUpdateTime = Integer.parseInt(str.toString()) * 1000L;
				
				((TextView)findViewById(R.id.last_update_text)).setText(mDateFormat.format(new Date(mUpdateTime)) + " " + mTimeFormat.format(new Date(mUpdateTime)));
				
			}
			catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}

}
