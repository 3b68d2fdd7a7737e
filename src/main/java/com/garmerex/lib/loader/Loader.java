/*
 * Base for background tasks that read one cached file, named at construction, back as an object of
 * the subclass's result type.
 */
package com.garmerex.lib.loader;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.garmerex.lib.manager.CacheManager;

/**
 * The base Loader class for handling background IO loading
 */
@SuppressLint("NewApi")
public abstract class Loader<Param> extends AsyncTask<Boolean, Void, Param> {
	private String filename;

	public String getFilename() {
		return filename;
	}

	public Loader(String filename) {
		this.filename = filename;
	}
	
	public void execute() {
		// From Honeycomb on, plain execute runs tasks one after another, so the thread pool lets
		// several loads run at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
		} else {
			execute(false);		
		}
	} 

	@Override
	public Param doInBackground(Boolean... params) {
		Param content = null;
		
		try {
			// Because of erasure this cast is unchecked; a wrong stored type fails later, where
			// the result is used.
			content = (Param) CacheManager.getInstance().readFileAsObject(getFilename());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return content;
	}
}
