/*
 * Shows the device's weather alerts in a list, placed below clickable rows for monitored
 * locations, notification settings and help, and above a footer with a no-alerts message and a
 * disclaimer. On creation the list is first filled from the cached file "alert_alerts". The cache
 * callback then asks the server for alerts when that cache is empty, older than ten minutes, or a
 * refresh is requested. Server results, taps and long-press actions keep two cache files in step:
 * "alert_alerts" holds the shown alerts, and "alert_read_alerts" holds the ids of read alerts,
 * which are reapplied to every fresh download. Results returned from the launched screens trigger
 * reloads or redraws.
 */
package com.garmerex.arc.alerts.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.alerts.AlertDetailsActivity;
import com.garmerex.arc.alerts.AlertSettingsActivity;
import com.garmerex.arc.alerts.MonitoredLocationsActivity;
import com.garmerex.arc.alerts.help.AlertHelpActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.adapter.AlertAdapter;
import com.garmerex.lib.handler.base.AlertResponseHandler;
import com.garmerex.lib.loader.Loader;
import com.garmerex.lib.manager.CacheManager;
import com.garmerex.lib.superclass.ARCListFragment;
import com.garmerex.lib.view.ResizableTextView;
import com.garmerex.lib.view.Views;
import com.garmerex.model.Alert;
import com.garmerex.model.WeatherAlert;

import java.util.ArrayList;
import java.util.List;

import net.callumtaylor.asynchttp.AsyncHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import x.util.ViewUtils;

public class AlertListFragment extends ARCListFragment implements AdapterView.OnItemLongClickListener {

    /**
     * Header row showing the monitored-location count. It is inflated in setListHeaders before
     * refreshLocations runs, because refreshLocations writes its id and texts and would fail on a
     * null view.
     */
    private View monitoredLocationsHeader;
    /**
     * Footer group shown when there are no alerts. It is assigned in setListFooters and toggled
     * after each load, so it stays null until onActivityCreated has run.
     */
    public ViewGroup noAlerts;

    public View getMonitoredLocationsHeader() {
        return monitoredLocationsHeader;
    }

    public ViewGroup getNoAlerts() {
        return noAlerts;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public AlertAdapter getAdapter() {
        return adapter;
    }

    /**
     * Both fields are set in onActivityCreated; the getters above return null before then.
     */
    private CacheManager cacheManager;
    private AlertAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alert_list_page_view, container, false);
        Views.inject(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cacheManager = CacheManager.getInstance();
        // The adapter starts empty. Its items come later from the cache loader or the server call,
        // both of which replace the whole list with setItems.
        adapter = new AlertAdapter(getContext(), new ArrayList<Alert>(), getListView());

        // Headers and footers are added before setListAdapter, as older ListView versions reject
        // addHeaderView after an adapter is set. They also exist before loadAlerts, whose callback
        // uses noAlerts.
        setListHeaders();
        setListFooters();
        setListAdapter(adapter);
        loadAlerts();

        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter before the view is torn down, so the ListView does not keep a
        // reference to it.
        setListAdapter(null);
        super.onDestroyView();
    }

    public void setListHeaders() {
        View settingslistHeader = LayoutInflater.from(getContext()).inflate(R.layout.list_header_stub, null);
        ((TextView) settingslistHeader.findViewById(R.id.label)).setText(getString("AlertSettingsHeader"));
        // Label headers are added as not selectable, so taps on them never reach onListItemClick.
        // The five headers added here make getHeaderViewsCount return 5, so list position 7 maps
        // to alert index 2.
        getListView().addHeaderView(settingslistHeader, null, false);

        monitoredLocationsHeader = LayoutInflater.from(getContext()).inflate(R.layout.alert_list_button_stub, null);
        ((TextView) monitoredLocationsHeader.findViewById(R.id.title)).setText(getString("LocationsMonitored"));
        // Sets this row's id to R.id.location_monitored, which onListItemClick uses to route the
        // tap.
        refreshLocations();
        getListView().addHeaderView(monitoredLocationsHeader, null, true);

        View settingsHeader = LayoutInflater.from(getContext()).inflate(R.layout.alert_list_button_stub, null);
        // Each button header gets a fixed id that onListItemClick compares against to decide which
        // screen to open.
        settingsHeader.setId(R.id.alert_settings);
        ((TextView) settingsHeader.findViewById(R.id.title)).setText(getString("AlertsNotificationSettings"));
        getListView().addHeaderView(settingsHeader, null, true);

        View alertHelpHeader = LayoutInflater.from(getContext()).inflate(R.layout.alert_list_button_stub, null);
        alertHelpHeader.setId(R.id.alert_help);
        ((TextView) alertHelpHeader.findViewById(R.id.title)).setText(getString("AlertsAlertHelp"));
        getListView().addHeaderView(alertHelpHeader, null, true);

        View alertsListHeader = LayoutInflater.from(getContext()).inflate(R.layout.list_header_stub, null);
        ((TextView) alertsListHeader.findViewById(R.id.label)).setText(getString("AletsAlertSectionHeader"));
        getListView().addHeaderView(alertsListHeader, null, false);
    }

