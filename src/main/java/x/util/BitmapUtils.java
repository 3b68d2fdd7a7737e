/*
 * Scales bitmaps to a given width while keeping their aspect ratio. Two static settings shape
 * every call: the pixel format of new bitmaps and whether the source is recycled. They are
 * process-wide, so a change made by one caller applies to all later resizes.
 */
package x.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bitmap scaling with a settable pixel format.
 */
public class BitmapUtils {

	private static Bitmap.Config sConfig = Bitmap.Config.ARGB_8888;
	private static boolean sRecycleBitmaps = true;

	/**
	 * @param config The pixel format of the bitmaps made here, e.g. RGB_565 to save memory
	 */
	public static void setConfig(Bitmap.Config config) {
		sConfig = config;
	}

	/**
	 * @param recycle Whether resizing recycles the source bitmap
	 */
	public static void setRecycleBitmaps(boolean recycle) {
		sRecycleBitmaps = recycle;
	}

	/**
	 * @return A new bitmap of the given width with the source's aspect ratio
	 */
	public static Bitmap resizeToWidth(Bitmap bitmap, int width) {
		// For a 400x300 source resized to width 200, height is round(300 * 200 / 400) = 150. The
		// floor of 1 keeps a very wide source from giving a zero height.
		int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
		Bitmap resized = Bitmap.createBitmap(width, height, sConfig);
		// A null source rect draws the whole source. The filter flag smooths the scaled pixels.
		new Canvas(resized).drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		// Recycling comes after the draw. Once it runs, the caller must not use the source bitmap
		// again.
		if (sRecycleBitmaps) {
			bitmap.recycle();
		}
		return resized;
	}
}
