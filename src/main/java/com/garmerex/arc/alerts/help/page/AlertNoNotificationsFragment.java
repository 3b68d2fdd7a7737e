/*
 * Shows the help page for notifications that do not arrive. onCreateView fills three labels from
 * keyed strings, and the one Views.OnClick handler opens the alert settings screen where the user
 * can change them.
 */
package com.garmerex.arc.alerts.help.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmerex.arc.alerts.AlertSettingsActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.lib.view.Views;

public class AlertNoNotificationsFragment extends ARCFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.alert_no_notifications_view, container, false);
        Views.inject(this, v);

        ((TextView) v.findViewById(R.id.no_alerts_header)).setText(getString("AlertHelpNotificationsHeaderText"));
        ((TextView) v.findViewById(R.id.section_header)).setText(getString("AlertHelpNotificationsSectionHeader"));
        ((TextView) v.findViewById(R.id.change_settings_label)).setText(getString("AlertHelpChangeSettingsLabel"));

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
    }

    /**
     * Starts AlertSettingsActivity with no extras, and no result is expected back.
     */
    @Views.OnClick
    public void onChangeSettingsClick()
    {
        startActivity(new Intent(getContext(), AlertSettingsActivity.class));
    }
}
