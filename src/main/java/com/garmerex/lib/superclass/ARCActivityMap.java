/*
 * Provides a map activity base that scales text by a saved font factor and forwards string,
 * location and application lookups to the app object. onCreate reads the "font_size" float
 * (default 1) from package-named preferences. refreshTextViewSizes rereads it and applies it to
 * each TextView or XUITextView under a parent through setTextViewSize.
 */
package com.garmerex.lib.superclass;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.wfa.R;

import java.util.ArrayList;

import x.lib.CacheManager;
import x.ui.XUITextView;
import x.util.ViewUtils;

/**
 * Superclass MapActivity for an ARC map view activity.
 */
public class ARCActivityMap extends SherlockMapActivity
{

    private SharedPreferences mPrefs;
    /**
     * Multiplier applied to each view's base pixel size; 1 leaves text unchanged.
     */
    private float             mFontSize = 1;


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        mFontSize = mPrefs.getFloat("font_size", 1);
    }


    @Override
    protected boolean isRouteDisplayed()
    {

        // Returns false to report that no route is shown.
        return false;
    }


    /**
     * Looks up a string from the application by key.
     * 
     * @return the string for the given key.
     */
    public String getString(String id)
    {
        return getARCApplication().getString(id);
    }


    public Location getUsersLocation()
    {
        return getARCApplication().mUsersLocation;
    }


    public ARCApplication getARCApplication()
    {
        return (ARCApplication) getApplication();
    }




    public String getDeviceId_2()
    {
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (deviceId == null)
        {
            // With no Android ID the fallback includes the current time, so the hash can differ on
            // every call.
            deviceId = "NOID" + System.currentTimeMillis();
        }
        deviceId = CacheManager.getHash(deviceId);
        return deviceId;
    }


    /*
     * Text size helper methods
     */

    /**
     * Refreshes the text view sizes.
     */
    public void refreshTextViewSizes(ViewGroup parent)
    {
        if (parent != null)
        {
            // Reread here so a changed preference takes effect without recreating the activity.
            mFontSize = mPrefs.getFloat("font_size", 1);
            ArrayList<View> textViews = ViewUtils.getAllChildrenByInstance(parent, TextView.class, XUITextView.class);
            for (View v : textViews)
            {
                setTextViewSize((TextView) v);
            }
        }
    }


    /**
     * Sets a text view's size.
     */

    public void setTextViewSize(TextView view)
    {
        float textSize;
        // The first call caches the view's unscaled size so later refreshes never compound: 20px
        // at scale 1.5 stores 20 and sets 30; a later call at scale 1.0 reads 20 and sets 20.
        if (view.getTag(R.id.TAG_FONT_SIZE) == null)
        {
            textSize = view.getTextSize();
            view.setTag(R.id.TAG_FONT_SIZE, textSize);
        }
        else
        {
            textSize = (Float) view.getTag(R.id.TAG_FONT_SIZE);
        }
        // Pixel units match what getTextSize returned, so no density conversion happens.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * mFontSize);
    }


    public float getFontScale()
    {
        return mFontSize;
    }
}
