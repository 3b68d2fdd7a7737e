package com.garmerex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.garmerex.lib.manager.StatsManager;
import com.google.gson.JsonParser;

/**
 * Receives the push service's intents. A registration stores the token under "push" in the
 * package preferences and registers the device for pushes with the app's server; a message is
 * handed to handleNotification.
 */
public abstract class C2DMReceiver extends BroadcastReceiver {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * @param msg The "message" extra
	 * @param notificationId The "id" extra, or null
	 * @param type The "type" extra, or "" when absent
	 * @param extras All extras of the push, e.g. "sound", "linkedId", "link"
	 */
	protected abstract void handleNotification(String msg, String notificationId, String type, Context context, Bundle extras);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String token = intent.getStringExtra("registration_id");
			if (token != null) {
				onRegistered(context, token);
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
			String type = extras.getString("type");
			handleNotification(extras.getString("message"), extras.getString("id"), type == null ? "" : type, context, extras);
		}
	}

	/**
	 * Stores the token and sends it to the server with the "results" array of the last geocoder
	 * answer for the user's location (package preference "google_results"), if there is one.
	 */
	private void onRegistered(Context context, String token) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putString("push", token).commit();

		String results = "";
		try {
			results = JsonParser.parseString(prefs.getString("google_results", "")).getAsJsonObject().get("results").toString();
		} catch (Exception e) {
			// No geocoder answer stored yet: register without a location.
		}
		StatsManager.registerForPush(context.getApplicationContext(), results);
	}
}
