/*
 * Lists shelters, other locations and ERVs grouped by state, and lets the user search near the
 * current location or an entered one. onActivityCreated fills the adapter from the "items"
 * argument map and seeds lastLat/lastLng from the arguments. The search button, onActivityResult
 * and refresh all end in findShelters. findShelters fetches JSON for the coordinates, merges the
 * three arrays into MapPoints, stores them in the cache, and regroups them through
 * getShelters(MapPoint[]) into the adapter. The map button hands "items_array" and the last
 * coordinates to ShelterViewPage.
 */
package com.garmerex.arc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garmerex.arc.alerts.AddMonitoredLocationActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.adapter.ShelterAdapter;
import com.garmerex.lib.superclass.ARCListFragment;
import com.garmerex.lib.view.ARCMainView;
import com.garmerex.model.GeoLocation;
import com.garmerex.obj.ERV;
import com.garmerex.obj.MapPoint;
import com.garmerex.obj.POILocation;
import com.garmerex.obj.Shelter;

import java.io.Serializable;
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
import x.type.HttpParams;

public class ShelterListPage extends ARCListFragment implements View.OnClickListener
{
	/**
	 * findViewById resolves against this view, so onCreateView must inflate it before
	 * onActivityCreated looks up any button.
	 */
	private View				mRootView;
	private ShelterAdapter mAdapter;
	private Context mContext;
	/**
	 * Holds the result of the last successful fetch; it stays null until one succeeds.
	 */
	private MapPoint[] mPoints;
	/**
	 * Coordinates of the most recent search, or the argument values; both stay 0 if neither has
	 * been set.
	 */
	private double lastLat, lastLng;
	private CacheManager mCacheManager;

	@Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate (R.layout.common_native_alert_list_view, null);
		return mRootView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated (savedInstanceState);
		mContext = getActivity ();
		mCacheManager = new CacheManager (getActivity (), getActivity ().getPackageName (), true);
		findViewById (R.id.refresh_button).setVisibility (View.VISIBLE);
		findViewById (R.id.refresh_button).setOnClickListener (this);
		findViewById (R.id.search_button).setOnClickListener (this);
		( (TextView) findViewById (R.id.list_view_button) ).setText (Html.fromHtml ("<b>" + getString ("ListView").toUpperCase (Locale.US) + "</b>"));
		( (TextView) findViewById (R.id.map_view_button) ).setText (getString ("MapView").toUpperCase (Locale.US));
		( (TextView) findViewById (R.id.map_view_button) ).setTextColor (0x8fffffff);

		// Arguments are optional; without "items" the adapter stays null until the first
		// successful fetch creates it.
		if (getArguments () != null)
		{
			if (getArguments ().containsKey ("items"))
			{
				// The value must be a TreeMap of lists keyed by state, as getShelters(MapPoint[])
				// builds, or the cast throws.
				TreeMap<String, List<MapPoint>> shelters = (TreeMap<String, List<MapPoint>>) getArguments ().get ("items");
				if (shelters != null)
				{
					mAdapter = new ShelterAdapter (getActivity (), shelters);
					setListAdapter (mAdapter);
				}
			}
			// "lng" is read only when "lat" is present; if it is missing, getDouble returns 0.
			if (getArguments ().containsKey ("lat"))
			{
				lastLat = getArguments ().getDouble ("lat");
				lastLng = getArguments ().getDouble ("lng");
			}
		}

