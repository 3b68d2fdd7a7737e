/*
 * Shows a Twitter feed, passed in as a "json" extra, inside a bundled HTML page, and on each open
 * until accepted it shows a disclaimer whose OK records acceptance and whose Cancel closes the
 * screen. showTwitter wraps the feed as content.tweets, adds the dictionary section and a font
 * size under meta, and pushes the result to the page's loadData function once the page has loaded.
 */
package com.garmerex.arc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.view.ARCWebView;

import x.json.JSONObject;
import x.ui.XUIWebView;

public class AlertTwitterView extends ARCWebView {

	@Override
	public void initialize() {
		loadUrl("twitterview.html");
		setTitle(getString("TwitterFeedTitle"));
		showTwitter();
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// Only the key's presence is checked: after OK the dialog never shows again, while Cancel
		// stores nothing, so it shows again on the next open.
		if (!prefs.contains("showTwitter")) {
			new AlertDialog.Builder(this).setTitle(getString("TwitterDisclaimerTitle")).setMessage(getString("TwitterDisclaimerMessage")).setPositiveButton(getString("OkayButtonText"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean("showTwitter", true).commit();
				}
			}).setNegativeButton(getString("Cancel"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
		}
	}

	public void showTwitter() {
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("json")) {
			try {
				String data = getIntent().getExtras().getString("json");
				final JSONObject d = new JSONObject();
				JSONObject results = new JSONObject(data);
				JSONObject tweets = new JSONObject();
				tweets.put("tweets", results);
				d.put("content", tweets);
				d.put("dict", new JSONObject(getARCApplication().mDictionary.getSection()));
				SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				JSONObject meta = new JSONObject();
				// The stored scale times the resource divided by 10; with a stored 1.0 and a
				// resource of 12 the page gets 1.2.
				meta.put("font_size", prefs.getFloat("font_size", 1.0f) * (getResources().getInteger(R.integer.webview_multiplier) / 10f));
				d.put("meta", meta);
				// The page is made visible only after the data has been pushed into it.
				mWebView.setOnPageLoadListener(new XUIWebView.OnPageLoadListener() {
					
					@Override
					public void onPageLoad() {
						mWebView.callFunction("loadData", new String[] {d.toString()});
						mWebView.setVisibility(View.VISIBLE);
					}
				});
			} catch (Exception e) {
				// Any parse or lookup failure leaves the page without data.
				e.printStackTrace();
			}
		} else {
			// With no feed to show, the screen closes.
			finish();
		}
	}
	
}
