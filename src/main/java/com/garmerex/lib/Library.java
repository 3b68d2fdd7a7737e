package com.garmerex.lib;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static helpers about the device.
 */
public class Library {

	/**
	 * Whether the package with the given name is installed.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
