/*
 * Stand-in for the outside helper library's x.json.JSONException: the error that
 * x.json.JSONObject and x.json.JSONArray raise, handed on from the framework's org.json.
 */
package x.json;

public class JSONException extends Exception {
	public JSONException(String message) {
		super(message);
	}

	static JSONException from(org.json.JSONException e) {
		JSONException ex = new JSONException(e.getMessage());
		ex.initCause(e);
		return ex;
	}
}
