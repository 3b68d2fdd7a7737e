package com.garmerex.lib.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A dictionary manager the lives within the lib package
 */
public class DictionaryManager {
	/**
	 * Array of locales that are available
	 */
	public ArrayList<String> locales = new ArrayList<String>();
	
	/**
	 * String for the current locale
	 */
	public String locale;
	
	private final Context mContext;
	/**
	 * Holds the entries of the chosen locale only. It stays null when even the "en" fallback
	 * cannot be read.
	 */
	private JSONObject mLanguageData;
	
	/**
	 * Constructor that accepts a file that has the input stream 
	 * @param c The current application context
	 * @param file An InputStream for the locales file
	 */
	public DictionaryManager(Context c, InputStream file) {
		this.mContext = c;

		JSONObject jsonObj = null;
		try {
			StringBuffer json = new StringBuffer();
			BufferedReader r = new BufferedReader(new InputStreamReader(file));
			char[] buf = new char[1024];
			int read = 0;
			while ((read = r.read(buf)) > 0) {
				json.append(buf, 0, read);
			}

			jsonObj = new JSONObject(json.toString());

			Iterator<String> iterator = jsonObj.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Only locales with a non-empty object are listed. A top-level value that is not
				// an object throws, which leaves the list partial and jumps to the fallback.
				if (jsonObj.getJSONObject(key).length() > 0) {
					locales.add(key);
				}
			}

			SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
			this.locale = "en";
			// A saved "locale" preference wins over the device language. The device language is
			// lowercased with Locale.US so the device's own rules cannot alter letters. An empty
			// language falls back to "en".
			if(prefs.contains("locale")) {
				this.locale = prefs.getString("locale", "en");
			} else {
				this.locale = mContext.getResources().getConfiguration().locale.getLanguage();
				this.locale = ( this.locale.length() < 1 ) ? "en" : this.locale.toLowerCase(Locale.US);
			}

			// Throws when the chosen locale is missing from the file. The fallback then loads
			// English, while the locale field keeps the requested code.
			mLanguageData = jsonObj.getJSONObject(this.locale);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// If the file itself could not be parsed, jsonObj is null, this throws too, and
				// mLanguageData stays null.
				mLanguageData = jsonObj.getJSONObject("en");
				locales.add("en");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Constructor that accepts a path to the locales file
	 * @param c The current application context
	 * @param file A string to the locales file
	 */
	public DictionaryManager(Context c, String file) {
		// Same rules as the stream constructor, but it reads a file path. Bytes are decoded with
		// the platform default charset.
		this.mContext = c;
		
		JSONObject jsonObj = null;
		try {
			File f = new File(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream stream = new FileInputStream(f);

			byte[] buffer = new byte[1024];
			while (stream.read(buffer) > 0) {
				out.write(buffer);
			}
			stream.close();
			
			jsonObj = new JSONObject(new String(out.toByteArray()));

			Iterator<String> iterator = jsonObj.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (jsonObj.getJSONObject(key).length() > 0) {
					locales.add(key);
				}
			}

			SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
			this.locale = "en";
			if(prefs.contains("locale")) {
				this.locale = prefs.getString("locale", "en");
			} else {
				this.locale = mContext.getResources().getConfiguration().locale.getLanguage();
				this.locale = ( this.locale.length() < 1 ) ? "en" : this.locale.toLowerCase(Locale.US);
			}

			mLanguageData = jsonObj.getJSONObject(this.locale);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				mLanguageData = jsonObj.getJSONObject("en");
				locales.add("en");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Return a section of the currently loaded dictionary
	 * @return A JSON string of the currently loaded dictionary
	 */
	public String getSection() {
		// With no dictionary loaded, an empty JSON object is returned rather than null.
		if(mLanguageData == null) {
			return "{}";
		} else {
			return mLanguageData.toString();
		}
	}
	
	/**
	 * Return the requested string
	 * @param key The key to the String
	 * @return The String value of the key
	 */
	public String getString(String key) {
		// A missing key or a missing dictionary gives an empty string, never null.
		String string = "";
		try {
			string = mLanguageData.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}
}
