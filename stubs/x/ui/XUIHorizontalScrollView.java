/*
 * Stand-in for the outside helper library x.*: x.ui.XUIHorizontalScrollView, a horizontal
 * slider whose items go into its single inner container (the layout's horizontal LinearLayout,
 * or one made on first use).
 */
package x.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class XUIHorizontalScrollView extends HorizontalScrollView {
	public XUIHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addChildView(View child) {
		getContainer().addView(child);
	}

	public void removeAllChildren() {
		getContainer().removeAllViews();
	}

	/**
	 * Takes the scroll mode flag of the callers (1 and 16 are passed). What the modes differ in
	 * cannot be told from the callers, so every mode scrolls freely here.
	 */
	public void setScrollMode(int mode) {
	}

	private ViewGroup getContainer() {
		if (getChildCount() == 0) {
			addView(new LinearLayout(getContext()));
		}
		return (ViewGroup) getChildAt(0);
	}
}
