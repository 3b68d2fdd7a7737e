/*
 * Stand-in for EasyTracker of the outside library Google Analytics v2, which no registry serves: it
 * accepts the calls and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	/**
	 * Ignores the context; the library's EasyTracker reads its settings through it.
	 */
	public void setContext(Context context) {
	}

	/**
	 * Sends the hits held back; there are none here.
	 */
	public void dispatch() {
	}
}
