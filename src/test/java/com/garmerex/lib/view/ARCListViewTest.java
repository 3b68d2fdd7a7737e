/*
 * Checks how list screens and list pages lay out the spotlight banner groups passed to setBanners.
 * With three groups, the second frame must be half the screen width and the third the full width.
 * With four groups, the fourth must show in the second cell of the banner2 row. The page test
 * first adds a stray view and calls onFinishedDownload, to check that the page rebuilds its
 * content without banners.
 */
package com.garmerex.lib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.garmerex.arc.ImSafeView;
import com.garmerex.arc.MainView;
import com.garmerex.arc.QuizPage;
import com.garmerex.arc.Run;
import com.garmerex.arc.wfa.R;
import com.garmerex.obj.Banner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Spotlight banners of list screens and list pages: three groups (two on the first row, the third
 * across the second), four groups (all four showing), and a page without banners refreshed after
 * a content update.
 */
@RunWith(RobolectricTestRunner.class)
public class ARCListViewTest {
	@Before
	public void setUp() throws Exception {
		Run.server();
		Run.device(34.05, -118.25);
		// Set in setUp, so it is already true when each test builds its activity.
		ARCMainView.mIsDownloading = true;
	}

	/** A list screen given three groups, then four. */
	@Test
	public void listViewLaysOutThreeAndFourBannerGroups() {
		ImSafeView view = Robolectric.buildActivity(ImSafeView.class).setup().get();
		int w = view.getResources().getDisplayMetrics().widthPixels;
		view.setBanners(groups(3));
		// For a 480 px wide screen, the second group's frame must be 240 px, because it shares the
		// first row, and the third must be 480 px, because it spans the second row alone.
		assertEquals(w / 2, width(view.mBanners[1].getCurrentFrame()));
		assertEquals(w, width(view.mBanners[2].getCurrentFrame()));
		view.setBanners(groups(4));
		assertNotNull(fourth(view.findViewById(R.id.banner2)).getDrawable());
	}

	/** The Test tab, which has no banners, refreshed after a content update; then given three groups and four. */
	@Test
	public void listPageRefreshesWithoutBannersAndLaysOutThreeAndFour() {
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		// Tab 1 is the Test tab. Idling lets the fragment change finish before getCurrentFragment
		// is read.
		main.selectTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		QuizPage page = (QuizPage) main.getCurrentFragment();
		View stale = new View(main);
		// The stray view stands in for content from before an update. After onFinishedDownload it
		// must be detached, and the content view must hold exactly two children.
		page.addContentView(stale);
		main.onFinishedDownload();
		assertNull(stale.getParent());
		assertEquals(2, ((ViewGroup) page.getContentView()).getChildCount());

		int w = main.getResources().getDisplayMetrics().widthPixels;
		page.setBanners(groups(3));
		assertEquals(w / 2, width(page.mBanners[1].getCurrentFrame()));
		assertEquals(w, width(page.mBanners[2].getCurrentFrame()));
		page.setBanners(groups(4));
		assertNotNull(fourth(page.findViewById(R.id.banner2)).getDrawable());
	}

	/** Groups of one banner each, as the spotlights of a page come from the database. */
	private static List<Banner[]> groups(int n) {
		List<Banner[]> groups = new ArrayList<Banner[]>();
		for (int i = 0; i < n; i++) {
			// Each bitmap is 40 by 20 pixels, yet the expected frame widths depend on the screen,
			// so the frames are not simply the source bitmaps. Ids run from 7701 upward.
			groups.add(new Banner[] { new Banner(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 7701 + i, "Spotlight") });
		}
		return groups;
	}

	private static int width(Drawable frame) {
		return ((BitmapDrawable) frame).getBitmap().getWidth();
	}

	/** The image of the second cell of the second banner row, where the fourth group shows. */
	private static ImageView fourth(View banner2) {
		// banner2 is a TableLayout: its child 0 is the row, the row's child 1 is the second cell,
		// and that cell's child 0 is the ImageView.
		return (ImageView) ((ViewGroup) ((ViewGroup) ((TableLayout) banner2).getChildAt(0)).getChildAt(1)).getChildAt(0);
	}
}