		findViewById (R.id.map_view_button).setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				// Passes the "items_array" argument (null if absent), not mPoints, together with
				// the last searched coordinates.
				Serializable itemsArray = null;
				if (getArguments () != null)
					if (getArguments ().containsKey ("items_array"))
						itemsArray = getArguments ().getSerializable ("items_array");
				Bundle b = new Bundle ();
				b.putSerializable ("items", itemsArray);
				b.putDouble ("lat", lastLat);
				b.putDouble ("lng", lastLng);
				( (ARCMainView) getActivity () ).replaceCurrentFragment (ShelterViewPage.class, b);
			}
		});
	}

	public void onClick (View v)
	{
		if (v.getId () == R.id.search_button)
		{
			// The option order fixes the dialog index: 0 is the current location and 1 is an
			// entered location.
			CharSequence[] options = new CharSequence[] {getString ("CurrentLocation"), getString ("EnterLocation")};
			new AlertDialog.Builder (mContext).setTitle (getString ("PickOptionTitle")).setItems (options, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int which)
				{
					switch (which)
					{
						// Current location
						case 0:
							LocationManager manager = (LocationManager) mContext.getSystemService (Context.LOCATION_SERVICE);
							// Both the GPS and network providers must be enabled; otherwise only
							// the warning dialog is shown.
							if (manager.isProviderEnabled (LocationManager.GPS_PROVIDER) && manager.isProviderEnabled (LocationManager.NETWORK_PROVIDER))
							{
								// A known location is used at once; only when it is null is a
								// fresh fix requested, with a limit of 10000.
								Location userLoc = getUsersLocation ();
								if (userLoc != null)
									findShelters (userLoc.getLatitude (), userLoc.getLongitude (), false);
								else
								{
									// Shown from onRequest and dismissed on either outcome, so it
									// never outlives the fetch.
									final ProgressDialog progress = new ProgressDialog (mContext);
									progress.setMessage (getString ("ProgressFetchCurrentLocationMessage"));
									new LocationHelper (mContext).fetchLocation (10000, new LocationHelper.LocationResponse ()
									{
										public void onRequest ()
										{
											progress.show ();
										}

										public void onLocationAquired (Location l)
										{
											progress.dismiss ();
											// A null fix is handled like a failed fetch.
											if (l == null)
												onLocationFailed ("", 1);
											else
												findShelters (l.getLatitude (), l.getLongitude (), false);
										}

										public void onLocationFailed (String message, int messageId)
										{
											progress.dismiss ();
                                 // could not get a fix on the user's location
											new AlertDialog.Builder(mContext).setTitle(getString ("PickOptionTitle"))
                                 .setMessage(getString ("FetchCurrentLocationErrorMessage"))
                                 .setPositiveButton(getString("OkayButtonText"), null).show ();
                         }
                      });
								}
							}
							else
								new AlertDialog.Builder (mContext).setTitle ("Warning").setMessage (getString ("SheltersLocationDisabledExplanation")).setPositiveButton (getString ("OkayButtonText"), null).show ();
							break;

						// Entered location
						case 1:
								// Request code 1 is the one onActivityResult matches to read the
								// chosen location.
								startActivityForResult (new Intent (mContext, AddMonitoredLocationActivity.class), 1);
							break;
					}
				}
			}).show ();
		}
		else if (v.getId () == R.id.refresh_button)
			onRefresh ();
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Geo location returned from the entered location
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			// The result extras must carry a GeoLocation under "geo_location".
			GeoLocation loc = (GeoLocation) data.getExtras ().get ("geo_location");
			findShelters (loc.getLatitude (), loc.getLongitude (), false);
		}
	}

	@Override
	public void onListItemClick (ListView l, View v, int position, long id)
	{
		super.onListItemClick (l, v, position, id);
		// Subtracting the header count turns a list position into an adapter index, and the clamp
		// maps header clicks to the first item. For example, with one header, position 3 gives
		// item 2 and position 0 gives item 0.
		MapPoint shelter = mAdapter.getItem (Math.max (0, position - l.getHeaderViewsCount ()));
		Intent details = new Intent (getActivity (), ShelterDetailView.class);
		details.putExtra ("shelter", shelter);
		startActivity (details);
	}

	public MapPoint[] getShelters ()
	{
		return mPoints;
	}

	public View findViewById (int id)
	{
		return mRootView.findViewById (id);
	}

	public void onRefresh ()
	{
		// Refresh reuses the coordinates of the last search, or those passed in the arguments.
		findShelters (lastLat, lastLng, false);
	}

	/**
	 * The coordinates are stored before the request, so refresh repeats even a failed search. When
	 * silent is true, both the progress dialog and the failure dialog are skipped.
	 */
	public void findShelters (double lat, double lng, final boolean silent)
	{
		lastLat = lat;
		lastLng = lng;
		final ProgressDialog progress = new ProgressDialog (getActivity ());
		progress.setMessage (getString ("ProgressFindingSheltersMessage"));
		HttpParams headers = new HttpParams (new String[][] { { "RCVersion", "1.9" } });
		AsyncHttpClient client = new AsyncHttpClient ();
		// The query parameters are appended with "&", so the URL string must already hold a query
		// part. For example, 40.7 and -74.0 add "&lat=40.7&long=-74.0".
		client.get (getString (R.string.shelter_url) + "&lat=" + lat + "&long=" + lng, null, headers, new AsyncHttpResponse ()
		{
			public void onSend ()
			{
				if (!silent)
					progress.show ();
			}

			public void onFinish ()
			{
				if (!silent)
					progress.dismiss ();
			}

			public void onSuccess (Object response)
			{
				try
				{
					JSONObject resp = new JSONObject (response.toString ());
					JSONArray shelters = resp.optJSONArray ("shelters");
					Shelter[] shelterPoints = new Shelter ().createFrom (shelters);
					JSONArray locations = resp.optJSONArray ("locations");
					POILocation[] locationPoints = new POILocation ().createFrom (locations);
					JSONArray ervs = resp.optJSONArray ("ervs");
					ERV[] ervPoints = new ERV ().createFrom (ervs);
					ArrayList<MapPoint> points = new ArrayList<MapPoint> ();
					points.addAll (Arrays.asList (shelterPoints));
					points.addAll (Arrays.asList (locationPoints));
					points.addAll (Arrays.asList (ervPoints));
					Debug.out (points);
					// An empty merged list is treated as a failure, so the previous mPoints and
					// adapter contents are kept.
					if (points.size () < 1)
						onFailure (0, "");
					else
					{
						// Stored in the cache under "shelters" before the list is updated.
						mPoints = points.toArray (new MapPoint[points.size ()]);
						mCacheManager.addFile ("shelters", mPoints);
						// The adapter is created here only when no "items" argument supplied one.
						if (mAdapter == null)
						{
							mAdapter = new ShelterAdapter (getContext (), new TreeMap<String, List<MapPoint>> ());
							setListAdapter (mAdapter);
						}
						mAdapter.setShelters (getShelters (mPoints));
						mAdapter.notifyDataSetChanged ();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace ();
					onFailure (0, "");
				}
			}

			public void onFailure (int responseCode, String responseMessage)
			{
				// No dialog is shown once the page has left its activity or the activity is finishing.
				if (!silent && getActivity () != null && !getActivity ().isFinishing ())
					new AlertDialog.Builder (getActivity ()).setTitle (getString ("UnableToFindShelters")).setMessage (getString ("UnableToFindSheltersExplanation")).setPositiveButton (getString ("OkayButtonText"), null).show ();
			}
		});
	}

	/**
	 * Groups the non-null points by upper-cased state, so the TreeMap keeps the groups in
	 * alphabetical state order. An empty state is rewritten to "UNKNOWN" on the point itself. For
	 * example, states "ca", "CA" and "" give the keys "CA" with two points and "UNKNOWN" with one.
	 */
	public TreeMap<String, List<MapPoint>> getShelters (MapPoint[] shelters)
	{
		TreeMap<String, List<MapPoint>> sortedPoints = new TreeMap<String, List<MapPoint>> ();
		for (MapPoint point : shelters)
			if (point != null)
			{
				if (TextUtils.isEmpty (point.state))
					point.state = "UNKNOWN";
				if (!sortedPoints.containsKey (point.state.toUpperCase ()))
					sortedPoints.put (point.state.toUpperCase (), new ArrayList<MapPoint> ());
				sortedPoints.get (point.state.toUpperCase ()).add (point);
			}
		return sortedPoints;
	}
}
