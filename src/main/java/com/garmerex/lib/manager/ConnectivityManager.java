/*
 * Receives connectivity broadcasts, stores whether a connection is active on the application
 * object, and passes the new state to its connection listener if one is set.
 */
package com.garmerex.lib.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmerex.arc.ARCApplication;

/**
 * Broadcast receiver for monitoring connectivity change updates
 */
public class ConnectivityManager extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra is true when connectivity is lost; a missing extra reads as false and counts
		// as connected.
		boolean noConnectivity = intent.getExtras().getBoolean(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY);
		((ARCApplication) context.getApplicationContext()).isConnectionActive = !noConnectivity;

		if (((ARCApplication) context.getApplicationContext()).onConnectionChangedListener != null) {
			((ARCApplication) context.getApplicationContext()).onConnectionChangedListener.onConnectedChanged(!noConnectivity);
		}
	}
}
