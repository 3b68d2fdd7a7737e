/*
 * Shows shelters, ERVs and other points on a map near the user or a chosen place, with buttons to
 * switch to a list. On creation, preInitialize picks a starting position from the fragment
 * arguments, from a location the app already holds, or from a fallback point while a location
 * fetch runs in the background. It then either reuses cached points or calls findShelters.
 * findShelters downloads JSON, merges three arrays into mPoints, caches them and passes them to
 * setPoints, which rebuilds the map overlays. Balloon and row clicks look up mPoints by position,
 * so overlay indexes must stay aligned with that array.
 */
package com.garmerex.arc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garmerex.arc.alerts.AddMonitoredLocationActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.manager.DictionaryManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.superclass.ARCFragmentMap;
import com.garmerex.lib.view.ARCMainView;
import com.garmerex.lib.view.ViewSwiper;
import com.garmerex.model.GeoLocation;
import com.garmerex.obj.ERV;
import com.garmerex.obj.MapPoint;
import com.garmerex.obj.POILocation;
import com.garmerex.obj.Shelter;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import x.json.JSONArray;
import x.json.JSONObject;
import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import x.lib.CacheManager;
import com.garmerex.lib.LocationHelper;
import x.lib.MapOverlay;
import x.type.HttpParams;
import x.type.IconOverlayItem;

public class ShelterViewPage extends ARCFragmentMap implements MapOverlay.OnBalloonClickListener<ShelterViewPage.IndexedIconOverlayItem>, View.OnClickListener{

	private MapView mMapView;
	private CacheManager mCacheManager;
	private DictionaryManager mDictionary;
	/**
	 * Points currently plotted, ordered shelters, then locations, then ERVs as findShelters builds
	 * them; overlay items and list rows refer to entries by their position here.
	 */
	private MapPoint[] mPoints;
	/**
	 * Position read from the "closest_shelter" cache entry; stays -1 when that entry does not
	 * exist.
	 */
	private int mClosestShelter = -1;
	/**
	 * Place drawn with a blue pin by setPoints whenever it is non-null; the search button resets
	 * it to null.
	 */
	private MapPoint mSearchedPoint;
	
	private Context mContext;

	/**
	 * Bounding box of the plotted points in microdegrees (degrees times 1E6); the extreme start
	 * values let the first Math.min or Math.max simply take the first point's value.
	 */
	protected int minLatitude = Integer.MAX_VALUE;
	protected int maxLatitude = Integer.MIN_VALUE;
	protected int minLongitude = Integer.MAX_VALUE;
	protected int maxLongitude = Integer.MIN_VALUE;
	/**
	 * Coordinates of the last findShelters call; the refresh button and the list page reuse them.
	 */
	protected double lastLat;
	protected double lastLng;
	
	/**
	 * 0 while the map side of the view switcher is shown, 1 while the list side is shown.
	 */
	public int currentViewIndex = 0;

	/**
	 * Green user pin; setPoints re-adds it after clearing the overlays.
	 */
	private MapOverlay<IconOverlayItem> mUserPoint;
	/**
	 * For the activity
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		/*
		 * Stats Report
		 */
	
		StatsManager.registerPage("Shelters", getActivity());
		
		// Must be set before preInitialize, because the labels it sets come from getString, which
		// reads this dictionary.
		this.mDictionary = getARCApplication().mDictionary;
		
		//popup alert about the open shelter
		this.mContext = getActivity();
		// Runs after mContext is set, since the cache manager and overlays it builds need the
		// context.
		preInitialize();


