package com.garmerex.arc.alerts.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCActivity;

/**
 * "Other help": opens an email to the alerts contact address (dictionary key
 * "AlertContactUsEmail") in the user's mail app, then closes.
 */
public class AlertContactUsActivity extends ARCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString("AlertContactUsEmail")));
		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		startActivity(Intent.createChooser(email, getString("AlertIssuesOtherLabel")));
		finish();
	}
}
