/*
 * Shows local HTML pages from the external cache directory in an XUIWebView, pushes JSON content
 * into them through a JavaScript function, and turns taps on links into Android intents.
 * onCreateView builds and configures the web view, and onActivityCreated then calls the subclass's
 * initialize, so subclass setup runs once the view exists. loadJSON sends its data at once if the
 * page has finished loading, and otherwise holds the string in a page-load listener until it has.
 * onDestroy releases the web view and the context, so the load and call methods need mWebView and
 * mContext, which are null before onCreateView and after onDestroy.
 */
package com.garmerex.lib.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;

import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.VideoViewActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.superclass.ARCFragment;

import java.io.File;
import java.util.List;

import x.json.JSONObject;
import x.ui.XUIWebView;

/**
 * Subclasses provide initialize, which decides what the page loads.
 */
public abstract class ARCWebPage extends ARCFragment implements XUIWebView.OnLinkClickedListener, ARCApplication.OnConnectionChangedListener {

	private Context mContext; 
	private XUIWebView mWebView;

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContext = getActivity();
		mWebView = new XUIWebView(mContext);
		
		// State is restored only when the fragment is being recreated with a saved bundle.
		if (savedInstanceState != null)
		{
			mWebView.restoreState(savedInstanceState);
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes each load ignore the HTTP cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setDrawingCacheEnabled(false);
		mWebView.setScrollBarStyle(XUIWebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setOnLinkClickedListener(this);
        // Returning true consumes the long press, so the web view's default long-press handling
        // never runs.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                view.setHapticFeedbackEnabled(false);
                return true;
            }
        });

        // setLayerType exists only from API 11, so older devices skip the software layer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		
		return mWebView;
	}

    public abstract void initialize();

    @Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		initialize();
	}

	@Override
	public void onConnectedChanged(boolean isActive)
	{

	}

	@Override
	public void onStop()
	{
		super.onStop();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		((ARCApplication) getActivity().getApplication()).setOnConnectionChangedListener(null);
		mContext = null;
		if (mWebView != null)
		{
			mWebView.destroy();
			mWebView = null;
		}
	}


	public void loadUrl(String url)
	{
		// The url is resolved against the external cache directory; for example "pages/a.html"
		// becomes "<cache dir>/pages/a.html".
		File f = new File(mContext.getExternalCacheDir().getAbsoluteFile() + "/" + url);

		// A missing file loads nothing and reports nothing.
		if (f.exists())
		{
			Debug.out(f);
			mWebView.loadUrl("file:///" + f.getAbsolutePath());
		}
	}

	public void loadExternalUrl(String url)
	{
		mWebView.loadUrl(url);
	}


	public void loadJSON(final String JSONString)
	{
		try
		{
			// If the page has already loaded, the data is sent now; otherwise it is sent from the
			// page-load callback.
			if (mWebView.hasLoaded())
			{
				mWebView.setVisibility(View.VISIBLE);
				JSONObject data = new JSONObject();
	
				// The payload always has the shape {content, dict, meta:{font_size}}; invalid JSON
				// throws here and is only printed by the outer catch.
				data.put("content", new JSONObject(JSONString));
				data.put("dict", new JSONObject(getARCApplication().mDictionary.getSection()));
				
				SharedPreferences sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
				JSONObject meta = new JSONObject();
				
				// The resource integer is divided by 10.f, giving float division; with a stored
				// 1.2 and a multiplier of 15 the size is 1.2 × 1.5 = 1.8, and with nothing stored
				// it is 1.0 × 1.5 = 1.5.
				float fontSize = sp.getFloat("font_size", 1.f) * (getResources().getInteger(R.integer.webview_multiplier) / 10.f);
				meta.put("font_size", fontSize);
				
				data.put("meta", meta);
	
				mWebView.callFunction("loadData", new String[] { data.toString() });
			}
			else
			{
				// The JSON string is kept in the listener so it can be sent once the page reports
				// that it has loaded.
				mWebView.setOnPageLoadListener(new CustomPageLoadListener(JSONString)
				{
	
					@Override
					public void onPageLoad()
					{
						try
						{
							mWebView.setVisibility(View.VISIBLE);
							JSONObject data = new JSONObject();
							
							data.put("content", new JSONObject(mData));
							data.put("dict", new JSONObject(getARCApplication().mDictionary.getSection()));
							
							SharedPreferences sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
							JSONObject meta = new JSONObject();
							
							float fontSize = sp.getFloat("font_size", 1.f) * (getResources().getInteger(R.integer.webview_multiplier) / 10.f);
							meta.put("font_size", fontSize);
							
							data.put("meta", meta);
							
							// Fades the view from transparent to opaque over 300 ms; fillAfter
							// keeps it opaque afterwards.
							AlphaAnimation fade = new AlphaAnimation(0, 1);
							fade.setDuration(300);
							fade.setFillAfter(true);
							mWebView.startAnimation(fade);
				
							mWebView.callFunction("loadData", new String[] { data.toString() });
						}
						catch (Exception e)
						{
							e.printStackTrace();
						} 
					}
				});
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	

	public void callFunction(String functionName, String... strings)
	{
		mWebView.callFunction(functionName, strings);
	}

	@Override
	public boolean onLinkClicked(Uri url)
	{
		// Links are routed by their first path segment, and the method returns whether this
		// fragment handled the link.
		List<String> url_parts = url.getPathSegments();
		boolean isRedirected = false;
	
		// A URL with no path segments is not handled here.
		if (url_parts.size() < 1)
		{
			return false;
		}
		
		if (url_parts.get(0).equals("video"))
		{
			Intent intent = new Intent(mContext, VideoViewActivity.class);
			// Video links need a second segment, which is passed on as the file name.
			intent.putExtra("filename", url_parts.get(1));

			startActivity(intent);
			isRedirected = true;
		}
		else if (url_parts.get(0).equals("internal"))
		{
			// Internal links count as handled but start nothing.
			isRedirected = true;
		}
		else if (url_parts.get(0).equals("call"))
		{
			try
			{
				// Spaces are removed before dialling, so the segment "0800 123" becomes
				// "tel:0800123"; the catch shows the number in a dialog when no activity can dial.
				String newUrl = "tel:" + url_parts.get(1).replaceAll(" ", "");
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(newUrl));
		    	
		    	startActivity(intent);
			}
			catch (Exception e)
			{
				String newUrl = url_parts.get(1).replaceAll(" ", "");
		    	
				new AlertDialog.Builder(getActivity())
					.setTitle("Warning")
					.setMessage("Your device does not support telephone calls. Please call " + newUrl + " from a landline phone")
					.setPositiveButton("Ok", null)
				    .show();
			}
	    	
	    	isRedirected = true;
		}
		else if (url_parts.get(0).equals("external"))
		{
		    // The test is on the whole URL string; segment 4 is taken as the number and segment 5
		    // as the message text.
		    if (url.toString().contains("sms"))
		    {
		    	try
		    	{
			    	Intent i = new Intent(Intent.ACTION_VIEW);
			    	i.setData(url);
			    	i.putExtra("sms_body", url_parts.get(5));
			    	i.putExtra("address", url_parts.get(4));
			    	// This replaces the data set above, so the intent finally targets "smsto:"
			    	// plus the number.
			    	i.setData(Uri.parse("smsto:" + url_parts.get(4)));
		    		
			    	
			    	startActivity(i);	
		    	}
		    	catch (Exception e)
		    	{
					// A link without the number and the text opens nothing
					if (url_parts.size() < 6)
					{
						return true;
					}
					new AlertDialog.Builder(getActivity())
						.setTitle("Warning")
						.setMessage("Your device does not support SMS messages. Please text " + url_parts.get(5) + " to " + url_parts.get(4) + " from one that does.")
						.setPositiveButton("Ok", null)
				    	.show();
		    	}
		    }
		    else if (url.toString().contains("tel://"))
		    {
		    	try
		    	{
		    		String newUrl = url.toString().substring(url.toString().indexOf("tel://"));
		    		
		    		newUrl = newUrl.replace("://", ":").replace(" ", "");
		    		
		    		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(newUrl));
		    		
		    		startActivity(intent);
		    	}
		    	catch (Exception e)
		    	{
		    		String newUrl = url.toString();
		    		
		    		newUrl = newUrl.substring(newUrl.indexOf("tel://") + 6);
		    		newUrl = newUrl.replace("tell://", "").replace(" ", "");
		    		
		    		new AlertDialog.Builder(getActivity())
						.setTitle("Warning")
						.setMessage("Your device does not support telephone calls. Please call " + newUrl + " from a landline phone")
						.setPositiveButton("Ok", null)
					    .show();
		    	}
		    }
		    else
		    {
		    	// The URL is decoded first so that an encoded web address in the path can be
		    	// found, and everything from its first "http" onward is opened.
		    	String uri = Uri.decode(url.toString());
		    	String newUrl = uri.substring(uri.indexOf("http"));
		    	
				Intent i = new Intent(Intent.ACTION_VIEW);
		    	i.setData(Uri.parse(newUrl));
		    		
			    	
			    startActivity(i);	
		    }
			

			isRedirected = true;
		}
		else if (url.getScheme().equals("http"))
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
	    	i.setData(url);
		    startActivity(i);	
    	
			isRedirected = true;
		}
		else if (url_parts.get(0).equals("market"))
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
	    	// Opens the store page for this app's own package.
	    	i.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
	    	startActivity(i);
	    	
	    	isRedirected = true;
		}
		
		return isRedirected;
	}

	// Keeps the JSON to hand over once the page has finished loading
	private abstract class CustomPageLoadListener implements XUIWebView.OnPageLoadListener
	{
		/**
		 * The raw JSON string given to loadJSON, parsed only when the page has loaded.
		 */
		protected String mData;
		
		public CustomPageLoadListener(String data)
		{
			mData = data;
		}
		
		
	}
	
}
