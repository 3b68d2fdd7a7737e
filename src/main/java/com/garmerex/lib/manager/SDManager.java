/*
 * Returns false and opens DeviceConnectedView when external storage is shared over USB; otherwise
 * it returns true.
 */
package com.garmerex.lib.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.garmerex.arc.DeviceConnectedView;

public class SDManager {

	public boolean checkSDState(Activity act)
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED))
		{
			Intent intent = new Intent(act.getBaseContext(), DeviceConnectedView.class);
			act.startActivity(intent);
			return false;
		}
		else
			return true;
	}
}
