package com.garmerex.lib.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The app's object store: one file per name in the cache dir given to setCachePath, each holding
 * one Java-serialized object. x.lib.CacheManager keeps its files in the same dir under the same
 * names (its prefix is set to "") in the same form, so the two read each other's files, e.g.
 * "alert_locations". Its methods are synchronized, as it is used from loader threads too.
 */
public class CacheManager {

	private static String sCachePath;
	private static CacheManager sInstance;

	/**
	 * @param path The dir that holds the files (the app's external cache dir)
	 */
	public static void setCachePath(String path)
	{
		sCachePath = path;
	}

	public static synchronized CacheManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new CacheManager();
		}
		return sInstance;
	}

	public synchronized boolean fileExists(String name)
	{
		return file(name).exists();
	}

	/**
	 * @return Milliseconds since the file was last written (the current time if it is absent)
	 */
	public synchronized long getFileAge(String name)
	{
		return System.currentTimeMillis() - file(name).lastModified();
	}

	public synchronized void writeFile(String name, Serializable data)
	{
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(name)));
			out.writeObject(data);
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @return The stored object, or null if the file is absent or unreadable
	 */
	public synchronized Object readFileAsObject(String name)
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(name)));
			try
			{
				return in.readObject();
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * @return The stored object, or null if it is absent, unreadable or not of that type
	 */
	public synchronized <T> T readFileAsObject(String name, Class<T> type)
	{
		Object data = readFileAsObject(name);
		return type.isInstance(data) ? type.cast(data) : null;
	}

	private File file(String name)
	{
		return new File(sCachePath, name);
	}
}
