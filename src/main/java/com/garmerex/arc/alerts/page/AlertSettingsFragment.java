/*
 * Lets the user toggle two notification preferences, sending notifications and notification sound.
 * They are stored in the default shared preferences under "allow_push" and "allow_sound_push", and
 * both default to true. Each tap flips its checkbox and commits the new value at once. When the
 * fragment is destroyed, save posts both current values to the server's "notificationSettings"
 * endpoint with this device and app, so the server gets the final state once rather than on every
 * toggle.
 */
package com.garmerex.arc.alerts.page;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.lib.view.Views;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.callumtaylor.asynchttp.AsyncHttpClient;
import net.callumtaylor.asynchttp.obj.entity.JsonEntity;
import net.callumtaylor.asynchttp.response.JsonResponseHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AlertSettingsFragment extends ARCFragment {

    /**
     * Both rows are assigned by Views.inject in onCreateView and must exist before
     * onActivityCreated reads their labels and checkboxes.
     */
    @Views.InjectView public View sendNotifications;
    @Views.InjectView public View notificationSounds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alert_settings_view, container, false);
        Views.inject(this, v);
        ((TextView) v.findViewById(R.id.section_header)).setText(getString("AlertsNotificationSettings").toUpperCase());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The true defaults match those in save, so a user who never toggled sees both boxes
        // checked, and the server is sent true for both.
        boolean sendNotifications = prefs.getBoolean("allow_push", true);
        boolean soundNotifications = prefs.getBoolean("allow_sound_push", true);

        ((TextView) this.sendNotifications.findViewById(R.id.label)).setText(getString("AlertCellSendNotifications"));
        ((TextView) notificationSounds.findViewById(R.id.label)).setText(getString("AlertCellNotificationSound"));

        ((CheckBox) this.sendNotifications.findViewById(R.id.send_notifications_checkbox)).setChecked(sendNotifications);
        ((CheckBox) notificationSounds.findViewById(R.id.notification_sounds_checkbox)).setChecked(soundNotifications);
    }

    @Override
    public void onDestroy() {
        // Saving happens before super.onDestroy, while the fragment still has its context for
        // preferences and strings.
        save();
        super.onDestroy();
    }

    public void save() {

        // Any exception while building or sending the request is printed and dropped, so
        // destroying the fragment carries on.
        try {
            String baseUrl = getString(R.string.base_url);
            List<NameValuePair> query = new ArrayList<NameValuePair>();
            query.add(new BasicNameValuePair("device", getDeviceId() + getString(R.string.device_id_suffix)));
            query.add(new BasicNameValuePair("app", getString(R.string.short_app_name)));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean sendNotifications = prefs.getBoolean("allow_push", true);
            boolean soundNotifications = prefs.getBoolean("allow_sound_push", true);

            JsonObject postObject = new JsonObject();
            // The body is a JSON object with boolean "sound" and "notifications" fields read from
            // the preferences.
            postObject.addProperty("sound", soundNotifications);
            postObject.addProperty("notifications", sendNotifications);

            JsonEntity postData = new JsonEntity(postObject);
            AsyncHttpClient client = new AsyncHttpClient(baseUrl);

            // Both handlers only log. A failed post is not shown to the user and does not change
            // the stored preferences.
            client.post("notificationSettings", query, postData, new JsonResponseHandler() {
                @Override
                public void onSuccess() {
                    Debug.out(getContent());
                    Debug.out(getConnectionInfo());
                }

                @Override
                public void onFailure() {
                    Debug.out(getConnectionInfo());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Views.OnClick
    public void onSendNotificationsClick(View v) {
        CheckBox check = (CheckBox) v.findViewById(R.id.send_notifications_checkbox);
        // The row passed in is the clicked one; its checkbox is flipped in code, and that new
        // state is what gets committed.
        check.setChecked(!check.isChecked());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putBoolean("allow_push", check.isChecked()).commit();
    }

    @Views.OnClick
    public void onNotificationSoundsClick(View v) {
        CheckBox check = (CheckBox) v.findViewById(R.id.notification_sounds_checkbox);
        // Same pattern as above for the sound setting; commit writes the value before returning.
        check.setChecked(!check.isChecked());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putBoolean("allow_sound_push", check.isChecked()).commit();
    }

}
