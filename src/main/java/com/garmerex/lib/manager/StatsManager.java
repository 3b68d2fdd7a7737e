/*
 * Reports device, page, location and push-registration data to a stats server, and sends page
 * views and events to Google Analytics through EasyTracker. Server reports other than
 * registerDevice wait for device registration: until its success callback sets the static flag,
 * registerPage, registerLocation and registerForPush store their arguments as Action entries in a
 * static list, and executeQueue later replays them in the order they were added. All state is
 * static, so every caller in the process shares the flag and the queue. Network calls run through
 * AsyncHttpClient callbacks, and exceptions are caught and printed, or ignored in executeQueue.
 */
package com.garmerex.lib.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import x.json.JSONArray;
import x.json.JSONObject;
import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import x.lib.Dimension;
import x.type.HttpParams;

public class StatsManager {
	/**
	 * Set only by the registerDevice success callback and never reset here, so queuing happens
	 * only until the first successful registration.
	 */
	public static boolean deviceRegistered = false;
	/**
	 * Pending server reports, held until registration succeeds and emptied after replay.
	 */
	public static ArrayList<Action> statsActions = new ArrayList<Action>();
	
	/**
	 * When ANDROID_ID is null, the fallback includes the current time, so each call gives a
	 * different id and separate requests from that device will not share one.
	 */
	public static String getDeviceId(Context c){
		String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) id = "NOID"+System.currentTimeMillis();
		return x.lib.CacheManager.getHash(id);
	}
	
	public static void registerDevice(final Context c){
		try {
			String device_id = getDeviceId(c);
			String country = c.getResources().getConfiguration().locale.getCountry();
			String deviceVersion = Build.VERSION.RELEASE;
			String appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			Dimension dim = new Dimension(c);
			String screenSize = dim.getScreenWidth()+"x"+dim.getScreenHeight();
			String screenDensity = dim.getScreenDensity() + "";
			String manufacturer = Build.MANUFACTURER+" "+Build.MODEL;
			SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
			// Push token from the "push" preference, sent as an empty string when none is stored.
			String pushId = prefs.getString("push", "");

			// The device id is saved before the request, whether or not registration later
			// succeeds.
			prefs.edit().putString("device_id", device_id).commit();
			
			Debug.out("TEST");

			AsyncHttpClient client = new AsyncHttpClient();
			client.get(c.getString(R.string.stats_url), 
					new HttpParams(new String[]{"mode", "register"}, 
							new String[]{"device_id", device_id}, 
							new String[]{"country", country}, 
							new String[]{"app_version", appVersion}, 
							new String[]{"device_version", deviceVersion}, 
							new String[]{"idiom", "android"}, 
							new String[]{"screen_size", screenSize}, 
							new String[]{"screen_density", screenDensity}, 
							new String[]{"manufacturer", manufacturer},
							new String[]{"push", pushId}),
					new AsyncHttpResponse() {
						public void onSuccess(Object data){
							// The flag must be set before executeQueue, so replayed calls send
							// their reports instead of queuing themselves again.
							deviceRegistered = true;
							executeQueue();
							Debug.out(data.toString());
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void executeQueue(){
		try {
			// Replayed calls see deviceRegistered already true and so never add to statsActions,
			// which would break this for-each loop. An exception in any replay ends the loop, and
			// the later entries are still cleared below.
			for (Action action : statsActions){
				if (action.mode == Action.Mode.PAGE){
					// The casts depend on the argument order each register method passes to
					// Action: PAGE is (page, context), LOCATION is (context, location, zip, state)
					// and PUSH is (context, geo results).
					StatsManager.registerPage((String)action.params[0], (Context)action.params[1]);
				}else if (action.mode == Action.Mode.LOCATION){
					StatsManager.registerLocation((Context)action.params[0], (Location)action.params[1], (String)action.params[2], (String)action.params[3]);
				}else if (action.mode == Action.Mode.PUSH){
					StatsManager.registerForPush((Context)action.params[0], (String)action.params[1]);
				}
			}
		} catch (Exception e){ }

		statsActions.clear();
	}
	
	/**
	 * Sends the coordinates with mode "register" and ignores the response. Concatenating with ""
	 * turns a null zip or state into the text "null".
	 */
	public static void registerLocation(final Context c, Location l, String zip, String state){
		if (!deviceRegistered){
			statsActions.add(new Action(Action.Mode.LOCATION, c, l, zip, state));
			return;
		}
		String device_id = getDeviceId(c);
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(c.getString(R.string.stats_url), 
					new HttpParams(new String[]{"mode", "register"}, 
							new String[]{"device_id", device_id}, 
							new String[]{"latitude", l.getLatitude() + ""},
							new String[]{"longitude", l.getLongitude() + ""},
							new String[]{"zip", zip + ""},
							new String[]{"state", state + ""}),
					null);
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}
	
	/**
	 * Posts a JSON body to the alert_device_url resource plus "Add". The device id is the value
	 * from getDeviceId with the device_id_suffix resource appended, and the app name goes as a
	 * parameter. A successful reply stores the returned monitoringId as "alertId".
	 */
	public static void registerForPush(final Context c, String googleGeoResults){
		if (!deviceRegistered){
			statsActions.add(new Action(Action.Mode.PUSH, c, googleGeoResults));
			return;
		}
		
		try {
			String device_id = getDeviceId(c) + c.getString(R.string.device_id_suffix);
			
			JSONObject data = new JSONObject();
			data.put("pushToken", c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE).getString("push", ""));
			data.put("deviceType", "Android");
			data.put("currentLocation", true);
			JSONObject location = new JSONObject();
			// A location block is added only for non-empty input, and that input must parse as a
			// JSON array; otherwise the exception is caught below and nothing is sent.
			if (!TextUtils.isEmpty(googleGeoResults)) {
				location.put("results", new JSONArray(googleGeoResults));
				data.put("location", location);
			}
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(c.getString(R.string.alert_device_url)+"Add", data, 
					new HttpParams(new String[]{"device", device_id},
							new String[]{"app", c.getString(R.string.short_app_name)}),
							new HttpParams(new String[][]{{"Content-Type", "application/json"}}),
					new AsyncHttpResponse() {
						public void onSuccess(Object data){
							try {
								JSONObject obj = new JSONObject(data.toString());
								// The response must carry an integer "monitoringId", which is
								// stored as "alertId".
								int alertId = obj.getInt("monitoringId");
								c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE).edit().putInt("alertId", alertId).commit();
							} catch (Exception e){
								e.printStackTrace();
							}
							
						}
						public void onFailure(int status, String message){
							Debug.out(getConnectionInfo());
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Flushes pending Analytics hits through dispatch.
	 */
	public static void stopTrackers(){
		EasyTracker.getInstance().dispatch();
	}

	public static void registerPage(String page, final Context c){
		// The Analytics view is sent before the registration check, so it is never held in the
		// queue.
		EasyTracker.getTracker().sendView(page);
		Debug.out("SENDING PAGE " + page);
		
		if (!deviceRegistered){
			statsActions.add(new Action(Action.Mode.PAGE, page, c));
			return;
		}
		Debug.out("SENDING PAGE TO STATS");
		
		try {
			String device_id = getDeviceId(c);
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(c.getString(R.string.stats_url), 
					new HttpParams(new String[]{"mode", "page"}, 
							new String[]{"name", page}, 
							new String[]{"device_id", device_id}),
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void registerEvent(String category, String action){
		// The event value is always 0, and this overload uses an empty label.
		EasyTracker.getTracker().sendEvent(category, action, "", 0l);
	}
	
	public static void registerEvent(String category, String action, String label){
		EasyTracker.getTracker().sendEvent(category, action, label, 0l);
	}
	
	
	/**
	 * One deferred server report: the call kind plus its arguments in the order the matching
	 * register method expects.
	 */
	private static class Action {
		public enum Mode {
			PAGE, LOCATION, PUSH
		}
		public Mode mode;
		public Object[] params;
		
		public Action(Mode m, Object... p){
			mode = m;
			params = p;
		}
	}
	
	
}
