/*
 * First tutorial page: shows the start image and the first description, and sets the activity
 * title when the pager makes it the visible page.
 */
package com.garmerex.arc.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCFragment;

public class WelcomePage extends ARCFragment {

	private View mLayout;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated with no parent, so the view is attached only when the pager adds the returned
		// view.
		mLayout = inflater.inflate(R.layout.tutorial_layout, null);
		((ImageView) mLayout.findViewById(R.id.image)).setImageResource(R.drawable.tutorial_start);
		((TextView) mLayout.findViewById(R.id.text)).setText(R.string.tutorial_1_description);
		return mLayout;
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// FragmentPagerAdapter sets this hint as pages change. The cast requires the page to be
		// hosted by TutorialView.
		if (isVisibleToUser) {
			((TutorialView) getActivity()).setTitle(R.string.tutorial_1_title);
		}
	}

}
