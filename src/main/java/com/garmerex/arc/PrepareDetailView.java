/*
 * Shows a "prepare" page in the web view: the page id from the intent selects a database record
 * whose JSON either redirects to an external directLink URL or is fed into the local
 * prepareitem.html template. onLinkClicked catches makePlan links and prepare/<id> links to open
 * MakePlanView or another copy of this screen, and hands every other link to the superclass.
 */
package com.garmerex.arc;

import android.content.Intent;
import android.net.Uri;

import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.view.ARCWebView;
import com.garmerex.obj.PageExtras;

import x.json.JSONObject;
import x.util.IntegerUtils;

public class PrepareDetailView extends ARCWebView
{

	@Override
	public void initialize()
	{
		if (!getIntent().getExtras().containsKey("id"))
		{
			// A missing id fails hard here rather than letting getInt fall back to 0.
			throw new IllegalArgumentException("You must pass an Integer extra with the key 'id'");
		}
		int pageId = getIntent().getExtras().getInt("id");
		loadUrl("prepareitem.html");
		String pageName = "";

		SQLiteManager databaseManager = new SQLiteManager(this);
		PageExtras details = databaseManager.getPageDetails(pageId);
		
		try
		{
			JSONObject pageJsonData = new JSONObject(details.JSONString);
			
			// Only a directLink whose type is "external" redirects, and its title replaces the
			// stored page name.
			if (pageJsonData.optJSONObject("directLink") != null && pageJsonData.optJSONObject("directLink").optString("type").equals("external"))
			{
				pageName = pageJsonData.optJSONObject("directLink").optString("title");
				setTitle(pageName);
				loadExternalUrl(pageJsonData.optJSONObject("directLink").optString("url"));

			}
			else
			{
				pageName = details.pageName;
				setTitle(pageName);
				loadJSON(details.JSONString);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			finish();
		}

		// After a JSON error pageName is still "", so the stats page recorded is "Prepare - ".
		StatsManager.registerPage("Prepare - " + pageName,this);
		databaseManager.close();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();		
		StatsManager.stopTrackers();
	}
	
	@Override
	public boolean onLinkClicked(Uri url)
	{
		if (url.getPathSegments().size() > 1)
		{
			// The second path segment is itself parsed as a URI: a path "/x/makePlan" yields
			// "makePlan", whose first segment matches.
			Uri urlToCompare = Uri.parse(url.getPathSegments().get(1));
			
			if (urlToCompare.getPathSegments().size() > 0)
			{
				if (urlToCompare.getPathSegments().get(0).equals("makePlan"))
				{
					Intent intent = new Intent(PrepareDetailView.this, MakePlanView.class);
					startActivity(intent);
					return true;
				}
			}
		}
		
		if (url.getPathSegments().size() > 1 && url.getPathSegments().get(0).equals("prepare"))
		{
			// For example, a path "/prepare/12" opens a new instance of this screen for page 12.
			int pageId = IntegerUtils.parseInt(url.getPathSegments().get(1));
			
			Intent intent = new Intent(this,PrepareDetailView.class);
			intent.putExtra("id", pageId);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}
		else
		{
			return super.onLinkClicked(url);
		}
	}
}
