/*
 * Developer list screen that reads every file name from the app's cache, keeps only image files
 * and shows them through a CacheAdapter.
 */
package com.garmerex.arc.dev;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.adapter.CacheAdapter;

import java.util.ArrayList;

import x.lib.CacheManager;

public class ARCCacheViewer extends SherlockListActivity {

	private CacheAdapter mAdapter;
	
	protected void onCreate (Bundle bundle) {
		
		super.onCreate(bundle);
		
		setContentView(R.layout.common_native_list_view);
		setTitle("Cache View");
		
		CacheManager manager = new CacheManager(this, getPackageName(), true);
		
		String[] list = manager.list();
		
		ArrayList<String> files = new ArrayList<String>();
		
		for (String s : list) {
			// The suffix match is case-sensitive, so a name ending in ".PNG" is left out.
			if (s.endsWith(".png") || s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".gif")) {
				files.add(s);
			}
		}
		
		mAdapter = new CacheAdapter(this, -1, files);
		setListAdapter(mAdapter);
		
	}
	
}
