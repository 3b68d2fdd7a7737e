package com.garmerex.arc.alerts.help;

import android.os.Bundle;

import com.garmerex.arc.alerts.help.page.AlertNoNotificationsFragment;
import com.garmerex.lib.superclass.ARCActivity;

/**
 * Hosts AlertNoNotificationsFragment in the content view.
 */
public class AlertNoNotificationsActivity extends ARCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			AlertNoNotificationsFragment page = new AlertNoNotificationsFragment();
			page.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		}
	}
}
