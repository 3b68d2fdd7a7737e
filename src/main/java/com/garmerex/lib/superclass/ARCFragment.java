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

public class ARCFragment extends BetterFragment {
	private Context					context;

	private ARCApplication mApplication;

	public Context getContext(){
		return context;
	}
		
	private SharedPreferences	mPrefs;
	private float				mFontSize = 1;
	/*
	 * Lifecycle
	 */

	@Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		// Set in onCreate, so getContext returns null before then.
		context = getActivity();
		// Cached so getARCApplication can fall back to it when the activity gives no application.
		mApplication = (ARCApplication) context.getApplicationContext();
		
		mPrefs = getActivity().getSharedPreferences (getActivity()
				.getPackageName(), Context.MODE_PRIVATE);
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
		// Any failure of the lookup is logged and returned as "", so callers never see an
		// exception from here.
		try {
			return mApplication.getString (id);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public Location getUsersLocation () {
		return mApplication.mUsersLocation;
	}

	/*
	 * Refresh views
	 */

	public void refresh () {
		// Nothing to do
	}
	
	/**
	 * Refreshes the text view sizes.
	 */
	public void refreshTextViewSizes (ViewGroup parent)
	{
		// Re-read on every refresh so a changed preference takes effect without recreating the
		// fragment.
		mFontSize = mPrefs.getFloat("font_size", 1);
		
		
		ArrayList<View> textViews = ViewUtils.getAllChildrenByInstance(parent, TextView.class, XUITextView.class);
		for (View v : textViews)
		{
			setTextViewSize ((TextView) v);
		}
	}
	
	/**
	 * Sets a text view's size.
	 */

	public void setTextViewSize(TextView view)
	{
		float textSize;
		// The first call stores the view's original pixel size. Later calls scale from that base,
		// so 20px at scale 1.5 stays 30px instead of growing on each refresh.
		if (view.getTag(R.id.TAG_FONT_SIZE) == null)
		{
			textSize = view.getTextSize();
			view.setTag(R.id.TAG_FONT_SIZE, textSize);
		}
		else
		{
			textSize = (Float) view.getTag(R.id.TAG_FONT_SIZE);
		}
		// The stored base is in pixels, so the unit must be PX.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * mFontSize);
	}

	public float getFontScale()
	{
		return mFontSize;
	}
		
		@Override
		public void onReady() {
			
			
		}
		
		/**
		 * Gets the application, falling back to the one cached in onCreate.
		 */
		
		public ARCApplication getARCApplication () {
			// Uses the instance cached in onCreate when the activity returns no application.
			return getActivity().getApplication() == null ? mApplication
					: (ARCApplication) getActivity().getApplication();
		}
		
		/**
		 * Gets a hash of the device's Android ID, or of a time-based fallback
		 * id if none is available.
		 */
		
		public String getDeviceId () {
			String deviceId = Settings.Secure.getString (getActivity()
					.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The fallback includes the current time, so each call without an Android ID yields a
			// different hash.
			if (deviceId == null) {
				deviceId = "NOID" + System.currentTimeMillis();
			}
			deviceId = CacheManager.getHash (deviceId);
			return deviceId;
		}
}
