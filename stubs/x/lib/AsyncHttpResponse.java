/*
 * Stand-in for the outside helper library x.*: x.lib.AsyncHttpResponse, the callbacks of one
 * x.lib.AsyncHttpClient request, all delivered on the main thread. Every callback does nothing
 * unless a subclass overrides it.
 */
package x.lib;

import android.os.Bundle;

public class AsyncHttpResponse {
	private final Bundle mExtras;
	/** Set by AsyncHttpClient: method, URL, status and time of the request */
	String mConnectionInfo = "no request sent";

	public AsyncHttpResponse() {
		this(new Bundle());
	}

	/**
	 * @param extras Values the caller reads back in its callbacks with getExtras()
	 */
	public AsyncHttpResponse(Bundle extras) {
		mExtras = extras;
	}

	public Bundle getExtras() {
		return mExtras;
	}

	/**
	 * @return A description of the request (method, URL, status, time), never null
	 */
	public Object getConnectionInfo() {
		return mConnectionInfo;
	}

	/** Called before the request is sent */
	public void onSend() {
	}

	/** Called with the body as a String when a text request succeeds */
	public void onSuccess(Object response) {
	}

	/** Called with the raw body when a download succeeds */
	public void onSuccess(byte[] response) {
	}

	/**
	 * Called when the request fails; by default it goes on to onFailure().
	 * @param responseCode The HTTP status, or 0 when no response came
	 * @param responseMessage The HTTP reason phrase or the error text
	 */
	public void onFailure(int responseCode, String responseMessage) {
		onFailure();
	}

	/** Called on failure through onFailure(int, String) */
	public void onFailure() {
	}

	/** Called last, after success and failure alike */
	public void onFinish() {
	}
}
