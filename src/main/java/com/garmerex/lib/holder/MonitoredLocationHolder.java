/*
 * Shows a monitored location in two text views. When the location has no title, its description
 * moves into the title view and the description view is hidden.
 */
package com.garmerex.lib.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmerex.lib.view.Views;
import com.garmerex.model.MonitoredLocation;

public class MonitoredLocationHolder {
	@Views.InjectView public TextView title;
	@Views.InjectView public TextView description;

	public MonitoredLocationHolder(View view) {
		Views.inject(this, view);
	}

	public void populate(MonitoredLocation location) {
		// Both views are made visible again because an earlier empty-title location may have
		// hidden the description.
		title.setVisibility(View.VISIBLE);
		description.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(location.getTitle())) {
			title.setText(location.getDescription());
			description.setVisibility(View.GONE);
		} else {
			title.setText(location.getTitle());
			description.setText(location.getDescription());
		}
	}
}
