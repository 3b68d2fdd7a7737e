package com.garmerex.lib.superclass;

import android.location.Location;
import android.provider.Settings;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garmerex.arc.ARCApplication;

import x.lib.CacheManager;

/**
 * A superclass activity for any one who wishes to use the app-wide ARC
 * application helpers.
 *
 */
public class ARCFragmentActivity extends SherlockFragmentActivity {
	
	
	/*
	 * Public access
	 */
	
	/**
	 * Looks up a string from the application by key.
	 */
	
	public String getString(String id) {
		// Each helper casts the application, so the application class must be ARCApplication or
		// these throw ClassCastException.
		return ((ARCApplication)getApplication()).getString(id);
	}
	
	public Location getUsersLocation () {
		return ((ARCApplication)getApplication()).mUsersLocation;
	}
	
	public ARCApplication getARCApplication () {
		return (ARCApplication) getApplication();
	}
	
	/**
	 * Gets a hash of the device's Android ID, or of a time-based fallback id
	 * if none is available.
	 */
	
	public String getDeviceId_2 () {
		String deviceId = Settings.Secure.getString (getContentResolver(), Settings.Secure.ANDROID_ID);
		// The fallback includes the current time, so without an Android ID each call returns a
		// different hash.
		if (deviceId == null) {
			deviceId = "NOID" + System.currentTimeMillis();
		}
		deviceId = CacheManager.getHash(deviceId);
		return deviceId;
	}
	
}
