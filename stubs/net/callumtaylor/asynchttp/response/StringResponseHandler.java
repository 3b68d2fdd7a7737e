/*
 * Stand-in for the outside library net.callumtaylor.asynchttp (StringResponseHandler), which no
 * registry serves: a handler whose content is the body as text.
 */
package net.callumtaylor.asynchttp.response;

import java.nio.charset.StandardCharsets;

public class StringResponseHandler extends AsyncHttpResponseHandler {
	private String mContent;

	@Override
	protected void onReceiveContent(byte[] body) {
		mContent = new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * @return the body as UTF-8 text, or null when none came
	 */
	public String getContent() {
		return mContent;
	}
}
