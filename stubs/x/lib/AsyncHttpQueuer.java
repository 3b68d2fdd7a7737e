/*
 * Stand-in for the outside helper library x.*: x.lib.AsyncHttpQueuer, which runs requests made
 * with AsyncHttpClient.createClient in queue order, a few at a time, and flags the last one.
 */
package x.lib;

import java.util.LinkedList;

public class AsyncHttpQueuer {
	private final LinkedList<AsyncHttpClient> mQueue = new LinkedList<AsyncHttpClient>();
	private int mMaxProcess = 1;
	private int mRunning;

	public void addToQueue(AsyncHttpClient client) {
		mQueue.add(client);
	}

	/**
	 * @param maxProcess How many requests may run at the same time
	 */
	public void setMaxProcess(int maxProcess) {
		mMaxProcess = maxProcess;
	}

	/**
	 * Marks the last queued request's extras with "is_last" = true and starts the queue. Call it
	 * on the main thread: each finished request starts the next one there.
	 */
	public void start() {
		if (!mQueue.isEmpty() && mQueue.getLast().getResponse() != null) {
			mQueue.getLast().getResponse().getExtras().putBoolean("is_last", true);
		}
		next();
	}

	private void next() {
		while (mRunning < mMaxProcess && !mQueue.isEmpty()) {
			mRunning++;
			mQueue.removeFirst().start(new Runnable() {
				@Override
				public void run() {
					mRunning--;
					next();
				}
			});
		}
	}
}
