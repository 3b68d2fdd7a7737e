package com.garmerex.lib.superclass;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;

import com.garmerex.arc.ARCApplication;
import com.garmerex.lib.view.FragmentMap;

import x.lib.CacheManager;

/**
 * Superclass for an ARC map view Fragment.
 *
 */
public abstract class ARCFragmentMap extends FragmentMap {	
    /**
     * Set only in onActivityCreated. getString, getUsersLocation and getARCApplication fail with a
     * null context before then.
     */
    Context mContext;
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);
		mContext = getActivity();
	}
	
	/**
	 * Looks up a string from the application by key.
	 */
	
	public String getString (String id) {
		return getARCApplication().getString (id);
	}
	
	public Location getUsersLocation () {
		return getARCApplication().mUsersLocation;
	}
	
	/**
	 * Gets the application.
	 */
	
	public ARCApplication getARCApplication () {
		// Valid only after onActivityCreated has set mContext.
		return (ARCApplication) mContext.getApplicationContext();
	}
	
	/**
	 * Gets a hash of the device's Android ID, or of a time-based fallback id
	 * if none is available.
	 */
	
	public String getDeviceId () {
		String deviceId = Settings.Secure.getString (getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId == null) {
			// The fallback includes the current time, so each call without an Android ID yields a
			// different hash.
			deviceId = "NOID" + System.currentTimeMillis();
		}
		deviceId = CacheManager.getHash(deviceId);
		return deviceId;
	}
	
}
