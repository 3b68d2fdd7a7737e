package com.garmerex.lib.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.arc.wfa.R;

import java.io.InputStream;
import java.util.LinkedHashMap;

import x.json.JSONArray;
import x.lib.Dimension;

/**
 * A class for handling in-app achievements
 */
public class AchievementManager {
	private Context mContext;
	/**
	 * Keys are criterion names and true marks a criterion as met. Every value must be true, and
	 * the map must be non-empty, for the achievement to unlock.
	 */
	private LinkedHashMap<String, Boolean> mCriteria;
	private int id = 0;
	private Boolean mAchieved = false;
	private String mName = "";

	/**
	 * A constructor that accepts a context assigns some defaults
	 * @param context The current context
	 */
	public AchievementManager(Context context) {
		mContext = context;		
		mCriteria = new LinkedHashMap<String, Boolean>();
	}

	/**
	 * Whether the stored "badges" text, a JSON array of ids, holds this id. Word bounds match
	 * whole ids only, so badge 12 does not count for id 1.
	 */
	public static boolean hasBadge(String badges, int id) {
		return badges.matches(".*\\b" + id + "\\b.*");
	}

	/**
	 * Set the achievement id
	 * @param id The id
	 */
	public void setAchievementId(int id) {
		// The id keys both the stored "badges" list and the badge file names, so it must be set
		// before hasAchievement, getBadge or checkAchievement are used.
		this.id = id;
		try {
			SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			String badges = prefs.getString("badges", "[]");
			mAchieved = hasBadge(badges, this.id);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the achievement name
	 * @param name The achievement name
	 */
	public void setAchievementName(String name) {
		this.mName = name;
	}

	/**
	 * Return whether or not this achievement has been unlocked
	 * @return {@code true} if the achievement has been unlocked; {@code false} otherwise
	 */
	public boolean hasAchievement() {
		return mAchieved;
	}

	/**
	 * Set the criteria of the achievement. Once the criteria has been met the achievement will be unlocked
	 * @param criteria A LinkedHashMap&#60;String, Boolean&#62; of all of the criteria for the achievement
	 * @param followOrder Not used
	 */
	public void setAchievementCriteria(LinkedHashMap<String, Boolean> criteria, boolean followOrder) {
		// The caller's map is kept, not copied, so addAction writes into it. followOrder is
		// ignored.
		this.mCriteria = criteria;
	}

	/**
	 * Add an action to the achievement criteria. The action key must match what was added to the criteria
	 * when {@link #setAchievementCriteria(LinkedHashMap, boolean) setAchievementCriteria} was called
	 * @param action The name of the criteria object that completed
	 * @return {@code true} if the achievement is unlocked; {@code false} otherwise
	 */
	public boolean addAction(String action) {
		// An action that is not already a key is added as a new met criterion and can never block
		// unlocking.
		mCriteria.put(action, true);

		return checkAchievement();
	}

	/**
	 * Calculate the sample size needed to scale an image down
	 * @param filepath The path to the resource
	 * @param height The height to scale to
	 * @param width The width to scale to
	 * @return The power of two sample size to decode the image with
	 */
	public int calculateSampleSize(String filepath, int height, int width) {
		// height and width must be positive; at zero the halving condition never turns false.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		int inSampleSize = 1; 
		int widthHold = options.outWidth;
		int heightHold = options.outHeight;

		// Halves while either side stays at least double the target. For example, 800x600 with a
		// 100x100 target goes 400x300, 200x150, 100x75, giving 8. One side may end below its
		// target.
		while ((widthHold/2) >= width || (heightHold/2) >= height) {
			widthHold /= 2;
			heightHold /= 2;
			inSampleSize *= 2;
		}

		if(inSampleSize < 1)
			inSampleSize = 1;

		return inSampleSize;
	}

	/**
	 * Calculate the sample size needed to scale an image down
	 * @param inputStream The stream of the resource
	 * @param height The height to scale to
	 * @param width The width to scale to
	 * @return The power of two sample size to decode the image with
	 */
	public int calculateSampleSize(InputStream inputStream, int height, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inputStream, null, options);
		int inSampleSize = 1; 
		int widthHold = options.outWidth;
		int heightHold = options.outHeight;

		while ((widthHold/2) >= width || (heightHold/2) >= height) {
			widthHold /= 2;
			heightHold /= 2;
			inSampleSize *= 2;
		}

		if(inSampleSize < 1)
			inSampleSize = 1;

		return inSampleSize;
	}

	/**
	 * Get the achievement badge
	 * @param width The width to scale to
	 * @param height The height to scale to
	 * @return The achievement image
	 */
	public Bitmap getBadge(int width, int height) {
		x.lib.CacheManager cacheManager = new x.lib.CacheManager(mContext, mContext.getPackageName(), true);
		Bitmap bitmap = null;
		Dimension dimension = new Dimension(mContext);
		String density = "";
		// Medium density and above load the "high/" asset set; anything lower uses "low/".
		if(dimension.getDensityName() >= DisplayMetrics.DENSITY_MEDIUM)
			density = "high/";
		else
			density = "low/";

		// A cached badge file takes precedence over the bundled asset.
		if(cacheManager.fileExists(id + "-badgeicon.png")) {
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inDither = true;
			decodeOptions.outWidth = width;
			decodeOptions.outHeight = height;
			bitmap = BitmapFactory.decodeFile(cacheManager.getFilePath(id + "-badgeicon.png"), decodeOptions);
		} else {
			try{
				// For id 5 on a high-density screen this opens "bundle/high/5-badgeicon.png".
				InputStream stream = mContext.getAssets().open("bundle/" + density + id + "-badgeicon.png");
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inSampleSize = calculateSampleSize(stream, height, width);
				stream.close();
				decodeOptions.outWidth = width;
				decodeOptions.outHeight = height;
				stream = mContext.getAssets().open("bundle/" + density + id + "-badgeicon.png");
				bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
				stream.close();
			} catch(Exception e) {
				// A missing bundled badge leaves the bitmap null
			}
		}

		return bitmap;
	}

	/**
	 * Show an achievement unlocked toast message
	 * @param duration The duration the Toast will be on screen
	 */
	public void showAchievementToast(long duration) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.common_achievement_toast, null);

