package com.garmerex.arc;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.manager.AchievementManager;
import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.view.ARCListPage;
import com.garmerex.obj.Badge;
import com.garmerex.obj.ListItem;

import java.util.ArrayList;

import x.lib.Dimension;
import x.type.ItemList;
import x.ui.XUIHorizontalScrollView;
import x.ui.XUIMenuButton;

/**
 * List page showing a horizontal slider of earned badges above the quiz list. It also handles taps
 * on the badge images itself.
 */
public class QuizPage extends ARCListPage implements OnClickListener {

	private Context mContext;
	private LayoutInflater mLayoutInflater;

	@Override
	public void initialize() {
		mContext = getActivity();
		mLayoutInflater = getActivity().getLayoutInflater();
		SQLiteManager database = new SQLiteManager(mContext);

		// display all of the badges
		setBadges(database.getBadges());

		// display all of the tests
		ItemList<ListItem> items = new ItemList<ListItem>(database.getPageList("Quiz"));
		// The empty-text item is appended after the database rows so the list ends with a spacer.
		items.add(new ListItem("", R.id.list_divider)); // used for spacer at the bottom
		setTests(getString("ChallengesListTitle").toUpperCase(), items.toArray(new ListItem[items.size()]));
		database.close();
	}

	public void setTests(String name, ListItem[] list) {
		try {
			// Achieved badges are kept as one string under "badges", defaulting to "[]" when
			// nothing has been stored.
			SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			String achievedBadges = preferences.getString("badges", "[]");
			// fade the icons of tests whose badge has not been achieved yet
			for (ListItem item : list) {
				if (!AchievementManager.hasBadge(achievedBadges, item.id)) {
					// 116 on the 0–255 alpha scale leaves unearned tests at roughly 45% opacity.
					item.icon.setAlpha(116);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		addList(name, list);
	}

	/**
	 * Builds one tappable image per badge. With no badges it shows a prompt text instead.
	 */
	public void setBadges(ArrayList<Badge> badges) {
		ArrayList<View> views = new ArrayList<View>();
		Dimension dimension = new Dimension(mContext);

		// adds all of the available badges here by creating images and adding them to the container
		for (Badge badge : badges) {
			ImageView image = new ImageView(mContext);
			image.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), badge.icon));
			// Every badge image shares this id so onClick can recognise it. The tag below carries
			// the actual badge id.
			image.setId(R.id.test_badge_id);
			image.setOnClickListener(this);
			image.setTag(badge.id);

			if ( badge.icon != null ) {
				// Square side is half the bitmap width, e.g. a 120px icon gives a 60x60 view.
				// Without an icon no size is set.
				image.setLayoutParams(new LayoutParams((int)(badge.icon.getWidth() / 2f), (int)(badge.icon.getWidth() / 2f)));
			}

			views.add(image);
		}

		// Empties the caller's list, so callers must not reuse it afterwards.
		badges.clear();

		// container holding the horizontal badge slider
		XUIMenuButton sliderContainer = (XUIMenuButton) mLayoutInflater.inflate(R.layout.common_slider, null);
		XUIHorizontalScrollView slider = (XUIHorizontalScrollView) sliderContainer.findViewById(R.id.slider_content);
		slider.setSmoothScrollingEnabled(true);
		slider.setHorizontalScrollBarEnabled(false);
		// The inflated template is emptied before badges are added.
		slider.removeAllChildren();

		if ( views.size() < 1 ) { // insert a text view if there are no badges to show
			RelativeLayout container = new RelativeLayout(mContext);
			TextView textView = new TextView(mContext);
			textView.setText(getString("TestTakeTestText"));
			textView.setSingleLine(false);
			textView.setTextSize(15);
			textView.setTextColor(Color.BLACK);
			textView.setPadding(0, 7, 7, 7);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			textView.setLayoutParams(layoutParams);
			textView.setGravity(Gravity.CENTER);
			container.addView(textView);

			// A fixed 65 dp height, converted to pixels, keeps the slider from collapsing when it
			// holds only text.
			container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dimension.densityPixel(65)));
			slider.addChildView(container);
		}
		else {
			for (int i = 0; i < views.size(); i++) {
				slider.addChildView(views.get(i));
			}
		}

		addContentView(sliderContainer);
	}

	@Override
	public void onListItemClicked(String text) {
		/* We are not doing anything here in this page for now */
	}

	@Override
	public void onListItemClicked(int id) {
		// allows to find the test view by the id that is passed to the intent
		Intent intent = new Intent(mContext, QuizItemView.class);
		intent.putExtra("id", id);
		// The result arrives in onActivityResult, which rebuilds the page whatever the request
		// code.
		getActivity().startActivityForResult(intent, 1234);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Content is cleared first so the badges and list are not added a second time.
		clearContent();
		// display the badges
		SQLiteManager database = new SQLiteManager(mContext);
		setBadges(database.getBadges());
		// Unlike initialize, this uses a fixed "QUIZ" title and no bottom spacer.
		setTests("QUIZ", database.getPageList("Quiz"));
		database.close();

		/* alert user to rate this app if they have unlocked at least three badges */
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		String badges = prefs.getString("badges", "[]");
		// Counts entries by commas. "[]" gives 1 and "[4,7,9]" gives 3, so the prompt needs three
		// stored ids.
		String[] badgesArray = badges.split(",");
		if ( badgesArray.length >= 3 ) {
			boolean rated = prefs.getBoolean("has_rated", false);
			Editor editor = prefs.edit();
			// The flag is set as soon as the dialog opens. Only the "later" button resets it.
			if ( !rated ) {
				displayRateThisApp();
				editor.putBoolean("has_rated", true);
			}

			editor.commit();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the rating dialog with three outcomes: open the store listing, ask again later, or
	 * never ask.
	 */
	private void displayRateThisApp() {
		final SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);

		/* create the dialog pane with the message inside and the options to rate the app or not */
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString("RateAppPrompt"));
		builder.setMessage(getString("RateAppMessage"));
		builder.setPositiveButton(getString("RateAppOption"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Application app = getActivity().getApplication();
				if ( app != null ) {
					// open the store listing for this app
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The market: scheme asks the device to open the store entry for this package.
					intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
					startActivity(intent);
				}
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(getString("RateAppOptionLater"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// clears the flag so the user is asked again later
				prefs.edit().putBoolean("has_rated", false).commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString("RateAppOptionNever"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// sets the flag so the user is never asked again
				prefs.edit().putBoolean("has_rated", true).commit();
				dialog.dismiss();
			}
		});

		// now show the dialog
		builder.show();
	}

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.test_badge_id ) {
			// The tag was set from badge.id in setBadges.
			int badgeId = (Integer)v.getTag();
			Intent intent = new Intent(mContext, BadgeView.class);
			intent.putExtra("id", badgeId);
			startActivity(intent);
		}
	}

}
