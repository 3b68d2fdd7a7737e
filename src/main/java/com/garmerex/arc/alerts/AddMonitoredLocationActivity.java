package com.garmerex.arc.alerts;

import android.os.Bundle;

import com.garmerex.arc.alerts.page.AddMonitoredLocationPage;
import com.garmerex.lib.superclass.ARCActivity;

/**
 * Hosts AddMonitoredLocationPage in the content view. The page sets the result ("geo_location")
 * and finishes this activity itself.
 */
public class AddMonitoredLocationActivity extends ARCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			AddMonitoredLocationPage page = new AddMonitoredLocationPage();
			page.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		}
	}

	/**
	 * Lets the page clear its selection and set a cancelled result first.
	 */
	@Override
	public void onBackPressed() {
		AddMonitoredLocationPage page = (AddMonitoredLocationPage) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (page == null || !page.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
