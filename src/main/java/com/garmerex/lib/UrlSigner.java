package com.garmerex.lib;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs geocoder requests: HMAC-SHA1 over path + "?" + query with the private key, encoded as
 * URL-safe base64.
 */
public class UrlSigner {
	/**
	 * Placeholder for the URL-safe base64 private key that goes with the client id in the query.
	 */
	private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

	private final byte[] mKey;

	public UrlSigner() {
		mKey = Base64.decode(PRIVATE_KEY, Base64.URL_SAFE);
	}

	/**
	 * @param path The request path, e.g. "/maps/api/geocode/json"
	 * @param query The query string without the leading "?"
	 * @return The signature to append as the "signature" parameter
	 */
	public String signRequest(String path, String query) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(mKey, "HmacSHA1"));
		byte[] signature = mac.doFinal((path + "?" + query).getBytes("UTF-8"));
		return Base64.encodeToString(signature, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
