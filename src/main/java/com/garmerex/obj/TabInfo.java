/*
 * Holds a tab's locale key, title, target class and its Bundle of extras.
 */
package com.garmerex.obj;

import android.os.Bundle;

public class TabInfo {
	public Class<?> intentClass;
	public Bundle extras;
	public String localeKey, title;
	
	public TabInfo(String key, String title, Class<?> intentClass, Bundle extras) {
		this.localeKey = key;
		this.title = title;
		this.intentClass = intentClass;
		this.extras = extras;
	}
}
