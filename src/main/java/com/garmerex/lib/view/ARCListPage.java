/*
 * Builds a fragment whose layout holds a content container and two banner tables. Subclasses fill
 * the container in initialize() with titled menu-button groups, made either from ListItem arrays
 * or from ready views. The setBanners(Collection) method turns each Banner[] group into a rotating
 * animation of captioned frames and places up to four of them. onCreateView must run before any
 * add or find call, because it stores the inflater and root view. onActivityCreated must run
 * before banners are set, because it creates the Dimension. The mDestroyed flag, set in onDestroy,
 * halts every banner rotation.
 */
package com.garmerex.lib.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garmerex.arc.WebContentView;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.obj.Banner;
import com.garmerex.obj.ListItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import x.lib.Dimension;
import x.ui.XUIMenuButton;
import x.ui.XUIMenuButtonGroup;
import x.util.BitmapUtils;

/**
 * Base fragment for pages built from lists and spotlight banners.
 */
public abstract class ARCListPage extends ARCFragment {

	/**
	 * Created in onActivityCreated; setBanners and processImage use it, so they need that call to
	 * have run first.
	 */
	private Dimension mDimension;

	/**
	 * Starts empty so the loop in refresh does nothing before any banners are set; the private
	 * setBanners replaces it as a whole.
	 */
	public CustomAnimationDrawable[] mBanners = new CustomAnimationDrawable[0];

	/**
	 * Read by every banner runnable on each tick; reset in onCreateView so a re-created view can
	 * animate again.
	 */
	private volatile boolean mDestroyed = false;

	/**
	 * Subclasses may assign another layout before onCreateView; it must contain content_container
	 * and, for banners, banner1 and banner2.
	 */
	protected int mLayoutResource = R.layout.common_list_view;

	private LayoutInflater mLayoutInflater;

	private View mLayoutView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mDestroyed = false;

		mLayoutInflater = inflater;
		// Inflated without a parent; the returned view is what the fragment attaches.
		mLayoutView = mLayoutInflater.inflate(mLayoutResource, null);

		return mLayoutView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created before initialize so that the subclass's initialize can already call setBanners.
		mDimension = new Dimension(getActivity());

