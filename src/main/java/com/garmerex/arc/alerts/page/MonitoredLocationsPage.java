/*
 * Lists the device's monitored locations, and lets the user add, view and delete them and switch
 * monitoring of the current position on or off. onActivityCreated builds a
 * MonitoredLocationManager with this fragment as its listener, shows the manager's current list
 * and asks it to reload. The manager's callbacks then hide the progress dialog and refresh the
 * adapter. Adding goes through AddMonitoredLocationActivity (request 1) and viewing through
 * ViewMonitoredLocationActivity (request 4), and both results are handled in onActivityResult. The
 * current-location checkbox follows the "alertId" preference, and turning it on needs GPS enabled
 * and a fix of known accuracy.
 */
package com.garmerex.arc.alerts.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.arc.alerts.AddMonitoredLocationActivity;
import com.garmerex.arc.alerts.ViewMonitoredLocationActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.adapter.LocationsAdapter;
import com.garmerex.lib.manager.MonitoredLocationManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.superclass.ARCListFragment;
import com.garmerex.lib.view.Views;
import com.garmerex.model.GeoLocation;
import com.garmerex.model.MonitoredLocation;

import x.lib.CacheManager;
import com.garmerex.lib.LocationHelper;

public class MonitoredLocationsPage extends ARCListFragment implements AdapterView.OnItemLongClickListener, MonitoredLocationManager.MonitoredLocationCallback {

    private CacheManager cacheManager;
    private MonitoredLocationManager monitoredLocationManager;
    private LocationsAdapter adapter;
    /**
     * One dialog is reused for every wait; it is null until onActivityCreated, which is why
     * showProgress and hideProgress check for null.
     */
    private ProgressDialog progress;
    @Views.InjectView
    public Button addLocation;
    @Views.InjectView
    public CheckBox monitorCurrentCheckbox;

    public ProgressDialog getProgress() { return progress; }

    public LocationsAdapter getAdapter() { return adapter; }
    public CacheManager getCacheManager() { return cacheManager; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.monitored_list_page_view, container, false);
        Views.inject(this, v);

        ((TextView) v.findViewById(R.id.monitor_current_label)).setText(getString("LocationsMonitorCurrentLocation"));
        ((TextView) v.findViewById(R.id.header_text)).setText(getString("AlertManagementCurrentLocationExplination"));
        ((TextView) v.findViewById(R.id.monitored_locations_header)).setText(getString("LocationsMonitored").toUpperCase());
        addLocation.setText(getString("NoLocationsAddButton"));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is set before any create, delete or reload request, so the manager's
        // callbacks reach this fragment.
        monitoredLocationManager = new MonitoredLocationManager(getActivity(), getDeviceId());
        monitoredLocationManager.setListener(this);
        cacheManager = new CacheManager(getContext(), getContext().getPackageName(), true);
        adapter = new LocationsAdapter(getContext());
        progress = new ProgressDialog(getContext());
        progress.setCanceledOnTouchOutside(false);
        // Footers are added before setListAdapter below; ListView on older Android versions only
        // accepts footers before an adapter is set.
        setListFooters();
        // The list the manager already holds is shown at once, and forceReloadOfMonitoredLocations
        // then asks it to fetch again.
        adapter.setItems(monitoredLocationManager.getCurrentMonitoredLocations());
        monitoredLocationManager.forceReloadOfMonitoredLocations();

        setListAdapter(adapter);
        getListView().setOnItemLongClickListener(this);

        int alertId = getContext().getSharedPreferences(getContext().getPackageName(),
                Context.MODE_PRIVATE).getInt("alertId", -1);

