/*
 * Web page activity that chooses its content from one of three intent extras, checked in order:
 * pageData (a notification payload in JSON), id (a page stored in SQLite) or url. When none is
 * present, it finishes. Each path calls loadUrl with a page template or address, then loadJSON
 * with the data to render, and the first two also register a stats page. onLinkClicked intercepts
 * makePlan and prepare/<id> links before falling back to the superclass.
 */
package com.garmerex.arc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.garmerex.lib.manager.SDManager;
import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.view.ARCWebView;
import com.garmerex.obj.PageExtras;

import x.json.JSONObject;
import x.util.IntegerUtils;

public class WebContentView extends ARCWebView {

	@Override
	public void initialize() {
		// When the storage check fails, nothing is loaded.
		if(!(new SDManager().checkSDState(this))) return;
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if(extras.containsKey("pageData")) {
			try {
				SQLiteManager sqlite = new SQLiteManager(getApplicationContext());
				JSONObject jsonData = new JSONObject(extras.getString("pageData"));

				PageExtras pageDetails = new PageExtras();
				// A missing pageId gives 0, and a missing name gives an empty title.
				pageDetails.id = jsonData.optInt("pageId", 0);
				pageDetails.pageName = jsonData.optString("name", "");
				pageDetails.pageType = PageExtras.PageType.SPOTLIGHT;
				extras.putString("section", "Notification");

				pageDetails.JSONString = sqlite.fixUrl(jsonData.getJSONObject("jsonString")).toString();

				StatsManager.registerPage("Notification - " + pageDetails.pageName, this);
				this.setTitle(pageDetails.pageName);

				// The template for the page type is loaded first and the data second, the same
				// order used by the id path.
				loadUrl(pageDetails.pageType.getPageName());
				loadJSON(pageDetails.JSONString);

				sqlite.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(extras.containsKey("id")) {
			SQLiteManager db = new SQLiteManager(getApplicationContext());

			int pageId = extras.getInt("id");

			PageExtras pageDetails = db.getPageDetails(pageId);

			// The database is closed right after the lookup. An unknown id yields null, which
			// closes the screen.
			db.close();

			if(pageDetails == null) {
				finish();
			} else {
				try {
					JSONObject json = new JSONObject(pageDetails.JSONString);

					// A directLink of type "external" hands its url and title to WebBrowserView
					// and closes this screen instead of rendering the page.
					if(json.optJSONObject("directLink") != null && json.optJSONObject("directLink").optString("type").equals("external")) {
						Intent i = new Intent(this, WebBrowserView.class);
						i.putExtra("url", json.optJSONObject("directLink").optString("url"));
						i.putExtra("title", json.optJSONObject("directLink").optString("title"));
						startActivity(i);
						finish();
					} else {
						String trackerName = pageDetails.pageType.getPageType();
						// The tracker label is the page type, a dash, and the page name.
						StatsManager.registerPage(trackerName + " - " + pageDetails.pageName, this);
						this.setTitle(pageDetails.pageName);

						loadUrl(pageDetails.pageType.getPageName());
						loadJSON(pageDetails.JSONString);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if(extras.containsKey("url")) {
			if(extras.containsKey("title")) {
				this.setTitle(extras.getString("title"));
			}
			this.loadUrl(extras.getString("url"));
			// A missing json extra loads the empty object "{}".
			this.loadJSON(extras.containsKey("json") ? extras.getString("json") : "{}");
		} else {
			finish();
		}
	}

	@Override
	public boolean onLinkClicked(Uri url) {
		//makePlan special case
		if(url.getPathSegments().size() > 1) {
			Uri linkedUri = Uri.parse(url.getPathSegments().get(1));
			if(linkedUri.getPathSegments().size() > 0) {
				if(linkedUri.getPathSegments().get(0).equals("makePlan")) {
					Intent planIntent = new Intent(this, MakePlanView.class);
					startActivity(planIntent);
					return true;
				}
			}
		}

		boolean isHandled = true;
		// prepare/<id> opens another page of this type for that id; other links, and a prepare
		// link without an id, go to the superclass.
		if(url.getPathSegments().size() > 1 && url.getPathSegments().get(0).equals("prepare")) {
			// The second segment becomes the page id, so prepare/42 opens page 42 in a new
			// WebContentView, which takes the id path.
			int pageId = IntegerUtils.parseInt(url.getPathSegments().get(1));
			Intent detail = new Intent(this, WebContentView.class);
			detail.putExtra("id", pageId);
			detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(detail);
		} else {
			isHandled = super.onLinkClicked(url);
		}

		return isHandled;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		StatsManager.stopTrackers();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		// Home closes the screen and counts as handled; every other item goes to the superclass.
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handled;
	}
}
