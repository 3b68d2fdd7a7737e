/*
 * Lists the server's weather alerts for one monitored location, which is passed in the fragment
 * arguments under "monitored_location". The list has one label header and a footer with the
 * no-alerts message and the disclaimer. The server call runs once, from onActivityCreated after
 * the adapter is attached, and its callback replaces the adapter's items. All fetched alerts are
 * shown as read and nothing is cached. Tapping an alert opens its details screen.
 */
package com.garmerex.arc.alerts.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.arc.alerts.AlertDetailsActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.adapter.AlertAdapter;
import com.garmerex.lib.handler.base.AlertResponseHandler;
import com.garmerex.lib.superclass.ARCListFragment;
import com.garmerex.lib.view.Views;
import com.garmerex.model.Alert;
import com.garmerex.model.MonitoredLocation;
import com.garmerex.model.WeatherAlert;

import java.util.ArrayList;
import java.util.List;

import net.callumtaylor.asynchttp.AsyncHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LocationAlertsFragment extends ARCListFragment {

    private AlertAdapter adapter;
    private MonitoredLocation alertsLocation;

    public AlertAdapter getAdapter() {
        return adapter;
    }

    /**
     * Reassigned in setListFooters to the group inside the footer, which is the view whose
     * visibility the server callback toggles.
     */
    @Views.InjectView public View noAlerts;

    public MonitoredLocation getAlertsLocation() {
        return alertsLocation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alert_list_page_view, container, false);
        Views.inject(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new AlertAdapter(getContext(), new ArrayList<Alert>(), getListView());

        // The arguments must hold a MonitoredLocation under this key. Without arguments,
        // getArguments() returns null and this line throws; the location's id is later sent as
        // "monitoringId".
        alertsLocation = (MonitoredLocation) getArguments().get("monitored_location");

        View alertsListHeader = LayoutInflater.from(getContext()).inflate(R.layout.list_header_stub, null);
        ((TextView) alertsListHeader.findViewById(R.id.label)).setText(getString("AlertAlertsHeader").toUpperCase());
        // This one non-selectable header makes the header count 1, so list position 1 maps to
        // alert index 0.
        getListView().addHeaderView(alertsListHeader, null, false);

        // The footer and header are both added before setListAdapter, as older ListView versions
        // require.
        setListFooters();
        setListAdapter(adapter);
        getAlertsForLocation();
    }

    public void setListFooters() {
        View alertsListFooter = LayoutInflater.from(getContext()).inflate(R.layout.alerts_list_discalimer_footer, null);
        getListView().addFooterView(alertsListFooter, null, false);
        ((TextView)alertsListFooter.findViewById(R.id.no_alerts_text)).setText(getString("AlertsNoAlerts"));
        ((TextView)alertsListFooter.findViewById(R.id.disclaimer)).setText(getString("AlertsDisclaimerFooter"));
        noAlerts = alertsListFooter.findViewById(R.id.no_alerts);
    }

    private void getAlertsForLocation() {

        String baseUrl = getString(R.string.base_url);
        AsyncHttpClient client = new AsyncHttpClient(baseUrl);
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("device", getDeviceId() + getString(R.string.device_id_suffix)));
        query.add(new BasicNameValuePair("app", getString(R.string.short_app_name)));
        query.add(new BasicNameValuePair("monitoringId", String.valueOf(alertsLocation.getId())));

        // The spinner is shown before the request and hidden in onFinish on both paths.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

        client.get("Alert/GetAlertForMonitoringLocation", query, new AlertResponseHandler(WeatherAlert.class) {
            @Override
            public void onFinish(boolean failed) {

                if (!failed && isParsed()) {
                    // The alerts are marked read only in memory. Neither the stored read-id list
                    // nor any cache file is changed here.
                    for(Alert alert: getAlerts())
                        alert.setRead(true);
                    getAdapter().setItems(getAlerts());
                    getAdapter().notifyDataSetChanged();
                    if(getAlerts().size() > 0) {
                        noAlerts.setVisibility(View.GONE);
                    } else {
                        noAlerts.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Failure leaves the current list unchanged and shows this fixed English
                    // message.
                    Toast.makeText(getContext(), "Failed to retrieve the list of your alerts", Toast.LENGTH_LONG).show();
                }

                // The callback may arrive after the fragment has left its activity, so the spinner
                // is only touched when one is attached.
                if (getSherlockActivity() != null) {
                    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Opens only rows that hold an alert. With 1 header and 2 alerts, positions 1 and 2 open
        // details, while position 0 (the header) and 3 (the footer) do nothing.
        if (position - l.getHeaderViewsCount() >= 0 && position - l.getHeaderViewsCount() < adapter.getCount()) {
            Alert alert = getAdapter().getItem(position - l.getHeaderViewsCount());
            Intent alertDetails = new Intent(getContext(), AlertDetailsActivity.class);
            alertDetails.putExtra("alert", alert);
            startActivity(alertDetails);
        }
    }

}
