/*
 * Stand-in for the outside library net.callumtaylor.asynchttp (Processor), which no registry serves:
 * what SyncHttpClient hands a response body to, chunk by chunk.
 */
package net.callumtaylor.asynchttp.processor;

public abstract class Processor<E> {
	/**
	 * @param chunk the bytes received, valid only during the call
	 * @param chunkLength how many bytes of chunk are filled
	 * @param bytesSoFar bytes received up to now, this chunk included
	 * @param totalLength the length the server announced, -1 when unknown
	 */
	public abstract void onPublishedDownloadProgress(byte[] chunk, int chunkLength, long bytesSoFar, long totalLength);

	/**
	 * @return the result built from the chunks received
	 */
	public abstract E getContent();
}
