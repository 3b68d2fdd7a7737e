/*
 * Base activity for screens that show bundled HTML in an XUIWebView and turn taps on its links
 * into native actions. onCreate builds and configures the web view only when the SD card check
 * passes, then calls the subclass's initialize(), which is expected to load a page with loadUrl or
 * loadExternalUrl and push content with loadJSON. The view stays hidden until content is pushed or
 * an external page is loaded. onLinkClicked decodes each clicked link and dispatches on its first
 * path segment, its scheme and substrings to start dialer, SMS, browser, store or in-app
 * activities.
 */
package com.garmerex.lib.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.ImSafeView;
import com.garmerex.arc.MainView;
import com.garmerex.arc.MakePlanView;
import com.garmerex.arc.PrepareDetailView;
import com.garmerex.arc.ToolKitView;
import com.garmerex.arc.VideoViewActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.Library;
import com.garmerex.lib.manager.SDManager;
import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.superclass.ARCActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import x.ui.XUIWebView;
import x.util.IntegerUtils;

public abstract class ARCWebView extends ARCActivity implements XUIWebView.OnLinkClickedListener, ARCApplication.OnConnectionChangedListener {
	
	/**
	 * Null until onCreate passes the SD card check and null again after onDestroy, which is why
	 * the lifecycle methods test it before use.
	 */
	public XUIWebView mWebView;
	/**
	 * Application context, kept so intents and file paths outlive this activity instance.
	 */
	private Context mContext;
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this.getApplicationContext();
		// Check SD card availability
		SDManager sdManager = new SDManager();		
		// When the check fails no layout is set, mWebView stays null and initialize() is never
		// called.
		if (sdManager.checkSDState(this)) {
			setContentView(R.layout.common_web_view);
			mWebView = new XUIWebView(this);
			if (savedInstanceState != null) {
				// Restored before the settings below are applied, so back history comes back after
				// a configuration change.
				mWebView.restoreState(savedInstanceState);
			}
			// Kept hidden until loadJSON or loadExternalUrl makes it visible, so a blank page
			// never shows.
			mWebView.setVisibility(View.GONE);
			mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			mWebView.setDrawingCacheEnabled(false);
			mWebView.setScrollBarStyle(XUIWebView.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.setOnLinkClickedListener(this);
			mWebView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					v.setHapticFeedbackEnabled(false);
					// Returning true consumes the long press, so the web view's own long-press
					// handling never runs.
					return true;
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Forces software rendering from API 11 on, where layer types exist; older
				// versions skip the call.
				mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			
			LinearLayout content = (LinearLayout) findViewById(R.id.webview_content);
			content.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			ARCApplication app = (ARCApplication) getApplication();
			// Registers this activity to receive connection changes, forwarded to the page by
			// onConnectedChanged.
			app.setOnConnectionChangedListener(this);
			initialize();
		}
	}
	
