package com.garmerex.arc.alerts.page;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.arc.AlertTwitterView;
import com.garmerex.arc.ImSafeView;
import com.garmerex.arc.ToolKitView;
import com.garmerex.arc.WebContentView;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.lib.view.Views;
import com.garmerex.model.Alert;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import net.callumtaylor.asynchttp.AsyncHttpClient;
import net.callumtaylor.asynchttp.response.StringResponseHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AlertDetailsFragment extends ARCFragment {

    private Alert alert;

    @Views.InjectView(R.id.related_header)
    public TextView relatedHeader;

    @Views.InjectView
    public TextView title;

    @Views.InjectView
    public TextView description;

    @Views.InjectView
    public TextView date;

    @Views.InjectView(R.id.what_now_text)
    public TextView whatNowText;

    @Views.InjectView(R.id.notify_friends_and_family)
    public Button notify;

    @Views.InjectView
    public ImageView icon;

    @Views.InjectView(R.id.twitter)
    public TextView twitter;

    @Views.InjectView(R.id.im_safe_text)
    public TextView imSafe;

    @Views.InjectView(R.id.toolkit_text)
    public TextView toolkit;

    @Views.InjectView
    public View whatNow;

    @Views.InjectView
    public View mapHolder;

    private SupportMapFragment map;

    public Alert getAlert() {
        return alert;
    }

    public View getMapHolder() {
        return mapHolder;
    }

    public SupportMapFragment getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.alert_details_view, container, false);
        Views.inject(this, v);

        // Labels come from the localized string table; the related-links header is upper-cased.
        relatedHeader.setText(getString("RelatedLinks").toUpperCase());
        imSafe.setText(getString("ToolKitImSafe"));
        twitter.setText(getString("TweetTitle"));
        toolkit.setText(getString("ToolkitTitle"));
        whatNowText.setText(getString("WhatToDoNow"));

        notify.setText(getString("TellFriendsAndFamily"));

        return v;
    }

    @Override
    public void onDestroyView() {
        Views.reset(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments no view is filled and no map is added.
        if(getArguments() != null) {
            alert = (Alert)getArguments().get("alert");

            // The alert is stored before the map fragment is committed, because that child reads
            // it through getAlert when its own activity is created.
            setViewData();

            // The marker and camera are set in the map fragment's own onActivityCreated, after its
            // map view exists.
            map = new AlertMapFragment();

            getChildFragmentManager().beginTransaction().replace(R.id.map_holder, map).commit();
        }
    }

    /**
     * The map of the parent's alert. A named class with a public empty constructor, so that the
     * system can re-create it from saved state. Zoom 10 with all gestures and zoom controls off
     * makes it a static preview.
     */
    public static class AlertMapFragment extends SupportMapFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The cast needs this fragment to be a child of AlertDetailsFragment, as added in that
            // class's onActivityCreated; the camera and the marker both use the alert's
            // coordinates.
            Alert alert = ((AlertDetailsFragment) getParentFragment()).getAlert();

            MarkerOptions marker = new MarkerOptions().position(new LatLng(alert.getLatitude(), alert.getLongitude()));

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(alert.getLatitude(), alert.getLongitude()), 10);

            getMap().moveCamera(update);
            getMap().addMarker(marker);

            getMap().getUiSettings().setAllGesturesEnabled(false);
            getMap().getUiSettings().setZoomControlsEnabled(false);
        }
    }

    private void setViewData() {

        title.setText(alert.getTitle());
        date.setText(alert.getSubtitle());
        description.setText(alert.getDescription());

        // An icon resource of -1 or lower leaves the icon view as the layout set it.
        if(alert.getIconRes() > -1) {
            icon.setImageResource(alert.getIconRes());
        }

        int page = getARCApplication().mMetaData.getInt("AlertDetailPreparePage");

        // The page id comes from the application metadata key AlertDetailPreparePage; -1 or lower
        // hides the what-now row, any other value opens WebContentView with it as the id extra.
        if(page > -1) {
            whatNow.setVisibility(View.VISIBLE);

            whatNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent detail = new Intent(getActivity(), WebContentView.class);
                    detail.putExtra("id", page);
                    getActivity().startActivity(detail);
                }
            });
        }
        else {
            whatNow.setVisibility(View.GONE);
        }
    }

    @Views.OnClick
    public void onTwitterUpdatesClick() {

        final ProgressDialog progress = new ProgressDialog(getContext());
        // Touching outside cannot close the dialog, but cancelling it another way, such as with
        // back, cancels the request through the listener below.
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage("Fetching tweets");
        progress.show();

        String baseUrl = getString(R.string.base_url);

        final AsyncHttpClient client = new AsyncHttpClient(baseUrl);

        List<NameValuePair> query = new ArrayList<NameValuePair>();

        // The request is a GET to twitter relative to base_url, with the app's short name and the
        // alert id as query parameters.
        query.add(new BasicNameValuePair("app", getString(R.string.short_app_name)));
        query.add(new BasicNameValuePair("alertId", getAlert().getAlertId()));

        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                client.cancel();
            }
        });

        client.get("twitter", query, new StringResponseHandler() {
            @Override
            public void onSuccess() {

                // ignore
            }

            @Override
            public void onFinish(boolean failed) {

                progress.dismiss();

                // Only a successful, non-empty response opens the tweet view, and only while the
                // screen is still open. Failures, empty bodies and screens left meanwhile just close
                // the dialog.
                if(!failed && AlertDetailsFragment.this.getActivity() != null) {

                    String content = getContent();

                    if(!TextUtils.isEmpty(content)) {

                        Intent twitterView = new Intent(AlertDetailsFragment.this.getContext(), AlertTwitterView.class);
                        // The raw response body is handed to AlertTwitterView unparsed, as the
                        // json extra.
                        twitterView.putExtra("json", content);

                        AlertDetailsFragment.this.startActivity(twitterView);
                    }
                }
            }
        });
    }

    @Views.OnClick
    public void onImSafeClick() {

        startActivity(new Intent(getContext(), ImSafeView.class));
    }

    @Views.OnClick
    public void onToolkitClick() {

        startActivity(new Intent(getContext(), ToolKitView.class));
    }

    @Views.OnClick
    public void onNotifyFriendsAndFamilyClick() {

        // Joins the localized message, a space and a link to the alert: for alert id 42 the text
        // ends in /sharealerts/42#<short app name>&alertType=1.
        String message = getString("AlertShareMessage") + " " + getString(R.string.base_url) + "/sharealerts/" + getAlert().getAlertId() + "#" + getString(R.string.short_app_name) + "&alertType=1";

        // ACTION_SEND with type text/plain lets the user choose any app that accepts shared text.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
    }
}
