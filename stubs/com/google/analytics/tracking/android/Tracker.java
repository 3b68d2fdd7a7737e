/*
 * Stand-in for Tracker of the outside library Google Analytics v2, which no registry serves: it
 * accepts the hits and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {
	public void sendView(String screen) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
