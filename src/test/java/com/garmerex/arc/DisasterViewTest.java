/*
 * Checks that the past-disaster map starts from its intent extras when no points are given.
 * Center, max and min are the same location and the scale is 0, so the map has only the center to
 * plot. The test runs the main looper for a while, since the overlays may be added after a delay,
 * and then expects exactly one overlay.
 */
package com.garmerex.arc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.garmerex.arc.wfa.R;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The map of past disasters, as its intent is given to it.
 */
@RunWith(RobolectricTestRunner.class)
public class DisasterViewTest {
	/** Started without the optional points, it plots the center alone. */
	@Test
	public void withoutPointsShowsTheCenter() {
		Location center = new Location("");
		center.setLatitude(34.05);
		center.setLongitude(-118.25);
		// Max and min equal to the center give bounds of zero size around that one point.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisasterView.class).putExtra("type", DisasterView.ViewType.WILDFIRE)
				.putExtra("center", center).putExtra("scale", 0).putExtra("max", center).putExtra("min", center);
		Activity map = Robolectric.buildActivity(DisasterView.class, intent).setup().get();
		// Idling the main looper for 700 ms runs any delayed posts that add overlays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(1, ((MapView) map.findViewById(R.id.map_view)).getOverlays().size());
	}
}
