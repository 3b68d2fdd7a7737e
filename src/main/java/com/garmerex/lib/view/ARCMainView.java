/*
 * Hosts an action-bar tab screen that swaps fragments into the view_pager container and runs the
 * app's content update check. onCreate forces the overflow menu, requests the progress spinner,
 * sets the layout, starts an update unless one is already running, switches the bar to tab mode
 * and then calls the subclass's initialize, which is expected to call setTabs. Each tab's
 * TabListener builds the fragment named by the tab's TabInfo and records it in mCurrentFragment.
 * The options menu, activity-result forwarding and the end-of-download refresh all read that
 * field.
 */
package com.garmerex.lib.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewConfiguration;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.alerts.page.AlertListFragment;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.manager.UpdateManager;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.lib.superclass.ARCFragmentActivity;
import com.garmerex.obj.TabInfo;

import java.lang.reflect.Field;

public abstract class ARCMainView extends ARCFragmentActivity implements
        UpdateManager.OnDownloadListener {

    /**
     * Static, so it is shared by every instance: a recreated activity sees a download already
     * underway, skips a second update check and shows the spinner again in onAttachedToWindow.
     */
    public static boolean mIsDownloading = false;

    /**
     * Stays null until a tab is selected or replaceCurrentFragment runs; readers check for null or
     * use instanceof, which is false for null.
     */
    private Fragment mCurrentFragment = null;

    /**
     * Filled by setTabs in the order the tabs were added, so selectTab only works after setTabs
     * and index n means the n-th TabInfo passed.
     */
    private ActionBar.Tab[] mTabs;

    private UpdateManager mUpdateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // force overflow on Android ICS devicse
        try {
            // Uses reflection to set the private sHasPermanentMenuKey field to false, so the
            // overflow menu shows even on devices with a hardware menu key; if the field does not
            // exist, getDeclaredField throws and the catch leaves the default behaviour.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
        // Both the int and the long overloads are called, and both come before setContentView,
        // because window features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.common_main_view);

        mUpdateManager = new UpdateManager(this);
        mUpdateManager.setOnDownloadListener(this);
        if (!mIsDownloading) {
            mUpdateManager.checkForUpdateThenUpdate();
        }

        // Tab mode is set before initialize so that tabs added through setTabs show up as tabs.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        initialize();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void selectTab(int index) {
        getSupportActionBar().selectTab(mTabs[index]);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIsDownloading) {
            this.setSupportProgressBarIndeterminateVisibility(true);
        } else {
            this.setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    public abstract void initialize();

    protected class TabListener implements ActionBar.TabListener {

        public TabListener() {
            // Intentionally Empty
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The tab's tag holds its TabInfo, and a new fragment is built from its class name and
            // extras on every selection, so nothing is reused between switches.
            Fragment frag = Fragment.instantiate(ARCMainView.this
                    .getBaseContext(),
                    ((TabInfo) tab.getTag()).intentClass.getName(),
                    ((TabInfo) tab.getTag()).extras);
            // The transaction is supplied by the action bar, which commits it;
            // replaceCurrentFragment has to commit its own.
            ft.replace(R.id.view_pager, frag);

            mCurrentFragment = frag;
            // The menu depends on the current fragment (see onCreateOptionsMenu).
            supportInvalidateOptionsMenu();

            ARCMainView.this.onTabSelected(mCurrentFragment);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Reselecting a tab only repeats the hook with the existing fragment and builds
            // nothing new.
            ARCMainView.this.onTabSelected(mCurrentFragment);
        }

    }

    public Fragment getCurrentFragment(){
        return mCurrentFragment;
    }

    /**
     * Empty hook that subclasses may override; it runs after each tab selection or reselection.
     */
    public void onTabSelected(Fragment f){

    }

    @Override
    public void onFinishedDownload() {
        // The dictionary and meta data are reloaded before the refresh, so the current fragment
        // redraws with the newly downloaded content.
        mIsDownloading = false;
        this.setSupportProgressBarIndeterminateVisibility(false);
        ((ARCApplication)getApplication()).loadDictionary();
        ((ARCApplication)getApplication()).loadMeta();
        if (mCurrentFragment != null && mCurrentFragment instanceof ARCFragment) {
            ((ARCFragment) mCurrentFragment).refresh();
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public void onStartedDownload() {
        mIsDownloading = true;
        this.setSupportProgressBarIndeterminateVisibility(true);
    }

    /**
     * Sets the tabs using a generic TabListener
     *
     * @param tabs The tabs to set
     */
    public void setTabs(TabInfo... tabs) {
        setTabs(new TabListener(), tabs);
    }

    /**
     * Sets the tabs
     *
     * @param listener The tab listener
     * @param tabs The tabs to set
     */
    public void setTabs(TabListener listener, TabInfo... tabs) {
        mTabs = new ActionBar.Tab[tabs.length];

        ActionBar bar = this.getSupportActionBar();
        int i = 0;
        for (TabInfo tab : tabs) {
            // When the first tab is added, the action bar selects it, which fires onTabSelected
            // and shows its fragment.
            ActionBar.Tab t = bar.newTab().setText(tab.title).setTag(tab);
            t.setTabListener(listener);
            bar.addTab(t);
            mTabs[i++] = t;
        }
    }

    /**
     * Sets the title of the current view
     *
     * @param title The title
     */
    public void setTitle(String title) {
        ActionBar bar = this.getSupportActionBar();
        bar.setTitle(title);
    }

    /**
     * Hands a fragment's own request (its index in the code's high bits) back
     * to that fragment through super; passes any other result to the current
     * fragment's onActivityResult
     *
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests started from a fragment carry its index in the high 16 bits and are routed by
        // super; only codes with zero high bits go to the current fragment. For example,
        // 0x00020005 >> 16 = 2, so it is not forwarded, while 5 >> 16 = 0, so it is.
        if (getCurrentFragment() != null && (requestCode >> 16) == 0)
            getCurrentFragment()
                    .onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the current fragment with the new fragment and passes
     * the given bundle to it
     *
     * @param newFrag The fragment
     * @param b The bundle to send
     */
    
    public void replaceCurrentFragment(Class<?> newFrag, Bundle b) {
        Fragment frag = Fragment.instantiate(this.getBaseContext(),
                newFrag.getName(), b);

        FragmentTransaction ft = this.getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.view_pager, frag);
        ft.commit();
        // Only the field is updated here; the selected tab does not change and the options menu is
        // not invalidated.
        mCurrentFragment = frag;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu depends on the current fragment's type, and only the alert list gets a Refresh
    	// action. The language item shows the other language: ES when the dictionary locale is
    	// "en", otherwise EN.
    	if (getCurrentFragment() instanceof AlertListFragment){
			menu.add(0, R.id.menu_id_refresh, 0, "Refresh").setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.id.menu_id_imsafe, 1, getString("ToolKitImSafe")).setIcon(R.drawable.ic_im_safe).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.id.menu_id_es, 0, getARCApplication().mDictionary.locale.equals("en") ? "ES" : "EN").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, R.id.menu_id_toolkit, 2, getString("Toolkit")).setIcon(R.drawable.ic_toolkit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, R.id.menu_id_settings, 4, getString("SettingsLabel")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    	} else {
    		menu.add(0, R.id.menu_id_imsafe, 0, getString("ToolKitImSafe")).setIcon(R.drawable.ic_im_safe).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.id.menu_id_es, 0, getARCApplication().mDictionary.locale.equals("en") ? "ES" : "EN").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.id.menu_id_toolkit, 0, getString("Toolkit")).setIcon(R.drawable.ic_toolkit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, R.id.menu_id_settings, 0, getString("SettingsLabel")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    		
    	}
        return super.onCreateOptionsMenu(menu);
    }

}
