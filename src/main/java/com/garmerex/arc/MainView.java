package com.garmerex.arc;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.alerts.page.AlertListFragment;
import com.garmerex.arc.page.AlertWeatherMap;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.view.ARCMainView;
import com.garmerex.lib.view.ARCPreferenceView;
import com.garmerex.obj.TabInfo;

public class MainView extends ARCMainView {

    @Override
    public void initialize() {

        // The order here fixes the indices that startTabIndex and the name match use; reordering
        // changes which tab a push opens.
        TabInfo[] tabs = { new TabInfo("Prepare", getString("Prepare").toUpperCase(), PreparePage.class, null), new TabInfo("Test", getString("Test"), QuizPage.class, null),
                new TabInfo("HubTabTitle", getString("HubTabTitle").toUpperCase(), AlertPage.class, null), new TabInfo("Shelters", getString("Shelters").toUpperCase(), ShelterViewPage.class, null),
                new TabInfo("More", getString("More").toUpperCase(), MorePage.class, null),
                new TabInfo("AlertAlertsHeader", getString("AlertAlertsHeader").toUpperCase(), AlertListFragment.class, null),
                new TabInfo("WeatherTabTitle", getString("WeatherTabTitle").toUpperCase(), AlertWeatherMap.class, null), };

        setTitle(getString(R.string.app_name));
        setTabs(tabs);

        // The "startTabClass" extra picks the opening tab by its page class. If no tab matches,
        // index ends one past the last tab.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("startTabClass")) {
            Class startClass = (Class) getIntent().getExtras().get("startTabClass");
            int index = 0;
            for (TabInfo tab : tabs) {
                if (tab.intentClass.equals(startClass))
                    break;
                index++;
            }
            selectTab(index);
        }
        // A push asks for a tab by its index or its key, or for a local page by its id.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("startTabIndex")) {
                selectTab(extras.getInt("startTabIndex"));
            }
            for (int i = 0; i < tabs.length; i++) {
                // getString gives null when startTabName is absent, and equals(null) is false, so
                // no tab is selected in that case.
                if (tabs[i].localeKey.equals(extras.getString("startTabName"))) {
                    selectTab(i);
                }
            }
            if (extras.containsKey("pageId")) {
                // The page opens on top of the main screen after the tab has been chosen.
                startActivity(new Intent(this, WebContentView.class).putExtra("id", extras.getInt("pageId")));
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; only the fallback branch uses the base class's result.
        boolean ret = true;
        if (item.getItemId() == R.id.menu_id_settings) {
            Intent settings = new Intent(this, ARCPreferenceView.class);
            // Settings and language settings open the same preference screen, both with request
            // code 1.
            startActivityForResult(settings, 1);
        } else if (item.getItemId() == R.id.menu_id_language_settings) {
            Intent settings = new Intent(this, ARCPreferenceView.class);
            startActivityForResult(settings, 1);
        } else if (item.getItemId() == R.id.menu_id_es) {
            Intent settings = new Intent(this, ARCPreferenceView.class);
            // Same screen as the settings items, but with popup set to true.
            settings.putExtra("popup", true);
            startActivityForResult(settings, 1);

        } else if (item.getItemId() == R.id.menu_id_toolkit) {
            Intent toolkit = new Intent(this, ToolKitView.class);
            startActivity(toolkit);
        } else if (item.getItemId() == R.id.menu_id_imsafe) {
            Intent toolkit = new Intent(this, ImSafeView.class);
            startActivity(toolkit);
        } else {
            // The alert list sees the item first; the base class still handles it afterwards and
            // supplies the return value.
            if (getCurrentFragment() instanceof AlertListFragment) {
                ((AlertListFragment) getCurrentFragment()).onOptionsItemSelected(item);
            }
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

}