    public void setListFooters() {
        View alertsListFooter = LayoutInflater.from(getContext()).inflate(R.layout.alerts_list_discalimer_footer, null);
        ((TextView) alertsListFooter.findViewById(R.id.no_alerts_text)).setText(getString("AlertsNoAlerts"));
        ((TextView) alertsListFooter.findViewById(R.id.disclaimer)).setText(getString("AlertsDisclaimerFooter"));
        getListView().addFooterView(alertsListFooter, null, false);
        // Looked up inside the footer, so hiding it leaves the disclaimer visible.
        noAlerts = (ViewGroup) alertsListFooter.findViewById(R.id.no_alerts);
    }

    public void loadAlerts() {
        // The loader is given the cache file name; its result arrives in
        // AlertsCacheLoader.onPostExecute.
        new AlertsCacheLoader("alert_alerts").execute();
    }

    public void refreshLocations() {
        SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        ArrayList<?> locations = getCacheManager().readFileAsObject("alert_locations", ArrayList.class);
        // The count is the number of cached locations plus one when the "alertId" preference is
        // zero or more. For example, two cached locations and alertId 5 give 3; no file and
        // alertId -1 give 0.
        int monitoredCount = (locations != null ? locations.size() : 0) + (prefs.getInt("alertId", -1) > -1 ? 1 : 0);
        monitoredLocationsHeader.setId(R.id.location_monitored);
        ((TextView) monitoredLocationsHeader.findViewById(R.id.title)).setText(getString("LocationsMonitored"));
        ((TextView) monitoredLocationsHeader.findViewById(R.id.count)).setText(String.valueOf(monitoredCount));
    }

    public void refreshAlerts() {
        // The spinner stays on until onFinish turns it off, on success or failure.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

        String baseUrl = getString(R.string.base_url);
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("device", getDeviceId() + getString(R.string.device_id_suffix)));
        query.add(new BasicNameValuePair("app", getString(R.string.short_app_name)));

