package com.garmerex.lib.superclass;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.wfa.R;

import java.util.ArrayList;

import x.lib.CacheManager;
import x.ui.XUITextView;
import x.util.ViewUtils;

public class ARCListFragment extends BetterListFragment {
	
	
	private Context					context;
	private SharedPreferences mPrefs;
	private float				mFontSize = 1;

	public Context getContext(){
		return context;
	}
	
	@Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		// Set in onCreate. getContext, getARCApplication and getString depend on it and fail
		// before then.
		context = getActivity();
		
		mPrefs = context.getSharedPreferences (context.getPackageName(), Context.MODE_PRIVATE);
		// 1 means unscaled when no preference has been stored.
		mFontSize = mPrefs.getFloat ("font_size", 1);
	}
	
	/*
	 * Public access
	 */
	
	/**
	 * Looks up a string from the application by key, or "" if the lookup
	 * fails.
	 * 
	 * @return the string for the given key.
	 */
	public String getString (String id) {
		// Any failure, including a context that is not yet set, is logged and returned as ""
		// instead of thrown.
		try {
			return getARCApplication().getString (id);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public Location getUsersLocation () {
		return getARCApplication().mUsersLocation;
	}
	

	/*
	 * Refresh views
	 */
	
	public void refresh () {
		// Nothing to do
	}
	

	/**
	 * Gets the application.
	 */
	
	public ARCApplication getARCApplication () {
		return (ARCApplication) context.getApplicationContext();
	}
	
	/**
	 * Gets a hash of the device's Android ID, or of a time-based fallback id
	 * if none is available.
	 */
	
	public String getDeviceId () {
		String deviceId = Settings.Secure.getString (getActivity()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId == null) {
			// The fallback includes the current time, so each call without an Android ID yields a
			// different hash.
			deviceId = "NOID" + System.currentTimeMillis();
		}
		deviceId = CacheManager.getHash (deviceId);
		return deviceId;
	}
	
	
	/**
	 * Refreshes the text view sizes.
	 */
	public void refreshTextViewSizes (ViewGroup parent)
	{
		if (parent != null)
		{
			// Re-read on each refresh so a changed preference applies at once. A null parent
			// changes nothing.
			mFontSize = mPrefs.getFloat("font_size", 1);
			ArrayList<View> textViews = ViewUtils.getAllChildrenByInstance(parent, TextView.class, XUITextView.class);
			for (View v : textViews)
			{
				setTextViewSize ((TextView) v);
			}
		}
	}
	
	/**
	 * Sets a text view's size.
	 */

	public void setTextViewSize(TextView view)
	{
		float textSize;
		// The first call stores the original pixel size as the base, so repeated calls never
		// compound. For example, 20px at 1.5 stays 30px.
		if (view.getTag(R.id.TAG_FONT_SIZE) == null)
		{
			textSize = view.getTextSize();
			view.setTag(R.id.TAG_FONT_SIZE, textSize);
		}
		else
		{
			textSize = (Float) view.getTag(R.id.TAG_FONT_SIZE);
		}
		// The base comes from getTextSize, which is in pixels, so the unit must be PX.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * mFontSize);
	}
	
	@Override
	public void onReady() {
		
	}
}
