/*
 * Stand-in for the outside helper library x.*: x.ui.XUITitleButton, an image button for an
 * XUITitleBar.
 */
package x.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

public class XUITitleButton extends ImageButton {
	/**
	 * @param image Drawable resource shown on the button
	 * @param listener Called when the button is tapped
	 */
	public XUITitleButton(Context context, int image, View.OnClickListener listener) {
		super(context);
		setImageResource(image);
		setBackgroundColor(Color.TRANSPARENT);
		setOnClickListener(listener);
	}

	public void setImage(int image) {
		setImageResource(image);
	}
}