        // -1 is the default when no "alertId" is stored; any stored value of 0 or more, for
        // example 7, starts with the box ticked.
        if (alertId > -1) {
            monitorCurrentCheckbox.setChecked(true);
        }
    }

    public void setListFooters() {
        View addLocationFooter = LayoutInflater.from(getContext()).inflate(R.layout.monitored_add_location_footer, null);
        ((TextView) addLocationFooter.findViewById(R.id.label)).setText(getString("AddLocation"));
        // The add footer is selectable (true), so taps on it reach onListItemClick.
        getListView().addFooterView(addLocationFooter, null, true);

        View disclaimerFooter = LayoutInflater.from(getContext()).inflate(R.layout.monitored_discalimer_footer, null);
        ((TextView) disclaimerFooter.findViewById(R.id.label)).setText(getString("LocationsListFooterText"));
        // The disclaimer footer is passed false, so it is not selectable.
        getListView().addFooterView(disclaimerFooter, null, false);
    }

    @Views.OnClick
    public void onAddLocationClick(View v) {
        Intent addLocationIntent = new Intent(getContext(), AddMonitoredLocationActivity.class);
        // Request code 1 is the one onActivityResult matches for a newly added location.
        getActivity().startActivityForResult(addLocationIntent, 1);
    }

    @Views.OnClick
    public void onMonitorCurrentClick(View v) {
        final CheckBox checkbox = (CheckBox) v.findViewById(R.id.monitor_current_checkbox);
        // A checked box switches monitoring off by deleting the stored alertId and clearing the
        // box; an unchecked one creates a current-location alert.
        if (checkbox.isChecked()) {
            int alertId = getContext().getSharedPreferences(getContext().getPackageName(),
                    Context.MODE_PRIVATE).getInt("alertId", -1);
            checkbox.setChecked(false);
            // When no "alertId" is stored, -1 is passed to the manager as is.
            monitoredLocationManager.deleteMonitoredLocation(alertId);
        } else {
            LocationManager locManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked; an enabled network provider alone still shows the
            // error.
            if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showError(getString("AlertsLocationDisabledExplanation"));
                checkbox.setChecked(false);
                return;
            }
            Location l = getUsersLocation();
            // Having no fix, a fix of unknown accuracy (the application's stand-in when it started
            // without one), or a fix whose accuracy radius is over 100 metres, triggers a fresh
            // lookup. That lookup times out after 10000 ms, which is 10 seconds.
            if (l == null || !l.hasAccuracy() || l.getAccuracy() > 100) {
                showProgress(getString("ProgressFetchLocationMessage"));
                final LocationHelper locationHelper = new LocationHelper(getContext());
                locationHelper.fetchLocation(10000L, new LocationHelper.LocationResponse() {
                    @Override
                    public void onLocationFailed(String message, int messageId) {
                        hideProgress();

                        // The cached fallback needs an accuracy strictly below 100 metres, while a
                        // direct fix needs at most 100: a 100-metre fix is used directly but is
                        // refused here.
                        if (locationHelper.getCachedLocation() != null &&
                            locationHelper.getCachedLocation().hasAccuracy() && locationHelper.getCachedLocation().getAccuracy() < 100) {
                            // Reuses the success path below, so a good cached fix creates the
                            // location exactly like a fresh one.
                            this.onLocationAquired(locationHelper.getCachedLocation());
                        } else {
                            showError(getString("FetchCurrentLocationErrorMessage"));
                            checkbox.setChecked(false);
                        }

                        super.onLocationFailed(message, messageId);
                    }

                    @Override
                    public void onLocationAquired(Location l) {
                        hideProgress();
                        GeoLocation location = new GeoLocation();
                        location.setLatitude(l.getLatitude());
                        location.setLongitude(l.getLongitude());
                        // true marks a current-location entry; the add-screen path in
                        // onActivityResult passes false.
                        monitoredLocationManager.createMonitoredLocation(location, true);
                        checkbox.setChecked(true);
                    }
                });
            } else {
                GeoLocation location = new GeoLocation();
                location.setLatitude(l.getLatitude());
                location.setLongitude(l.getLongitude());
                monitoredLocationManager.createMonitoredLocation(location, true);
                checkbox.setChecked(true);
            }
        }
    }

    @Override
    public void onLocationAddedSuccessfully(MonitoredLocation location) {
        hideProgress();
        // The adapter is refilled from the manager's whole list rather than from the single
        // location passed in.
        adapter.setItems(monitoredLocationManager.getCurrentMonitoredLocations());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLocationRemovedSuccessfully(int monitoredLocationId) {
        hideProgress();
        Toast.makeText(getContext(), getString("LocationsRemovedLocationText"), Toast.LENGTH_LONG).show();

        adapter.setItems(monitoredLocationManager.getCurrentMonitoredLocations());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLocationUpdatedSuccessfully(MonitoredLocation location) {
        hideProgress();
    }

    @Override
    public void onMonitoredLocationError(String message) {
        hideProgress();
        Toast.makeText(getContext(), "Unknown error", Toast.LENGTH_SHORT).show();
    }

    public void showError(String errorMessage) {
        new AlertDialog.Builder(getContext())
                .setTitle("Error")
                .setMessage(errorMessage)
                .setPositiveButton("Close", null)
                .show();
    }

    public void showProgress(String message) {
        // Does nothing before onActivityCreated has created the dialog.
        if (progress != null) {
            // A dialog that is already showing is dismissed first, then shown again with the new
            // message.
            if (progress.isShowing()) {
                progress.dismiss();
            }

            progress.setMessage(message);
            progress.show();
        }
    }

    public void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    public void viewMonitoredLocation(int position) {
        // Callers pass an adapter position, with the list header count already subtracted.
        MonitoredLocation location = getAdapter().getItem(position);
        Intent viewIntent = new Intent(getContext(), ViewMonitoredLocationActivity.class);
        viewIntent.putExtra("monitored_location", location);
        // Request code 4 is matched in onActivityResult, where result code 1 reloads the list.
        startActivityForResult(viewIntent, 4);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> view, final View itemView, final int position, long id) {
        final ListView l = (ListView) view;
        // Rejects header rows and rows past the adapter's items, which are the footers; for
        // example, with no headers and 3 items, positions 3 and 4 return false and the long press
        // is left unhandled.
        if (position < l.getHeaderViewsCount() || (position - l.getHeaderViewsCount()) >= getAdapter().getCount()) {
            return false;
        } else {
            CharSequence[] options = { getString("LocationsOptionViewLocation"), getString("LocationsOptionsDeleteLocation")};
            new AlertDialog.Builder(getContext())
                    .setTitle(getString("LocationsOptionsTitle"))
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                viewMonitoredLocation(position - l.getHeaderViewsCount());
                            } else if (which == 1) {
                                new AlertDialog.Builder(getContext())
                                    .setTitle(getString("LocationsDeleteConfirmationTitle"))
                                    .setMessage(getString("LocationsDeleteConfirmationText"))
                                    .setPositiveButton(getString("Yes"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showProgress(getString("ProgressDeletingLocation"));
                                            // The id is read before removeItemAt, while the item
                                            // is still in the adapter. The row is removed at once,
                                            // without waiting for the manager's callback.
                                            monitoredLocationManager.deleteMonitoredLocation(getAdapter().getItem(position).getId());
                                            getAdapter().removeItemAt(position);
                                            getAdapter().notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton(getString("No"), null)
                                    .show();
                            }
                        }
                    })
                    .show();
            return true;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Uses the same row test as onItemLongClick to separate adapter items from headers and
        // footers.
        if (position < l.getHeaderViewsCount() || (position - l.getHeaderViewsCount()) >= getAdapter().getCount()) {
            // With 3 items, position 3 is the first row after them, the add footer, which starts
            // the add screen.
            if ((position - getAdapter().getCount()) == 0) {
                onAddLocationClick(v);
            }
        } else {
            viewMonitoredLocation(position - l.getHeaderViewsCount());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                StatsManager.registerEvent("Alerts", "Added Location", "Added Location");
                // One is added because the new location is not yet created; with 2 current
                // locations the event reads "3 Locations monitored", and a null list counts as 0.
                StatsManager.registerEvent("Alerts", "" + ((monitoredLocationManager.getCurrentMonitoredLocations() == null ? 0 : monitoredLocationManager.getCurrentMonitoredLocations().size()) + 1) + " Locations monitored");
                // The add screen must return its GeoLocation under the "geo_location" extra.
                GeoLocation location = (GeoLocation) data.getExtras().get("geo_location");
                showProgress(getString("ProgressAddingLocation"));
                // false marks a location chosen on the add screen, as opposed to the
                // current-location path, which passes true.
                monitoredLocationManager.createMonitoredLocation(location, false);
            }
        } else if (requestCode == 4) {
            // 1 equals Activity.RESULT_FIRST_USER, a different value from RESULT_OK (-1) that
            // request 1 expects.
            if (resultCode == 1) {
                adapter.setItems(monitoredLocationManager.getCurrentMonitoredLocations());
                adapter.notifyDataSetChanged();
            }
        }
    }
}
