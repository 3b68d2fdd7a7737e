package com.garmerex.arc.alerts.help;

import android.os.Bundle;

import com.garmerex.arc.alerts.help.page.AlertHelpFragment;
import com.garmerex.lib.superclass.ARCActivity;

/**
 * Hosts AlertHelpFragment in the content view.
 */
public class AlertHelpActivity extends ARCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			AlertHelpFragment page = new AlertHelpFragment();
			page.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		}
	}
}
