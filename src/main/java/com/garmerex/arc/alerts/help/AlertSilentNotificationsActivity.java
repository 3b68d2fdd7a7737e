package com.garmerex.arc.alerts.help;

import android.os.Bundle;

import com.garmerex.arc.alerts.help.page.AlertSilentNotificationsFragment;
import com.garmerex.lib.superclass.ARCActivity;

/**
 * Hosts AlertSilentNotificationsFragment in the content view.
 */
public class AlertSilentNotificationsActivity extends ARCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			AlertSilentNotificationsFragment page = new AlertSilentNotificationsFragment();
			page.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		}
	}
}
