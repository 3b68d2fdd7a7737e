/*
 * Lets the user choose a location, either by typing an address or a latitude,longitude pair and
 * searching, or by tapping the county polygon map hosted as a child fragment. A search goes
 * through GeocodingManager, and the single match, or the one picked from a list, is passed to the
 * polygon fragment's showOverlayForLocation. The OnLocationFoundListener installed beforehand
 * stores the result and starts a confirmation action mode. Map taps reach the same confirmation
 * through a listener installed in onMapClick. Ending that mode while accepted and with a selection
 * returns it to the activity as a RESULT_OK extra; the NO item, a new tap or back clear the
 * selection first, so nothing is returned.
 */
package com.garmerex.arc.alerts.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.manager.GeocodingManager;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.lib.view.CountyPolygonMapFragment;
import com.garmerex.lib.view.Views;
import com.garmerex.model.GeoLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;

import java.util.List;

import net.callumtaylor.asynchttp.AsyncHttpClient;

public class AddMonitoredLocationPage extends ARCFragment implements GoogleMap.OnMapClickListener {

    /**
     * Set only when the polygon fragment reports its map created; this fragment registers as the
     * map click listener at the same moment, so onMapClick always finds it set.
     */
    private GoogleMap map;

    /**
     * The confirmation mode and its callback are replaced on every confirmSelectedLocation; the
     * callback's accepted flag decides whether ending the mode returns a result.
     */
    private ActionMode actionMode;

    private ActionItems actionItems;

    private CountyPolygonMapFragment polygonFragment;

    /**
     * The location awaiting confirmation; onDestroyActionMode returns it only when non-null, so
     * every cancelling path nulls it before the mode ends.
     */
    private GeoLocation selectedLocation;

    @Views.InjectView
    public EditText input;

