/*
 * Stand-in for the outside helper library x.*: x.ui.XUITitleBar, a bar with a title in white
 * text and buttons at its end.
 */
package x.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class XUITitleBar extends FrameLayout {
	private final TextView mTitle;

	public XUITitleBar(Context context) {
		super(context);
		int padding = Math.round(12 * getResources().getDisplayMetrics().density);
		mTitle = new TextView(context);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setPadding(padding, padding, padding, padding);
		addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * @param size Text size in sp
	 */
	public void setTitleTextSize(int size) {
		mTitle.setTextSize(size);
	}

	/**
	 * @param gravity A Gravity value for the title text
	 */
	public void setTitleGravity(int gravity) {
		mTitle.setGravity(gravity);
	}

	/**
	 * Places the button at the bar's end, over the title's row.
	 */
	public void addButton(XUITitleButton button) {
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
	}
}
