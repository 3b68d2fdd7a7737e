package com.garmerex.arc.alerts.help;

import android.content.Intent;
import android.os.Bundle;

import com.garmerex.arc.alerts.help.page.AlertAreaAlertsFragment;
import com.garmerex.lib.superclass.ARCActivity;

/**
 * Hosts AlertAreaAlertsFragment in the content view.
 */
public class AlertAreaAlertsActivity extends ARCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			AlertAreaAlertsFragment page = new AlertAreaAlertsFragment();
			page.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		}
	}

	/**
	 * The page starts the location screen through this activity (request code 4), so that
	 * result is passed on to it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4) {
			getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(requestCode, resultCode, data);
		}
	}
}
