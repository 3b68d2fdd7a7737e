package com.garmerex.lib.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garmerex.arc.WebContentView;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCActivity;
import com.garmerex.obj.Banner;
import com.garmerex.obj.ListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import x.lib.Dimension;
import x.ui.XUIMenuButton;
import x.ui.XUIMenuButtonGroup;
import x.util.BitmapUtils;

/**
 * ARC Specific view that nicely displays the Spotlight banner and a list of options
 * 
 */
public abstract class ARCListView extends ARCActivity {

    /**
     * Holds the last array passed to setBanners(CustomAnimationDrawable...), in group order. Null
     * entries are kept.
     */
    public CustomAnimationDrawable[] mBanners;
    private LayoutInflater mLayoutInflater;
    
    public int mLayoutRes = R.layout.common_list_view;
    private View mLayoutView;
    /**
     * The banner frame loops read this on every tick. Once it is set in onDestroy, each loop stops
     * and clears its ImageView.
     */
    private volatile boolean mDestroyed = false;
    private Dimension mDimension;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          
        mLayoutInflater = getLayoutInflater();
        mDimension = new Dimension(this);
        
        // The layout is inflated without a parent, then set as the content view. findViewById
        // below searches only this tree.
        mLayoutView = mLayoutInflater.inflate(mLayoutRes, null);
        setContentView(mLayoutView);
        
