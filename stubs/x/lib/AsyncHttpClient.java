/*
 * Stand-in for the outside helper library x.*: x.lib.AsyncHttpClient, an HTTP client on
 * HttpURLConnection that runs each request on a background thread and hands the results to an
 * x.lib.AsyncHttpResponse on the main thread.
 */
package x.lib;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import x.json.JSONObject;
import x.type.HttpParams;

public class AsyncHttpClient {
	/** How a request's body is handed back: as text (GET, POST) or as bytes (DOWNLOAD) */
	public enum RequestMode {
		GET, POST, DOWNLOAD
	}

	/** Headers sent with every request, before the request's own */
	public static HttpParams globalHeaders;

	private final int mTimeout;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RequestMode mMode;
	private String mUrl;
	private byte[] mBody;
	private HttpParams mHeaders;
	private AsyncHttpResponse mResponse;
	private volatile boolean mCancelled;
	private volatile HttpURLConnection mConnection;

	public AsyncHttpClient() {
		this(30000);
	}

	/**
	 * @param timeout Connect and read timeout in milliseconds
	 */
	public AsyncHttpClient(int timeout) {
		mTimeout = timeout;
	}

	/**
	 * Builds a client for one request without starting it (AsyncHttpQueuer starts it).
	 */
	public static AsyncHttpClient createClient(RequestMode mode, String url, AsyncHttpResponse response) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.prepare(mode, url, null, null, null, response);
		return client;
	}

	public void get(String url, AsyncHttpResponse response) {
		get(url, null, null, response);
	}

	public void get(String url, HttpParams params, AsyncHttpResponse response) {
		get(url, params, null, response);
	}

	/**
	 * @param params Query parameters appended to the URL, or null
	 * @param headers Request headers, or null
	 * @param response Callbacks, or null for none
	 */
	public void get(String url, HttpParams params, HttpParams headers, AsyncHttpResponse response) {
		prepare(RequestMode.GET, url, params, null, headers, response);
		start(null);
	}

	/**
	 * Posts the text as the request body (its Content-Type comes from the headers).
	 */
	public void post(String url, String body, HttpParams params, HttpParams headers, AsyncHttpResponse response) {
		prepare(RequestMode.POST, url, params, body.getBytes(StandardCharsets.UTF_8), headers, response);
		start(null);
	}

	/**
	 * Posts the JSON text as the request body (its Content-Type comes from the headers).
	 */
	public void post(String url, JSONObject body, HttpParams params, HttpParams headers, AsyncHttpResponse response) {
		post(url, body.toString(), params, headers, response);
	}

	/**
	 * Fetches the URL and hands the raw bytes to onSuccess(byte[]).
	 */
	public void download(String url, AsyncHttpResponse response) {
		prepare(RequestMode.DOWNLOAD, url, null, null, null, response);
		start(null);
	}

	/**
	 * Aborts the request; no further callbacks are delivered.
	 */
	public void cancel() {
		mCancelled = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) connection.disconnect();
	}

	AsyncHttpResponse getResponse() {
		return mResponse;
	}

	private void prepare(RequestMode mode, String url, HttpParams params, byte[] body, HttpParams headers, AsyncHttpResponse response) {
		mMode = mode;
		mUrl = params == null ? url : url + (url.contains("?") ? "&" + params.toString().substring(1) : params.toString());
		mBody = body;
		mHeaders = headers;
		mResponse = response;
	}

	/**
	 * Runs the prepared request on a new thread.
	 * @param then Run on the main thread after onFinish, or null
	 */
	void start(final Runnable then) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				execute();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (then != null) then.run();
					}
				});
			}
		}).start();
	}

	private void execute() {
		final String method = mMode == RequestMode.POST ? "POST" : "GET";
		long started = System.currentTimeMillis();
		if (mResponse != null) mResponse.mConnectionInfo = method + " " + mUrl;
		deliver(new Runnable() {
			@Override
			public void run() {
				mResponse.onSend();
			}
		});
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			mConnection = connection;
			connection.setConnectTimeout(mTimeout);
			connection.setReadTimeout(mTimeout);
			connection.setRequestMethod(method);
			addHeaders(connection, globalHeaders);
			addHeaders(connection, mHeaders);
			if (mBody != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(mBody);
				out.close();
			}
			final int code = connection.getResponseCode();
			final String message = connection.getResponseMessage();
			if (mResponse != null) {
				mResponse.mConnectionInfo = method + " " + mUrl + " -> " + code + " " + message + " (" + (System.currentTimeMillis() - started) + " ms)";
			}
			if (code >= 200 && code < 300) {
				final byte[] data = readAll(connection.getInputStream());
				deliver(new Runnable() {
					@Override
					public void run() {
						if (mMode == RequestMode.DOWNLOAD) {
							mResponse.onSuccess(data);
						} else {
							mResponse.onSuccess(new String(data, StandardCharsets.UTF_8));
						}
					}
				});
			} else {
				deliver(new Runnable() {
					@Override
					public void run() {
						mResponse.onFailure(code, message);
					}
				});
			}
			connection.disconnect();
		} catch (final IOException e) {
			if (mResponse != null) mResponse.mConnectionInfo = method + " " + mUrl + " -> " + e;
			deliver(new Runnable() {
				@Override
				public void run() {
					mResponse.onFailure(0, e.toString());
				}
			});
		}
		deliver(new Runnable() {
			@Override
			public void run() {
				mResponse.onFinish();
			}
		});
	}

	/**
	 * Posts a callback to the main thread unless there is no response or the request was cancelled.
	 */
	private void deliver(final Runnable callback) {
		if (mResponse == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mCancelled) callback.run();
			}
		});
	}

	private static void addHeaders(HttpURLConnection connection, HttpParams headers) {
		if (headers == null) return;
		for (String[] header : headers.getParams()) {
			connection.setRequestProperty(header[0], header[1]);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}
}
