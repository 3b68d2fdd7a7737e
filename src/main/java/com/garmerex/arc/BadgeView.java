/*
 * Shows the achievement badge for the page id given in the "id" extra. It reads the page from the
 * local database, sets the title and text, logs the view, and loads the badge image from the app
 * cache or else from a bundled asset chosen by screen density. The page's JSON supplies the text
 * and URL for the action bar's share action, and the home button closes the screen.
 */
package com.garmerex.arc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.superclass.ARCActivity;
import com.garmerex.obj.PageExtras;

import java.io.InputStream;

import x.json.JSONObject;
import x.lib.CacheManager;
import x.lib.Dimension;

public class BadgeView extends ARCActivity {

	private PageExtras pageData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so every way of leaving this screen reports RESULT_OK.
		setResult(RESULT_OK);
		// Without an id the activity fails during creation instead of showing an empty badge.
		if (getIntent().getExtras() == null
				|| !getIntent().getExtras().containsKey("id"))
			throw new IllegalArgumentException(
					"You must provide an integer extra with the key 'id', idiot");

		SQLiteManager database = new SQLiteManager(this);
		int pageId = getIntent().getExtras().getInt("id");
		this.pageData = database.getPageDetails(pageId);
		database.close();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.common_badge_view);

		setTitle(getString("TestAchievementTitle"));

		((TextView) findViewById(R.id.badge_text)).setText(this.pageData.pageName + " " + getString("BadgeAchievementText"));

		StatsManager.registerPage(
				"Viewed achievement - " + this.pageData.pageName, this);

		CacheManager cacheManager = new CacheManager(this, getPackageName(),
				true);

		// Values of 160 and above pick the "high/" asset folder; anything lower picks "low/".
		String densityFolder = (new Dimension(this).getDensityName() >= 160 ? "high/"
				: "low/");

		// For id 12 this is "12-badgeicon.png", read from the cache as is, or from
		// "bundle/high/12-badgeicon.png" among the assets.
		String fileName = pageId + "-badgeicon.png";
		BitmapFactory.Options opts;
		Bitmap bitmap = null;
		// A cached image takes precedence over the bundled one and ignores the density folder.
		if (cacheManager.fileExists(fileName)) {
			opts = new BitmapFactory.Options();

			opts.inScaled = true;
			opts.inDither = true;
			opts.inSampleSize = 1;
			opts.outWidth = Math.min(400, new Dimension(this).getScreenWidth());

			bitmap = BitmapFactory.decodeFile(
					cacheManager.getFilePath(pageId + "-badgeicon.png"), opts);
		} else {
			try {
				opts = new BitmapFactory.Options();

				opts.inDither = true;
				opts.inScaled = true;
				opts.inSampleSize = 1;
				opts.outWidth = Math.min(400, new Dimension(this).getScreenWidth());

				InputStream asset = getAssets().open(
						"bundle/" + densityFolder
								+ pageId + "-badgeicon.png");
				// Any failure leaves bitmap null, and it is still wrapped and set on the ImageView
				// below.
				bitmap = BitmapFactory.decodeStream(asset, null, opts);
				asset.close();
			} catch (Exception e) {
			}
		}

		((ImageView) findViewById(R.id.badge)).setImageDrawable(new BitmapDrawable(
				getResources(), bitmap));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Analytics trackers are stopped when this screen is destroyed.
		StatsManager.stopTrackers();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// If the JSON lacks "shareText" or "shareURL", the exception skips the inflate, so no
			// share item appears, but the menu is still passed to the parent class.
			JSONObject badgeData = new JSONObject(pageData.JSONString);

			// The shared text is the share text, one space, then the URL.
			String message = badgeData.getString("shareText") + " "
					+ badgeData.getString("shareURL");

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);

			getSupportMenuInflater()
					.inflate(R.menu.share_action_provider, menu);
			MenuItem actionItem = menu.findItem(R.id.menu_item_share_action_provider_action_bar);

			ShareActionProvider actionProvider =
					(ShareActionProvider) actionItem.getActionProvider();
			actionProvider.setShareIntent(shareIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
