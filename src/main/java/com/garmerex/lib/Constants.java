/*
 * Shared keys and codes: a latitude/longitude text pattern, geocoding status strings, preference
 * and cache names, intent extra keys and activity request/result codes.
 */
package com.garmerex.lib;

public class Constants {

	/**
	 * The pattern matches "-33.8688, 151.2093": an optional minus, up to three integer digits, a
	 * dot and at least one fraction digit, a comma and an optional space, then the same again.
	 * "10,20" fails because each number needs a dot and at least one fraction digit.
	 */
	public static final String REGEX_LAT_LNG = "(-?)[0-9]{0,3}\\.[0-9]{1,}\\,(\\s?)(-?)[0-9]{0,3}\\.[0-9]{1,}";

	public static final String GEO_RESULT_OVER_LIMIT = "OVER_QUERY_LIMIT";
	public static final String GEO_RESULT_NO_RESULTS = "ZERO_RESULTS";
	public static final String GEO_RESULT_UNKNOWN_ERROR = "UNKNOWN_ERROR";
	public static final String GEO_RESULT_STATUS_OK = "OK";

	public static final String PREFS_ALERT_LOCATION_UPDATE = "alert_locations_update";
	public static final String PREFS_ALERT_ALERTS_UPDATE = "alert_alerts_update";
	public static final String PREFS_LAST_LOCATION_LAT = "last_location_lat";
	public static final String PREFS_LAST_LOCATION_LNG = "last_location_lng";
	public static final String PREFS_SETTINGS_ALLOW_PUSH = "allow_push";
	public static final String PREFS_SETTINGS_ALLOW_SOUND_PUSH = "allow_sound_push";

	public static final String CACHE_LOCATIONS = "alert_locations";
	public static final String CACHE_ALERTS = "alert_alerts";
	public static final String CACHE_READ_ALERTS = "alert_read_alerts";

	public static final String EXTRA_DEVICE_ID = "device_id";
	public static final String EXTRA_ALERT = "alert";
	public static final String EXTRA_GEO_LOCATION = "geo_location";
	public static final String EXTRA_MONITORED_LOCATION = "monitored_location";

	/**
	 * RESULT_REFRESH shares the value 1 with REQUEST_ADD_LOCATION. One is a result code and the
	 * other a request code, so they are compared against different values.
	 */
	public static final int RESULT_REFRESH = 1;
	public static final int REQUEST_ADD_LOCATION = 1;
	public static final int REQUEST_MONITORING_LOCATIONS = 2;
	public static final int REQUEST_ALERT_SETTINGS = 3;
	public static final int REQUEST_VIEW_MONITORED_LOCATION = 4;

}
