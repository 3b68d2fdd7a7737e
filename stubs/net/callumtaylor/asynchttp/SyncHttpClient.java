/*
 * Stand-in for the outside library net.callumtaylor.asynchttp (SyncHttpClient), which no registry
 * serves: a GET that runs in the calling thread and streams the body into a Processor.
 */
package net.callumtaylor.asynchttp;

import net.callumtaylor.asynchttp.processor.Processor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class SyncHttpClient<E> {
	private final String mUrl;

	public SyncHttpClient(String url) {
		mUrl = url;
	}

	/**
	 * Fetches the URL, hands the body to the processor chunk by chunk and returns what it builds
	 * from them; null when the answer is not 2xx or the request fails.
	 */
	public E get(Processor<E> processor) {
		try {
			HttpURLConnection connection = AsyncHttpClient.open("GET", mUrl, null, 20000);
			if (connection.getResponseCode() / 100 != 2) {
				connection.disconnect();
				return null;
			}
			long total = connection.getContentLength();
			long read = 0;
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				read += n;
				processor.onPublishedDownloadProgress(buffer, n, read, total);
			}
			in.close();
			connection.disconnect();
			return processor.getContent();
		} catch (IOException e) {
			return null;
		}
	}
}
