/*
 * Shows a swipeable tutorial of eight pages once and then hands over to MainView. A "skipTutorial"
 * flag in the package-named private preferences sends later launches straight to MainView.
 * onCreate puts a title bar with a next button and a row of indicator dots above the pager.
 * Selecting a page changes the button image and moves the highlighted dot. Button clicks advance
 * one page, or on the last page open MainView and set the flag, while back steps one page back.
 */
package com.garmerex.arc.tutorial;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuView;
import com.garmerex.arc.MainView;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.view.ViewSwiper;

import x.ui.XUITitleBar;
import x.ui.XUITitleButton;

public class TutorialView extends SherlockFragmentActivity implements View.OnClickListener {

    private ViewSwiper mViewPager;
    private Context mContext;
    private ViewPageAdapter mPageAdapter;
    private XUITitleBar mTitleBar;
    protected XUITitleButton mButton;
    protected LinearLayout mIndicatorContainer;

    /**
     * The order here is the page order. getItem builds each page from its class name, and onCreate
     * adds one indicator dot per entry. WelcomePage is at index 0 and TermsPage at index 7, the
     * page where the button turns into the accept image.
     */
    private Class<?>[] mPages = {
            WelcomePage.class,
            AlertsPage.class,
            NewsPage.class,
            PlanPage.class,
            SafePage.class,
            AchievementsPage.class,
            HistoryPage.class,
            TermsPage.class
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.common_main_view_swipe);

        // This is the same preferences file and key that onClick writes once the last page is
        // accepted.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        boolean skipTutorial = prefs.getBoolean("skipTutorial", false);

        if (skipTutorial) {
            final Intent startApp = new Intent(TutorialView.this, MainView.class);
            startActivity(startApp);
            // finish removes the tutorial from the back stack, so back from MainView does not
            // return here. None of the UI fields are set up on this path.
            finish();
        } else {
            //Build UI elements
            mTitleBar = new XUITitleBar(mContext);
            mTitleBar.setBackgroundColor(Color.BLACK);
            mTitleBar.setTitleTextSize(16);
            mTitleBar.setTitleGravity(Gravity.CENTER);
            mButton = new XUITitleButton(mContext, R.drawable.title_button_next, this);
            mTitleBar.addButton(mButton);
            ((ViewGroup) findViewById(R.id.content)).addView(mTitleBar, 0);

            mViewPager = (ViewSwiper) findViewById(R.id.view_pager);
            // The adapter's constructor registers itself as the pager's page-change listener, so
            // mViewPager must already be assigned at this point.
            mPageAdapter = new ViewPageAdapter(getSupportFragmentManager());

            mIndicatorContainer = new LinearLayout(this);
            mIndicatorContainer.setBackgroundColor(Color.BLACK);
            // One dot per page, all drawn deselected except index 0, which matches the page the
            // pager shows first. Each dot gets 5px of space on either side.
            for (int index = 0; index < mPages.length; index++) {
                ImageView indicator = new ImageView(this);
                indicator.setImageResource(index == 0 ? R.drawable.indicator_selected : R.drawable.indiactor_deselected);
                LinearLayout.LayoutParams lp = new ActionMenuView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 5;
                lp.rightMargin = 5;
                lp.gravity = Gravity.CENTER;
                indicator.setLayoutParams(lp);
                mIndicatorContainer.addView(indicator);
            }
            mIndicatorContainer.setGravity(Gravity.CENTER);
            // Padding is 5px left and right and 10px top and bottom. The row is then inserted at
            // index 1, just below the title bar.
            mIndicatorContainer.setPadding(5, 10, 5, 10);
            ((ViewGroup) findViewById(R.id.content)).addView(mIndicatorContainer, 1);


            //Set up adapters and pagers
            mViewPager.setAdapter(mPageAdapter);
            mPageAdapter.notifyDataSetChanged();
            mViewPager.setPagingEnabled(true);
        }
    }


    /**
     * Supplies the tutorial pages and tracks page changes to update the indicators
     */
    private class ViewPageAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * This is the only page-change listener the pager receives, so indicator and button
         * updates happen only through onPageSelected.
         */
        public ViewPageAdapter(final FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
            mViewPager.setOnPageChangeListener(this);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {

        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        /**
         * First sets the button image, then resets every dot and highlights the one at pos. With 8
         * dots, pos 7 gives the accept image and pos 0 to 6 give the next image. The dot count
         * must equal mPages.length for pos to index a child.
         */
        @Override
        public void onPageSelected(final int pos) {
            int childCount = mIndicatorContainer.getChildCount();
            if (pos == (childCount - 1)) {
                mButton.setImage(R.drawable.title_button_accept);
            } else {
                mButton.setImage(R.drawable.title_button_next);
            }
            for (int index = 0; index < childCount; index++) {
                ImageView child = (ImageView) mIndicatorContainer.getChildAt(index);
                child.setImageResource(R.drawable.indiactor_deselected);
            }

            ((ImageView) mIndicatorContainer.getChildAt(pos)).setImageResource(R.drawable.indicator_selected);
        }

        @Override
        public Fragment getItem(final int position) {
            // Each page is created from its class name with no arguments. FragmentPagerAdapter
            // calls this only when it holds no fragment for that position.
            return Fragment.instantiate(mContext, mPages[position].getName());
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

    }

    @Override
    public void onClick(final View v) {
        // With 8 pages, current item 6 gives 7 < 8, so the pager advances. Current item 7 gives 8
        // >= 8, so the tutorial ends.
        if ((mViewPager.getCurrentItem() + 1) >= mPageAdapter.getCount()) {
            // onClick already runs on the UI thread, where runOnUiThread executes the Runnable
            // immediately.
            TutorialView.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ProgressDialog loading = new ProgressDialog(mContext);
                    loading.setMessage("Setting up app...");
                    loading.show();

                    final Intent startApp = new Intent(mContext, MainView.class);
                    startActivity(startApp);
                    // Once finish is called, the dialog is dismissed and the flag is written in
                    // the same pass.
                    finish();

                    loading.dismiss();

                    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    // commit writes synchronously, so the next onCreate reads skipTutorial as true
                    // and goes straight to MainView.
                    prefs.edit().putBoolean("skipTutorial", true).commit();
                }
            });
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    @Override
    public void onBackPressed() {
        // On the first page back behaves as normal and leaves the activity. On any later page it
        // moves one page back with animation.
        if (mViewPager.getCurrentItem() <= 0) {
            super.onBackPressed();
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    @Override
    public void setTitle(final CharSequence title) {
        // Pages set titles from string resource ids through the inherited setTitle(int), which
        // ends up here. The title must be a String for this cast to succeed.
        mTitleBar.setTitle((String) title);
    }

}
