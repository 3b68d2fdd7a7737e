package com.garmerex.arc.alerts;

import android.os.Bundle;

import com.garmerex.arc.alerts.page.ViewMonitoredLocationPage;
import com.garmerex.lib.superclass.ARCActivity;

/**
 * Hosts ViewMonitoredLocationPage in the content view. The "monitored_location" extra becomes its argument.
 */
public class ViewMonitoredLocationActivity extends ARCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			ViewMonitoredLocationPage page = new ViewMonitoredLocationPage();
			page.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		}
	}
}
