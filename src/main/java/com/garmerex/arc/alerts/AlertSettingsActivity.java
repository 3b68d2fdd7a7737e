package com.garmerex.arc.alerts;

import android.os.Bundle;

import com.garmerex.arc.alerts.page.AlertSettingsFragment;
import com.garmerex.lib.superclass.ARCActivity;

/**
 * Hosts AlertSettingsFragment in the content view. The page saves its toggles when it is destroyed.
 */
public class AlertSettingsActivity extends ARCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			AlertSettingsFragment page = new AlertSettingsFragment();
			page.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		}
	}
}
