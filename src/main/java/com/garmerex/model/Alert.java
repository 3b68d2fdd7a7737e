package com.garmerex.model;

import com.google.gson.JsonElement;

import java.io.Serializable;

import lombok.ToString;

/**
 * An alert from the server, with its read state kept on the device.
 */
@ToString
public abstract class Alert implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String mAlertId;
	protected String mTitle;
	/** The date line. */
	protected String mSubtitle;
	protected String mDescription;
	protected double mLatitude;
	protected double mLongitude;
	/** Milliseconds since the epoch when the alert ends, 0 for none. */
	protected long mExpires;
	protected boolean mRead;

	/**
	 * Builds the alert from one element of the server's "alerts" array.
	 *
	 * @return This alert, or null when the element cannot be read
	 */
	public abstract Alert createFrom(JsonElement element);

	public String getAlertId() {
		return mAlertId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public boolean isExpired() {
		return mExpires > 0 && mExpires < System.currentTimeMillis();
	}

	public boolean isRead() {
		return mRead;
	}

	public void setRead(boolean read) {
		mRead = read;
	}

	/**
	 * @return The drawable shown for the alert, or -1 for none
	 */
	public int getIconRes() {
		return -1;
	}

	/**
	 * @return The drawable shown as the alert's map flag, or -1 for none
	 */
	public int getExtraMapFlagRes() {
		return -1;
	}
}
