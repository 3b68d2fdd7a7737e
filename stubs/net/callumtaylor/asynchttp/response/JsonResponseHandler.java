/*
 * Stand-in for the outside library net.callumtaylor.asynchttp (JsonResponseHandler), which no
 * registry serves: a handler whose content is the body parsed by gson.
 */
package net.callumtaylor.asynchttp.response;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public class JsonResponseHandler extends AsyncHttpResponseHandler {
	private JsonElement mContent;

	@Override
	protected void onReceiveContent(byte[] body) {
		try {
			mContent = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			if (mContent.isJsonNull()) {
				mContent = null;
			}
		} catch (RuntimeException e) {
			mContent = null;
		}
	}

	/**
	 * @return the parsed body, or null when it was empty or not JSON
	 */
	public JsonElement getContent() {
		return mContent;
	}
}