        AsyncHttpClient client = new AsyncHttpClient(baseUrl, 20000L);
        client.get("Alert", query, new AlertResponseHandler(WeatherAlert.class) {
            @Override
            public void onFinish(boolean failed) {
                Debug.out(getContent());
                Debug.out(getConnectionInfo());

                // The list and cache are replaced only when the request succeeded and the body
                // parsed. Otherwise the current list stays and a toast is shown.
                if (!failed && isParsed()) {

                    ArrayList<String> readAlerts = getCacheManager().readFileAsObject("alert_read_alerts", ArrayList.class);
                    if (readAlerts == null) readAlerts = new ArrayList<String>();
                    // Read state comes from the stored id list, so alerts marked read earlier stay
                    // read after a reload. An alert whose id is not in the list is set unread.
                    for (Alert alert : getAlerts())
                        alert.setRead(readAlerts.contains(alert.getAlertId()));

                    getAdapter().setItems(getAlerts());
                    getAdapter().notifyDataSetChanged();
                    // The fresh list is cached, so the next cache load shows it and its age check
                    // restarts.
                    getCacheManager().writeFile("alert_alerts", getAlerts());
                    if (getAlerts().size() > 0) {
                        noAlerts.setVisibility(View.GONE);
                    } else {
                        noAlerts.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getContext(), getString("AlertsLoadFailed"), Toast.LENGTH_LONG).show();
                }
                // The callback can arrive after the fragment has left its activity, so the spinner
                // is only hidden when an activity is still attached.
                if (getSherlockActivity() != null) {
                    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Routing uses the ids set on the header rows. Request codes 2 and 3 come back in
        // onActivityResult; the help screen is started without a result.
        if (v.getId() == R.id.location_monitored) {
            Intent locations = new Intent(getContext(), MonitoredLocationsActivity.class);
            getActivity().startActivityForResult(locations, 2);
        } else if (v.getId() == R.id.alert_settings) {
            Intent settings = new Intent(getContext(), AlertSettingsActivity.class);
            getActivity().startActivityForResult(settings, 3);
        } else if (v.getId() == R.id.alert_help) {
            Intent help = new Intent(getContext(), AlertHelpActivity.class);
            startActivity(help);
        } else if (position - l.getHeaderViewsCount() >= 0) {
            Alert alert = getAdapter().getItem(position - l.getHeaderViewsCount());
            Intent alertDetails = new Intent(getContext(), AlertDetailsActivity.class);
            alertDetails.putExtra("alert", alert);
            startActivity(alertDetails);

            // The alert object held by the adapter is flagged, its id is appended to the stored
            // list, and both cache files are rewritten, so the read state survives the next cache
            // load or server reload.
            alert.setRead(true);
            ArrayList<String> readAlerts = getCacheManager().readFileAsObject("alert_read_alerts", ArrayList.class);
            if (readAlerts == null) readAlerts = new ArrayList<String>();
            readAlerts.add(alert.getAlertId());
            getCacheManager().writeFile("alert_read_alerts", readAlerts);
            getCacheManager().writeFile("alert_alerts", getAdapter().getItems());
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int position, long id) {
        ListView l = (ListView) adapterView;
        // Accepts only rows that hold an alert. With 5 headers and 3 alerts, positions 5 to 7
        // pass, while position 8 (the footer) and 0 to 4 are ignored and return false.
        if (position - l.getHeaderViewsCount() >= 0 && position - l.getHeaderViewsCount() < adapter.getCount()) {

            final int itemPosition = position - l.getHeaderViewsCount();

            // The option order defines `which` below: 0 marks this alert unread, 1 marks every
            // loaded alert read.
            final CharSequence[] options = new CharSequence[]{getString("AlertsMarkUnread"), getString("AlertsMarkAllRead")};
            new AlertDialog.Builder(getContext()).setTitle(getString("AlertsOptionsTitle")).setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        Alert alert = getAdapter().getItem(itemPosition);
                        alert.setRead(false);
                        ArrayList<String> readAlerts = getCacheManager().readFileAsObject("alert_read_alerts", ArrayList.class);
                        if (readAlerts == null) readAlerts = new ArrayList<String>();
                        // removeAll with a singleton drops every copy of the id, so an id that was
                        // added more than once is cleared completely.
                        readAlerts.removeAll(java.util.Collections.singleton(alert.getAlertId()));
                        getCacheManager().writeFile("alert_read_alerts", readAlerts);
                        getCacheManager().writeFile("alert_alerts", getAdapter().getItems());
                        getAdapter().notifyDataSetChanged();
                    } else if (which == 1) {
                        ArrayList<String> readAlerts = getCacheManager().readFileAsObject("alert_read_alerts", ArrayList.class);
                        if (readAlerts == null) readAlerts = new ArrayList<String>();
                        // Covers every item the adapter currently holds, not only the long-pressed
                        // one.
                        int count = getAdapter().getCount();
                        for (int index = 0; index < count; index++) {
                            Alert alert = getAdapter().getItem(index);
                            alert.setRead(true);
                            readAlerts.add(alert.getAlertId());
                        }
                        getCacheManager().writeFile("alert_read_alerts", readAlerts);
                        getCacheManager().writeFile("alert_alerts", getAdapter().getItems());
                        getAdapter().notifyDataSetChanged();
                    }
                }
            }).show();

            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A return from the locations screen (request 2), or any screen returning result 1,
        // refreshes the location count and reloads alerts from the server.
        if (requestCode == 2 || resultCode == 1) {
            refreshLocations();
            refreshAlerts();
        }

        // Request 1 with result 2 redraws the rows and refreshes every ResizableTextView found in
        // the header children. The headers are taken by position from the list's adapter, as the
        // list's children are only the rows on screen; label headers are bare text views.
        if (requestCode == 1 && resultCode == 2) {
            // Redrawing the rows lets their views pick up the change before the headers are
            // refreshed below.
            getAdapter().notifyDataSetChanged();

            int count = getListView().getHeaderViewsCount();
            for (int i = 0; i < count; i++) {
                View header = getListView().getAdapter().getView(i, null, getListView());
                ArrayList<View> views = header instanceof ViewGroup ? ViewUtils.getAllChildrenByInstance((ViewGroup) header, ResizableTextView.class) : null;
                if (views != null)
                    for (View v : views)
                        ((ResizableTextView) v).refresh();
            }
        }

        // The superclass is called last, after this fragment has handled the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The refresh menu item always goes to the server, whatever the cache age.
        if (item.getItemId() == R.id.menu_id_refresh) {
            refreshAlerts();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loader subclass for the cached alert list. onPostExecute receives what was read from the
     * named file and also handles a null or empty result.
     */
    private class AlertsCacheLoader extends Loader<ArrayList<Alert>> {
        public AlertsCacheLoader(String filename) {
            super(filename);
        }

        @Override
        public void onPostExecute(ArrayList<Alert> stream) {
            super.onPostExecute(stream);

            // Nothing is touched once the fragment has no activity, since the adapter and views
            // may be gone.
            if (getSherlockActivity() != null) {
                // A non-empty cache is shown at once. With an empty cache, the list and the
                // no-alerts footer are left as they are until the server answers.
                if (stream != null && stream.size() > 0) {
                    getAdapter().setItems(stream);
                    getAdapter().notifyDataSetChanged();
                    noAlerts.setVisibility(View.GONE);
                }

                // Reload from the server when the cache is empty, older than ten minutes, or a refresh was requested
                if (stream == null || stream.size() < 1 || getCacheManager().getFileAge(getFilename()) > (60 * 10 * 1000) || (getArguments() != null && getArguments().getBoolean("refresh", false))) {
                    // For example, a cache file 11 minutes old (660000 ms, above 600000) is shown
                    // first and then replaced by the server result.
                    refreshAlerts();
                }
            }
        }
    }
}
