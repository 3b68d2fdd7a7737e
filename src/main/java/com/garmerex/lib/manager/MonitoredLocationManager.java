/*
 * Keeps a device's monitored alert locations in step between a web API and a local cache file
 * named "alert_locations". Creating or deleting a location sends a request; when it finishes, the
 * handler updates the cache or the "alertId" preference, tells the listener, and then refetches
 * the whole list, which overwrites the cache. A location created as the current location is not
 * cached locally; its id goes into the "alertId" preference instead. Readers use
 * getCurrentMonitoredLocations, which returns null when nothing usable is cached.
 */
package com.garmerex.lib.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.model.GeoLocation;
import com.garmerex.model.MonitoredLocation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.callumtaylor.asynchttp.AsyncHttpClient;
import net.callumtaylor.asynchttp.obj.entity.JsonEntity;
import net.callumtaylor.asynchttp.response.JsonResponseHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MonitoredLocationManager
{
	private final static String API_ADD_LOCATION = "Device/AddLocation";
	private final static String API_LIST_LOCATIONS = "Device/locations";

	/**
	 * May be null; every callback site checks before calling it, and callbacks run from the HTTP
	 * response handlers.
	 */
	private MonitoredLocationCallback listener;

	public MonitoredLocationCallback getListener()
	{
		return listener;
	}

	public void setListener(MonitoredLocationCallback listener)
	{
		this.listener = listener;
	}

	private Context ctx;
	private String deviceId;
	private CacheManager cacheManager;

	public MonitoredLocationManager(Context context, String deviceId)
	{
		this.ctx = context;
		this.deviceId = deviceId;
		this.cacheManager = CacheManager.getInstance();
	}

	/**
	 * Builds a new mutable list on each call, so deleteMonitoredLocation can append its own
	 * parameter without affecting other requests.
	 */
	private List<NameValuePair> getRequestParams()
	{
		List<NameValuePair> query = new ArrayList<NameValuePair>();

		// The device parameter is the stored device id with the resource suffix appended.
		query.add(new BasicNameValuePair("device", deviceId + ctx.getString(R.string.device_id_suffix)));
		query.add(new BasicNameValuePair("app", ctx.getString(R.string.short_app_name)));

		return query;
	}

	/**
	 * The push token comes from the "push" preference and is an empty string when it was never
	 * saved.
	 */
	private JsonEntity getCreateLocationPostData(GeoLocation location, boolean currentLocation) throws UnsupportedEncodingException
	{
		JsonObject data = new JsonObject();

		SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		data.addProperty("pushToken", settings.getString("push", ""));
		data.add("location", location.toJsonObject());
		data.addProperty("currentLocation", currentLocation);
		data.addProperty("deviceType", "Android");

		return new JsonEntity(data);
	}

	public void createMonitoredLocation(final GeoLocation location, final boolean currentLocation)
	{
		String baseUrl = ctx.getString(R.string.base_url);
		AsyncHttpClient client = new AsyncHttpClient(baseUrl);

		try
		{
			JsonEntity postData = getCreateLocationPostData(location, currentLocation);
			List<NameValuePair> requestParams = getRequestParams();

			client.post(API_ADD_LOCATION, requestParams, postData, new JsonResponseHandler()
			{
				private MonitoredLocation newLocation;
				private boolean errorFlag = false;

				@Override
				public void onSuccess()
				{
					JsonElement resp = getContent();

					if (resp != null)
					{
						// createFrom may yield null; onFinish then makes no listener call at all,
						// neither success nor error.
						newLocation = new MonitoredLocation().createFrom(resp);
					}
					else
					{
						errorFlag = true;
					}
				}

				@Override
				public void onFinish(boolean failed)
				{
					// errorFlag is set only when the response body was empty, so a transport
					// failure and an empty reply give the same message.
					if (failed || errorFlag)
					{
						if (listener != null)
						{
							listener.onMonitoredLocationError("Unknown error with network request");
						}
					}
					else
					{
						if (newLocation != null)
						{
							// For the current location, only its id is stored as "alertId"; it is
							// neither cached nor reported through onLocationAddedSuccessfully.
							if (currentLocation)
							{
								ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit()
										.putInt("alertId", newLocation.getId()).commit();
							}
							else
							{
								if (!currentLocation)
								{
									// Appending right away means readers see the new entry before
									// the reload started below replaces the cache.
									createMonitoredLocationInCache(newLocation);
								}
								if (listener != null)
								{
									listener.onLocationAddedSuccessfully(newLocation);
								}
							}
						}
					}

					// Force fetch of newest alert data when a new alert is added, just to make sure the local cache is up to date
					forceReloadOfMonitoredLocations();
				}
			});
		}
		catch (Exception e)
		{
			// Reached when building the body or starting the post throws; the message passed on
			// may be null.
			if (listener != null)
			{
				listener.onMonitoredLocationError(e.getMessage());
			}
		}
	}

	/**
	 * Read-modify-write of the cache; a missing or unreadable cache starts a new list, which drops
	 * any old cached entries.
	 */
	private void createMonitoredLocationInCache(MonitoredLocation location)
	{
		List<MonitoredLocation> locations = getCurrentMonitoredLocations();
		if (locations == null)
		{
			locations = new ArrayList<MonitoredLocation>();
		}
		locations.add(location);

		// Both possible lists are ArrayLists, so the cast holds.
		cacheManager.writeFile("alert_locations", (Serializable) locations);
	}

	public void deleteMonitoredLocation(final int monitoredLocationId)
	{
		String baseUrl = ctx.getString(R.string.base_url);
		AsyncHttpClient client = new AsyncHttpClient(baseUrl);

		List<NameValuePair> query = getRequestParams();
		query.add(new BasicNameValuePair("monitoringId", String.valueOf(monitoredLocationId)));

		client.delete("Device/Delete", query, new JsonResponseHandler()
		{
			private boolean errorFlag = false;

			@Override
			public void onSuccess()
			{
				JsonElement resp = getContent();

				if (resp != null)
				{
					// The server signals success with a JSON null "error" member; any other value
					// counts as a failure.
					if (resp.getAsJsonObject().get("error").isJsonNull() == false)
					{
						errorFlag = true;
					}
				}
			}

			@Override
			public void onFinish(boolean failed)
			{
				if (failed || errorFlag)
				{
					if (listener != null)
					{
						listener.onMonitoredLocationError("Unknown error with network request");
					}
				}
				else
				{
					// The cache and preference are changed only after the server confirms the
					// delete.
					deleteMonitoredLocationInCache(monitoredLocationId);

					// Remove from preferences if removing the main alert
					SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
					// When no alertId is stored, the default -1 is what gets compared.
					if (prefs.getInt("alertId", -1) == monitoredLocationId)
					{
						prefs.edit().remove("alertId").commit();
					}

					if (listener != null)
					{
						listener.onLocationRemovedSuccessfully(monitoredLocationId);
					}
				}

				// Force fetch of newest alert data when an alert is deleted
				forceReloadOfMonitoredLocations();
			}
		});
	}

	/**
	 * Removes only the first entry with this id. If none matches, the list is written back
	 * unchanged, or empty when nothing was cached.
	 */
	private void deleteMonitoredLocationInCache(int monitoredLocationId)
	{
		List<MonitoredLocation> locations = getCurrentMonitoredLocations();
		if (locations == null)
		{
			locations = new ArrayList<MonitoredLocation>();
		}
		// Stays -1 when no entry matches; the check below then skips the removal.
		int position = -1;

		for (int i = 0; i < locations.size(); i++)
		{
			MonitoredLocation location = locations.get(i);
			if (location.getId() == monitoredLocationId)
			{
				position = i;
				break;
			}
		}

		if (position > -1)
		{
			locations.remove(position);
		}

		cacheManager.writeFile("alert_locations", (Serializable) locations);
	}

	public void updateMonitoredLocation(MonitoredLocation location)
	{

	}

	/**
	 * Returns the cached list object itself, which callers modify and write back. It returns null
	 * when there is no file, when reading or casting throws, or when any element is not a
	 * MonitoredLocation; for example, a cached [location, "x"] gives null.
	 */
	public List<MonitoredLocation> getCurrentMonitoredLocations()
	{
		List<MonitoredLocation> monitoredLocations = null;

		try
		{
			ArrayList<Object> obj = (ArrayList<Object>) cacheManager.readFileAsObject("alert_locations");

			if (obj != null)
			{
				monitoredLocations = (List) obj;
				for (Object o : obj)
				{
					if (!(o instanceof MonitoredLocation))
					{
						monitoredLocations = null; // If the list contains an object that is NOT a MonitoredLocation, we're in trouble. Return null
						break;
					}
				}
			}
		}
		catch (Exception e) { } // Apply fail-safe for scenarios where the cached data is in a different format

		return monitoredLocations;
	}

	/**
	 * Replaces the cache with the server's list, dropping entries that createFrom turns into null.
	 * A failed request leaves the cache as it was and is only logged. No listener is notified
	 * either way.
	 */
	public void forceReloadOfMonitoredLocations()
	{
		String baseUrl = ctx.getString(R.string.base_url);

		List<NameValuePair> query = getRequestParams();

		AsyncHttpClient client = new AsyncHttpClient(baseUrl);
		client.get(API_LIST_LOCATIONS, query, new JsonResponseHandler()
		{
			// Built fresh for each request, so the write contains only this response's entries.
			private final ArrayList<MonitoredLocation> locations = new ArrayList<MonitoredLocation>();

			@Override
			public void onSuccess()
			{
				JsonElement response = getContent();
				if (response != null)
				{
					// Get the monitored locations array
					JsonArray locationsArr = response.getAsJsonObject().get("locations").getAsJsonArray();

					// For every monitored location in the array, convert them into MonitoredLocation objects and add to the list
					for (JsonElement location : locationsArr)
					{
						MonitoredLocation loc = new MonitoredLocation().createFrom(location);
						if (loc != null)
						{
							locations.add(loc);
						}
					}

					// Save the list of locations to file
					cacheManager.writeFile("alert_locations", locations);
				}
			}

			@Override
			public void onFinish(boolean failed)
			{
			}

			@Override
			public void onFailure()
			{
				Debug.out(getConnectionInfo());
			}
		});
	}

	/**
	 * Results of the asynchronous add and remove requests arrive here; errors carry a message
	 * string.
	 */
	public interface MonitoredLocationCallback
	{
		void onLocationAddedSuccessfully(MonitoredLocation location);

		void onLocationUpdatedSuccessfully(MonitoredLocation location);

		void onLocationRemovedSuccessfully(int locationId);

		void onMonitoredLocationError(String errorMessage);
	}
}
