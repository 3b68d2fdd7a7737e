/*
 * Stand-in for the outside helper library x.*: x.lib.Dimension, the screen's size and density
 * in the units its callers ask for.
 */
package x.lib;

import android.content.Context;
import android.util.DisplayMetrics;

public class Dimension {
	/** Size of the screen that design-pixel sizes are given for */
	private static final float DESIGN_WIDTH = 640f, DESIGN_HEIGHT = 960f;

	private final DisplayMetrics mMetrics;

	public Dimension(Context context) {
		mMetrics = context.getResources().getDisplayMetrics();
	}

	/**
	 * @return The density scale (1.0 at 160 dpi)
	 */
	public float getScreenDensity() {
		return mMetrics.density;
	}

	/**
	 * @return The density in dpi, e.g. 160 or 320 (DisplayMetrics.DENSITY_*)
	 */
	public int getDensityName() {
		return mMetrics.densityDpi;
	}

	public int getScreenWidth() {
		return mMetrics.widthPixels;
	}

	public int getScreenHeight() {
		return mMetrics.heightPixels;
	}

	/**
	 * @return The size in pixels of dp density-independent pixels
	 */
	public int densityPixel(int dp) {
		return Math.round(dp * mMetrics.density);
	}

	/**
	 * @return That percentage of the screen width, in pixels
	 */
	public int getPercentageWidthValue(int percent) {
		return mMetrics.widthPixels * percent / 100;
	}

	/**
	 * @return A width given on a 640-pixel-wide design screen, scaled to this screen's width
	 */
	public float getWidthFromRatio(int designWidth) {
		return designWidth * mMetrics.widthPixels / DESIGN_WIDTH;
	}

	/**
	 * @return A height given on a 960-pixel-high design screen, scaled to this screen's height
	 */
	public float getHeightFromRatio(int designHeight) {
		return designHeight * mMetrics.heightPixels / DESIGN_HEIGHT;
	}
}
