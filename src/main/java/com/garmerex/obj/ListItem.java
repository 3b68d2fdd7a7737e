/*
 * Row data for a list: a title with either an icon, subtitle, id and url, or a class to open; ids
 * left unset stay Integer.MIN_VALUE.
 */
package com.garmerex.obj;

import android.graphics.drawable.StateListDrawable;

public class ListItem {
	public String title, subTitle, url;
	public StateListDrawable icon;
	public int id=Integer.MIN_VALUE;
	public Class<?> intent;

	public ListItem(StateListDrawable icon, String title, String subTitle, int id, String url) {
		this.subTitle = subTitle;
		this.icon = icon;
		this.title = title;
		this.id = id;
		this.url = url;
	}
	
	/**
	 * Unlike the other constructors, this one leaves subTitle, url and icon null instead of
	 * setting subTitle to an empty string.
	 */
	public ListItem(String title, Class<?> intent){
		this.title = title;
		this.intent = intent;
	}

	public ListItem(String title, int id) {
		this(null, title, "", id, null);
	}
	
	public ListItem(String title) {
		this(null, title, "", Integer.MIN_VALUE, null);
	}

	public ListItem(String title, String url) {
		this(null, title, "", Integer.MIN_VALUE, url);
	}
}
