/*
 * Stand-in for the outside helper library's x.json.JSONArray: a thin class that hands each
 * call on to the framework's org.json.JSONArray and wraps nested values as x.json types.
 */
package x.json;

public class JSONArray {
	final org.json.JSONArray mJson;

	public JSONArray() {
		mJson = new org.json.JSONArray();
	}

	public JSONArray(String json) throws JSONException {
		try {
			mJson = new org.json.JSONArray(json);
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	JSONArray(org.json.JSONArray json) {
		mJson = json;
	}

	public int length() {
		return mJson.length();
	}

	public Object get(int index) throws JSONException {
		try {
			return JSONObject.wrap(mJson.get(index));
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	public Object remove(int index) {
		return JSONObject.wrap(mJson.remove(index));
	}

	public int getInt(int index) throws JSONException {
		try {
			return mJson.getInt(index);
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(mJson.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject object = mJson.optJSONObject(index);
		return object == null ? null : new JSONObject(object);
	}

	public JSONArray put(Object value) {
		mJson.put(JSONObject.unwrap(value));
		return this;
	}

	public JSONArray put(int value) {
		mJson.put(value);
		return this;
	}

	public JSONArray put(int index, Object value) throws JSONException {
		try {
			mJson.put(index, JSONObject.unwrap(value));
			return this;
		} catch (org.json.JSONException e) {
			throw JSONException.from(e);
		}
	}

	@Override
	public String toString() {
		return mJson.toString();
	}
}
