package com.garmerex.lib.manager;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * A class that handles loading in Meta information
 */
public class MetaManager {
	/**
	 * Never null once constructed: a read or parse failure leaves an empty object, so the getters
	 * return their defaults.
	 */
	private JSONObject mMetaData;

	/**
	 * Constructor that accepts a file location for a JSON file
	 * @param c The current application context
	 * @param file The path to the file
	 */
	public MetaManager(Context c, String file) {
		try {
			File f = new File(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream stream = new FileInputStream(f);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = stream.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			stream.close();

			mMetaData = new JSONObject(new String(out.toByteArray()));
		} catch (Exception e) {
			mMetaData = new JSONObject();
			e.printStackTrace();
		}
	}

	/**
	 * Constructor that accepts a file as a input stream
	 * @param c The current application context
	 * @param file An InputStream object for the JSON file
	 */
	public MetaManager(Context c, InputStream file) {
		// Reads to end of stream with the platform default charset before parsing.
		try {
			StringBuffer json = new StringBuffer();
			BufferedReader r = new BufferedReader(new InputStreamReader(file));
			char[] buf = new char[1024];
			int read = 0;
			while ((read = r.read(buf)) > 0) {
				json.append(buf, 0, read);
			}

			mMetaData = new JSONObject(json.toString());
		} catch (Exception e) {
			mMetaData = new JSONObject();
			e.printStackTrace();
		}
	}

	/**
	 * Return an integer matching the provided key
	 * @param key The key who's value we want
	 * @return An integer matching the requested meta information
	 */
	public int getInt(String key) {
		// -1 comes back when the key is missing or cannot be read as a number, so a stored -1
		// looks the same. Numeric strings such as "5" are coerced by optInt.
		int meta = -1;

		try {
			meta = mMetaData.optInt(key, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return meta;
	}

	/**
	 * Return a string matching the provided key
	 * @param key The key who's value we want
	 * @return A String matching the requested meta information
	 */
	public String getString(String key) {
		// A missing key gives an empty string. Non-string values come back as their text form.
		String meta = "";

		try {
			meta = mMetaData.optString(key, "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return meta;
	}
}
