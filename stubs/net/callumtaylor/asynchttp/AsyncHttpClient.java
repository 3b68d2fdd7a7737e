/*
 * Stand-in for the outside library net.callumtaylor.asynchttp (AsyncHttpClient), which no registry
 * serves: a small HTTP client on HttpURLConnection that runs each request on a background thread and
 * calls the handler on the main thread.
 */
package net.callumtaylor.asynchttp;

import android.os.Handler;
import android.os.Looper;

import net.callumtaylor.asynchttp.response.AsyncHttpResponseHandler;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Requests go to the base URL + "/" + path, with the name/value pairs as the query string. The
 * handler gets onSuccess() (2xx) or onFailure() (any other status or an I/O error), then
 * onFinish(failed), all on the main thread; a null handler ignores the answer.
 */
public class AsyncHttpClient {
	private final String mBaseUrl;
	private final int mTimeout;
	private volatile boolean mCancelled;
	private volatile HttpURLConnection mConnection;

	public AsyncHttpClient(String baseUrl) {
		this(baseUrl, 20000);
	}

	/**
	 * @param timeout connect and read timeout in milliseconds
	 */
	public AsyncHttpClient(String baseUrl, long timeout) {
		mBaseUrl = baseUrl;
		mTimeout = (int) timeout;
	}

	public void get(String path, AsyncHttpResponseHandler handler) {
		request("GET", path, null, null, handler);
	}

	public void get(String path, List<NameValuePair> params, AsyncHttpResponseHandler handler) {
		request("GET", path, params, null, handler);
	}

	public void delete(String path, List<NameValuePair> params, AsyncHttpResponseHandler handler) {
		request("DELETE", path, params, null, handler);
	}

	public void post(String path, List<NameValuePair> params, HttpEntity entity, AsyncHttpResponseHandler handler) {
		request("POST", path, params, entity, handler);
	}

	/**
	 * Aborts the request under way; its handler is not called any more.
	 */
	public void cancel() {
		mCancelled = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	private void request(final String method, String path, List<NameValuePair> params, final HttpEntity entity,
			final AsyncHttpResponseHandler handler) {
		final String url = buildUrl(path, params);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean failed = !execute(method, url, entity, handler);
				if (handler == null || mCancelled) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mCancelled) {
							return;
						}
						if (failed) {
							handler.onFailure();
						} else {
							handler.onSuccess();
						}
						handler.onFinish(failed);
					}
				});
			}
		}, "AsyncHttpClient").start();
	}

	private String buildUrl(String path, List<NameValuePair> params) {
		StringBuilder url = new StringBuilder(path.length() == 0 ? mBaseUrl
				: mBaseUrl.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", ""));
		if (params != null) {
			char separator = url.indexOf("?") < 0 ? '?' : '&';
			try {
				for (NameValuePair pair : params) {
					url.append(separator).append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
					separator = '&';
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return url.toString();
	}

	/**
	 * Runs the request in this thread and hands the answer to the handler.
	 *
	 * @return true for a 2xx answer
	 */
	private boolean execute(String method, String url, HttpEntity entity, AsyncHttpResponseHandler handler) {
		String info = method + " " + url;
		byte[] body = null;
		boolean ok = false;
		try {
			HttpURLConnection connection = open(method, url, entity, mTimeout);
			mConnection = connection;
			int code = connection.getResponseCode();
			ok = code / 100 == 2;
			info += " -> " + code + " " + connection.getResponseMessage();
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				in.close();
				body = out.toByteArray();
			}
			connection.disconnect();
		} catch (IOException e) {
			ok = false;
			info += " -> " + e;
		}
		if (handler != null) {
			handler.onResponse(info, body);
		}
		return ok;
	}

	/**
	 * Sends a request with the entity (if any) as its body, its content type as a header, and
	 * waits for the status line.
	 */
	static HttpURLConnection open(String method, String url, HttpEntity entity, int timeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if (entity != null) {
			connection.setDoOutput(true);
			if (entity.getContentType() != null) {
				connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
			}
			OutputStream out = connection.getOutputStream();
			entity.writeTo(out);
			out.close();
		}
		connection.getResponseCode();
		return connection;
	}
}
