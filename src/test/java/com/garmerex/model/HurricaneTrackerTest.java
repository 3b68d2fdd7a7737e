/*
 * Parses a hand-written JSON object whose coordinates string mixes newlines and a leading tab,
 * then checks the point count and two of the parsed points.
 */
package com.garmerex.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import org.junit.Test;

/**
 * HurricaneTracker reading a storm's cone from the tracker feed.
 */
public class HurricaneTrackerTest {
	/** Coordinate pairs one to a line, or split by tabs, are each a point of the cone. */
	@Test
	public void conePointsOnSeparateLines() {
		HurricaneTracker.Cone cone = new HurricaneTracker.Cone().createFrom(JsonParser.parseString("{\"coordinates\": \"-80.1,25.7\\n-81.2,26.3\\n\\t-82.0,27.1\"}"));
		assertEquals(3, cone.getCoordinates().length);
		// Each pair is longitude first, so the second pair -81.2,26.3 gives latitude 26.3.
		assertEquals(26.3, cone.getCoordinates()[1].getLat(), 1e-9);
		assertEquals(-82.0, cone.getCoordinates()[2].getLng(), 1e-9);
	}
}
