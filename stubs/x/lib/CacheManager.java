/*
 * Stand-in for the outside helper library x.*: x.lib.CacheManager, a file cache in the app's
 * cache dir. A file is stored under prefix + name; objects are stored with Java serialization,
 * the same way com.garmerex.lib.manager.CacheManager stores them in the same dir, so each reads
 * the other's files.
 */
package x.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CacheManager {
	private static String sPrefix = "cache_";

	private final File mDir;

	/**
	 * @param context Any context of the app
	 * @param name The app's package name (the cache dir is already the package's own)
	 * @param external True for the external cache dir, false for the internal one
	 */
	public CacheManager(Context context, String name, boolean external) {
		mDir = external ? context.getExternalCacheDir() : context.getCacheDir();
	}

	/**
	 * @param prefix Put before every file name ("cache_" until set)
	 */
	public static void setPrefix(String prefix) {
		sPrefix = prefix;
	}

	/**
	 * @return The MD5 digest of the text as 32 lower-case hex digits
	 */
	public static String getHash(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getCachePath() {
		return mDir.getAbsolutePath();
	}

	public String getFilePath(String name) {
		return file(name).getAbsolutePath();
	}

	public boolean fileExists(String name) {
		return file(name).exists();
	}

	/**
	 * @return When the file was last written, in milliseconds since the epoch (0 if absent)
	 */
	public long fileModifiedDate(String name) {
		return file(name).lastModified();
	}

	/**
	 * @return The absolute paths of the files in the cache, never null
	 */
	public String[] list() {
		File[] files = mDir.listFiles();
		if (files == null) return new String[0];
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = files[i].getAbsolutePath();
		}
		return paths;
	}

	public void addFile(String name, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(file(name));
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the object with Java serialization.
	 */
	public void addFile(String name, Serializable data) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(name)));
			out.writeObject(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void addFileAsString(String name, String data) {
		addFile(name, data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return The object stored with addFile(String, Serializable), or null if absent or unreadable
	 */
	public Object readFile(String name) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(name)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return The file's text (UTF-8), or null if absent
	 */
	public String readFileAsString(String name) {
		try {
			return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return A stream on the file that the caller closes, or null if absent
	 */
	public InputStream readStream(String name) {
		try {
			return new FileInputStream(file(name));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return The file decoded as an image, or null if absent or not an image
	 */
	public Bitmap readImage(String name) {
		return BitmapFactory.decodeFile(getFilePath(name));
	}

	public void removeFile(String name) {
		file(name).delete();
	}

	/**
	 * Deletes every file in the cache.
	 */
	public void clearCache() {
		File[] files = mDir.listFiles();
		if (files == null) return;
		for (File f : files) {
			f.delete();
		}
	}

	private File file(String name) {
		return new File(mDir, sPrefix + name);
	}
}
