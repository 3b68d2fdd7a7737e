package com.garmerex.lib.superclass;

import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.LinkedList;
import java.util.List;

/**
 * A better fragment supports deferred function calls in that it allows you to
 * queue up function calls until such a time as the fragment is ready and a
 * valid context is available. This lets you safely set views.
 *
 */
abstract public class BetterListFragment extends SherlockListFragment {
	/**
	 * Guards the pending queue and the writes to mReady.
	 */
	final protected Object	mLock	= new Object();
	protected Boolean		mReady	= false;
	protected List<Runnable> mPendingCallbacks = new LinkedList<Runnable> ();
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);
		
		// Add ready to queue
		runWhenReady (new Runnable () {
			
			@Override
			public void run () {
				onReady();
				
			}
		});
		
		// mReady is still false here, so onReady sits in the queue behind any callbacks added
		// earlier and runs after them.
		synchronized (mLock) {
			mReady = true;
			// The size is read once and the head is removed each time, so callbacks run in the
			// order they were queued.
			for (int i = mPendingCallbacks.size(); i > 0; i--) {
				runNow (mPendingCallbacks.remove (0));
			}
		}
		
	}
	
	@Override
	public void onDetach () {
		super.onDetach();
		
		synchronized (mLock) {
			// Cleared so calls after detach wait for the next onActivityCreated instead of
			// reaching a detached activity.
			mReady = false;
		}
	}
	
	public abstract void onReady ();
	
	/*
	 * Running methods
	 */
	
	public void addPending (Runnable runnable) {
		synchronized (mLock) {
			mPendingCallbacks.add (runnable);
		}
	}
	
	public void runDelayed (final Runnable runnable, long delay) {
		// The Handler binds to the calling thread's looper, so the caller needs one. Readiness is
		// checked when the delay expires, not when this is called.
		Handler handler = new Handler();
		handler.postDelayed (new Runnable () {
			@Override
			public void run () {
				runWhenReady (runnable);
			}
		}, delay);
	}
	
	public void runWhenReady (Runnable runnable) {
		if (mReady) {
			runNow (runnable);
		} else {
			addPending (runnable);
		}
	}
	
	public void runNow (Runnable runnable) {
		// Needs an attached activity. On the UI thread, runOnUiThread runs the callback
		// immediately.
		getSherlockActivity().runOnUiThread (runnable);
	}
}