	/**
	 * Called once from onCreate after the web view is attached; never called when the SD card
	 * check fails.
	 */
	public abstract void initialize();	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mWebView != null) mWebView.saveState(outState);
	}
	
	@Override
	public void onBackPressed() {
		// Back first walks the web view's own history and closes the activity only when that
		// history is empty.
		if (!navigateBack()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Returns true only when it went back a page, so callers can tell whether the press was used
	 * up.
	 */
	public boolean navigateBack() {
		boolean canGoBack = mWebView != null && mWebView.canGoBack();
		if(canGoBack) {
			mWebView.goBack();
		}
		return canGoBack;
	}
	
	/**
	 * Forwards the state to the page's setConnected function as a boolean; a failing call is
	 * printed and ignored.
	 */
	public void onConnectedChanged(boolean isActive) {
		if (mWebView != null) {
			try {
				if (isActive) {
					mWebView.callFunction("setConnected", true);
				} else {
					mWebView.callFunction("setConnected",false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only asks the runtime for a collection; it has no other effect on this activity.
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) mWebView.freeMemory();
		mWebView = null;
	}
	
	public void setTitle(String title) {
		getSupportActionBar().setTitle(title);
	}
	
	public void loadUrl(String url) {
		// The url is a path relative to the external cache directory, e.g. "help/index.html"
		// becomes that directory plus "/help/index.html".
		File cacheFile  =  new File(mContext.getExternalCacheDir().getAbsoluteFile() + "/" + url);
		// A missing file loads nothing and leaves the view as it was; visibility is not changed
		// here.
		if (cacheFile.exists()) {
			mWebView.loadUrl("file:///" + cacheFile.getAbsolutePath());
		}
	}
	
	public void loadExternalUrl(String url) {
		mWebView.setVisibility(View.VISIBLE);
		mWebView.loadUrl(url);
	}
	
	/**
	 * Holds the JSON string so the listener created in loadJSON can read it when the page finishes
	 * loading.
	 */
	private abstract class CustomPageLoadListener implements XUIWebView.OnPageLoadListener {

		protected String mData;
		
		public CustomPageLoadListener(String data) {
			super();
			mData = data;
		}
	}
	
	/**
	 * Sends the page one object with keys content (the parsed argument), dict (the dictionary
	 * section) and meta.font_size. If the page has loaded it is sent at once; otherwise it is
	 * deferred to the page-load callback, which also fades the view in. Malformed JSON throws, is
	 * printed, and nothing is sent.
	 */
	public void loadJSON(final String JSONString) {
		try {
			if (mWebView.hasLoaded()) {
		        mWebView.setVisibility(View.VISIBLE);
				JSONObject data = new JSONObject();
				data.put("content",new JSONObject(JSONString));	
				data.put("dict", new JSONObject(getARCApplication().mDictionary.getSection()));
				SharedPreferences preferences = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
				JSONObject meta = new JSONObject();
				// The stored scale, default 1.0, times the integer resource divided by 10; with
				// 1.0 and a resource of 12 this gives 1.2.
				meta.put("font_size", preferences.getFloat("font_size", 1.0f) * ((float)this.getResources().getInteger(R.integer.webview_multiplier) / 10));
				data.put("meta", meta);
				mWebView.callFunction("loadData", data.toString());
			} else {
				// Replaces any listener set earlier, so only the latest string is sent when the
				// page finishes loading.
				mWebView.setOnPageLoadListener(new CustomPageLoadListener(JSONString) {
					@Override
					public void onPageLoad() {
						try {
							mWebView.setVisibility(View.VISIBLE);
							JSONObject data = new JSONObject();
							data.put("content",new JSONObject(mData));	
							data.put("dict", new JSONObject(getARCApplication().mDictionary.getSection()));
							SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
							JSONObject meta = new JSONObject();
							meta.put("font_size", preferences.getFloat("font_size", 1.0f) * ((float)getResources().getInteger(R.integer.webview_multiplier) / 10));
							data.put("meta", meta);
							// A 300 ms fade from transparent to opaque that stays applied after it
							// ends.
							AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
							alpha.setDuration(300);
							alpha.setFillAfter(true);
							mWebView.startAnimation(alpha);
							mWebView.callFunction("loadData", data.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}			
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setProgress( int currentProgress, int maxProgress) {
		setProgress(currentProgress, maxProgress, "");
	}
	
	/**
	 * Splits a 100-unit row between the bar and its mask through layout weights; message is not
	 * used here.
	 */
	public void setProgress( int currentProgress, int maxProgress, String message) {
		findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		ImageView progress = (ImageView)findViewById(R.id.progress);
		ImageView progressMask = (ImageView)findViewById(R.id.progress_mask);
		// Integer percent, truncated: 3 of 8 gives 100/8 = 12.5, times 3 is 37.5, so 37 and a mask
		// of 63.
		int progressWidth = (int)(((float)100/maxProgress)*currentProgress);
		// Zero becomes 1 so the bar always has some width; 0 of 8 gives weights 1 and 99.
		if (progressWidth == 0) progressWidth = 1;
		int progressMaskWidth = 100 - progressWidth;
		progressMask.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, progressMaskWidth));
		progress.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, progressWidth));
	}
	
	public void hideProgress() {
		findViewById(R.id.progress_bar).setVisibility(View.GONE);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			// Reorders an existing main screen to the front where possible, then finishes this
			// one.
			Intent i = new Intent(this, MainView.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();		
			return true;	
		}
		return super.onMenuItemSelected(featureId, item);
	}
			
	@Override
	public boolean onLinkClicked(Uri url) {
        Debug.out(url);
		// Decoding before parsing makes escaped characters such as %20 plain, so the segment tests
		// and substring searches below see the readable text.
		Uri uri = Uri.parse(Uri.decode(url.toString()));
		List<String> urlParts = uri.getPathSegments();
		if (urlParts.size() < 1) return false;
		if (urlParts.get(0).equals("video")) {
			Intent intent = new Intent(mContext, VideoViewActivity.class);
			// The second segment is the video file name, e.g. ".../video/intro.mp4" passes
			// "intro.mp4".
			intent.putExtra("filename", urlParts.get(1));
			startActivity(intent);
			return true;
		} else if (urlParts.get(0).equals("internal")) {
            SQLiteManager sqLiteManager = new SQLiteManager(mContext);
			switch (sqLiteManager.getPageDetails(IntegerUtils.parseInt(urlParts.get(1))).pageType) {
                default:
			}			
			return true;
		} else if (urlParts.get(0).equals("call")) {
			try {
				// Spaces are removed and ACTION_DIAL only opens the dialer, e.g. "0123 456"
				// becomes "tel:0123456".
				String telephoneNumber = "tel:" +  urlParts.get(1).replaceAll(" ",""); 
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telephoneNumber));
				startActivity(intent);
				StatsManager.registerEvent(getTitle().toString(), "Call " + telephoneNumber);
			} catch (Exception e) {
				String errorString = urlParts.get(1).replaceAll(" ","");
				AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
		    	errorMessage.setTitle("Warning");
		    	errorMessage.setMessage("Your device does not support telephone calls. Please call " + errorString + " from a landline phone");
		    	errorMessage.setPositiveButton("Ok", null);
		    	errorMessage.show();	
			}
			return true;
        } else if (urlParts.get(0).equals("external")) {
			// Matches "sms" anywhere in the whole link, so this test runs before the tel, app, web
			// and internal checks below.
			if (uri.toString().contains("sms")) {
				try {
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					smsIntent.setData(uri); 		 
					// The fifth and sixth path segments are the number and the message text; the
					// data set next replaces the one above.
					smsIntent.putExtra("sms_body",urlParts.get(5)); 
					smsIntent.putExtra("address", urlParts.get(4));
					smsIntent.setData(Uri.parse("smsto:" + urlParts.get(4)));
					startActivity(smsIntent);
					StatsManager.registerEvent(getTitle().toString(), "SMS " + urlParts.get(4));
				} catch (Exception e) {
					// A link without the number and the text opens nothing
					if (urlParts.size() < 6) return true;
					AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
			    	errorMessage.setTitle("Warning");
			    	errorMessage.setMessage("Your device does not support SMS messages. Please text " + urlParts.get(5) + " to " + urlParts.get(4) + " from one that does.");
			    	errorMessage.setPositiveButton("Ok", null);
			    	errorMessage.show();	
				}
				return true;
			} else if (uri.toString().contains("tel://")) {
				try {
					String tellUrl = uri.toString().substring(uri.toString().indexOf("tel://"));
					tellUrl = tellUrl.replace("://", ":");
					tellUrl = tellUrl.replace(" ", "");
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(tellUrl));
					startActivity(intent);
					StatsManager.registerEvent(getTitle().toString(), "Call " + tellUrl);				
				} catch (Exception e) {
					String errorString = uri.toString().substring(uri.toString().indexOf("tel://") + 6);
					errorString = errorString.replace("tell://", "");
					errorString = errorString.replace(" ", "");
					AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
			    	errorMessage.setTitle("Warning");
			    	errorMessage.setMessage("Your device does not support telephone calls. Please call " + errorString + " from a landline phone");
			    	errorMessage.setPositiveButton("Ok", null);
			    	errorMessage.show();	
				}
				return true;				
			} else if (uri.getPathSegments().get(1).equals("ARCAPP")) {
				if (uri.toString().contains("ARCFA")) {
					String appPackage = "com.garmerex.arc.fa";
					// Opens the store page for the package when it is not installed, otherwise
					// launches it directly.
					if (!Library.isAppInstalled(mContext, appPackage)) {					
			        	Intent myIntent = new Intent(Intent.ACTION_VIEW);
			        	myIntent.setData(Uri.parse("market://details?id=" + appPackage));
			        	startActivity(myIntent);		        	
					} else {
			        	Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);
			        	startActivity(launchIntent);
					}
				} 
				return true;
			} else if (uri.toString().contains("http://") || uri.toString().contains("https://")) {
				try {
					String webUrl = "";
					if (uri.toString().indexOf("http://") > -1) {
						webUrl = uri.toString().substring(uri.toString().indexOf("http://"));
					} else if (uri.toString().indexOf("https://") > -1) {
						webUrl = uri.toString().substring(uri.toString().indexOf("https://"));
					} else return false; 
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(webUrl));
					startActivity(myIntent);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;				
			} else if (uri.toString().contains("internal://")) {
				uri = Uri.parse(uri.toString().substring(uri.toString().lastIndexOf("internal://")));
				// The toolkit case does not return; it falls through to the checks below and ends
				// with true either way.
				if (uri.getPathSegments().get(0).equals("toolkit")) {
	    			Intent toolkitIntent = new Intent(mContext, ToolKitView.class);
		        	startActivity(toolkitIntent);
				}
				if (uri.getPathSegments().get(0).equals("makePlan") && uri.getPathSegments().get(1).equals("show")) {
	    			Intent toolkitIntent = new Intent(this, MakePlanView.class);
		        	startActivity(toolkitIntent);
		        	return true;
				}
				else if (uri.getPathSegments().get(0).equals("twitter") && uri.getPathSegments().get(1).equals("tweet")) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					// Both query values are encoded before being put into the public tweet intent
					// URL.
					myIntent.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(uri.getQueryParameter("text")) + "&in_reply_to=" + Uri.encode(uri.getQueryParameter("reply_to"))));
					startActivity(myIntent);
					return true;
				}
			}
			return true;
		} else if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
        	Intent myIntent = new Intent(Intent.ACTION_VIEW);
        	myIntent.setData(uri);
        	startActivity(myIntent);
			return true;
		} else if (urlParts.get(0).equals("market")){
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			// Always opens the store page for this app's own package, whatever else the link
			// holds.
			myIntent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
			startActivity(myIntent);
			return true;
		} else if (uri.getScheme().equals("internal")) {
			if (uri.getPathSegments().get(0).equals("toolkit")&& uri.getPathSegments().get(1).equals("show")) {
				Intent intent = new Intent(this,ToolKitView.class);
				startActivity(intent);
				return true;
			} else if (uri.getPathSegments().get(0).equals("imSafe") && uri.getPathSegments().get(1).equals("show")) {
				Intent intent = new Intent(this,ImSafeView.class);
				startActivity(intent);
				return true;
			} else if (uri.getPathSegments().get(0).equals("prepare") && uri.getPathSegments().size() > 1) {
				Intent intent = new Intent(this, PrepareDetailView.class);
				// The second segment must be a decimal integer; anything else throws out of this
				// method.
				intent.putExtra("id", Integer.parseInt(uri.getPathSegments().get(1)));
				startActivity(intent);
				return true;
			} else if (uri.getPathSegments().get(0).equals("makePlan") && uri.getPathSegments().get(1).equals("show")) {
				Intent intent = new Intent(this, MakePlanView.class);
				startActivity(intent);
				return true;
			}
		} else {
			try {
		        String ur = Uri.decode(uri.toString());
                Debug.out(uri);
		        String newUrl = "";
		        int x = ur.indexOf("http://");
		        if(x < 0)
		        {
		        	newUrl = ur.substring(ur.indexOf("https://"));
		        }
		        else
		        {
		        	newUrl = ur.substring(ur.indexOf("http://"));
		        }
		        Intent myIntent = new Intent(Intent.ACTION_VIEW);
		        myIntent.setData(Uri.parse(newUrl));
		        startActivity(myIntent);		        			
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;					
		}
		return false;
	}	
}
