/*
 * Shows and edits one contact's task list in the familyitem.html page. The Person and its list
 * index come in through the intent extras. Edits change that Person in memory, and both the home
 * button and back return it with the index as the result, so the caller can put it back in place.
 * Link taps add a task through an input dialog or mark a task done or not done.
 */
package com.garmerex.arc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.view.ARCWebView;
import com.garmerex.obj.Person;

public class ContactTasksView extends ARCWebView {

	// key for Intent "extras"
	public static final String CONTACT_KEY = "contact";
	public static final String CONTACT_INDEX_KEY = "index";

	// data from intent sent to this view
	private Person mContact;
	/**
	 * If the index extra is missing, Bundle.getInt returns 0, not -1.
	 */
	private int index = -1; // invalid initially

	@Override
	public void initialize() {
		loadUrl("familyitem.html");

		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(CONTACT_KEY)) {
			mContact = (Person) getIntent().getExtras().get(CONTACT_KEY);
			this.index = getIntent().getExtras().getInt(CONTACT_INDEX_KEY);

			// The page is filled from the contact's tasks as JSON.
			loadJSON(mContact.getTasksAsJSON());
		} else {
			// no contact given, nothing to show
			finish();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The launching intent is reused as the result, so its other extras go back too, with
			// these two keys overwritten.
			Intent data = getIntent();
			data.putExtra(CONTACT_INDEX_KEY, index);
			data.putExtra(CONTACT_KEY, mContact);
			setResult(RESULT_OK, data);
			finish();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		Intent data = getIntent();
		data.putExtra(CONTACT_INDEX_KEY, index);
		data.putExtra(CONTACT_KEY, mContact);
		setResult(RESULT_OK, data);
		// The result is set before super.onBackPressed finishes the screen, so the caller receives
		// it.
		super.onBackPressed();
	}

	@Override
	public boolean onLinkClicked(Uri url) {

		// TODO: remove/replace hard-coded strings

		if (url.getPathSegments().get(0).equals("addTask")) {
			final View view = getLayoutInflater().inflate(
					R.layout.common_popup_edit, null);
			view.findViewById(R.id.counter).setVisibility(View.GONE);
			((EditText) view.findViewById(R.id.input)).setHint(getString("PlanAddressNamePlaceholder"));
			((EditText) view.findViewById(R.id.input)).selectAll();
			view.findViewById(R.id.input).requestFocus();

			AlertDialog d = new AlertDialog.Builder(this).setTitle("Add Task")
					.setView(view)
					.setPositiveButton(getString("OkayButtonText"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String task = ((TextView) view.findViewById(R.id.input)).getText().toString();
							// The task key is the current time in whole seconds.
							mContact.tasks.put((int) (System
                                    .currentTimeMillis() / 1000L), new Person.Task(
									task));
							// Adding reloads the page; setItem and removeItem below change the
							// flag without reloading.
							loadJSON(mContact.getTasksAsJSON());
						}
					}).setNegativeButton(getString("Cancel"), null)
					.create();
			d.show();
			// Set after show, when the dialog's window is in use, so the keyboard opens with it.
			d.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} else if (url.getPathSegments().get(0).equals("setItem")) {
			// For the path /setItem/task:1234 this takes "1234", which is parsed as the task's
			// key.
			String id = url.getPathSegments().get(1).split(":")[1];
			mContact.tasks.get(Integer.parseInt(id)).completed = true;
		} else if (url.getPathSegments().get(0).equals("removeItem")) {
			String id = url.getPathSegments().get(1).split(":")[1];
			mContact.tasks.get(Integer.parseInt(id)).completed = false;
		}

		return true;
	}

}
