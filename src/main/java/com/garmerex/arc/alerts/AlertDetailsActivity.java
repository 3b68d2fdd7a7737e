package com.garmerex.arc.alerts;

import android.os.Bundle;

import com.garmerex.arc.alerts.page.AlertDetailsFragment;
import com.garmerex.lib.superclass.ARCActivity;

/**
 * Hosts AlertDetailsFragment in the content view. The "alert" extra becomes its argument.
 */
public class AlertDetailsActivity extends ARCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			AlertDetailsFragment page = new AlertDetailsFragment();
			page.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		}
	}
}
