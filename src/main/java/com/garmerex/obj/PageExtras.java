/*
 * Describes a page by id, name, JSON payload, icon and type, and converts to and from a
 * serializable copy that leaves out the icon bitmap.
 */
package com.garmerex.obj;

import android.graphics.Bitmap;

import java.io.Serializable;

public class PageExtras {
	
	public int id;
	
	public String pageName, JSONString;
	public Bitmap icon;
	
	public PageType pageType;
	
	/**
	 * Each type pairs a display label with an HTML file name; ACT reuses the PREPARE file and TEST
	 * has an empty one.
	 */
	public static enum PageType {
		LEARN("Learn", "learnitem.html"),
		PREPARE("Prepare","prepareitem.html"),
		EMERGENCY("Emergency","emergencyitem.html"),
		SPOTLIGHT("Spotlight","spotlightitem.html"),
		ACT("Act", "prepareitem.html"),
		INFO("Info", "spotlightview.html"),
		TEST("Quiz", "");

		private String mPageType, mPageName;
		
		private PageType(String pageType, String pageName) {
			mPageType = pageType;
			mPageName = pageName;
		}
		
		public String getPageType(){
			return mPageType;
		}
		
		public String getPageName(){
			return mPageName;
		}
		
		/**
		 * Matches on the label, not the enum name, so "Quiz" gives TEST; an unknown or null label
		 * returns null.
		 */
		public static PageType getValueOf(String pageType){
			for(PageType pt : PageType.values()){
				if(pt.mPageType.equals(pageType)){
					return pt;
				}
			}
			return null;
		}
		
		@Override
		public String toString() {
			return mPageType + " " + mPageName;
		}
	};
	
	public static class SerializablePageExtras implements Serializable{ 
		private static final long serialVersionUID = 1L;
		public int id;
		public  String pageName, JSONString;
		public PageType pageType;
	}
	
	/**
	 * Copies everything except the icon, so a round trip through deserialize gives back a page
	 * whose icon is null.
	 */
	public SerializablePageExtras serialize(){
		SerializablePageExtras ns = new SerializablePageExtras();
		ns.id = this.id;
		ns.pageName=this.pageName;
		ns.pageType=this.pageType;
		ns.JSONString=this.JSONString;
		return ns;
	}
	
	public static PageExtras deserialize(SerializablePageExtras ps){
		PageExtras ns = new PageExtras();
		ns.id = ps.id;
		ns.pageName=ps.pageName;
		ns.pageType=ps.pageType;
		ns.JSONString=ps.JSONString;
		return ns;
	}
}
