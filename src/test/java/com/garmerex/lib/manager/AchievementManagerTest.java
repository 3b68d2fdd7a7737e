/*
 * Builds the plan badge the way plan does it, with id 7753 and five criteria all false, and feeds
 * criteria through addAction. addAction returns true only on the call that completes the set. The
 * earned id is then written to the badges preference, so a second AchievementManager built by plan
 * sees the badge as earned too.
 */
package com.garmerex.lib.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plan badge as MakePlanView sets it up: it is earned only once every criterion is met, and
 * a later launch knows it from the stored badges.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementManagerTest {
	@Test
	public void planBadgeNeedsEveryCriterion() {
		Context context = RuntimeEnvironment.getApplication();
		AchievementManager badge = plan(context);
		// evac is sent twice to show a repeat does not complete anything. outoftown is held back,
		// so every call here must return false.
		for (String met : new String[] { "family", "meeting_1", "meeting_2", "evac", "evac" }) {
			assertFalse(badge.addAction(met));
		}
		assertFalse(badge.hasAchievement() || plan(context).hasAchievement());
		assertTrue(badge.addAction("outoftown"));
		// The fresh manager from plan reads the stored badges, so the earned state carries over to
		// a new instance. The stored value is the list [7753].
		assertTrue(badge.hasAchievement() && plan(context).hasAchievement());
		assertEquals("[7753]", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("badges", null));
	}

	/** Badge 12 earned leaves achievement 1 locked. */
	@Test
	public void otherBadgesDoNotUnlock() {
		Context context = RuntimeEnvironment.getApplication();
		// Badges are stored as a bracketed id list. [12] must not unlock id 1, so a substring
		// match on 1 would fail this test.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("badges", "[12]").commit();
		AchievementManager badge = new AchievementManager(context);
		badge.setAchievementId(1);
		assertFalse(badge.hasAchievement());
	}

	static AchievementManager plan(Context context) {
		LinkedHashMap<String, Boolean> criteria = new LinkedHashMap<String, Boolean>();
		for (String c : new String[] { "family", "meeting_1", "meeting_2", "outoftown", "evac" }) {
			criteria.put(c, false);
		}
		AchievementManager badge = new AchievementManager(context);
		badge.setAchievementId(7753);
		badge.setAchievementName("Make a Plan");
		badge.setAchievementCriteria(criteria, false);
		return badge;
	}
}
