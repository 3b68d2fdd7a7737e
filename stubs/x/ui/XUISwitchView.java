/*
 * Stand-in for the outside helper library x.*: x.ui.XUISwitchView, an on/off Switch that tells
 * its OnModeChangedListener when it is toggled.
 */
package x.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

public class XUISwitchView extends Switch {
	public enum SwitchState {
		ON, OFF
	}

	public interface OnModeChangedListener {
		void onModeChanged(View view, SwitchState newState);
	}

	private OnModeChangedListener mOnModeChangedListener;

	public XUISwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnModeChangedListener(OnModeChangedListener listener) {
		mOnModeChangedListener = listener;
	}

	/**
	 * Sets the state without telling the listener.
	 */
	public void setSwitchState(SwitchState state) {
		setChecked(state == SwitchState.ON);
	}

	/**
	 * Flips the state (also on a tap on the switch) and tells the listener the new one.
	 */
	@Override
	public void toggle() {
		super.toggle();
		if (mOnModeChangedListener != null) {
			mOnModeChangedListener.onModeChanged(this, isChecked() ? SwitchState.ON : SwitchState.OFF);
		}
	}
}
