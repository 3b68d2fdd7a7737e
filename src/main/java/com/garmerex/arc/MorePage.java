/*
 * Builds the "More" screen: a horizontal slider of related apps fetched over HTTP, a list of
 * information pages read from the local database followed by share and rate rows, a tappable
 * footer watermark, and banners chosen by the stored state code. initialize drives everything and
 * must run first, because it sets the context and inflater that the slider and feed methods use
 * later. List taps come back through onListItemClicked, where the ids -1 and -2 mean share and
 * rate and every other id opens that page in WebContentView. The HTTP callbacks fill in the
 * sliders afterwards, replacing the spinners placed while the requests run.
 */
package com.garmerex.arc;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Library;
import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.view.ARCListPage;
import com.garmerex.obj.ListItem;

import java.util.Locale;

import x.json.JSONArray;
import x.json.JSONObject;
import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import x.lib.CacheManager;
import x.type.ItemList;
import x.ui.XUIHorizontalScrollView;
import x.ui.XUIImageView;
import x.ui.XUIMenuButton;
import x.ui.XUIMenuButtonGroup;

public class MorePage extends ARCListPage
{
	/**
	 * Set in initialize from the host activity; the HTTP callbacks and icon listeners read it
	 * later, so they depend on initialize having run first.
	 */
	public Context		mContext			= null;
	public LayoutInflater mLayoutInflater		= null;
	/**
	 * Must be assigned before setNewsContent is called, since that method looks up its slider
	 * inside this group.
	 */
	public XUIMenuButtonGroup mNewsContent 	= null;
	/**
	 * Assigned by getAppIcons; setAppsContent and the apps callback both look up the slider inside
	 * this group.
	 */
	public XUIMenuButtonGroup mAppsContent 	= null;
	
	@Override
	public void initialize()
	{
		// Clearing the list and the slider container first means a repeated initialize rebuilds
		// the page instead of stacking a second copy of every list and slider.
		clearContent();
		((ViewGroup)findViewById(R.id.slider_container)).removeAllViews();
		
		StatsManager.registerPage("More",getActivity());

		mContext = getActivity();
		
		//Initialise the database
		SQLiteManager databaseManager = new SQLiteManager(mContext);
		
		// The inflater has to be set before getAppIcons, which inflates the slider template with
		// it.
		mLayoutInflater = getActivity().getLayoutInflater();
		
		getAppIcons();
		
		// A StateListDrawable whose only entry has an empty state set matches every state, so each
		// icon looks the same whether pressed or not.
		StateListDrawable shareIcon = new StateListDrawable();
		shareIcon.addState(new int[]{}, getResources().getDrawable(R.drawable.icon_share));
		StateListDrawable rateIcon = new StateListDrawable();
		rateIcon.addState(new int[]{}, getResources().getDrawable(R.drawable.icon_rate));
		
		// Database pages come first, then share with id -1 and rate with id -2, then a divider;
		// the negative ids are what onListItemClicked tests to tell these two rows apart from page
		// ids.
		ListItem[] infoPages = databaseManager.getPageList("Info");
		ItemList<ListItem> moreContent = new ItemList<ListItem>(infoPages);
		
		moreContent.add(new ListItem[]{new ListItem(shareIcon, getString("ShareApp"), "", -1, ""),
				new ListItem(rateIcon, getString("RateApp"), "", -2, "")});
		moreContent.add(new ListItem("", R.id.list_divider));
		
		addList(getString("MoreInformationTitle").toUpperCase(Locale.US), moreContent.toArray(new ListItem[moreContent.size()]));
		
		addWatermark();
		
		//Set the banner
		String country = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString("state", "AD");
		// getString only supplies the default when the key is absent, so a stored empty string
		// needs this separate check.
		if (TextUtils.isEmpty(country))
		{
			//Fall back to AD
			country = "AD";
		}
		// The database stays open until after this last query, so one connection serves both the
		// page list and the spotlights.
		setBanners(databaseManager.getPageSpotlights("Info", country));
		
		//Close the database
		databaseManager.close();
	}
	