        // Runs after the content view is set, so subclasses can look up views and call addList
        // from initialize().
        this.initialize();
    }
    
    @Override
    public View findViewById(int id) {
        // This searches only mLayoutView, so calling it before onCreate has inflated the layout
        // throws a NullPointerException.
        return mLayoutView.findViewById(id);
    }
    
    /**
     * Does all the initialization and setup of the view that we need specifically for showing the ARC Spotlight banner
     */
    public abstract void initialize();

    /**
     * Adds a list of ListItems to the content view area.
     * 
     * @param label The label that shows up over the group of list items
     * @param items The ListItems added to the view
     * @return The list view
     */
    public View addList(String label, ListItem ... items) {
        // A null varargs array adds nothing and returns null. A null element would throw further
        // down.
        if (items == null) return null;
        
        View[] views = new View[items.length];
        for (int i = 0; i < items.length; i++) {
            views[i] = mLayoutInflater.inflate(R.layout.common_list_item, null);
            
            // A divider row hides its icon, title and description and gets no click listener. The
            // empty row is still added to the group.
            if (items[i].id == R.id.list_divider) {
                ((ImageView)views[i].findViewById(R.id.list_icon)).setVisibility(View.GONE);
                ((TextView)views[i].findViewById(R.id.description)).setVisibility(View.GONE);
                ((TextView)views[i].findViewById(R.id.title)).setVisibility(View.GONE);
                continue;
            }
            
            if (items[i].icon != null){
                ((ImageView)views[i].findViewById(R.id.list_icon)).setImageDrawable(items[i].icon);
                ((ImageView)views[i].findViewById(R.id.list_icon)).setVisibility(View.VISIBLE);
            }
            
            ((TextView)views[i].findViewById(R.id.title)).setText(items[i].title);
            
            if (!TextUtils.isEmpty(items[i].subTitle)){
                ((TextView)views[i].findViewById(R.id.description)).setText(items[i].subTitle);
                ((TextView)views[i].findViewById(R.id.description)).setVisibility(View.VISIBLE);
            }
            
            // Integer.MIN_VALUE means "no id". An id listener takes precedence over a url, and an
            // item with neither is not clickable.
            if (items[i].id > Integer.MIN_VALUE) {
                views[i].setOnClickListener(createListItemClickListener(items[i].id));
            } else if (items[i].url != null){
                views[i].setOnClickListener(createListItemClickListener(items[i].url));
            }
        }

        // Hands the built rows to the View overload, which wraps each one in a menu button.
        return addList(label, views);
    }
    
    /**
     * Adds a view to the content container
     * @param v The view to add
     */
    public void addContentView(View v) {
        ViewGroup group = (ViewGroup)this.findViewById(R.id.content_container);
        group.addView(v);
    }

    /**
     * Adds a list of Views the the view as menu button items
     * @param label The label that shows up over the group of list items
     * @param views The Views added to the view
     * @return The list view
     */
    public View addList(String label, View ... views) {
        XUIMenuButtonGroup listView = new XUIMenuButtonGroup(this, 
                R.style.menu_button_group_ics);
        // Locale.US keeps the upper-casing independent of the device locale. A null label throws
        // here.
        listView.setTitle(label.toUpperCase(Locale.US));
        
        for (View view : views) {
            // Null views are skipped rather than added as empty buttons.
            if (view == null) continue;
            
            XUIMenuButton listItem;
            // A view that is already an XUIMenuButton is added as is. Any other view becomes the
            // input of a new button.
            if (view instanceof XUIMenuButton) {
                listItem = (XUIMenuButton)view;
            } else {
                listItem = new XUIMenuButton(this);
                listItem.setInput(view);
            }
            
            listView.addMenuButton(listItem);
        }
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Layout margins are in raw pixels, so this gap does not scale with density.
        lp.topMargin = 10;
        listView.setLayoutParams(lp);
        
        ViewGroup group = (ViewGroup) mLayoutView.findViewById(R.id.content_container);
        group.addView(listView);
        
        return listView;
    }
    
    public View getLayoutView(){
        return mLayoutView;
    }
    
    /**
     * Removes all the views from the content container
     */
    public void clearContent(){
        ViewGroup container = (ViewGroup)mLayoutView.findViewById(R.id.content_container);
        container.removeAllViewsInLayout();
    }
    
    /**
     * Creates a click listener that plays nice with the ListItem listener 
     * 
     * @param id The id passed to onListItemClicked(int)
     * @return The click listener
     */
    public WebViewStarter createListItemClickListener(int id) {
        // The section is left empty. A click forwards only the id.
        return new WebViewStarter(id, "") {
            @Override
            public void onClick(View v) {
           		onListItemClicked(mId);
            }
        };
    }
    
    /**
     * Creates a click listener that plays nice with the ListItem listener 
     * 
     * @param url The url passed to onListItemClicked(String)
     * @return The click listener
     */
    public WebViewStarter createListItemClickListener(String url) {
        return new WebViewStarter(url) {
            @Override
            public void onClick(View v) {
               // A listener built with a null url ignores clicks.
               if (mUrl != null) onListItemClicked(mUrl);
            }
        };
    }
    
    /**
     * Called when one of the menu items is clicked.
     * 
     * @param id
     */
    public abstract void onListItemClicked(int id);
    
    /**
     * Called when one of the menu items is clicked.
     * 
     * @param url
     */
    public abstract void onListItemClicked(String url);
    
    /**
     * The int constructor leaves mUrl null. The url constructor leaves mId at 0 and mSection null.
     */
    public abstract class WebViewStarter implements android.view.View.OnClickListener {
        protected int mId;
        protected String mSection;
        protected String mUrl;

        public WebViewStarter(int id, String section) {
            mId = id;
            mSection = section;
        }

        public WebViewStarter(String url) {
           mUrl = url;
        }

    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }
    
    /**
     * Takes arrays of Banners and turns them into an array of CustomAnimationDrawable[] for use
     * with setBanners(CustomAnimationDrawable[]).
     * @param allBanners Array of array of banners
     */
    public void setBanners(Collection<Banner[]> allBanners){
        // A null collection leaves the current banners untouched.
        if (allBanners == null) return;
        
        CustomAnimationDrawable[] banners = new CustomAnimationDrawable[allBanners.size()];
        
        //Set the bitmap manager's setting low so we can load in as much as possible without getting OutOfMemory exceptions
        BitmapUtils.setConfig(Bitmap.Config.RGB_565);
        BitmapUtils.setRecycleBitmaps(false);
        
        //For each spotlight event
        int i = -1;
        for (Banner[] group : allBanners){
            i++;
            
            CustomAnimationDrawable animation = new CustomAnimationDrawable();
            animation.setRepeat(true);
            
            //Iterate each banner of each spotlight event
            for (Banner banner : group){
                // A null banner returns from the whole method. No group is laid out and the
                // drawables built so far are dropped.
                if (banner == null) return;
                // With an even group count every group uses 2 columns. With an odd count of n,
                // group i uses min(n - i, 2) columns, so only the last group gets 1. For n = 1,
                // group 0 gets 1 column. For n = 3, groups 0 and 1 get 2 and group 2 gets 1.
                final int cols = 
                        (allBanners.size() % 2 == 0)? 2 : Math.min(allBanners.size()-i, 2);
                
                // A missing image is replaced by a 10x10 placeholder so the resize and draw steps
                // always have a bitmap.
                if (banner.image == null) {
                    banner.image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_4444);
                }
                
                //Scale the mImage and process it
                int w = mDimension.getPercentageWidthValue((int)((1f/cols)*100)); 
                // w is 50% of the width for 2 columns and 100% for 1. The resized image's own
                // height is then used as the output height.
                banner.image = BitmapUtils.resizeToWidth(banner.image, w);

                CustomDrawable cd = processImage(banner.label, banner.image, 
                        w, banner.image.getHeight());

                // Each frame carries its page id, so a click opens the page of whichever frame is
                // showing at that moment.
                cd.pageId = banner.id;
                // Every frame is shown for 3000 ms before the next one.
                animation.addFrame(cd, 3000);
            }

            banners[i] = animation;
        }
        
        setBanners(banners);
        
        System.gc();
    }
    
    
    /**
     * Writes a label over the image and turns it into a drawable for us with the AniationDrawable
     * @param label The label to write over the image
     * @param image The image to process and convert to a drawable
     * @param width The width it's scaled to
     * @param height The height of the output image
     * @return The new image as a drawable
     */
    public CustomDrawable processImage(String label, Bitmap image, int width, int height){
        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(resizedBitmap);
        
        // The gradient and label are placed using the image's size. setBanners passes the image's
        // own height, so h equals the canvas height.
        int w = image.getWidth();
        int h = image.getHeight();
        
        //Draw the resizedBitmap first so the image is scaled - 
        //this prevents us from drawing more and more of the image but the image is cut off
        canvas.drawBitmap(image, 0, 0, new Paint());

        // Fades from transparent to opaque black over the bottom 30 px, so the white label has a
        // dark backing.
        LinearGradient shader = new LinearGradient(0, h-30, 0, h,
                Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
        Paint pt = new Paint();
        pt.setShader(shader);
        pt.setDither(true);
                
        canvas.drawRect(0, h-30, w, h,  pt);
        
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(1, 1, 1,Color.BLACK);
        paint.setTextSize(mDimension.densityPixel(18));
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);

        // The baseline sits 15 px above the bottom edge, inside the 30 px gradient band.
        canvas.drawText(label, 15, h-15, paint);  
        
        return new CustomDrawable(this.getResources(), resizedBitmap);
    }
    
    /**
     * Lays out the CustomAnimationDrawables in the banner table layout and starts them.
     * Limited to 2x2 for height, width is however wide each row is
     * @param banners The banners.
     */
    private void setBanners(CustomAnimationDrawable ... banners){
        mBanners = banners;
        
        // Row 1 is the first child of banner1 and row 2 the first child of banner2. Each row needs
        // at least two cells, each with an ImageView as its first child.
        TableRow row1 = (TableRow)((TableLayout) findViewById(R.id.banner1)).getChildAt(0);
        TableRow row2 = (TableRow)((TableLayout) findViewById(R.id.banner2)).getChildAt(0);
        
        int i = 0;
        int c = 0;
        for (CustomAnimationDrawable banner : banners){
            // Null entries are skipped and do not take a cell.
            if (banner == null) continue;
            
            ImageView iv;
            ViewGroup container;
            
            // The first two non-null banners fill cells 0 and 1 of row 1, and the next ones fill
            // row 2. c wraps back to 0 after cell 1.
            if (i >= 2){
                container = (ViewGroup)row2.getChildAt(c);
                iv = ((ImageView)container.getChildAt(0));
                container.setVisibility(View.VISIBLE);
                row2.setVisibility(View.VISIBLE);
                c++;
            } else {
                container = (ViewGroup)row1.getChildAt(c);
                iv = ((ImageView)container.getChildAt(0));
                container.setVisibility(View.VISIBLE);
                row1.setVisibility(View.VISIBLE);
                c++;
            }
            
            container.setOnClickListener(new BannerClickListener(banner));
            iv.setVisibility(View.VISIBLE);

            if (c > 1) c = 0;
            
            banner.start(iv);
            i++;
            if (i > 3) break;
        }
    }
    
    /**
     * This is not an Android Drawable. It cycles its frames itself by posting to a Handler.
     * mFrames and mTimeouts are parallel lists indexed together.
     */
    class CustomAnimationDrawable {
        private int mFrameIndex = 0;
        private boolean mIsRunning = false;
        private ArrayList<CustomDrawable> mFrames = new ArrayList<CustomDrawable>();
        private ArrayList<Long> mTimeouts = new ArrayList<Long>();
        
        public CustomAnimationDrawable(){}
        
        public void addFrame(CustomDrawable frame, long timeout){
            mFrames.add(frame);
            mTimeouts.add(timeout);
        }

        /**
         * Handler() binds to the calling thread's Looper, so this must be called on a thread that
         * has one. At least one frame is required, otherwise get() throws.
         */
        public void start(final ImageView image) {
            mIsRunning = true; 
            final Handler h = new Handler();
            Runnable r = new Runnable(){
                @Override
                public void run() {
                    if (mIsRunning && !mDestroyed){
                        // Wraps to the first frame after the last one, so the animation always
                        // loops.
                        if (++mFrameIndex > mFrames.size()-1) mFrameIndex = 0;

                        image.setImageDrawable(mFrames.get(mFrameIndex));
                        
                        // The delay is the timeout of the frame just shown.
                        h.postDelayed(this, mTimeouts.get(mFrameIndex));
                    } else {
                        // The loop ends here, either after stop() or after onDestroy, and the
                        // image is blanked.
                        stop();
                        image.setImageDrawable(null);
                    }
                }
            };
            
            // Shows the current frame immediately. start() resumes from mFrameIndex rather than
            // from 0.
            image.setImageDrawable(mFrames.get(mFrameIndex));
            h.postDelayed(r, mTimeouts.get(mFrameIndex));
        }
        
        /**
         * Recycles every frame bitmap and empties both lists. After this, getHeight and
         * getCurrentFrame throw.
         */
        public void destroy(){
            for (int i = 0, l = mFrames.size(); i < l; i++){
                mFrames.get(i).getBitmap().recycle();
            }
            
            mFrames.clear();
            mTimeouts.clear();
            System.gc();
        }
        
        public void setRepeat(boolean repeat){
            
        }
        
        public int getHeight(){
            return mFrames.get(mFrameIndex).getIntrinsicHeight();
        }
        
        public Drawable getCurrentFrame(){
            return mFrames.get(mFrameIndex);
        }
        
        public void stop(){
            mIsRunning = false;
        }
        
        public boolean isRunning(){
            return mIsRunning;
        }
    }
    
    class CustomDrawable extends BitmapDrawable {
        public int pageId;
        
        public CustomDrawable(Resources res, Bitmap img) {
            super(res, img);
        }
    }
    
    private class BannerClickListener extends WebViewStarter {
        CustomAnimationDrawable mDrawable;
        
        public BannerClickListener(CustomAnimationDrawable banner){
            // The -1 is a placeholder. onClick replaces mId with the page id of the frame showing
            // when the click happens.
            super(-1, "Spotlight");

            mDrawable = banner;

        }
        
        @Override
        public void onClick(View v) {
            mId = ((CustomDrawable)mDrawable.getCurrentFrame()).pageId;
            
            Intent i = new Intent(ARCListView.this, WebContentView.class);
            i.putExtra("id", mId);
            i.putExtra("section", mSection);
            startActivity(i);
        }
    }
}
