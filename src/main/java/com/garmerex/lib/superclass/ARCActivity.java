package com.garmerex.lib.superclass;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.wfa.R;

import java.util.ArrayList;

import x.lib.CacheManager;
import x.ui.XUITextView;
import x.util.ViewUtils;

/**
 * A superclass activity for any one who wishes to use the app-wide ARC
 * preferences, such as the font scale.
 *
 */
public class ARCActivity extends SherlockFragmentActivity {
	
	/**
	 * Preferences file named after the package. The other ARC superclasses read the same
	 * "font_size" key from it.
	 */
	private SharedPreferences	mPrefs;
	/**
	 * 1 means unscaled text. It applies until onCreate reads the preference, and whenever the
	 * preference is absent.
	 */
	private float				mFontSize = 1;
	/*
	 * Activity lifecycle
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// Window features must be requested before any content view is set, so this runs before a
		// subclass can call setContentView.
		this.requestWindowFeature (Window.FEATURE_INDETERMINATE_PROGRESS);
		mPrefs = getSharedPreferences (getPackageName(), MODE_PRIVATE);		
		mFontSize = mPrefs.getFloat("font_size", 1);
	}
	//Hides the indeterminate progress indicators by default
	@Override
	protected void onPostCreate (Bundle savedInstanceState) {
		super.onPostCreate (savedInstanceState);
		
		// Both the Sherlock and the native indicator are hidden, so neither shows until a subclass
		// turns one on.
		setSupportProgressBarIndeterminateVisibility (false);
		setProgressBarIndeterminateVisibility (false);
		
	}
	
	/**
	 * Refreshes the text view sizes.
	 */
	public void refreshTextViewSizes (ViewGroup parent)
	{
		if (parent != null)
		{
			// Re-read on every refresh so a changed preference applies without recreating the
			// activity. A null parent leaves all views untouched.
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
		// The first call stores the view's pixel size as its base. Later calls scale from that
		// base, not from the already scaled size. For example, base 20px at scale 1.5 gives 30px,
		// and calling again still gives 30px, not 45px.
		if (view.getTag(R.id.TAG_FONT_SIZE) == null)
		{
			textSize = view.getTextSize();
			view.setTag(R.id.TAG_FONT_SIZE, textSize);
		}
		else
		{
			textSize = (Float) view.getTag(R.id.TAG_FONT_SIZE);
		}
		// getTextSize returns pixels, so the unit here must be PX.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * mFontSize);
	}
	
	public float getFontScale()
	{
		return mFontSize;
	}
	
	/*
	 * Public access
	 */
	
	/**
	 * Looks up a string from the application by key.
	 */
	
	public String getString (String id) {
		return ((ARCApplication)getApplication()).getString (id);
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
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked; close this activity
	        finish();
	        return true;
	    default:
	        return super.onMenuItemSelected(featureId, item);
	    }
	}
	
}