	@Override
	public void onListItemClicked(int id)
	{
		// Id -1 builds a plain-text send intent holding the share message and share link joined by
		// a space, and shows it through a chooser titled "Share Using".
		if (id == -1)
		{
			//Share this app
			SQLiteManager databaseManager = new SQLiteManager(mContext);
			Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");

	        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, MorePage.this.getString("ShareAppMessage") + " " + MorePage.this.getString("ShareAppLink"));
	        
	        Intent i = Intent.createChooser(shareIntent, "Share Using");
	        startActivity(i);
	        databaseManager.close();
		}
		else if (id == -2)
		{
			//Rate this app
			displayRateThisApp();
		}
		else
		{
			// Every other id is passed on unchanged as the "id" extra that WebContentView reads.
			Intent intent = new Intent(getActivity(), WebContentView.class);
			intent.putExtra("id", id);
			startActivity(intent);
		}
	}
	
	/**
	 * Taps reported by title are ignored; this page routes list taps by id only.
	 */
	@Override
	public void onListItemClicked(String title)
	{
		
	}
	
	private void displayRateThisApp()
	{	
		mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		 
		AlertDialog.Builder btnDialog = new AlertDialog.Builder(getActivity());  
		btnDialog.setTitle(getString("RateAppPrompt"));
		btnDialog.setMessage(getString("RateAppMessage"));
		
		// The positive button opens the store listing for this app's own package through a market
		// details URI; the dialog is dismissed in either case.
		btnDialog.setPositiveButton(getString("RateAppOption"), new DialogInterface.OnClickListener() {

			 public void onClick(DialogInterface dialog, int which)
			 {
				 Application context = getActivity().getApplication();
				 if (context != null)
				 {
					 Intent i = new Intent(Intent.ACTION_VIEW);
					 i.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
					 startActivity(i);
				 }
				 dialog.dismiss();
			 }
		 });
       
       // The neutral button just closes the dialog without opening the store.
       btnDialog.setNeutralButton(getString("RateAppOptionNever"), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which)
           {
        	   dialog.dismiss();
           }
       });
       
       btnDialog.show();

	}
	
	/**
	 * Replaces whatever the news slider holds with the given views, in argument order;
	 * mNewsContent must already be non-null.
	 */
	public void setNewsContent(View... contents)
	{
		XUIHorizontalScrollView slider	= (XUIHorizontalScrollView)mNewsContent.findViewById(R.id.slider_content);
		slider.setHorizontalScrollBarEnabled(false);
		
		slider.removeAllChildren();
		
		for (View v : contents)
		{
			slider.addChildView(v);
		}
	}
	
	/**
	 * Adds a recent-news slider to the slider container, shows a spinner in it and requests a JSON
	 * news feed; on success the spinner goes and each item becomes a row with title, description,
	 * remote image and a tap that opens its link in whatever app handles ACTION_VIEW.
	 */
	public void getNewsFeed()
	{
		XUIMenuButton button = null;
		
		XUIMenuButtonGroup recentNews = (XUIMenuButtonGroup)mLayoutInflater.inflate(R.layout.common_template_slider, null);
		button = recentNews.getButtonAt(0);
		
		XUIHorizontalScrollView slider	= (XUIHorizontalScrollView)button.findViewById(R.id.slider_content);
		final LinearLayout scroller		= (LinearLayout)button.findViewById(R.id.slider_content_container);
		slider.setScrollMode(1);
		
		slider.setHorizontalFadingEdgeEnabled(false);
		
		recentNews.setTitle(getString("MoreRecentNewsTitle").toUpperCase(Locale.US));
		
		((ViewGroup)findViewById(R.id.slider_container)).addView(recentNews);
		
		ProgressBar spinner = new ProgressBar(mContext);
		
		// Layout params take raw pixels, so the spinner is 40 by 40 pixels whatever the screen
		// density.
		spinner.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
		scroller.addView(spinner);
		
		String url = "http://stats.appmaker.example/news.php";
		
		AsyncHttpClient client = new AsyncHttpClient(10000);
		client.get(url, new AsyncHttpResponse()
		{
			@Override
			public void onSuccess(Object content)
			{
				try
				{
					// Expected shape is channel.item as an array of objects with title,
					// description, link and enclosure["@attributes"].url. Title and description
					// use optString and show empty when missing, but a missing enclosure, image
					// url or link throws and ends the loop; rows added before that item stay, with
					// the spinner already removed.
					JSONObject rootContent			= new JSONObject(content.toString());
					JSONObject channel				= rootContent.getJSONObject("channel");
					JSONArray items					= channel.getJSONArray("item");
					final int length				= items.length();
					
					// Clearing before the loop is what removes the spinner, so an empty item array
					// leaves the slider blank.
					scroller.removeAllViews();

					for (int i = 0; i < length; i++)
					{
						JSONObject item = items.getJSONObject(i);
						
						View button		= mLayoutInflater.inflate(R.layout.common_news_item, scroller, false);
						
						((TextView)button.findViewById(R.id.title)).setText(item.optString("title"));
						
						((TextView)button.findViewById(R.id.description)).setText(item.optString("description"));
						
						XUIImageView icon = (XUIImageView)button.findViewById(R.id.icon);
						
						JSONObject enclosure = item.getJSONObject("enclosure");
						JSONObject attributes =	enclosure.getJSONObject("@attributes");
						String imageUrl = attributes.getString("url");
						icon.setImage(imageUrl);
						
						// Final so the anonymous listener can capture it; each row's listener
						// holds its own item's link.
						final String link = item.getString("link");
						button.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(link));
								startActivity(intent);
							}
						});
						scroller.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Unlike setNewsContent, each ViewGroup child is passed to refreshTextViewSizes before it is
	 * added.
	 */
	public void setAppsContent(View... contents)
	{
		XUIHorizontalScrollView slider	= (XUIHorizontalScrollView)mAppsContent.findViewById(R.id.slider_content);	
		
		slider.removeAllChildren();
		
		for (View v : contents)
		{
			if (v instanceof ViewGroup)
			{
				refreshTextViewSizes((ViewGroup)v);
			}
			slider.addChildView(v);
		}
	}
	
	/**
	 * Adds the apps slider, shows a spinner through setAppsContent, then requests the app
	 * catalogue; on success every entry becomes an icon with a title, and a single setAppsContent
	 * call swaps the spinner for all of them.
	 */
	public void getAppIcons()
	{
		mAppsContent = (XUIMenuButtonGroup)mLayoutInflater.inflate(R.layout.common_template_slider, null);
		mAppsContent.setTitle(getString("MoreAppSliderTitle").toUpperCase(Locale.US));
		
		((ViewGroup)findViewById(R.id.slider_container)).addView(mAppsContent);
		
		//Show a spinner whilst we're doing the HTTP request
		ProgressBar spinner = new ProgressBar(mContext);
		spinner.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
		
		setAppsContent(spinner);
		
		AsyncHttpClient client = new AsyncHttpClient();		
		client.get("http://apps.appmaker.example/base/mediator/GetAppDetailsForOtherApps/Live", new AsyncHttpResponse()
		{
			@Override
			public void onSuccess(Object content)
			{
				try
				{
					JSONObject rootObject			= new JSONObject(content.toString());
					JSONArray appsArray				= rootObject.getJSONArray("apps");
					final int length				= appsArray.length();
					
					//Using our cache manager as image caching
					CacheManager manager = new CacheManager(mContext, mContext.getPackageName(), true);
					
					// Views are collected first and handed over together after the loop, so an
					// exception on any entry skips the hand-over and the spinner stays in place.
					ItemList<View> appButtons = new ItemList<View>();
					
					//Loop through all the apps in our JSON
					for (int i = 0; i < length; i++)
					{
						JSONObject app		= appsArray.getJSONObject(i);
						final View button			= mLayoutInflater.inflate(R.layout.common_app_item,null);
						
						//Get the image view for this app
						XUIImageView icon	= (XUIImageView)button.findViewById(R.id.icon);
						
						//Detect whether the user has collected this app yet
						boolean installed	= Library.isAppInstalled(mContext, app.optString("androidPackageID", ""));
						
						// Installed apps show "installedicon", others "uninstalledicon". A cached
						// copy is read from CacheManager when one exists under the icon URL
						// string; otherwise the image view loads the URL itself. getString throws
						// on a missing icon key, which aborts the whole list.
						if (installed)
						{
							//Check the cache manager to see if we've already cached this image
							if (manager.fileExists(app.getString("installedicon")))
							{
								icon.setImageBitmap(manager.readImage(app.getString("installedicon")));
							}
							else
							{
								icon.setImage(app.optString("installedicon"));
							}
						}
						else
						{
							//Check the cache manager to see if we've already cached this image
							if (manager.fileExists(app.getString("uninstalledicon")))
							{
								icon.setImageBitmap(manager.readImage(app.getString("uninstalledicon")));
							}
							else
							{
								icon.setImage(app.optString("uninstalledicon"));
							}
						}
						// Package id and link default to null here, whereas the install check
						// above falls back to "" for a missing package id.
						icon.setOnClickListener(
								createAppIconClickListener(
										app.optString("androidPackageID",null), 
										app.optString("linkToIPhone",null),
										app.optString("title", null),
										installed));
		
						
						//Set the title of the app
						((TextView)button.findViewById(R.id.title)).setText(app.optString("title",""));
						
						//Add the item to our list of app views
						appButtons.add(button);
					}
					
					// Replacing the children removes the spinner; scroll mode and the hidden
					// scroll bar are applied only once the real icons are in.
					setAppsContent(appButtons.toArray(new View[appButtons.size()]));
					
					((XUIHorizontalScrollView)mAppsContent.findViewById(R.id.slider_content)).setScrollMode(16);
					((XUIHorizontalScrollView)mAppsContent.findViewById(R.id.slider_content)).setHorizontalScrollBarEnabled(false);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});  
	}
	
	/**
	 * The returned listener records a stats page named after the app, then branches: an installed
	 * app other than this one is started through its launch intent, an installed entry for this
	 * app itself does nothing, and an app that is not installed goes to its store listing unless
	 * url is an http or https link, which opens in WebBrowserView titled "Register for App".
	 */
	public View.OnClickListener createAppIconClickListener(final String androidPackageID, final String url, final String appName, final boolean installed)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				StatsManager.registerPage("Collect them all - " + appName, mContext);
				if (installed)
				{
					Intent intent = null;
					
					if (!androidPackageID.equals(MorePage.this.getActivity().getPackageName()))
					{
						intent = MorePage.this.getActivity().getPackageManager().getLaunchIntentForPackage(androidPackageID);
						startActivity(intent);
					}
				}
				else
				{
					
					
					// A null url becomes "", whose scheme is null, so it takes the store branch.
					Uri urlSegs = Uri.parse(url == null ? "" : url);
					
					//Test to see whether the uri we have is a web url (http or https); no link or scheme opens the market
					if (urlSegs.getScheme() == null || !urlSegs.getScheme().matches("(?i)https?"))
					{
						// matches() must cover the whole scheme and (?i) ignores case, so "HTTPS"
						// qualifies while "ftp" or "httpx" go to the store.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + androidPackageID));
						startActivity(intent);
					}
					else
					{
						//Otherwise it must be a web url, open our web browser activity as 
						//if we were hitting a browser link in webcontent
						Intent intent = new Intent(mContext, WebBrowserView.class);
						intent.putExtra("url", url);
						intent.putExtra("title", "Register for App");
						startActivity(intent);
					}
				}
			}
		};
	}
	
	/**
	 * Opens the site in the default handler, passing this app's short name as the ref query value.
	 */
	public void visitWebsiteClick(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://appmaker.example/?ref=" + getString(R.string.short_app_name)));
		startActivity(intent);
	}
	
	public void addWatermark()
	{
		// Don't need to get the watermark twice
		View existingWatermark = findViewById(R.id.main_view).findViewById(R.id.watermark);
		
		if (existingWatermark == null)
		{
			// Inflated with no parent and then added to main_view, so it takes default layout
			// params; a tap anywhere on it calls visitWebsiteClick.
			View watermark = getActivity().getLayoutInflater().inflate(R.layout.common_watermark,null);
			
			((TextView)watermark.findViewById(R.id.footer_text)).setText(getString("MoreFooterText"));
			
			((ViewGroup)findViewById(R.id.main_view)).addView(watermark);
		
			watermark.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					visitWebsiteClick(v);
				}
			});
		}
	}
	
	/**
	 * Holder for an app's name, icon resource id and collected flag; the defaults "" and -1 apply
	 * only until the constructor overwrites all three.
	 */
	class AppItem
	{
		public String appName 	= "";
		public int appIcon		= -1;
		public boolean collected = false;
		
		public AppItem(String name, int icon, boolean isCollected)
		{
			appName = name;
			appIcon = icon;
			collected = isCollected;
		}
	}
}
