/*
 * Stand-in for the outside library net.callumtaylor.asynchttp (the base of its response handlers),
 * which no registry serves.
 */
package net.callumtaylor.asynchttp.response;

/**
 * Receives one answer of AsyncHttpClient. The body is turned into the handler's content on the
 * request's thread; onSuccess() or onFailure(), then onFinish(failed), follow on the main thread.
 */
public abstract class AsyncHttpResponseHandler {
	private Object mConnectionInfo;

	/**
	 * Takes the answer: a line that tells the request and its outcome, and the body (null when
	 * none came).
	 */
	public final void onResponse(Object connectionInfo, byte[] body) {
		mConnectionInfo = connectionInfo;
		if (body != null) {
			onReceiveContent(body);
		}
	}

	/**
	 * Turns the body into this handler's content.
	 */
	protected abstract void onReceiveContent(byte[] body);

	/**
	 * @return the method, URL and status (or error) of the request, for logging
	 */
	public Object getConnectionInfo() {
		return mConnectionInfo;
	}

	public void onSuccess() {
	}

	public void onFailure() {
	}

	/**
	 * Called last, after onSuccess() or onFailure().
	 */
	public void onFinish(boolean failed) {
	}
}
