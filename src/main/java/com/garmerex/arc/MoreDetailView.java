/*
 * Shows a stored page by its id: it loads the spotlight template, reads the page's JSON from
 * SQLite, and displays either an external link or the JSON content.
 */
package com.garmerex.arc;

import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.view.ARCWebView;
import com.garmerex.obj.PageExtras;

import x.json.JSONObject;

public class MoreDetailView extends ARCWebView {

	@Override
	public void initialize() {
		
		//Check for incorrect intent usage
		if(getIntent().getExtras().containsKey("id") == false)
			throw new IllegalArgumentException("You must pass an Integer extra with the key 'id'");

		int id = getIntent().getExtras().getInt("id");
		
		//Load url
		loadUrl("spotlightview.html");
		
		//Get page from database
		SQLiteManager databaseManager = new SQLiteManager(this);
		PageExtras pageData = databaseManager.getPageDetails(id);
		
		try {
			
			JSONObject data = new JSONObject(pageData.JSONString);
			
			// A directLink object of type "external" replaces the stored content with its own URL
			// and title.
			if(data.optJSONObject("directLink") != null && data.optJSONObject("directLink").optString("type").equals("external")){
				setTitle(data.optJSONObject("directLink").optString("title"));
				loadExternalUrl(data.optJSONObject("directLink").optString("url"));
			}else{
				setTitle(pageData.pageName);
				loadJSON(pageData.JSONString);
			}
			
			StatsManager.registerPage("More - "+pageData.pageName, this);
			
		} catch (Exception e) {
			// On any failure the activity finishes, and the database is still closed below because
			// close follows the try.
			e.printStackTrace();
			finish();
		}
		
		databaseManager.close();
		
	}
	
}