		ImageView icon = (ImageView) layout.findViewById(R.id.icon);
		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);

		icon.setImageDrawable(new BitmapDrawable(mContext.getResources(), getBadge(60, 60)));
		title.setText("Achievement Unlocked!");
		message.setText(mName + " badge!");

		Toast toast = new Toast(mContext);
		toast.setView(layout);
		// The value goes to Toast.setDuration, so callers pass Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		toast.setDuration((int) duration);
		toast.setGravity(Gravity.TOP, 0, 30);
		toast.show();
	}

	/**
	 * Check the current criteria to see if this achievement should be unlocked
	 * @return {@code true} if this achievement should be unlocked; {@code false} otherwise
	 */
	public boolean checkAchievement() {
		boolean achieved = false;
		// A null or empty criteria map never unlocks. The first unmet criterion returns before
		// anything is saved.
		if(mCriteria != null && !mCriteria.isEmpty()) {
			achieved = true;
			for(String criteria : mCriteria.keySet()) {
				if(!mCriteria.get(criteria)) {
					return false;
				}
			}

			if(achieved) {
				try{
					// Appends the id to the JSON array stored under "badges", which
					// setAchievementId reads back. mAchieved becomes true even if saving throws.
					SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
					String badges = prefs.getString("badges", "[]");
					JSONArray res = new JSONArray(badges);
					res.put(id);
					prefs.edit().putString("badges", res.toString()).commit();
				} catch(Exception e) {
					e.printStackTrace();
				}
				mAchieved = true;
				return true;
			}
		}

		return false;
	}
}
