/*
 * Stand-in for the outside helper library x.*: x.ui.XUIMenuButtonGroup, a vertical list of
 * XUIMenuButton rows under a section title. The title is child 0 (hidden until setTitle); row
 * indexes count the rows only. Rows written inside it in a layout are its first rows.
 */
package x.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XUIMenuButtonGroup extends LinearLayout {
	private TextView mTitle;

	/**
	 * @param style Style resource with the group's default attributes
	 */
	public XUIMenuButtonGroup(Context context, int style) {
		super(context, null, 0, style);
		init();
	}

	public XUIMenuButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		mTitle = new TextView(getContext());
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setPadding(0, 8, 0, 8);
		mTitle.setVisibility(GONE);
		addView(mTitle, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(String title) {
		mTitle.setText(title);
		mTitle.setVisibility(VISIBLE);
	}

	/**
	 * Appends the rows in order.
	 */
	public void addMenuButton(XUIMenuButton... buttons) {
		for (XUIMenuButton button : buttons) {
			addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Inserts the row so that it gets the given row index.
	 */
	public void addMenuButton(XUIMenuButton button, int index) {
		addView(button, index + 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void removeMenuButton(XUIMenuButton button) {
		removeView(button);
	}

	public void removeMenuButtonAt(int index) {
		removeViewAt(index + 1);
	}

	public void removeAllMenuButtons() {
		removeViews(1, getChildCount() - 1);
	}

	public int getMenuButtonCount() {
		return getChildCount() - 1;
	}

	public XUIMenuButton getButtonAt(int index) {
		return (XUIMenuButton) getChildAt(index + 1);
	}

	/**
	 * @return The button's row index, or -1 if it is not in this group
	 */
	public int getButtonIndex(XUIMenuButton button) {
		int index = indexOfChild(button);
		return index < 0 ? -1 : index - 1;
	}
}
