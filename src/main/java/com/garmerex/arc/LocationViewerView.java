/*
 * Shows one MapPoint, passed in the "location" extra, as a green pin centered on a map, and can
 * fetch nearby disaster events for that point. A menu action calls plotHurricanes, which shows a
 * progress dialog and issues an HTTP GET; its success callback hands the raw response and the
 * point to DisasterEventsTask. The task parses events in the background into DisasterPoint objects
 * shaped by the app's view type while tracking a bounding box in microdegrees, then on the UI
 * thread opens DisasterView with the points, box, count and scale and dismisses the dialog.
 * Cancelling the dialog cancels both the request and the task.
 */
package com.garmerex.arc;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCActivityMap;
import com.garmerex.obj.DisasterPoint;
import com.garmerex.obj.MapPoint;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Locale;

import x.json.JSONArray;
import x.json.JSONObject;
import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import x.lib.MapOverlay;
import x.type.IconOverlayItem;

public class LocationViewerView extends ARCActivityMap{

	/**
	 * Created anew on each plotHurricanes call; DisasterEventsTask dismisses it when it finishes.
	 */
	ProgressDialog mProgress;
private MapView mMapView;
	
	/**
	 * Set once in onCreate and reused as the query point for plotHurricanes.
	 */
	private MapPoint location = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_location_chooser);

		findViewById(R.id.input).setVisibility(View.GONE);
		
		setTitle(getString("LocationViewTitle"));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//Get map view
		mMapView = (MapView)findViewById(R.id.map_view);
		mMapView.setBuiltInZoomControls(true);
		mMapView.getController().setZoom(7);
		mMapView.setSatellite(false);
		
		//Check for incorrect intent usage
		if(getIntent().getExtras().containsKey("location") == false)
			throw new IllegalArgumentException("Must pass a MapPoint extra with the key 'location'");
		
		//Get the map point
		location = (MapPoint)getIntent().getExtras().get("location");
		
		//Set the center of the map
		mMapView.getController().setCenter(new GeoPoint((int) (location.lat * 1e6), (int) (location.lng * 1e6)));
		
		// GeoPoint takes microdegrees, so degrees are scaled by 1e6 and truncated; e.g. a latitude
		// of 38.8951 becomes 38895100.
		IconOverlayItem point = new IconOverlayItem(new GeoPoint((int) (location.lat * 1e6), (int) (location.lng * 1e6)), location.title, location.description);
		MapOverlay<IconOverlayItem> pinOverlay = new MapOverlay<IconOverlayItem>(getResources().getDrawable(x.ui.R.drawable.map_pin_green), mMapView);
		pinOverlay.addOverlay(point);
		mMapView.getOverlays().add(pinOverlay);
		pinOverlay.setFocus(point);
		
		findViewById(R.id.input).setVisibility(View.GONE);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The plot action is added only when the show_disasters resource is true.
		if(getResources().getBoolean(R.bool.show_disasters))
			menu.add(getString("AlertPlotHurricanes")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == android.R.id.home){
			finish();
		}else{
			//Get the location from the user
			Location l = new Location("");
			// The Location is built from the shown point's degrees, so the event query is centered
			// on that point.
			l.setLatitude(location.lat);
			l.setLongitude(location.lng);
			
			//Plot the hurricanes
			plotHurricanes(l);
			
		}
		// Every item, home included, is still passed to super.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows a cancelable progress dialog, fetches events around userLocation, and hands the
	 * response to DisasterEventsTask, which then opens DisasterView and dismisses the dialog.
	 */
	public void plotHurricanes(final Location userLocation){
		final AsyncHttpClient client = new AsyncHttpClient();
		// A fresh task is made per call, since an AsyncTask instance can be executed only once.
		final DisasterEventsTask eventsTask = new DisasterEventsTask();
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString("ProgressFinding"));
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// If the task is already running, cancel(true) stops onPostExecute from being
				// called, so DisasterView is not opened.
				client.cancel();
				eventsTask.cancel(true);
				
			}
		});
		mProgress.show();
		// The query sends the short app name as both app and type, plus the point's latitude and
		// longitude in degrees.
		client.get("http://"+getString(R.string.short_app_name)+".history.disaster-feed.example/DisasterEvents?app="+getString(R.string.short_app_name)+"&lat=" + userLocation.getLatitude() + "&long=" + userLocation.getLongitude() + "&type=" + getString(R.string.short_app_name),new AsyncHttpResponse() {
			
			@Override
			public void onSuccess(Object response) {
				// The response becomes params[0] and the Location params[1], the order
				// doInBackground reads them in.
				eventsTask.execute(response,userLocation);
				
			}
		} );
		
		
		
	}
	
	class DisasterEventsTask extends AsyncTask<Object, Void, Object>{
		/**
		 * Bounds start at the opposite Integer extremes so the first coordinate seen replaces both
		 * min and max; all four hold microdegrees.
		 */
		int maxLatitude = Integer.MIN_VALUE;
		int minLatitude = Integer.MAX_VALUE;
		
		int maxLongitude = Integer.MIN_VALUE;
		int minLongitude = Integer.MAX_VALUE;
		Location max;
		Location min;
		Location userLocation;
		ArrayList<DisasterPoint> points;
		/**
		 * Total number of events in the response, not the capped number actually parsed.
		 */
		int size = 0;
	    /**
	     * Largest speed seen, truncated to int; sent to DisasterView as the scale extra.
	     */
	    int speed = 0;
		@Override
		protected Object doInBackground(Object... params) {
			try{
			
			userLocation = (Location)params[1];
			// The view type comes from the short app name, so each build parses only one event
			// shape.
			DisasterView.ViewType type = DisasterView.ViewType.getViewTypeFromShortName(getString(R.string.short_app_name));
			
			points = new ArrayList<DisasterPoint>();
			
			//Create a JSONObject and get the events
			JSONArray events = new JSONObject(params[0].toString()).getJSONObject("disaster").getJSONArray("events");
			
			size = events.length();
			speed = 0;
			
			// At most max_disaster_count events are parsed; e.g. with 30 events and a cap of 20, k
			// stops at 19 while size stays 30.
			for (int k = 0; k < Math.min(size,getResources().getInteger(R.integer.max_disaster_count)); k++) {
				JSONObject event = events.getJSONObject(k);
				
				DisasterPoint point = new DisasterPoint();
				
				if(type == DisasterView.ViewType.HURRICANES){
					
					JSONArray paths = event.getJSONArray("path");
					int pathSize = paths.length();
					// Each row holds {latitude, longitude} in degrees for one step of the path.
					double[][] pathPoints = new double[pathSize][2];
					for (int x = 0; x < pathSize; x++) {
						JSONObject pathObj = paths.getJSONObject(x);
						pathPoints[x][0] = pathObj.getJSONObject("location").getDouble("latitude");
						pathPoints[x][1] = pathObj.getJSONObject("location").getDouble("longitude");
						
						speed = Math.max(speed,(int)pathObj.getDouble("speed"));
						
						maxLatitude = Math.max((int) (pathPoints[x][0] * 1e6), maxLatitude);
						minLatitude = Math.min((int) (pathPoints[x][0] * 1e6), minLatitude);
						
						maxLongitude = Math.max((int) (pathPoints[x][1] * 1e6), maxLongitude);
						minLongitude = Math.min((int) (pathPoints[x][1] * 1e6), minLongitude);
					}
					point.pathPoints = pathPoints;
					
					//Add the point color
					String colorName = event.getString("category").toLowerCase(Locale.US);
					// The category is lowercased and each character other than letters, digits,
					// '-', '_' and '.' becomes '_', e.g. "Category 3" gives "category_3", which is
					// looked up as a color resource name.
					colorName = colorName.replaceAll("[^0-9A-Za-z-_.]", "_");
					final int color = getResources().getIdentifier(colorName, "color", getPackageName());
					// getIdentifier returns 0 when no such color exists, so an unknown category
					// falls back to black.
					point.color = getResources().getColor(color == 0?x.ui.R.color.black:color);
					
					//Add the point to the points
					points.add(point);
					
				}else if(type == DisasterView.ViewType.TORNADOS){
					
					JSONArray paths = event.getJSONArray("path");
					int pathSize = paths.length();
					ArrayList<double[]> pathPoints = new ArrayList<double[]>();
						
					for (int x = 0; x < pathSize; x++) {
						JSONObject pathObj = paths.getJSONObject(x);
						
						double[] pathPoint = new double[]{pathObj.getJSONObject("location").getDouble("latitude"),pathObj.getJSONObject("location").getDouble("longitude")};
						
						
						// Steps with a latitude or longitude of exactly 0 are dropped before they
						// can widen the bounds, so the path may be shorter than pathSize.
						if(pathPoint[0] == 0 || pathPoint[1] == 0){
							continue;
						}
						
						maxLatitude = Math.max((int) (pathPoint[0] * 1e6), maxLatitude);
						minLatitude = Math.min((int) (pathPoint[0] * 1e6), minLatitude);
					
						maxLongitude = Math.max((int) (pathPoint[1] * 1e6), maxLongitude);
						minLongitude = Math.min((int) (pathPoint[1] * 1e6), minLongitude);
						
						pathPoints.add(pathPoint);
						
					}
					
					int injuries = event.optInt("injuries", 0);
					
					
					//Red - 0xE8053C
					//Orange - 0xFA6900
					//Green - 0x00DA3C
					
					
					
					point.color = 0xFF00DA3C;
					// Injuries 1 to 10 give orange and more than 10 give red. Only 0 stays green.
					if(injuries <= 10 && injuries > 0){
						point.color = 0xFFFA6900;
					}else if(injuries > 10){
						point.color = 0xFFE8053C;
					}
					
					//Add the point width
					point.width = event.optInt("width", 2);
					
					// The array is sized from the kept steps only.
					point.pathPoints = pathPoints.toArray(new double[pathPoints.size()][2]);
					
					//Add the point to the points
					points.add(point);
					
				}else if(type == DisasterView.ViewType.EARTHQUAKE){
					
					// Earthquake events carry a single path object rather than an array.
					JSONObject paths = event.getJSONObject("path");

					point.lat = paths.getJSONObject("location").getDouble("latitude");
					point.lng = paths.getJSONObject("location").getDouble("longitude");
					
					
					//Get the point color
					String colorName = "c"+(int)event.getDouble("category");
					// The category is truncated before forming the name, e.g. 4.7 gives "c4"; a
					// missing color again becomes black.
					int color = getResources().getIdentifier(colorName, "color", getPackageName());
					point.color = getResources().getColor(color == 0?x.ui.R.color.black:color);
					
					//Get the radius of the circle
					point.radius = (float)paths.getDouble("speed");
					
					//Add the point to the points
					points.add(point);
					
					speed = Math.max(speed,(int)paths.getDouble("speed"));
					
					maxLatitude = Math.max((int) (point.lat * 1e6), maxLatitude);
					minLatitude = Math.min((int) (point.lat * 1e6), minLatitude);
					
					maxLongitude = Math.max((int) (point.lng * 1e6), maxLongitude);
					minLongitude = Math.min((int) (point.lng * 1e6), minLongitude);
					
				}else if(type == DisasterView.ViewType.WILDFIRE){
					
					// Wildfires read top-level lat and long keys instead of a path object.
					point.lat=event.getDouble("lat");
					point.lng=event.getDouble("long");
					
					//Set the point icon
					point.resource=R.drawable.disaster_fire;
					
					points.add(point);
					// Wildfire events have no speed, so the scale stays 0.
					speed = 0;
					
					maxLatitude = Math.max((int) (point.lat * 1e6), maxLatitude);
					minLatitude = Math.min((int) (point.lat * 1e6), minLatitude);
					
					maxLongitude = Math.max((int) (point.lng * 1e6), maxLongitude);
					minLongitude = Math.min((int) (point.lng * 1e6), minLongitude);
					
				}
			}
			
			//Set the max latitude and longitude incase the user location is outside of the range
			maxLatitude = Math.max((int) (userLocation.getLatitude() * 1e6), maxLatitude);
			// With zero parsed events every Integer extreme is replaced here, so the box collapses
			// to the user's point.
			minLatitude = Math.min((int) (userLocation.getLatitude() * 1e6), minLatitude);
			
			maxLongitude = Math.max((int) (userLocation.getLongitude() * 1e6), maxLongitude);
			minLongitude = Math.min((int) (userLocation.getLongitude() * 1e6), minLongitude);
			
			//Set min and maxes
			min = new Location("");
			// Bounds go back to degrees for the Location extras, e.g. 38895100 becomes 38.8951.
			min.setLatitude(minLatitude/1e6);
			min.setLongitude(minLongitude/1e6);
			
			max = new Location("");
			max.setLatitude(maxLatitude/1e6);
			max.setLongitude(maxLongitude/1e6);
			}catch(Exception e){
				// Any parse error is only logged. onPostExecute still runs, but without the bounds
				// it opens nothing.
				e.printStackTrace();
			}
			
			// The result is unused; onPostExecute reads the fields set above.
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// max is assigned only at the end of a full parse, so null here means parsing stopped
			// before that step.
			if(max == null){
				mProgress.dismiss();
				return;
			}
			final Intent disasterView = new Intent(LocationViewerView.this, DisasterView.class);
			disasterView.putExtra("max",max);
			disasterView.putExtra("min",min);
			disasterView.putExtra("count",size);
			disasterView.putExtra("points",points);
			disasterView.putExtra("scale",speed);
			disasterView.putExtra("center",userLocation);
			disasterView.putExtra("test", false);
			// The type is looked up again the same way as in doInBackground.
			disasterView.putExtra("type",DisasterView.ViewType.getViewTypeFromShortName(getString(R.string.short_app_name)));
			// NO_HISTORY keeps DisasterView off the back stack once the user leaves it.
			disasterView.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(disasterView, 1337);
			mProgress.dismiss();
		}
		
	}

}