		// One-time warning: the flag is written right after the dialog is shown, so later visits
		// skip it.
		if(!this.mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE).contains("shown_shelter_popup") && mContext != null) {
			new AlertDialog.Builder(mContext)
			.setTitle(getString("ShelterOpenWarningTitle"))
			.setMessage(getString("ShelterOpenWarningMessage"))
			.setPositiveButton(getString("ShelterOpenWarningDismiss"), null)
			.show();
			
		
			mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("shown_shelter_popup", true).commit();
		}

		// Set after preInitialize, so this replaces the listener preInitialize attached and the
		// list button opens ShelterListPage instead of flipping the view switcher.
		findViewById(R.id.list_view_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stays null when no points are loaded yet, and the bundle then carries a null
				// "items" entry.
				TreeMap<String, List<MapPoint>> itemsMap = null;
				if(getPoints() != null) {
					itemsMap = getShelters(getPoints());
				}

				Bundle b = new Bundle();
				b.putSerializable("items", itemsMap);
				b.putSerializable("items_array", getPoints());
				// Hands the last search position to the list page.
				b.putDouble("lat", lastLat);
				b.putDouble("lng", lastLng);
				((ARCMainView) getActivity()).replaceCurrentFragment(ShelterListPage.class, b);
			}

		});
			
	}
	
	public MapPoint[] getPoints() {
		return this.mPoints;
	}
	
	@Override
	public String getString(String key) {
		// Any exception from the dictionary lookup leaves the empty string, so a failed lookup
		// shows blank text instead of throwing.
		String s = "";
		try {
			s = this.mDictionary.getString(key);
		} catch(Exception e) {
			
		}
		
		return s;
	}
	
	@Override
	protected Class<?> getActivityClass() {
		return ShelterView.class;
	}
	
	
	/**
	 * Sorts all shelter points into a treemap for the listview
	 */
	public TreeMap<String, List<MapPoint>> getShelters(MapPoint[] shelters) {
		// TreeMap keeps the state keys in alphabetical order, so the list groups come out sorted
		// by state.
		TreeMap<String, List<MapPoint>> sortedPoints = new TreeMap<String, List<MapPoint>>();
		for(MapPoint point : shelters) {
			// Null points and points with an empty state are left out of the grouping.
			if(point != null && !TextUtils.isEmpty(point.state)) {
				// Upper-casing merges case variants, e.g. points with "tx" and "TX" both land
				// under "TX".
				if(!sortedPoints.containsKey(point.state.toUpperCase())) {
					sortedPoints.put(point.state.toUpperCase(), new ArrayList<MapPoint>());
				}
				sortedPoints.get(point.state.toUpperCase()).add(point);
			}
		}
		
		return sortedPoints;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		StatsManager.stopTrackers();
	}
	
	
	/**
	 * Turns off paging of the enclosing swiper while this page is selected; any failure is only
	 * logged.
	 */
	public void onSelected(ViewSwiper container) { 
	   		try {
	   			container.setPagingEnabled(false);
	   		}
	   		catch(Exception e) {
	   			e.printStackTrace();
	   		}
	   	}
	 
	@Override
	public void onResume() {
		super.onResume();
		
        // onResume runs after onActivityCreated on first show, so with no arguments this replaces
        // the zoom and center preInitialize chose; the GeoPoint is in microdegrees.
        if(mMapView != null && getArguments() == null) {
        	mMapView.setSatellite(false);
        	mMapView.getController().setZoom(4);
        	mMapView.getController().animateTo(new GeoPoint(39828127, -98579404));
        }
	}
	
	/**
	 * For initializing the activity
	 */
	private final void preInitialize() {
		// Starts from the location the application already holds, which may be null and then
		// selects the fallback branch.
		preInitialize(getUsersLocation());
	}
	
	private final void preInitialize(Location location) {

		//makes the refresh button visible n shit
		findViewById(R.id.refresh_button).setVisibility(View.VISIBLE);
		// Refresh, search and map buttons are all routed through this fragment's onClick.
		findViewById(R.id.refresh_button).setOnClickListener(this);
		findViewById(R.id.search_button).setOnClickListener(this);
		((TextView)findViewById(R.id.map_view_button)).setText(Html.fromHtml("<b>" + this.getString("MapView").toUpperCase(Locale.US) + "</b>"));
		findViewById(R.id.map_view_button).setOnClickListener(this);
		((TextView)findViewById(R.id.list_view_button)).setText(this.getString("ListView").toUpperCase(Locale.US));
		((TextView)findViewById(R.id.list_view_button)).setTextColor(0x8FFFFFFF);
		// Kept when preInitialize runs again on a location fix, so the list button still opens
		// ShelterListPage.
		if(!findViewById(R.id.list_view_button).hasOnClickListeners()) findViewById(R.id.list_view_button).setOnClickListener(this);

		this.mMapView = (MapView) findViewById(R.id.map_view);

		// Cache files are stored under the package name; "shelters" and "closest_shelter" are read
		// from here.
		mCacheManager = new CacheManager(mContext, mContext.getPackageName(), true);

		// Arguments carrying "items" restore a passed point array instead of searching again.
		if(getArguments() != null && getArguments().containsKey("items")) {

			if(location != null) {
				// Degrees become integer microdegrees, e.g. 39.774769 becomes 39774769; the cast
				// truncates any further digits.
				GeoPoint userGeo = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
				IconOverlayItem point = new IconOverlayItem(userGeo, getString("CurrentLocation"), "");
				mUserPoint = new MapOverlay<IconOverlayItem>(this.mContext.getResources().getDrawable(x.ui.R.drawable.map_pin_green), mMapView);
				mUserPoint.addOverlay(point);
				
				mMapView.getController().setZoom(14);
				mMapView.getController().setCenter(userGeo);
				// Clearing first removes overlays left from an earlier pass of preInitialize
				// before the user pin goes on.
				mMapView.getOverlays().clear();
				mMapView.getOverlays().add(mUserPoint);
			}

			// The cast requires the "items" extra to hold a MapPoint array.
			mPoints = (MapPoint[])getArguments().get("items");
			// Refresh searches again where these points were found.
			lastLat = getArguments().getDouble("lat");
			lastLng = getArguments().getDouble("lng");
			setPoints(mPoints);

		} else if(location != null) {
			GeoPoint userGeo = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
			IconOverlayItem point = new IconOverlayItem(userGeo, getString("CurrentLocation"), "");
			mUserPoint = new MapOverlay<IconOverlayItem>(this.mContext.getResources().getDrawable(x.ui.R.drawable.map_pin_green), mMapView);
			mUserPoint.addOverlay(point);

			mMapView.getController().setZoom(14);
			mMapView.getController().setCenter(userGeo);
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(mUserPoint);

			if(getUsersLocation() != null) {
				// Widens the bounding box to include the user's own position.
				this.maxLatitude = Math.max((int)(getUsersLocation().getLatitude()*1E6), maxLatitude);
				this.minLatitude = Math.min((int)(getUsersLocation().getLatitude()*1E6), minLatitude);
				this.maxLongitude = Math.max((int)(getUsersLocation().getLongitude()*1E6), maxLongitude);
				this.minLongitude = Math.min((int)(getUsersLocation().getLongitude()*1E6), minLongitude);	
			}

			// Cached points are reused only when under 60000 ms old: a file written 45 s ago is
			// read, one written 90 s ago triggers a new search.
			if(mCacheManager.fileExists("shelters") && (System.currentTimeMillis() - mCacheManager.fileModifiedDate("shelters")) < 60000) {
				mPoints = (MapPoint[])mCacheManager.readFile("shelters");
				if(mCacheManager.fileExists("closest_shelter")) mClosestShelter = (Integer)mCacheManager.readFile("closest_shelter");
				setPoints(mPoints);
			} else {
				// Non-silent search, so a progress dialog and any failure dialog are shown.
				findShelters(location.getLatitude(), location.getLongitude(), false);
			}

		} else {
			
			// No location: show a fixed fallback area at zoom 9 and search there silently, so
			// neither a progress nor a failure dialog appears.
			mMapView.getController().setZoom(9);
			mMapView.getController().setCenter(new GeoPoint(39774769, -101865234));

			findShelters(39.774769, -101.865234, true);
			// The same fallback point, in microdegrees, seeds the bounding box.
			this.maxLatitude = Math.max(39774769, maxLatitude);
			this.minLatitude = Math.min(39774769, minLatitude);
			this.maxLongitude = Math.max(-101865234, maxLongitude);
			this.minLongitude = Math.min(-101865234, minLongitude);
			
			// Coarse fetch with a 200 accuracy setting and a 20000 ms timeout; a fix re-runs
			// preInitialize with it.
			final LocationHelper finder = new LocationHelper(mContext);
			finder.setAccuracy(200);
			finder.fetchLocation(20000, LocationHelper.Accuracy.COARSE, new LocationHelper.LocationResponse() {
				
				// Stops the location-disabled alert from showing twice; a messageId 1 failure also
				// sets it, after which a messageId 0 failure shows nothing.
				boolean called = false;
				@Override
				public void onRequest() {
					super.onRequest();			
				}
				
				
				@Override
				public void onLocationFailed(String message, int messageId) {
					// messageId 0 shows the location-disabled alert and messageId 1 the fetch
					// error; either only while the fragment is visible.
					if(messageId == 0) {
						if(isVisible() && !called){
							called = true;
							new AlertDialog.Builder(mContext)
							.setTitle(getString("ErrorMessage"))
							.setMessage(getString("SheltersLocationDisabledTitle"))
							.setPositiveButton(getString("OkayButtonText"), null)
							.show();
						}
					} else if(messageId == 1) {
						called = true;
						if(isVisible()) {
							new AlertDialog.Builder(mContext)
							.setTitle(getString("ErrorMessage"))
							.setMessage(getString("FetchCurrentLocationErrorMessage"))
							.setPositiveButton(getString("OkayButtonText"), null)
							.show();
						}
					}
				}
				
				
				@Override
				public void onLocationAquired(Location l) {
					if(l == null) {
						// A null fix is reported as a fetch error.
						onLocationFailed("", 1);
					} else {
						
						try {
							// Stores the fix so later getUsersLocation calls return it; a failure
							// here is only logged.
							getARCApplication().mUsersLocation = l;
						} catch(Exception e) {
							e.printStackTrace();
						}
						// Stops updates before setup re-runs, so the callback does not fire again.
						finder.stopFetch();
						
						// Re-runs setup with the fix, which now takes the location branch: user
						// pin, zoom 14, then the cache or a new search.
						preInitialize(l);
					}
				}
			});
				
			// Unlike the location branch, this reads the cache with no age limit, showing the last
			// points while the fallback search and location fetch run.
			if(mCacheManager.fileExists("shelters")) {
				mPoints = (MapPoint[])mCacheManager.readFile("shelters");
				if(mCacheManager.fileExists("closest_shelter")) mClosestShelter = (Integer)mCacheManager.readFile("closest_shelter");
				setPoints(mPoints);
			}
		}

	}
	
	/**
	 * For all the points
	 */
	public void setPoints(MapPoint... points) {
		// A null or empty input leaves the map and the bounding box unchanged.
		if(points == null || points.length < 1) return;

		// Resets the box so it covers only this set of points.
		minLatitude = Integer.MAX_VALUE;
		maxLatitude = Integer.MIN_VALUE;
		minLongitude = Integer.MAX_VALUE;
		maxLongitude = Integer.MIN_VALUE;


		Drawable drawable = this.mContext.getResources().getDrawable(R.drawable.default_pin);
		Drawable ervDrawable = this.mContext.getResources().getDrawable(R.drawable.erv_pin);
		Drawable shelterDrawable = this.mContext.getResources().getDrawable(R.drawable.shelter_pin);

		MapOverlay<IndexedIconOverlayItem> itemizedOverlay = new MapOverlay<IndexedIconOverlayItem>(drawable, mMapView);
		MapOverlay<IndexedIconOverlayItem> ervItemizedOverlay = new MapOverlay<IndexedIconOverlayItem>(ervDrawable, mMapView);
		MapOverlay<IndexedIconOverlayItem> shelterItemizedOverlay = new MapOverlay<IndexedIconOverlayItem>(shelterDrawable, mMapView);

		// Counts every array slot, skipped ones included, so each overlay item's index equals its
		// point's position in the array passed in.
		int index = 0;
		for(MapPoint point : points) {
			// A point with a latitude or longitude of exactly zero is treated as having no
			// position and gets no pin.
			if(point == null || (point != null && (point.lat == 0.0 || point.lng == 0.0))) {
				index++;
				continue;
			}


			GeoPoint p = new GeoPoint((int)(point.lat*1E6), (int)(point.lng*1E6));
			IndexedIconOverlayItem overlayItem = new IndexedIconOverlayItem(p, point.title, point.description, index);

			Debug.out(point.lat, point.lng);

			// Example: points at latitudes 30.5 and 41.2 leave minLatitude 30500000 and
			// maxLatitude 41200000.
			maxLatitude = Math.max((int)(point.lat*1E6), maxLatitude);
			minLatitude = Math.min((int)(point.lat*1E6), minLatitude);
			maxLongitude = Math.max((int)(point.lng*1E6), maxLongitude);
			minLongitude = Math.min((int)(point.lng*1E6), minLongitude);

			//check type of point
			if(point instanceof ERV) ervItemizedOverlay.addOverlay(overlayItem);
			else if(point instanceof Shelter) shelterItemizedOverlay.addOverlay(overlayItem);
			else if(point instanceof POILocation) itemizedOverlay.addOverlay(overlayItem);

			// A point of none of the three types gets no pin but still widens the box and uses up
			// an index.
			++index;
		}

		// All three overlays report balloon clicks to onBalloonClick.
		shelterItemizedOverlay.setOnBallonClickListener(this);
		itemizedOverlay.setOnBallonClickListener(this);
		ervItemizedOverlay.setOnBallonClickListener(this);
		
		// Clearing also drops the user pin added in preInitialize; it is added back below when
		// preInitialize had a location to pin.
		mMapView.getOverlays().clear();

		// Overlays are added as searched pin, user pin, then point overlays; later entries in the
		// overlay list are drawn over earlier ones.
		if(mSearchedPoint != null) {
			GeoPoint userGeo = new GeoPoint((int)(mSearchedPoint.lat * 1E6), (int)(mSearchedPoint.lng * 1E6));
			IconOverlayItem point = new IconOverlayItem(userGeo, mSearchedPoint.title, "");
			MapOverlay<IconOverlayItem> searchedPoint = new MapOverlay<IconOverlayItem>(this.mContext.getResources().getDrawable(x.ui.R.drawable.map_pin_blue), mMapView);
			searchedPoint.addOverlay(point);
			
			mMapView.getOverlays().add(searchedPoint);
		}
		
		if(mUserPoint != null) {
			mMapView.getOverlays().add(mUserPoint);
		}
		// Overlays with no items are left off the map.
		if(itemizedOverlay.size() > 0) mMapView.getOverlays().add(itemizedOverlay);
		if(ervItemizedOverlay.size() > 0) mMapView.getOverlays().add(ervItemizedOverlay);
		if(shelterItemizedOverlay.size() > 0) mMapView.getOverlays().add(shelterItemizedOverlay);
		
		// Forces a redraw with the new overlay list.
		mMapView.invalidate();

		// Every call ends zoomed out to level 4 on a fixed point, replacing the zoom 14 on the
		// user that preInitialize set.
		mMapView.getController().setZoom(4);
		mMapView.getController().animateTo(new GeoPoint(39828127, -98579404));
	}
	
	/**
	 * Opens the detail page of the point whose balloon was clicked
	 */
	@Override
	public void onBalloonClick(int index, IndexedIconOverlayItem item) {
		// list items pass no overlay item, only the point index
		int pointIndex = item != null ? item.index : index;

		// The index comes from the array setPoints drew, so it stays valid only while mPoints is
		// that same array.
		Intent details = new Intent(mContext, ShelterDetailView.class);
		details.putExtra("shelter", this.mPoints[pointIndex]);
		startActivity(details);
	}


	/**
	 * Handling clicking the search button for addresses or you current gps location
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.search_button) {
			// Starting a new search clears the previous searched pin.
			mSearchedPoint = null;
			CharSequence[] options = {getString("CurrentLocation"), getString("EnterLocation")};
			new AlertDialog.Builder(mContext)
			.setTitle(getString("PickOptionTitle"))
			.setItems(options, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case 0:
						//current location
						//check if gps and network are enabled or not
						LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
						// Both the GPS and network providers must be on; if either is off, only a
						// warning is shown.
						if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							new AlertDialog.Builder(mContext)
							.setTitle("Warning")
							.setMessage(getString("SheltersLocationDisabledExplanation"))
							.setPositiveButton(getString("OkayButtonText"), null)
							.show();
						} else {
							// Uses the held location when there is one; otherwise it fetches one
							// with a 10000 ms timeout behind a progress dialog.
							Location userLoc = getUsersLocation();
							if(userLoc == null) {							
								final ProgressDialog progress = new ProgressDialog(mContext);
								progress.setMessage(getString("ProgressFetchCurrentLocationMessage"));

								LocationHelper helper = new LocationHelper(mContext);
								helper.fetchLocation(10000, new LocationHelper.LocationResponse() {

									@Override
									public void onRequest() {
										progress.show();			
									}

									@Override
									public void onLocationAquired(Location l) {
										progress.dismiss();
										// A null fix is handled like a failed fetch.
										if(l == null) onLocationFailed("", 1);
										else findShelters(l.getLatitude(), l.getLongitude(), false);
									}

									@Override
									public void onLocationFailed(String message, int messageId) {
										progress.dismiss();
										new AlertDialog.Builder(mContext)
										.setTitle(getString("PickOptionTitle"))
										.setMessage(getString("FetchCurrentLocationErrorMessage"))
										.setPositiveButton(getString("OkayButtonText"), null)
										.show();
									}

								});
							} else {
								findShelters(userLoc.getLatitude(), userLoc.getLongitude(), false);
							}
						}
						break;
					case 1:
						//enter location aka open activity
						startActivityForResult(new Intent(mContext, AddMonitoredLocationActivity.class), 1);
						break;
					}
				}

			})	
			.show();
		} else if(v.getId() == R.id.map_view_button) {

			// Only flips back when the list side is showing, keeping currentViewIndex in step with
			// the switcher.
			if(currentViewIndex > 0) {
				((TextView)v).setText(Html.fromHtml("<b>" + this.getString("MapView").toUpperCase(Locale.US) + "</b>"));
				((TextView)v).setTextColor(0xFFFFFFFF);
				((TextView)findViewById(R.id.list_view_button)).setText(this.getString("ListView").toUpperCase(Locale.US));
				((TextView)findViewById(R.id.list_view_button)).setTextColor(0x8FFFFFFF);
				((ViewSwitcher)findViewById(R.id.view_switcher)).showPrevious();
				currentViewIndex = 0;
			}
		} else if(v.getId() == R.id.list_view_button) {
			// The list side opens only once at least one point is loaded.
			if(currentViewIndex < 1 && mPoints != null && mPoints.length > 0) {
				((TextView)v).setText(Html.fromHtml("<b>" + this.getString("ListView").toUpperCase(Locale.US) + "</b>"));
				((TextView)v).setTextColor(0xFFFFFFFF);
				((TextView)findViewById(R.id.map_view_button)).setText(this.getString("MapView").toUpperCase(Locale.US));
				((TextView)findViewById(R.id.map_view_button)).setTextColor(0x8FFFFFFF);
				((ViewSwitcher)findViewById(R.id.view_switcher)).showNext();
				currentViewIndex = 1;
			}
		} else if(v.getId() == R.id.refresh_button) {
			// Repeats the last search; lastLat and lastLng stay 0.0 until findShelters or the
			// arguments set them.
			findShelters(lastLat, lastLng, false);
		} else if(v.getId() == R.id.items) {
			// Row views carry their point's index as an Integer tag.
			int index = (Integer) v.getTag();
			onBalloonClick(index, null);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1) {
			if(resultCode == Activity.RESULT_OK) {
				// Returns to the map so the results for the picked place are visible.
				if(currentViewIndex > 0) {
					((ViewSwitcher)findViewById(R.id.view_switcher)).showPrevious();
					currentViewIndex = 0;
				}
					

				// The result's extras must carry a GeoLocation under "geo_location".
				GeoLocation loc = (GeoLocation) data.getExtras().get("geo_location");
				findShelters(loc.getLatitude(), loc.getLongitude(), false);
			}
		}
	}
	
	/**
	 * Whenever finding shelters is requested
	 */
	public void findShelters(double lat, double lng, final boolean silent){
		//check if connected, and just show popup instead of putting the task into the background if not
		
		lastLat = lat;
		// Saved before the connectivity check, so refreshing after an offline attempt retries the
		// same position.
		lastLng = lng;
		
		// Offline, only the alert appears and no request is sent, whatever silent says.
		if(!((ARCApplication)getSherlockActivity().getApplicationContext()).isConnectionActive) {
			new AlertDialog.Builder(mContext)
			.setTitle(this.getString("ErrorMessage"))
			.setMessage(this.getString("SheltersLocationDisabledExplanation"))
			.setPositiveButton(this.getString("OkayButtonText"), null)
			.show();
		} else {
		
			final ProgressDialog progress = new ProgressDialog(mContext);
			progress.setMessage(this.getString("ProgressFindingSheltersMessage"));
		
			// Adds an "RCVersion" value of "1.9" to the request.
			HttpParams params = new HttpParams(new String[][] {{"RCVersion", "1.9"}});
		
			// The URL comes from a string resource, with lat and lng appended in decimal degrees.
			new AsyncHttpClient().get(this.getString(R.string.shelter_url) + "&lat=" + lat + "&long=" + lng, null, params, new AsyncHttpResponse() {
	
				@Override
				public void onSend() {
					
					// Silent searches show no progress dialog.
					if(!silent) {
						progress.show();
					}
					Debug.out(getConnectionInfo());
				}
	
				@Override
				public void onFinish() {
					if(!silent) progress.dismiss();
				}
	
				@Override
				public void onSuccess(Object response) {
					try {
						JSONObject resp = new JSONObject(response.toString());
						JSONArray shelters = resp.optJSONArray("shelters");
	
						Shelter[] shelterPoints = new Shelter().createFrom(shelters);
	
						JSONArray locations = resp.optJSONArray("locations");
						POILocation[] locationPoints = new POILocation().createFrom(locations);
						
						JSONArray ervs = resp.optJSONArray("ervs");
						ERV[] ervPoints = new ERV().createFrom(ervs);
	
						//concat the arrays
						ArrayList<MapPoint> points = new ArrayList<MapPoint>();
						points.addAll(Arrays.asList(shelterPoints));
						points.addAll(Arrays.asList(locationPoints));
						points.addAll(Arrays.asList(ervPoints));
	
						Debug.out(points);
						
						// A response with no points at all takes the same path as a failed
						// request.
						if(points.size() < 1) {
							onFailure(0, "");
						} else {
							mPoints = points.toArray(new MapPoint[points.size()]);
							// Writing the cache stamps it with the current time, so preInitialize
							// reuses it for the next 60000 ms.
							mCacheManager.addFile("shelters", mPoints);
							setPoints(mPoints);
						}
	
					} catch (Exception e) {
	
						e.printStackTrace();
						// Parse errors also end in onFailure.
						onFailure(0, ""); 
					}
				}
	
				@Override
				public void onFailure(int responseCode, String responseMessage) {
					Debug.out(getConnectionInfo());
				
					// A silent search's failure is only logged, with no dialog and no zoom change.
					if(!silent) {
						mMapView.getController().setZoom(9);
						
						CharSequence alertStr = getString("UnableToFindSheltersExplanation");
						if(mContext != null) {
							// When the connection is down, the location-disabled explanation
							// replaces the default message.
							if(!((ARCApplication)mContext.getApplicationContext()).isConnectionActive) {
								alertStr = Html.fromHtml(getString("SheltersLocationDisabledExplanation"));
							}
							
							//only show the dialog while the activity is still alive
							if(!((Activity)mContext).isFinishing()) {
								new AlertDialog.Builder(mContext)
								.setTitle(getString("UnableToFindShelters"))
								.setMessage(alertStr)
								.setPositiveButton(getString("OkayButtonText"), null)
								.show();
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Overlay item that remembers the position of its point in the array given to setPoints, so
	 * onBalloonClick can find the point.
	 */
	public static class IndexedIconOverlayItem extends IconOverlayItem {

		public int index = 0;
		public IndexedIconOverlayItem(GeoPoint point, String title, String snippet, int index) {
			super(point, title, snippet);
			this.index = index;
		}
		
	}
}
