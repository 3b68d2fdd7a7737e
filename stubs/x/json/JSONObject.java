/*
 * Stand-in for the outside helper library's x.json.JSONObject: a thin class that hands each
 * call on to the framework's org.json.JSONObject and wraps nested values as x.json types.
 */
package x.json;

import java.util.Iterator;

public class JSONObject {
	final org.json.JSONObject mJson;

	public JSONObject() {
		mJson = new org.json.JSONObject();
	}

	public JSONObject(String json) throws JSONException {
		try {
			mJson = new org.json.JSONObject(json);
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	JSONObject(org.json.JSONObject json) {
		mJson = json;
	}

	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) return new JSONObject((org.json.JSONObject)value);
		if (value instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray)value);
		return value;
	}

	static Object unwrap(Object value) {
		if (value instanceof JSONObject) return ((JSONObject)value).mJson;
		if (value instanceof JSONArray) return ((JSONArray)value).mJson;
		return value;
	}

	public Iterator<String> keys() {
		return mJson.keys();
	}

	public Object get(String name) throws JSONException {
		try {
			return wrap(mJson.get(name));
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	public String getString(String name) throws JSONException {
		try {
			return mJson.getString(name);
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	public String optString(String name) {
		return mJson.optString(name);
	}

	public String optString(String name, String fallback) {
		return mJson.optString(name, fallback);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return mJson.optBoolean(name, fallback);
	}

	public double getDouble(String name) throws JSONException {
		try {
			return mJson.getDouble(name);
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	public double optDouble(String name, double fallback) {
		return mJson.optDouble(name, fallback);
	}

	public int getInt(String name) throws JSONException {
		try {
			return mJson.getInt(name);
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	public int optInt(String name) {
		return mJson.optInt(name);
	}

	public int optInt(String name, int fallback) {
		return mJson.optInt(name, fallback);
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		try {
			return new JSONArray(mJson.getJSONArray(name));
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	public JSONArray optJSONArray(String name) {
		org.json.JSONArray array = mJson.optJSONArray(name);
		return array == null ? null : new JSONArray(array);
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		try {
			return new JSONObject(mJson.getJSONObject(name));
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	public JSONObject optJSONObject(String name) {
		org.json.JSONObject object = mJson.optJSONObject(name);
		return object == null ? null : new JSONObject(object);
	}

	public JSONObject put(String name, Object value) throws JSONException {
		try {
			mJson.put(name, unwrap(value));
			return this;
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	public JSONObject put(String name, boolean value) throws JSONException {
		return put(name, (Object)value);
	}

	public JSONObject put(String name, double value) throws JSONException {
		return put(name, (Object)value);
	}

	public JSONObject put(String name, int value) throws JSONException {
		return put(name, (Object)value);
	}

	@Override
	public String toString() {
		return mJson.toString();
	}
}
