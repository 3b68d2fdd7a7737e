/*
 * Stand-in for the outside helper library x.*: x.type.HttpParams, an ordered list of key/value
 * pairs that x.lib.AsyncHttpClient sends as a query string or as request headers.
 */
package x.type;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HttpParams {
	private final List<String[]> mParams = new ArrayList<String[]>();

	/**
	 * @param pairs Each one {key, value}, kept in this order
	 */
	public HttpParams(String[]... pairs) {
		for (String[] pair : pairs) {
			addParam(pair[0], pair[1]);
		}
	}

	public void addParam(String key, String value) {
		mParams.add(new String[] { key, value });
	}

	/**
	 * @return The pairs as {key, value} arrays, in the order they were added
	 */
	public List<String[]> getParams() {
		return mParams;
	}

	/**
	 * @return The URL-encoded query string with its leading "?", e.g. "?mode=page&name=Home"
	 */
	@Override
	public String toString() {
		StringBuilder query = new StringBuilder("?");
		try {
			for (String[] pair : mParams) {
				if (query.length() > 1) query.append('&');
				query.append(URLEncoder.encode(pair[0], "UTF-8")).append('=').append(URLEncoder.encode(pair[1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
