/*
 * Shows a map screen where a spinner switches between normal and satellite tiles. A button opens
 * the web page named by the "NoSheltersPage" metadata value. Its labels come from ARCApplication's
 * keyed strings.
 */
package com.garmerex.arc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

public class ShelterView extends MapActivity
{

   private MapView mMapView;
   public Spinner mapTiles;

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * Looks text up by key through ARCApplication instead of through Android resource ids.
	 */
	public String getString(String key){
		return ((ARCApplication)getApplication()).getString(key);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_map_view);
		mMapView = (MapView)findViewById(R.id.map_view);
		mapTiles = (Spinner) findViewById(R.id.map_tiles);
		mapTiles.setSelection(0);
		mapTiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    // Position 0 turns satellite tiles off and position 1 turns them on; any other
		    // position leaves the map unchanged.
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        //based on the position of the spinner update the map
		        if(position == 0) //normal
		        {
		        	mMapView.setSatellite(false);
		        }
		        else if(position == 1) //satellite
		        {
		        	mMapView.setSatellite(true);
		        }
		    }
		    
		    public void onNothingSelected(AdapterView<?> parent) {
		    	
		    }
		});

		((TextView)findViewById(R.id.no_shelters)).setText(getString("SheltersNoSheltersButton"));
		findViewById(R.id.no_shelters).setVisibility(View.VISIBLE);
		findViewById(R.id.no_shelters).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//open the no shelters page
				int pageId = new Integer(((ARCApplication)getApplication()).mMetaData.getString("NoSheltersPage")).intValue();
				Intent detail = new Intent(getBaseContext(), WebContentView.class);
				detail.putExtra("id",pageId);
				startActivity(detail);
			}
		});
	}

}
