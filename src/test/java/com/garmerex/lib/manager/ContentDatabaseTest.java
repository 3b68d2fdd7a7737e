/*
 * Opens SQLiteManager over the content database and checks four rules: which language table pages
 * come from, how spotlight banners fall back, how fixUrl rewrites image names, and which badges
 * getBadges returns. The locale preference, written by locale, drives the language; once it is
 * removed, the device qualifiers decide. The badge test edits the database file directly, so it
 * builds and closes a manager first.
 */
package com.garmerex.lib.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garmerex.obj.Badge;
import com.garmerex.obj.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import x.json.JSONObject;

/**
 * The rules of the content database that the Prepare, hub and More tabs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDatabaseTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	/** Pages come from the table of the chosen language, else the device's, else the English one. */
	@Test
	public void pagesComeFromTheLanguagesTable() {
		// With no locale preference and the default device language, the English table is used.
		assertEquals("Make a Kit", new SQLiteManager(mContext).getPageList("Act")[0].title);
		locale("es");
		SQLiteManager es = new SQLiteManager(mContext);
		assertEquals("Prepare un equipo", es.getPageList("Act")[0].title);
		assertEquals("Centro de incendios", es.getPageDetails(7780).pageName);
		locale("en");
		// reload makes the existing instance pick up the changed preference, so es now returns the
		// English title.
		es.reload();
		assertEquals("Make a Kit", es.getPageList("Act")[0].title);
		locale("fr");
		// fr has no table of its own, so the English one is used.
		assertEquals("Make a Kit", new SQLiteManager(mContext).getPageList("Act")[0].title);
		mContext.getSharedPreferences(mContext.getPackageName(), 0).edit().remove("locale").commit();
		// With the preference removed, the device language, set here to es through Robolectric
		// qualifiers, chooses the Spanish table.
		RuntimeEnvironment.setQualifiers("es");
		assertEquals("Prepare un equipo", new SQLiteManager(mContext).getPageList("Act")[0].title);
	}

	/** Banners are the user's state's, else those for all ("AD"); a spotlight page may stand for another page. */
	@Test
	public void spotlightsFallBackToAllStates() {
		SQLiteManager db = new SQLiteManager(mContext);
		// CA has its own banners: two groups, the first starting with page 7718. TX has none of
		// its own, so it gets the AD groups, whose first group holds two banners starting with
		// 7711.
		ArrayList<Banner[]> ca = db.getPageSpotlights("Learn", "CA");
		assertEquals(2, ca.size());
		assertEquals(7718, ca.get(0)[0].id);
		assertEquals("Protect your home", ca.get(1)[1].label);
		ArrayList<Banner[]> tx = db.getPageSpotlights("Learn", "TX");
		assertEquals(7711, tx.get(0)[0].id);
		assertEquals(2, tx.get(0).length);
		assertNotNull(tx.get(0)[0].image);
		// Asking for page 7781 returns the details of page 7702, the page that this spotlight page
		// stands for.
		assertEquals(7702, db.getPageDetails(7781).id);
	}

	/** Image names in a page's JSON become the bundled files for the screen's density; web images stay. */
	@Test
	public void fixUrlPointsImagesAtTheBundle() throws Exception {
		SQLiteManager db = new SQLiteManager(mContext);
		JSONObject fixed = db.fixUrl(new JSONObject("{\"img\": \"Kit photo.png\", \"web\": \"http://x.example/a.png\", \"items\": [{\"icon\": \"b.jpg\"}]}"));
		// densityName comes from the manager, so the expected prefix follows whatever density the
		// test screen reports.
		String bundle = "file:///android_asset/bundle/" + db.densityName;
		// The space in the file name becomes an underscore and the bundle prefix is added. The
		// object also gains a _path key holding that prefix. http values are left unchanged, and
		// objects nested inside arrays are rewritten too.
		assertEquals(bundle + "Kit_photo.png", fixed.getString("img"));
		assertEquals(bundle, fixed.getString("_path"));
		assertEquals("http://x.example/a.png", fixed.getString("web"));
		assertEquals(bundle + "b.jpg", fixed.getJSONArray("items").getJSONObject(0).getString("icon"));
	}

	/** Only the quizzes whose ids are stored as earned show their badges (a content update may bring ids 1, 2 and 12). */
	@Test
	public void badgesAreTheEarnedQuizzesOnly() {
		// Building and closing a manager makes content.sqlite available at the database path and
		// releases it, so it can be opened for writing here.
		new SQLiteManager(mContext).close();
		SQLiteDatabase content = SQLiteDatabase.openDatabase(mContext.getDatabasePath("content.sqlite").getPath(), null, 0);
		// Three quiz pages are renumbered to 1, 2 and 12. With badges [12] stored, only page 12
		// may come back, so an id matched by one of the digits of 12 would show up as an extra
		// badge.
		content.execSQL("UPDATE Pages SET pageId = ? WHERE pageId = ?", new Object[] { 1, 7751 });
		content.execSQL("UPDATE Pages SET pageId = ? WHERE pageId = ?", new Object[] { 2, 7752 });
		content.execSQL("UPDATE Pages SET pageId = ? WHERE pageId = ?", new Object[] { 12, 7753 });
		content.close();
		mContext.getSharedPreferences(mContext.getPackageName(), 0).edit().putString("badges", "[12]").commit();
		ArrayList<Badge> badges = new SQLiteManager(mContext).getBadges();
		assertEquals(1, badges.size());
		assertEquals(12, badges.get(0).id);
	}

	private void locale(String locale) {
		mContext.getSharedPreferences(mContext.getPackageName(), 0).edit().putString("locale", locale).commit();
	}
}
