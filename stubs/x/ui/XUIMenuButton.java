/*
 * Stand-in for the outside helper library x.*: x.ui.XUIMenuButton, one row of an
 * XUIMenuButtonGroup. A LinearLayout: rows from layouts keep their own children, rows built in
 * code hold one view given with setInput.
 */
package x.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class XUIMenuButton extends LinearLayout {
	public XUIMenuButton(Context context) {
		super(context);
	}

	public XUIMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Makes the view the row's content, at full width.
	 */
	public void setInput(View input) {
		removeAllViews();
		addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
