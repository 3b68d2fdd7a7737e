package com.garmerex.lib.view;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Fragment that hosts the activity named by getActivityClass() (a map activity) as a child of
 * its own activity, and shows that activity's window as its view. The child is created once and
 * follows the fragment's lifecycle. It is created and driven through Instrumentation, as
 * LocalActivityManager would do through the framework's activity thread, which the app's test
 * host lacks.
 */
public abstract class FragmentMap extends SherlockFragment {
	private final Instrumentation mInstrumentation = new Instrumentation();
	private Activity mChild;

	/**
	 * @return The activity class to host
	 */
	protected abstract Class<?> getActivityClass();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mChild == null) {
			Activity parent = getActivity();
			Intent intent = new Intent(parent, getActivityClass());
			ActivityInfo info = intent.resolveActivityInfo(parent.getPackageManager(), 0);
			try {
				mChild = mInstrumentation.newActivity(getActivityClass(), parent, new Binder(), parent.getApplication(), intent, info, info.loadLabel(parent.getPackageManager()), parent, "map", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			if (info.getThemeResource() != 0) {
				mChild.setTheme(info.getThemeResource());
			}
			mInstrumentation.callActivityOnCreate(mChild, null);
		}

		View view = mChild.getWindow().getDecorView();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		mInstrumentation.callActivityOnStart(mChild);
	}

	@Override
	public void onResume() {
		super.onResume();
		mInstrumentation.callActivityOnResume(mChild);
	}

	@Override
	public void onPause() {
		super.onPause();
		mInstrumentation.callActivityOnPause(mChild);
	}

	@Override
	public void onStop() {
		super.onStop();
		mInstrumentation.callActivityOnStop(mChild);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mInstrumentation.callActivityOnDestroy(mChild);
	}

	/**
	 * Finds a view in the hosted activity.
	 */
	public View findViewById(int id) {
		return mChild == null ? null : mChild.findViewById(id);
	}
}
