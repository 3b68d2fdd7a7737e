/*
 * Shows the device's monitored alert locations in a list, first from the cache and then from the
 * server. onActivityCreated builds the cache, adapter and location manager, then loadLocations
 * reads the cached "alert_locations" list through a CacheLoader. Its result fills the adapter and
 * decides whether refreshLocations should fetch a fresh list, which is written back to the same
 * cache file and shown. Tapping a row opens that location's detail screen with request code 4, and
 * a result of 1 for that code reloads the list from the location manager.
 */
package com.garmerex.arc.alerts.help.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garmerex.arc.alerts.ViewMonitoredLocationActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.adapter.LocationsAdapter;
import com.garmerex.lib.loader.Loader;
import com.garmerex.lib.manager.MonitoredLocationManager;
import com.garmerex.lib.superclass.ARCListFragment;
import com.garmerex.lib.view.Views;
import com.garmerex.model.MonitoredLocation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import net.callumtaylor.asynchttp.AsyncHttpClient;
import net.callumtaylor.asynchttp.response.JsonResponseHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import x.lib.CacheManager;

public class AlertAreaAlertsFragment extends ARCListFragment
{
    /**
     * Holds the list rows; setItems replaces them wholesale with the list from the cache, the
     * server or the location manager.
     */
    private LocationsAdapter adapter;
    /**
     * Stores and reads the "alert_locations" list; it is null until onActivityCreated runs.
     */
    private CacheManager cacheManager;
    /**
     * Keyed by the device id plus the device_id_suffix string, the same device value sent to the
     * server in refreshLocations; it is read only when a detail screen returns.
     */
    private MonitoredLocationManager monitoredLocationManager;

    /**
     * Used by the response handler and by CacheLoader below; returns null until onActivityCreated
     * has run.
     */
    public LocationsAdapter getAdapter()
    {
        return adapter;
    }

    public CacheManager getCacheManager()
    {
        return cacheManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.alert_area_alerts, container, false);
        Views.inject(this, v);

        ((TextView) v.findViewById(R.id.header_text)).setText(getString("AlertHelpLocationsHeaderText"));
        ((TextView) v.findViewById(R.id.locations_header)).setText(getString("AlertHelpLocationsSectionHeader"));
        ((TextView) v.findViewById(R.id.no_locations)).setText(getString("AlertHelpLocationsNoLocations"));

        return v;
    }

    @Override
    public void onDestroyView()
    {
        Views.reset(this);

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // All three objects must exist before loadLocations runs, because its callbacks use the
        // cache and the adapter.
        cacheManager = new CacheManager(getContext(), getContext().getPackageName(), true);
        adapter = new LocationsAdapter(getContext());
        monitoredLocationManager = new MonitoredLocationManager(getContext(), getDeviceId() + getString(R.string.device_id_suffix));

        setListAdapter(adapter);

        loadLocations();
    }

    /**
     * Only reads the cache; whether the server is asked is decided in CacheLoader.onPostExecute
     * once the read finishes.
     */
    public void loadLocations()
    {
        new CacheLoader("alert_locations").execute();
    }

    /**
     * The list is gathered in the handler's own field during onSuccess and applied only in
     * onFinish, so a failed request leaves the cache and the shown rows unchanged.
     */
    public void refreshLocations()
    {
        final String baseUrl = getString(R.string.base_url);
        List<NameValuePair> query = new ArrayList<>();

        // The device value must match the id given to monitoredLocationManager in
        // onActivityCreated.
        query.add(new BasicNameValuePair("device", getDeviceId() + getString(R.string.device_id_suffix)));
        query.add(new BasicNameValuePair("app", getString(R.string.short_app_name)));

        final AsyncHttpClient client = new AsyncHttpClient(baseUrl);
        client.get("Device/locations", query, new JsonResponseHandler()
        {
            private ArrayList<MonitoredLocation> locations = new ArrayList<MonitoredLocation>();

            @Override
            public void onSuccess()
            {
                JsonElement response = getContent();
                if (response != null)
                {
                    // Expects a JSON object with a "locations" array; a null response leaves the
                    // list empty.
                    JsonArray locationsArr = response.getAsJsonObject().get("locations").getAsJsonArray();
                    for (JsonElement location : locationsArr)
                    {
                        // Entries that createFrom returns as null are skipped, so one bad entry
                        // does not drop the rest.
                        MonitoredLocation loc = new MonitoredLocation().createFrom(location);
                        if (loc != null)
                        {
                            locations.add(loc);
                        }
                    }
                }
            }

            @Override
            public void onFinish(boolean failed)
            {
                // On success even an empty list overwrites the cache and the rows; for example, a
                // reply of {"locations":[]} leaves no rows shown.
                if(!failed)
                {
                    getCacheManager().addFile("alert_locations", locations);
                    getAdapter().setItems(locations);
                    getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure()
            {
                // Only logs the connection details; the user sees no message and the cached rows
                // stay.
                Debug.out(getConnectionInfo());
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The position counts header views first, so taps on a header or past the adapter's last
        // item are ignored.
        if(position < l.getHeaderViewsCount() || position - l.getHeaderViewsCount() >= getAdapter().getCount())
        {
            return;
        }
        else
        {
            // Example: with one header view, a tap at position 3 maps to adapter item 2.
            int pos = position - l.getHeaderViewsCount();
            MonitoredLocation location = getAdapter().getItem(pos);
            Intent viewIntent = new Intent(getContext(), ViewMonitoredLocationActivity.class);
            viewIntent.putExtra("monitored_location", location);
            // Started from the host activity with request code 4, the code that onActivityResult
            // below checks for.
            getActivity().startActivityForResult(viewIntent, 4);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 for request 4 triggers a reload, and it comes from the location
        // manager, not from the server or the cache.
        if(requestCode == 4 && resultCode == 1)
        {
            adapter.setItems(monitoredLocationManager.getCurrentMonitoredLocations());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns the cached file into the first list shown and decides whether a server refresh
     * follows.
     */
    private class CacheLoader extends Loader<ArrayList<MonitoredLocation>>
    {
        public CacheLoader(String filename)
        {
            super(filename);
        }

        /**
         * Invoked on the UI thread after the background computation finishes.
         * This is for updates to UI elements after the arrays are found.
         *
         * @param stream The arrays which can be attached to a UI element.
         */
        @Override
        public void onPostExecute(ArrayList<MonitoredLocation> stream)
        {
            super.onPostExecute(stream);

            // The load can finish after the fragment has left its activity; without this check the
            // getActivity() calls below would return null.
            if (getSherlockActivity() != null)
            {
                // An empty or missing cache leaves the adapter as it was rather than clearing it.
                if (stream != null && stream.size() > 0)
                {
                    getAdapter().setItems(stream);
                    getAdapter().notifyDataSetChanged();
                }

                // Time of the last refresh in milliseconds, or 0 when none is stored.
                long lastUpdate = getActivity().getSharedPreferences(getActivity().getPackageName(),
                                                                     Context.MODE_PRIVATE).getLong("alert_locations_update", 0);

                // Refreshes when the cache gave nothing, when the stored time is more than 600000
                // ms (ten minutes) old, or when the "refresh" argument is true. Example: with no
                // stored time, lastUpdate is 0, so the gap is the whole current clock value and a
                // refresh always runs.
                if (stream == null || stream.size() < 1 || (System.currentTimeMillis() - lastUpdate) > 600000L || (getArguments() != null && getArguments().getBoolean("refresh", false)))
                {
                    refreshLocations();
                }
            }
        }
    }
}
