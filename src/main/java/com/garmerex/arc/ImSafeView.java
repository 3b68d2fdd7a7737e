package com.garmerex.arc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ResolveInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.view.ARCListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImSafeView extends ARCListView implements View.OnClickListener{

	private SharedPreferences mPrefs;
	/**
	 * Targets of the kept share rows, in row order; a row's R.id.index tag is its position in this
	 * list.
	 */
	private List<ResolveInfo> mShareIntents = new ArrayList<ResolveInfo>();
	/**
	 * The configure row, kept so the dialog's OK handler can rewrite its title.
	 */
	private View item;
	private static final String disallowedIntents = "Wi-fi Direct, Social, Bluetooth, Wifi, Hub, Social Hub, Decode QR Code"; 
	
	@Override
	public void initialize() {
		
		 StatsManager.registerPage("I'm safe",this);
		 
		 //Set title in the actionbar
		 setTitle(getString("ImSafeTitle"));
		 
		 //Set the actionbar to be able to go up
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 
		 //Get shared preferences
		 mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		 
		 //Add in the configure item option
		 item = getLayoutInflater().inflate(R.layout.common_list_item, null);
		 // Falls back to the localized default when no message was ever saved; onClick and the
		 // share text use the same fallback.
		 String imsafeText = mPrefs.getString("im_safe_message", getString("ToolKitImSafe"));
		 ((TextView)item.findViewById(R.id.title)).setText(imsafeText.equals(getString("ToolKitImSafe")) ? getString("ToolkitAlreadyConfiguredExplanation") : getString("ToolkitConfigureExplanation"));
		 item.setOnClickListener(this);
		 // This id is how onClick tells the configure row from the share rows.
		 item.setId(R.id.configure_id);
		 addContentView(item);
		 
	        //Get all of the possible custom share services
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        // With flags 0 the query is not limited to activities in the default category.
	        List<ResolveInfo> launchables=getPackageManager().queryIntentActivities(shareIntent, 0);
	        
	        ArrayList<View> shareItems = new ArrayList<View>();
	        
	        int i = 0;
	        for(ResolveInfo info : launchables){
	        	
	        	// A label is skipped when its lowercase form occurs anywhere in the lowercased
	        	// list, so "Bluetooth" and "Social Hub" are dropped, and so is a label that is
	        	// only part of an entry, such as "Direct".
	        	if(disallowedIntents.toLowerCase(Locale.US).contains(info.loadLabel(getPackageManager()).toString().toLowerCase()))
	        		continue;
	        	        	
	        	View share = getLayoutInflater().inflate(R.layout.common_list_item, null);
	        	((TextView)share.findViewById(R.id.title)).setText(info.loadLabel(getPackageManager()));
				((ImageView)share.findViewById(R.id.list_icon)).setImageDrawable(info.loadIcon(getPackageManager()));
				share.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
				// i counts only kept rows, so it always equals this info's index in mShareIntents;
				// e.g. if the second of three activities is skipped, the third row gets tag 1.
				share.setTag(R.id.index,i++);
				share.setOnClickListener(this);
				mShareIntents.add(info);
				shareItems.add(share);
			}
	        addList(getString("ToolkitShareToTitle"), shareItems.toArray(new View[shareItems.size()]));
	        
	        // Runs after all rows are added, so the ViewGroup overload starts from the window's
	        // content root and reaches every row.
	        refreshTextViewSizes();
	}
	
	public void refreshTextViewSizes(){
		refreshTextViewSizes((ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content));
	}
	
	@Override
	protected void onStop() {
		
		// Stops the trackers started through registerPage before the activity stops.
		StatsManager.stopTrackers();
		super.onStop();
		
	}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.configure_id){
			final View view = getLayoutInflater().inflate(R.layout.common_popup_edit, null);
			((EditText)view.findViewById(R.id.input)).addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
	
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
					((TextView)view.findViewById(R.id.counter)).setText((s.length()) + "/" + 53 );
				}
			});
			String imsafeText = mPrefs.getString("im_safe_message", getString("ToolKitImSafe"));
			((EditText)view.findViewById(R.id.input)).setText(imsafeText);
			((EditText)view.findViewById(R.id.input)).selectAll();
			view.findViewById(R.id.input).requestFocus();
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getString("ToolkitEditMessageTitle"))
					.setView(view).setPositiveButton(getString("OkayButtonText"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							Editor prefs = mPrefs.edit();
							prefs.putString("im_safe_message", ((EditText)view.findViewById(R.id.input)).getText().toString());
							// commit writes synchronously, so the new message is stored before any
							// later share reads it.
							prefs.commit();
							((TextView)item.findViewById(R.id.title)).setText(getString("ToolkitConfigureExplanation"));
							
						}
					}).setNegativeButton(getString("Cancel"), null).create();
			alertDialog.show();
			// Set after show so the keyboard opens together with the dialog.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}else{
		
			// Only share rows reach this branch, and each got an R.id.index tag in initialize.
			int index = (Integer)v.getTag(R.id.index);
			if(index > -1){
				ResolveInfo info = mShareIntents.get(index);
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// setClassName targets exactly the chosen activity, so no app chooser appears.
				sendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				sendIntent.setType("text/plain");
				// The text is the saved message, a space, the localized URL, then a fixed credit
				// naming the app.
				sendIntent.putExtra(Intent.EXTRA_TEXT, mPrefs.getString("im_safe_message", getString("ToolKitImSafe")) +" "+ getString("ToolkitImSafeURL")+" via the American Red Cross "+getString(R.string.app_name)+" app");
				startActivity(sendIntent);
			}
		}

	}


	@Override
	public void onListItemClicked(String url) {}

	@Override
	public void onListItemClicked(int id) {}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		if(item.getItemId() == android.R.id.home){
			// Up in the action bar closes the screen; the item is still passed to super
			// afterwards.
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
