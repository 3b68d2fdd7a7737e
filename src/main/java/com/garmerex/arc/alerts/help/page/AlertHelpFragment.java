/*
 * Shows the alert help menu. onCreateView fills the section headers and row labels from keyed
 * strings, with the two section headers upper-cased. Each Views.OnClick method opens the screen
 * for one row: the "what alerts" row opens a web page screen with a title and a JSON payload, and
 * the other rows open their own help activities with no extras.
 */
package com.garmerex.arc.alerts.help.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmerex.arc.WebContentView;
import com.garmerex.arc.alerts.help.AlertAreaAlertsActivity;
import com.garmerex.arc.alerts.help.AlertContactUsActivity;
import com.garmerex.arc.alerts.help.AlertNoNotificationsActivity;
import com.garmerex.arc.alerts.help.AlertSilentNotificationsActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.lib.view.Views;

public class AlertHelpFragment extends ARCFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.alert_no_alerts_view, container, false);
        // Runs on the view just inflated, before the labels are set; onDestroyView pairs it with
        // Views.reset.
        Views.inject(this, v);

        ((TextView) v.findViewById(R.id.title)).setText(getString("AlertHelpHeaderText"));
        ((TextView) v.findViewById(R.id.alerts_header)).setText(getString("AletsAlertSectionHeader").toUpperCase());
        ((TextView) v.findViewById(R.id.what_alerts_label)).setText(getString("WhatAlerts"));
        ((TextView) v.findViewById(R.id.potential_issues_header)).setText(getString("AlertsIssuesSectionHeader").toUpperCase());
        ((TextView) v.findViewById(R.id.no_notifications_label)).setText(getString("AlertIssuesNotReceivingNotificationsLabel"));
        ((TextView) v.findViewById(R.id.silent_notifications_label)).setText(getString("AlertIssuesNotificationsSilentLabel"));
        ((TextView) v.findViewById(R.id.area_alerts_label)).setText(getString("AlertIssuesAreaAlertsLabel"));
        ((TextView) v.findViewById(R.id.other_help_label)).setText(getString("AlertIssuesOtherLabel"));

        return v;
    }

    @Override
    public void onDestroyView()
    {
        Views.reset(this);

        super.onDestroyView();
    }

    @Views.OnClick
    public void onWhatAlertsClick()
    {
        // WebContentView receives three extras: the page name under "url", the screen title, and a
        // JSON string under "json".
        Intent alertInfo = new Intent(getActivity(), WebContentView.class);
        alertInfo.putExtra("url", "whatalertsview.html"); //What Alerts
        alertInfo.putExtra("title", getString("AlertExampleTitle")); //Alert Example
        // Built by joining strings; for example, a short_app_name of Foo gives the extra
        // {"app":"Foo"}.
        alertInfo.putExtra("json", "{\"app\":\"" + getString(R.string.short_app_name) + "\"}");
        startActivity(alertInfo);
    }

    /**
     * This handler and the ones below each open a single help activity and pass no extras.
     */
    @Views.OnClick
    public void onNoNotificationsClick()
    {
        startActivity(new Intent(getContext(), AlertNoNotificationsActivity.class));
    }

    @Views.OnClick
    public void onAreaAlertsClick()
    {
        startActivity(new Intent(getContext(), AlertAreaAlertsActivity.class));
    }

    @Views.OnClick
    public void onSilentNotificationsClick()
    {
        startActivity(new Intent(getContext(), AlertSilentNotificationsActivity.class));
    }

    @Views.OnClick
    public void onOtherHelpClick()
    {
        startActivity(new Intent(getContext(), AlertContactUsActivity.class));
    }
}