    @Views.InjectView
    public Button search;

    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignore
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Search is enabled only while the field holds text, matching the disabled state set
            // in onCreateView.
            if(s.length() == 0) {
                search.setEnabled(false);
            }
            else {
                search.setEnabled(true);
            }
        }
    };

    private GeocodingManager geocodingManager;

    private AsyncHttpClient overlayClient;

    public GeoLocation getSelectedLocation() {
        return selectedLocation;
    }

    public void setSelectedLocation(GeoLocation selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    public GoogleMap getMap() {
        return map;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public AsyncHttpClient getOverlayClient() {
        return overlayClient;
    }

    public void setOverlayClient(AsyncHttpClient overlayClient) {
        this.overlayClient = overlayClient;
    }

    public AddMonitoredLocationPage() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.add_location_view, container, false);

        Views.inject(this, v);

        polygonFragment = new CountyPolygonMapFragment();
        Bundle args = new Bundle();
        // The child map fragment gets the device id with the app's suffix appended, under the key
        // device_id.
        args.putString("device_id", getDeviceId() + getString(R.string.device_id_suffix));
        polygonFragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.map, polygonFragment).commit();

        search.setEnabled(false);

        search.setText(getString("Search"));

        input.addTextChangedListener(searchTextWatcher);
        input.setHint(getString("GeoLookupPlaceholderText"));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the keyboard's Go and Search actions run the search; any other action
                // returns false so the editor's default handling still applies.
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onSearchClick();
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchClick();
                } else {
                    handled = false;
                }

                return handled;
            }
        });

        // The map is not ready when the child fragment is committed, so storing it and registering
        // for clicks wait for this callback.
        polygonFragment.setOnMapCreatedListener(new CountyPolygonMapFragment.OnMapCreatedListener() {

            @Override
            public void onMapCreated(GoogleMap map, Fragment fragment) {
                setMap(map);
                polygonFragment.setOnMapClickListener(AddMonitoredLocationPage.this);
            }
        });

        geocodingManager = new GeocodingManager();
    }

    /**
     * Shows an error dialog with the given title and message
     *
     * @param title
     * @param errorMessage
     */
    public void showError(String title, String errorMessage) {

        new AlertDialog.Builder(getContext())
            .setTitle(title)
            .setMessage(errorMessage)
            .setPositiveButton("Close", null)
            .show();
    }

    public void confirmSelectedLocation() {

        // A fresh callback starts with accepted true. Input and search stay disabled while the
        // question is open and are turned back on only by finishMode.
        actionItems = new ActionItems();
        actionMode = getSherlockActivity().startActionMode(actionItems);

        input.setEnabled(false);
        search.setEnabled(false);
    }

    @Views.OnClick
    public void onSearchClick() {

        hideKeyboard();

        String inputText = input.getText().toString();

        // Empty and one-character queries are rejected before any request; typing "a" shows the
        // not-recognised error.
        if(inputText.length() < 2) {

            showError(getString("AddressNotReconTitle"), getString("AddressNotReconMessage"));
        }
        else {

            // Both listener methods below turn the indicator off again; they check the activity
            // for null because the reply can arrive after the screen has gone.
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

            GeocodingManager.GeocodingListener handler = new GeocodingManager.GeocodingListener() {
                @Override
                public void onGeocodingFailed(int errorCode) {
                    switch(errorCode) {

                        case GeocodingManager.ERROR_NOT_FOUND:
                            showError(getString("LocationNotFound"), getString("LocationNotFoundDetail"));
                            break;

                        default:
                            showError("Error", "There was an unknown problem with the request");
                            break;
                    }

                    if(getSherlockActivity() != null) {
                        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
                    }
                }

                @Override
                public void onGeocodedLocation(JsonObject rawData, final List<GeoLocation> locations) {

                    // The raw response reaches the polygon fragment before branching, so it has it
                    // even when nothing is found or a picker follows.
                    polygonFragment.setLocationJson(rawData);

                    if(locations.size() < 1) {

                        // No locations
                        showError(getString("LocationNotFound"), getString("LocationNotFoundDetail"));
                    }
                    else if(locations.size() > 1) {

                        // Show location options
                        CharSequence[] locationsStr = new CharSequence[locations.size()];

                        // The labels are built in list order, so the picked index which maps
                        // straight back into locations.
                        for(int index = 0; index < locationsStr.length; index++) {

                            locationsStr[index] = locations.get(index).getFormattedAddress();
                        }

                        new AlertDialog.Builder(getContext())
                            .setTitle("Select a location")
                            .setItems(locationsStr, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    displayLocation(locations.get(which));
                                }
                            })
                            .show();
                    }
                    else {

                        displayLocation(locations.get(0));
                    }

                    // This runs as soon as the picker is shown, so the indicator stops while the
                    // user is still choosing.
                    if(getSherlockActivity() != null) {
                        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
                    }
                }
            };

            // Decimal coordinate pairs go to reverse geocoding: "-33.87, 151.21" matches (optional
            // sign, up to three digits, a dot, at least one digit, a comma, at most one
            // whitespace, then the same again). "10,20" has no dots, so it is looked up as an
            // address.
            if(inputText.matches("(-?)[0-9]{0,3}\\.[0-9]{1,}\\,(\\s?)(-?)[0-9]{0,3}\\.[0-9]{1,}")) {

                // Looks like we have a lat/lon formatted string
                geocodingManager.getAddressForLocation(inputText, handler);
            }
            else {

                geocodingManager.getLocationForAddress(inputText, handler);
            }
        }
    }

    @Override
    public void onMapClick(final LatLng point) {

        // The selection is cleared before finishing the action mode. onDestroyActionMode then sees
        // a null selection and returns no result, and finishMode turns input and search back on.
        selectedLocation = null;

        if(actionMode != null) {
            finishMode(actionMode);
            hideKeyboard();
        }

        // Earlier markers are removed and a placeholder marker shows the tapped point until a
        // location comes back.
        map.clear();

        map.addMarker(new MarkerOptions().position(point).title("Loading..."));

        // Replacing the listener routes the polygon fragment's next location result to this tap's
        // handling, which has no progress dialog to close.
        polygonFragment.setOnLocationFoundListener(new CountyPolygonMapFragment.OnLocationFoundListener() {
            @Override
            public void onLocationFound(final GeoLocation location) {

                // A null result is an error, except when short_app_name is earthquake: then null
                // is stored and confirmed like any location, and onDestroyActionMode returns
                // nothing because the selection is null.
                if(location == null && !getContext().getString(R.string.short_app_name).equals("earthquake")) {

                    showError(getString("LocationNotFound"), getString("LocationNotFoundDetail"));

                    // The selection is cleared before the mode ends so onDestroyActionMode returns
                    // no result.
                    selectedLocation = null;

                    if(actionMode != null) {
                        actionMode.finish();
                        hideKeyboard();
                    }
                }
                else {

                    setSelectedLocation(location);
                    confirmSelectedLocation();
                }
            }
        });
    }

    private void displayLocation(GeoLocation location) {

        // Touching outside cannot close the dialog; the listener below dismisses it first thing
        // when the polygon fragment reports its result.
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getString("ProgressFetchLocationMessage"));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        if(location != null) {

            // Installed before showOverlayForLocation so the result of that call reaches this
            // handler, not the one left by an earlier map tap.
            polygonFragment.setOnLocationFoundListener(new CountyPolygonMapFragment.OnLocationFoundListener() {
                @Override
                public void onLocationFound(final GeoLocation location) {

                    dialog.dismiss();

                    // Same null rule as for map taps: an error everywhere except the earthquake
                    // build.
                    if (location == null && !getContext().getString(R.string.short_app_name).equals("earthquake")) {

                        showError(getString("LocationNotFound"), getString("LocationNotFoundDetail"));
                    }
                    else {

                        setSelectedLocation(location);
                        confirmSelectedLocation();
                    }
                }
            });

            polygonFragment.showOverlayForLocation(location);
        }
    }

    private void hideKeyboard() {

        // With no attached activity there is no window to hide the keyboard from, so the call does
        // nothing.
        if(getActivity() != null) {

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Order matters: the map, input and search are reset before mode.finish(), which triggers
     * onDestroyActionMode; that callback reads accepted and selectedLocation, so callers set those
     * first.
     */
    private void finishMode(ActionMode mode) {

        map.clear();
        input.setEnabled(true);
        search.setEnabled(true);

        mode.finish();
    }

    private class ActionItems implements ActionMode.Callback {

        /**
         * Starts true, so when a selection exists, ending the mode any way other than the NO item
         * or onBackPressed counts as acceptance.
         */
        public boolean accepted = true;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.setTitle(getString("IsThisLocationCorrect"));

            // Item id 1 is the NO button that onActionItemClicked checks for.
            menu.add(0, 1, 0, "NO").setIcon(R.drawable.abs__ic_clear_normal).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if(item.getItemId() == 1) {

                // Rejecting clears accepted before finishMode, so onDestroyActionMode returns
                // nothing and the user can search or tap again.
                accepted = false;
                finishMode(mode);
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // An accepted, non-null selection goes back to the calling activity under geo_location
            // with RESULT_OK, and the activity closes. In both cases focus then returns to the
            // input and the soft keyboard is requested.
            if(accepted && selectedLocation != null) {

                Intent intent = new Intent();
                intent.putExtra("geo_location", selectedLocation);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }

            input.setOnClickListener(null);
            input.requestFocus();
            input.requestFocusFromTouch();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, 0);
        }
    }

    /**
     * Clears the selection, closes the action mode and sets a cancelled result
     * @return always false
     */
    public boolean onBackPressed() {

        try {

            selectedLocation = null;
            // accepted is cleared before finishMode so the closing mode does not report the
            // selection; any exception from these steps is printed and swallowed, and false is
            // returned either way.
            if(actionItems != null) {
                actionItems.accepted = false;
            }
            finishMode(actionMode);
            getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
