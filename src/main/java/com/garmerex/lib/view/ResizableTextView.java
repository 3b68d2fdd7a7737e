package com.garmerex.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view sized by the app's font scale ("font_size" in the package preferences).
 */
public class ResizableTextView extends TextView {
	/** The size from the layout, in pixels, which the scale applies to. */
	private float mBaseSize;

	public ResizableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBaseSize = getTextSize();
	}

	/**
	 * Applies the current font scale to the layout's size.
	 */
	public void refresh() {
		float scale = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).getFloat("font_size", 1);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, mBaseSize * scale);
	}
}
