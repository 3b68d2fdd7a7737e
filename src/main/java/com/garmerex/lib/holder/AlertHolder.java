/*
 * Binds one Alert to a row of injected views: the constructor finds the views through
 * Views.inject, and populate fills them. populate first resets the read marker, the expired banner
 * and both images, then applies the alert's own state, so populating the same holder again leaves
 * nothing behind from the previous alert.
 */
package com.garmerex.lib.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.view.ResizableTextView;
import com.garmerex.lib.view.Views;
import com.garmerex.model.Alert;

public class AlertHolder {
	@Views.InjectView public ResizableTextView title;
	@Views.InjectView public ResizableTextView description;
	@Views.InjectView public ResizableTextView location;
	@Views.InjectView public ImageView icon;
	@Views.InjectView public ImageView readIcon;
	@Views.InjectView public ImageView mapFlag;
	@Views.InjectView public View expiredAlert;

	public AlertHolder(View view) {
		Views.inject(this, view);
	}

	public void populate(Alert alert) {
		// The read marker starts visible and is hidden only for read alerts.
		readIcon.setVisibility(View.VISIBLE);
		expiredAlert.setVisibility(View.GONE);

		// Both images are cleared here because they are set below only when a resource id is
		// present; otherwise an old image would stay.
		mapFlag.setImageBitmap(null);
		icon.setImageBitmap(null);

		if (alert.isRead()) {
			readIcon.setVisibility(View.GONE);
		}

		if (alert.isExpired()) {
			// The banner text is looked up by key through the application object rather than from
			// Android resources.
			ARCApplication application = (ARCApplication) expiredAlert.getContext().getApplicationContext();
			((TextView) expiredAlert.findViewById(R.id.expird_alert_text)).setText(application.getString("AlertExpiredAlert"));
			expiredAlert.setVisibility(View.VISIBLE);
		}

		title.setText(alert.getTitle());
		title.setMaxLines(2);
		title.refresh();

		description.setText(alert.getSubtitle());
		description.setMaxLines(4);
		description.refresh();

		location.setText(alert.getDescription());
		location.setMaxLines(4);
		location.refresh();

		// A value of -1 or lower means no icon, and the image stays cleared.
		if (alert.getIconRes() > -1) {
			icon.setImageResource(alert.getIconRes());
		}


		if (alert.getExtraMapFlagRes() > -1) {
			mapFlag.setImageResource(alert.getExtraMapFlagRes());
		}
	}
}
