/*
 * Stand-in for the outside helper library x.*: x.ui.XUITextView, a TextView for layouts.
 */
package x.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class XUITextView extends TextView {
	public XUITextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
