/*
 * Shows the help page for silent alerts and lets the user play a test alarm. An Alarm built from
 * R.raw.alarm lives from onActivityCreated to onDestroyView. The test handler plays the alarm or
 * stops it depending on the phone's ringer mode, and a second handler opens the alert settings
 * screen.
 */
package com.garmerex.arc.alerts.help.page;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmerex.arc.alerts.AlertSettingsActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Alarm;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.lib.view.Views;

public class AlertSilentNotificationsFragment extends ARCFragment
{
    /**
     * Set in onActivityCreated and used by onTestSoundClick and onDestroyView.
     */
    private Alarm mAlarm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.alert_silent_notifications_view, container, false);
        Views.inject(this, v);

        ((TextView) v.findViewById(R.id.header_text)).setText(getString("AlertHelpSoundHeaderText"));
        ((TextView) v.findViewById(R.id.section_header)).setText(getString("AlertHelpSoundsSectionHeader"));
        ((TextView) v.findViewById(R.id.change_settings_label)).setText(getString("AlertHelpSoundsChangeSettings"));
        ((TextView) v.findViewById(R.id.test_sound_label)).setText(getString("AlertHelpSoundsTestSound"));

        return v;
    }

    @Override
    public void onDestroyView()
    {
        Views.reset(this);
        // The alarm made in onActivityCreated goes with the view: its sound stops, its player is
        // released and the notification volume is put back.
        mAlarm.destroy();

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mAlarm = new Alarm(getContext(), R.raw.alarm);
    }

    @Views.OnClick
    public void onTestSoundClick()
    {
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Sound plays only in normal ringer mode; in silent or vibrate mode a tap stops any sound
        // still running.
        if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
        {
            // The current ring-stream volume is passed to the alarm before playing. togglePlay
            // runs on every tap in this mode, so taps alternate between play and stop.
            mAlarm.setTempVolume(am.getStreamVolume(AudioManager.STREAM_RING));
            mAlarm.togglePlay();
        }
        else
        {
            mAlarm.stop();
        }
    }

    @Views.OnClick
    public void onChangeSettingsClick()
    {
        startActivity(new Intent(getContext(), AlertSettingsActivity.class));
    }
}
