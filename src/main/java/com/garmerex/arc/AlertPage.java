/*
 * Web page that shows one fixed stored page and routes link taps: a link whose second path segment
 * is a makePlan path opens MakePlanView, "prepare/id" opens WebContentView for that id, and
 * anything else goes to the parent class.
 */
package com.garmerex.arc;

import android.content.Intent;
import android.net.Uri;

import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.view.ARCWebPage;
import com.garmerex.obj.PageExtras;

import x.json.JSONObject;
import x.util.IntegerUtils;

public class AlertPage extends ARCWebPage {

	@Override
	public void initialize() {
		SQLiteManager manager = new SQLiteManager(
		        getActivity().getApplicationContext());

		int pageId = 7780;
		// The page is read from the local database, which is closed right after the read.
		PageExtras page = manager.getPageDetails(pageId);
		manager.close();
		try {
			// Validate the page JSON before loading it
			new JSONObject(page.JSONString);
			page.pageType.getPageType();
			loadUrl(page.pageType.getPageName());

			loadJSON(page.JSONString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onLinkClicked(Uri url) {

		if (url.getPathSegments().size() > 1) {
			// Link to the plan maker
			Uri destinationUri = Uri.parse(url.getPathSegments().get(1));
			if (destinationUri.getPathSegments().size() > 0) {
				if (destinationUri.getPathSegments().get(0).equals("makePlan")) {
					Intent i = new Intent(getActivity(), MakePlanView.class);
					startActivity(i);
					return true;
				}
			}
		}
		
		// Check Path Segments
		if (url.getPathSegments().size() > 1 && url.getPathSegments().get(0).equals("prepare")) {
			// For /prepare/42 the id passed on is 42.
			int i = IntegerUtils.parseInt(url.getPathSegments().get(1));
			
			Intent intent = new Intent(getActivity(), WebContentView.class);
			intent.putExtra("id", i);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(intent);
			return true;
		} else {
			// Open the link
			return super.onLinkClicked(url);
		}
	}
}
