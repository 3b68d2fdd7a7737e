package com.garmerex.arc.alerts;

import android.os.Bundle;

import com.garmerex.arc.alerts.page.LocationAlertsFragment;
import com.garmerex.lib.superclass.ARCActivity;

/**
 * Hosts LocationAlertsFragment in the content view. The "monitored_location" extra becomes its argument.
 */
public class LocationAlertsActivity extends ARCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			LocationAlertsFragment page = new LocationAlertsFragment();
			page.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		}
	}
}