		initialize();
		refreshTextViewSizes();
	}

	public void refreshTextViewSizes() {
		refreshTextViewSizes((ViewGroup) mLayoutView);
	}

	public void refresh() {
		super.refresh();

		// Stops each banner and recycles its bitmaps before the content is rebuilt; any exception
		// in this sequence is printed and the rest of the rebuild is skipped.
		try {
			for (CustomAnimationDrawable banner : mBanners) {
				banner.stop();
				banner.destroy();
			}

			clearContent();
			initialize();
			refreshTextViewSizes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks only inside this fragment's inflated layout, so it fails if onCreateView has not run.
	 */
	public View findViewById(int id) {
		return mLayoutView.findViewById(id);
	}

	/**
	 * A null array returns null and adds nothing; an empty array still adds a titled group with no
	 * rows.
	 */
	public View addList(String label, ListItem... items) {

		View retVal = null;
		if (items != null) {

			View[] views = new View[items.length];
			for (int i = 0; i < items.length; i++) {
				views[i] = mLayoutInflater.inflate(R.layout.common_list_item,
						null);

				// Divider items keep the row but hide its icon, title and description, and they
				// get no click listener.
				if (items[i].id == R.id.list_divider) {
					((ImageView) views[i].findViewById(R.id.list_icon))
							.setVisibility(View.GONE);
					((TextView) views[i].findViewById(R.id.description))
							.setVisibility(View.GONE);
					((TextView) views[i].findViewById(R.id.title))
							.setVisibility(View.GONE);
				} else {

					if (items[i].icon != null) {
						((ImageView) views[i].findViewById(R.id.list_icon))
								.setImageDrawable(items[i].icon);
						((ImageView) views[i].findViewById(R.id.list_icon))
								.setVisibility(View.VISIBLE);
					}

					((TextView) views[i].findViewById(R.id.title))
							.setText(items[i].title);

					if (!TextUtils.isEmpty(items[i].subTitle)) {
						((TextView) views[i].findViewById(R.id.description))
								.setText(items[i].subTitle);
						((TextView) views[i].findViewById(R.id.description))
								.setVisibility(View.VISIBLE);
					}

					// An id above Integer.MIN_VALUE takes precedence over url; an item with
					// neither gets no listener.
					if (items[i].id > Integer.MIN_VALUE) {
						views[i].setOnClickListener(createListItemClickListener(items[i].id));
					} else if (items[i].url != null) {
						views[i].setOnClickListener(createListItemClickListener(items[i].url));
					}
				}
			}

			// Hands the inflated rows to the view overload, which wraps each one in a menu button.
			retVal = addList(label, views);
		}

		return retVal;
	}

	public View getContentView() {
		return findViewById(R.id.content_container);
	}

	public void addContentView(View v) {
		((ViewGroup) findViewById(R.id.content_container)).addView(v);
	}

	public View addList(String label, View... views) {

		XUIMenuButtonGroup listView = new XUIMenuButtonGroup(getActivity(),
				R.style.menu_button_group_ics);

		// Uses Locale.US so the casing does not depend on the device locale.
		listView.setTitle(label.toUpperCase(Locale.US));

		// Adds 8dp of padding on the left and right only.
		listView.setPadding(
				new Dimension(getContext()).densityPixel(8),
				0,
				new Dimension(getContext()).densityPixel(8), 0);

		for (View view : views) {

			XUIMenuButton listItem;

			// Views that are already menu buttons are used as they are; other views are wrapped
			// through setInput.
			if (view instanceof XUIMenuButton) {
				listItem = (XUIMenuButton) view;
			} else {
				listItem = new XUIMenuButton(getActivity());
				listItem.setInput(view);
			}

			// Views without an id get no click listener here.
			if (view.getId() != View.NO_ID) {
				listItem.setOnClickListener(createListItemClickListener(view
						.getId()));
			}

			listView.addMenuButton(listItem);
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		listView.setLayoutParams(lp);

		((ViewGroup) mLayoutView.findViewById(R.id.content_container))
				.addView(listView);

		return listView;
	}

	/**
	 * Removes the children without requesting a layout pass; refresh follows this with initialize,
	 * which adds views again.
	 */
	public void clearContent() {
		((ViewGroup) mLayoutView.findViewById(R.id.content_container))
				.removeAllViewsInLayout();
	}

	public abstract void initialize();

	/**
	 * The id passed here reaches the callback through mId; the section is empty.
	 */
	public WebViewStarter createListItemClickListener(final int id) {
		return new WebViewStarter(id, "") {

			@Override
			public void onClick(View v) {

				onListItemClicked(mId);
			}
		};
	}

	public WebViewStarter createListItemClickListener(final String url) {
		return new WebViewStarter(url) {

			@Override
			public void onClick(View v) {
				if (mUrl != null) {
					onListItemClicked(mUrl);
				}
			}
		};
	}

	public abstract void onListItemClicked(int id);

	public abstract void onListItemClicked(String url);

	public void onDestroy() {
		super.onDestroy();

		mDestroyed = true;
	}

	/**
	 * Each group becomes one animation, stored at the same position as the group. A null Banner
	 * returns at once, so nothing from this call is placed.
	 */
	public void setBanners(Collection<Banner[]> banners) {

		if (banners != null) {

			CustomAnimationDrawable[] drawables = new CustomAnimationDrawable[banners
					.size()];

			// Sets global BitmapUtils options for every conversion that follows.
			BitmapUtils.setConfig(Bitmap.Config.RGB_565);
			BitmapUtils.setRecycleBitmaps(false);

			// Starts at -1 and is incremented first, so it equals the position of the current
			// group.
			int index = -1;
			for (Banner[] group : banners) {
				index++;

				CustomAnimationDrawable animation = new CustomAnimationDrawable();
				animation.setRepeat(true);

				for (Banner banner : group) {
					if (banner == null) {
						return;
					}

					int width;

					// With an even number of groups every banner is half width; with an odd
					// number, the width divisor is min(size - index, 2), so only the last group
					// is full width. For three groups: indexes 0 and 1 give 2, which is 50% of the
					// screen, and index 2 gives 1, which is 100%.
					if (banners.size() % 2 == 0) {
						width = 2;
					} else {
						width = Math.min(banners.size() - index, 2);
					}

					// Substitutes a 10x10 placeholder so resizing and captioning still work when a
					// banner has no image.
					if (banner.image == null) {
						banner.image = Bitmap.createBitmap(10, 10,
								Bitmap.Config.ARGB_4444);
					}

					// Converts the divisor to a percentage of the screen width: a divisor of 2
					// gives 50 and a divisor of 1 gives 100.
					width = mDimension
							.getPercentageWidthValue((int) ((1.0f / width) * 100));

					// The resized height becomes the height of the frame.
					banner.image = BitmapUtils.resizeToWidth(banner.image,
							width);
					CustomDrawable frame = processImage(banner.label,
							banner.image, width, banner.image.getHeight());

					frame.pageId = banner.id;
					// Each frame stays on screen for 3000 ms.
					animation.addFrame(frame, 3000);
				}
				drawables[index] = animation;
			}

			setBanners(drawables);
			System.gc();
		}
	}

	/**
	 * Copies the bitmap onto an RGB_565 canvas of width by height, shades its bottom 36dp and
	 * draws a white, bold, 18dp caption with a shadow.
	 */
	public CustomDrawable processImage(String textOnImage, Bitmap bitmap,
			int width, int height) {

		Bitmap resizedBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(resizedBitmap);

		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();

		canvas.drawBitmap(bitmap, 0, 0, new Paint());

		// Runs from transparent at 36dp above the bottom to black at the bottom; CLAMP keeps the
		// colours at both ends.
		Shader shader = new LinearGradient(0, imageHeight
				- mDimension.densityPixel(36), 0, imageHeight, Color.TRANSPARENT, Color.BLACK,
				Shader.TileMode.CLAMP);

		Paint p = new Paint();
		p.setShader(shader);

		canvas.drawRect(0, imageHeight - mDimension.densityPixel(36), imageWidth, imageHeight, p);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
		paint.setTextSize(mDimension.densityPixel(18));
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);

		float textWidth = paint.measureText(textOnImage);

		// breakText counts how many characters fit in the image width; three fewer are kept and
		// "..." is added, so if 20 fit, 17 characters are kept before the ellipsis.
		if (textWidth > imageWidth) {
			int max = paint.breakText(textOnImage.toCharArray(), 0,
					textOnImage.length(), imageWidth, null);

			textOnImage = textOnImage.substring(0, max - 3).trim() + "...";

		}
		// Baseline is 15px above the bottom and the text starts 15px from the left.
		canvas.drawText(textOnImage, 15, imageHeight - 15, paint);

		return new CustomDrawable(getResources(), resizedBitmap);
	}

	// The first two banners fill the top row, the next two the bottom row.
	private void setBanners(CustomAnimationDrawable... banners) {
		// Storing the array lets refresh stop and destroy these banners later; row and row2 are
		// the first rows of the two tables.
		mBanners = banners;
		int placed = 0;
		int cell = 0;
		int cell2 = 0;
		TableRow row;

		row = (TableRow) ((TableLayout) findViewById(R.id.banner1))
				.getChildAt(0);

		TableRow row2 = (TableRow) ((TableLayout) findViewById(R.id.banner2))
				.getChildAt(0);

		// Null entries are skipped without being counted. With three banners, row cells 0 and 1
		// are filled, then cell 0 of row2.
		for (CustomAnimationDrawable b : mBanners) {

			if (b == null) {
				continue;
			}

			ImageView v;
			ViewGroup vg;

			if (placed >= 2) {
				vg = (ViewGroup) row2.getChildAt(cell2++);
				v = (ImageView) vg.getChildAt(0);
				vg.setVisibility(View.VISIBLE);
				row2.setVisibility(View.VISIBLE);
			} else {
				vg = (ViewGroup) row.getChildAt(cell++);
				v = (ImageView) vg.getChildAt(0);
				vg.setVisibility(View.VISIBLE);
				row.setVisibility(View.VISIBLE);
			}

			// The listener keeps the animation, so the page id is read from whichever frame is
			// showing at click time.
			vg.setOnClickListener(new BannerClickListener(b));

			v.setVisibility(View.VISIBLE);

			// Returns a counter to 0 after its row's second cell.
			cell = cell > 1 ? 0 : cell;
			cell2 = cell2 > 1 ? 0 : cell2;

			b.start(v);

			// At most four banners are placed. The loop ends after the fourth.
			if (++placed > 3) {
				break;
			}
		}
	}

	/**
	 * Rotates frames through a Handler; mFrameIndex is shared by start, getCurrentFrame and
	 * getHeight.
	 */
	class CustomAnimationDrawable {
		private int mFrameIndex = 0;
		private boolean mIsRunning = false;

		private ArrayList<CustomDrawable> mFrames = new ArrayList<CustomDrawable>();
		private ArrayList<Long> mTimeouts = new ArrayList<Long>();

		public CustomAnimationDrawable() {

		}

		public void addFrame(CustomDrawable drawable, long timeout) {
			mFrames.add(drawable);
			mTimeouts.add(timeout);
		}

		/**
		 * Needs at least one frame. The rotation continues while this animation runs and the
		 * fragment is not destroyed; otherwise it stops and clears the image.
		 */
		public void start(final ImageView v) {

			this.mIsRunning = true;

			final Handler handler = new Handler();

			final Runnable runnable = new Runnable() {

				public void run() {
					if (mIsRunning && !mDestroyed) {
						// Wraps around, so with three frames the index runs 0, 1, 2, 0.
						if (++mFrameIndex > mFrames.size() - 1) {
							mFrameIndex = 0;
						}
						v.setImageDrawable(mFrames.get(mFrameIndex));
						handler.postDelayed(this, mTimeouts.get(mFrameIndex));
					} else {
						stop();
						v.setImageDrawable(null);
					}
				}
			};

			v.setImageDrawable(mFrames.get(mFrameIndex));
			handler.postDelayed(runnable, mTimeouts.get(mFrameIndex));
		}

		/**
		 * Recycles every frame bitmap and empties both lists, so start and getCurrentFrame
		 * afterwards would find no frame.
		 */
		public void destroy() {
			int size = this.mFrames.size();

			for (int i = 0; i < size; i++) {
				this.mFrames.get(i).getBitmap().recycle();
			}
			mFrames.clear();
			mTimeouts.clear();
			System.gc();
		}

		public int getHeight() {
			return mFrames.get(mFrameIndex).getIntrinsicHeight();
		}

		public Drawable getCurrentFrame() {
			return mFrames.get(mFrameIndex);
		}

		public void stop() {
			this.mIsRunning = false;
		}

		public boolean isRunning() {
			return mIsRunning;
		}

		public void setRepeat(boolean repeat) {

		}
	}

	class CustomDrawable extends BitmapDrawable {

		/**
		 * Set from Banner.id in setBanners and read by BannerClickListener.
		 */
		public int pageId;

		public CustomDrawable(Resources res, Bitmap bitmap) {
			super(res, bitmap);

		}
	}

	/**
	 * The url constructor leaves mId at 0 and mSection null.
	 */
	public abstract class WebViewStarter implements View.OnClickListener {

		protected int mId;
		protected String mUrl;
		protected String mSection;

		public WebViewStarter(int id, String section) {
			mId = id;
			mSection = section;
		}

		public WebViewStarter(String url) {
			mUrl = url;
		}
	}

	/**
	 * Begins with id -1 and section "Spotlight".
	 */
	private class BannerClickListener extends WebViewStarter {
		CustomAnimationDrawable mDrawable;

		public BannerClickListener(CustomAnimationDrawable banner) {
			super(-1, "Spotlight");
			mDrawable = banner;
		}

		@Override
		public void onClick(View v) {
			// The event is sent before mId is updated, so the first click reports "Spotlight -
			// #-1".
			EasyTracker.getTracker().sendEvent("Spotlight", "Click",
					mSection + " - #" + mId, 0L);
			
			this.mId = ((CustomDrawable) mDrawable.getCurrentFrame()).pageId;
			
			// Opens WebContentView with the frame's page id and section as extras.
			Intent i = new Intent(getActivity(), WebContentView.class);
			i.putExtra("id", mId);
			i.putExtra("section", mSection);
			startActivity(i);
		}
	}
}
