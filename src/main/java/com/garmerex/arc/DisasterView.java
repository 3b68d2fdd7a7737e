/*
 * Plots a list of disaster records on a map around a center location, under a header showing a
 * count and a scale value. onCreate shows a progress dialog and reads the required extras (type,
 * center, scale, max, min) into fields. After the window is attached, the points extra is read and
 * setPoints builds one DisasterOverlay per record, shaped by the ViewType. It then adds a pin for
 * the center and zooms to the max/min span before dismissing the dialog. Each DisasterOverlay is
 * configured by a setter and projects its latitude/longitude pairs to pixels on every draw.
 */
package com.garmerex.arc;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCActivityMap;
import com.garmerex.obj.DisasterPoint;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import x.lib.MapOverlay;
import x.type.IconOverlayItem;

public class DisasterView extends ARCActivityMap {
    /**
     * Each disaster kind carries a short name used for lookup and a unit string shown after the
     * scale number in the header. It travels as a Serializable intent extra under the key type.
     */
    public static enum ViewType implements Serializable {
        HURRICANES("hurricane", "mph"), EARTHQUAKE("earthquake", "top"), WILDFIRE("wildfire", ""), FLOODS("flood", ""), TORNADOS("tornado", "injuries");
        private String shortname;
        private String scaleType;

        ViewType(String shortname, String scaletype) {
            this.shortname = shortname;
            this.scaleType = scaletype;
        }

        public String getScaleType() {
            return this.scaleType;
        }

        public String getShortName() {
            return this.shortname;
        }

        /**
         * This is a linear, case-sensitive search: "flood" returns FLOODS, while "Flood" or an
         * unknown name returns null, so callers must handle null.
         */
        public static ViewType getViewTypeFromShortName(String name) {
            for (ViewType r : values()) {
                if (r.getShortName().equals(name))
                    return r;
            }
            return null;
        }

    }

    /**
     * Drawing mode of a DisasterOverlay, set by whichever setter was called last; an overlay that
     * no setter touched keeps a null type.
     */
    private static enum Type {
        CIRCLE, LINES, POINT, LINE_POINTS, DRAWABLE
    }

    /**
     * Bounds are held in microdegrees (degrees times one million). onCreate always replaces the
     * extreme initial values from the max and min extras, and setPoints uses only their spans.
     */
    protected int minLatitude = Integer.MAX_VALUE;
    protected int maxLatitude = Integer.MIN_VALUE;
    protected int minLongitude = Integer.MAX_VALUE;
    protected int maxLongitude = Integer.MIN_VALUE;
    private List<DisasterPoint> mPoints;
    private ViewType mViewType;
    private Location mCenterPoint;
    private MapView mMapView;
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString("PlottingDisasters"));
        mProgress.show();
        setContentView(R.layout.common_map_view);
        findViewById(R.id.button_container).setVisibility(View.GONE);
        findViewById(R.id.map_tiles).setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mMapView = (MapView) findViewById(R.id.map_view);
        if (getIntent().getExtras() != null && !getIntent().getExtras().containsKey("points")) {

        }
        // type, center, scale, max and min are all required; if any one is missing, onCreate stops
        // with IllegalArgumentException.
        if (!getIntent().getExtras().containsKey("type")) {
            throw new IllegalArgumentException("You must provide a ViewType extra with the key 'type', idiot");
        }

        if (!getIntent().getExtras().containsKey("center")) {
            throw new IllegalArgumentException("You must provide a Location extra with the key 'center', idiot");
        }

        if (!getIntent().getExtras().containsKey("scale")) {
            throw new IllegalArgumentException("You must provide an integer extra with the key 'scale', idiot");
        }
        if (!getIntent().getExtras().containsKey("max") || !getIntent().getExtras().containsKey("min")) {
            throw new IllegalArgumentException("You must provide 2 location extras with the key 'max' and 'min', idiot");
        }
        int scale = getIntent().getExtras().getInt("scale");
        mViewType = (ViewType) getIntent().getExtras().getSerializable("type");
        mCenterPoint = (Location) getIntent().getExtras().get("center");
        Location max = (Location) getIntent().getExtras().get("max");
        Location min = (Location) getIntent().getExtras().get("min");
        // Degrees become integer microdegrees by multiplying by 1E6 and truncating; for example,
        // 40.5 becomes 40500000.
        maxLatitude = (int) (max.getLatitude() * 1E6);
        maxLongitude = (int) (max.getLongitude() * 1E6);
        minLatitude = (int) (min.getLatitude() * 1E6);
        minLongitude = (int) (min.getLongitude() * 1E6);
        // The header is inserted at index 1 of the FrameLayout, so it is drawn after, and above,
        // the container's first child.
        View overlay = getLayoutInflater().inflate(R.layout.template_disaster_header, null);
        ((FrameLayout) findViewById(R.id.map_container)).addView(overlay, 1);
        ((TextView) findViewById(R.id.past_text)).setText(getString("TestHistoryPastType"));
        // count is optional and shows 0 when absent. The scale line is the number followed by the
        // type's unit, e.g. scale 120 for HURRICANES shows "120 mph", while WILDFIRE and FLOODS
        // have an empty unit.
        int count = getIntent().getExtras().containsKey("count") ? getIntent().getExtras().getInt("count") : 0;
        ((TextView) findViewById(R.id.count)).setText("" + count);
        ((TextView) findViewById(R.id.scale)).setText(scale + " " + mViewType.getScaleType());
        Spinner mapTiles = (Spinner) findViewById(R.id.map_tiles);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mapTiles.getLayoutParams();
        // Adding the two gravity constants combines them because their bits do not overlap, so the
        // sum equals BOTTOM | RIGHT.
        lp.gravity = Gravity.BOTTOM + Gravity.RIGHT;
        mapTiles.setLayoutParams(lp);

        // Position 1 is preselected. In the listener, position 0 turns satellite imagery off, 1
        // turns it on, and any other position is ignored.
        mapTiles.setSelection(1);
        mapTiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0)
                    mMapView.setSatellite(false);
                else if (pos == 1)
                    mMapView.setSatellite(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The points are read and plotted 700 ms after the window is attached, on the thread that
        // created this Handler; until then the progress dialog from onCreate stays up.
        new Handler().postDelayed(new Runnable() {

            @SuppressWarnings ("unchecked")
            @Override
            public void run() {
                // "points" must hold an ArrayList of DisasterPoint; the cast is unchecked. Without
                // the extra no disaster is plotted, only the center.
                mPoints = getIntent().getExtras().containsKey("points") ? (ArrayList<DisasterPoint>) getIntent().getExtras().getSerializable("points") : new ArrayList<DisasterPoint>();
                setPoints(mPoints);
            }
        }, 700);
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // The Next item (id 1) is added only when the boolean extra test is present and true.
        if (getIntent().getExtras().containsKey("test") && getIntent().getExtras().getBoolean("test"))
            menu.add(Menu.NONE, 1, Menu.NONE, "Next").setIcon(R.drawable.ic_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This dismisses the dialog if the screen stops before setPoints has dismissed it.
        if (mProgress.isShowing())
            mProgress.dismiss();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, com.actionbarsherlock.view.MenuItem item) {
        if (item.getItemId() != 1) {
            if (item.getItemId() == android.R.id.home) {

            }
        }
        // Every selected item, including Next and home, ends the screen with RESULT_OK.
        setResult(RESULT_OK);
        finish();
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Overlays are added in list order, so later records draw over earlier ones. An empty list
     * still adds the center pin and zooms.
     */
    public void setPoints(List<DisasterPoint> points) {
        mPoints = points;
        for (DisasterPoint point : points) {
            DisasterOverlay overlay = new DisasterOverlay(this);
            // The view type, not the record, decides the shape: WILDFIRE uses the record's
            // drawable resource, EARTHQUAKE a circle, HURRICANES a path, and TORNADOS a path with
            // endpoint dots. For FLOODS a circle is set only when the record has no path points
            // and a negative resource. Otherwise the overlay stays unconfigured with no points and
            // draws nothing.
            if (mViewType == ViewType.WILDFIRE)
                overlay.setDrawable(point.lat, point.lng, point.resource);
            else if (mViewType == ViewType.EARTHQUAKE) {
                overlay.setCircle(point.lat, point.lng, point.color, point.radius);
            } else if (mViewType == ViewType.HURRICANES) {
                overlay.setLines(point.pathPoints, point.color);
            } else if (mViewType == ViewType.TORNADOS) {
                overlay.setLinesPoints(point.pathPoints, point.color, point.width);
            } else if (point.pathPoints.length < 1 && point.resource < 0){
                overlay.setCircle(point.lat, point.lng, point.color, point.radius);
            }
            // Every record adds an overlay, whether or not it was configured.
            mMapView.getOverlays().add(overlay);
        }
        // A single pin marks the center. The map then centers on it and zooms so the max/min span
        // fits; for example, latitudes 40.0 and 38.0 give a span of 2000000 microdegrees.
        MapOverlay<IconOverlayItem> itemizedOverlay = new MapOverlay<IconOverlayItem>(getResources().getDrawable(x.ui.R.drawable.map_pin_green), mMapView);
        IconOverlayItem center = new IconOverlayItem(new GeoPoint((int) (mCenterPoint.getLatitude() * 1E6), (int) (mCenterPoint.getLongitude() * 1E6)), "My Location", "");
        itemizedOverlay.addOverlay(center);
        mMapView.getOverlays().add(itemizedOverlay);
        mMapView.getController().animateTo(new GeoPoint((int) (mCenterPoint.getLatitude() * 1E6), (int) (mCenterPoint.getLongitude() * 1E6)));
        mMapView.getController().zoomToSpan(Math.abs(maxLatitude - minLatitude), Math.abs(maxLongitude - minLongitude));
        mProgress.dismiss();
    }

    /**
     * One overlay per record. It starts with no points, white colour, zero radius, resource -1 and
     * a stroke width of 2; a setter then sets the points and mType.
     */
    class DisasterOverlay extends Overlay {
        private double[][] mPoints;
        private int mColor;
        private float mRadius;
        private float mWidth;
        private int mResource;
        private Context mContext;
        private Type mType;

        public DisasterOverlay(Context context) {
            mPoints = new double[0][0];
            mColor = Color.WHITE;
            mRadius = 0;
            mResource = -1;
            mWidth = 2;
            mContext = context;
        }

        public void setPoint(double lat, double lng, int color) {
            mPoints = new double[][] { { lat, lng } };
            mColor = color;
            mType = Type.POINT;
        }

        public void setLines(double[][] points, int color) {
            mPoints = points;
            mColor = color;
            mType = Type.LINES;
        }

        /**
         * Only this setter changes the width, so LINES overlays draw with the initial width of 2.
         */
        public void setLinesPoints(double[][] points, int color, float width) {
            mPoints = points;
            mColor = color;
            mWidth = width;
            mType = Type.LINE_POINTS;
        }

        /**
         * Colour is left unchanged here; DRAWABLE draws the resource bitmap and uses only the
         * paint's alpha.
         */
        public void setDrawable(double lat, double lng, int resource) {
            mPoints = new double[][] { { lat, lng } };
            mResource = resource;
            mType = Type.DRAWABLE;
        }

        public void setCircle(double lat, double lng, int color, float radius) {
            mPoints = new double[][] { { lat, lng } };
            mColor = color;
            mRadius = radius;
            mType = Type.CIRCLE;
        }

        /**
         * Each pass projects every stored pair from degrees to screen pixels with the map's
         * current projection, so shapes follow panning and zoom. index tracks the position of pair
         * in mPoints, so the path types can look ahead to the next pair.
         */
        @Override
        public void draw(Canvas canvas, MapView map, boolean shadow) {
            Paint p = new Paint();
            p.setColor(mColor);
            int index = 0;
            for (double[] pair : mPoints) {
                GeoPoint tempPoint = new GeoPoint((int) (pair[0] * 1E6), (int) (pair[1] * 1E6));
                Point mapCenter = new Point();
                map.getProjection().toPixels(tempPoint, mapCenter);

                if (mType == Type.DRAWABLE) {
                    // Resource ids of 0 or less, and coordinates of exactly 0.0 on either axis,
                    // are skipped. index still advances so it stays in step with the loop.
                    if (mResource <= 0 || pair[0] == 0.0 || pair[1] == 0.0) {
                        index++;
                        continue;// Not a valid resource
                    }
                    // Alpha 160 of 255 makes the bitmap partly transparent. Its top-left corner,
                    // not its center, is placed at the projected point.
                    p.setAlpha(160);
                    canvas.drawBitmap(((BitmapDrawable) mContext.getResources().getDrawable(mResource)).getBitmap(), mapCenter.x, mapCenter.y, p);
                } else if (mType == Type.CIRCLE) {
                    // The stored radius is scaled by 7000 and treated as metres at the equator, so
                    // radius 2 becomes 14000 m. Circles under 5 px are skipped. The zero-size
                    // rectangle at the center intersects the clip bounds only when the center lies
                    // strictly inside, so a circle whose center is off screen is not drawn.
                    float circleRadius = map.getProjection().metersToEquatorPixels(mRadius * 7000f);
                    if (circleRadius < 5 || !(canvas.getClipBounds().intersect(new Rect(mapCenter.x, mapCenter.y, mapCenter.x, mapCenter.y)))) {
                        index++;
                        continue;
                    }
                    // A fresh paint with the default fill style draws a solid disc.
                    p = new Paint();
                    p.setColor(mColor);
                    canvas.drawCircle(mapCenter.x, mapCenter.y, circleRadius, p);
                } else if (mType == Type.LINES) {
                    // A path of n pairs draws n-1 segments, each from this pair to the next, and
                    // only when at least one endpoint is inside the clip bounds. The last pair
                    // draws nothing by itself.
                    if (index + 1 < mPoints.length) {
                        GeoPoint tempPoint2 = new GeoPoint((int) (mPoints[index + 1][0] * 1E6), (int) (mPoints[index + 1][1] * 1E6));
                        Point mapCenter2 = new Point();
                        map.getProjection().toPixels(tempPoint2, mapCenter2);
                        if (canvas.getClipBounds().contains(mapCenter.x, mapCenter.y) || canvas.getClipBounds().contains(mapCenter2.x, mapCenter2.y)) {
                            p.setStrokeWidth(mWidth);
                            p.setStyle(Paint.Style.STROKE);
                            canvas.drawLine(mapCenter.x, mapCenter.y, mapCenter2.x, mapCenter2.y, p);
                        }
                    }
                } else if (mType == Type.LINE_POINTS) {
                    if (index + 1 < mPoints.length) {
                        GeoPoint tempPoint2 = new GeoPoint((int) (mPoints[index + 1][0] * 1E6), (int) (mPoints[index + 1][1] * 1E6));
                        Point mapCenter2 = new Point();
                        map.getProjection().toPixels(tempPoint2, mapCenter2);
                        if (canvas.getClipBounds().intersects(mapCenter.x, mapCenter.y, mapCenter.x, mapCenter.y) || canvas.getClipBounds().intersects(mapCenter2.x, mapCenter2.y, mapCenter2.x, mapCenter2.y)) {
                            // Line width is half the stored width, capped at 10 px: width 8 gives
                            // 4 and width 30 gives 10. Both endpoints get a filled 15 px dot
                            // before the line is drawn over them.
                            p.setStrokeWidth(Math.min(mWidth/2f, 10.0f));
                            p.setStyle(Paint.Style.STROKE);
                            Paint rp = new Paint();
                            rp.setColor(mColor);
                            rp.setStrokeWidth(1);
                            canvas.drawCircle(mapCenter.x, mapCenter.y, 15, rp);
                            canvas.drawCircle(mapCenter2.x, mapCenter2.y, 15, rp);
                            canvas.drawLine(mapCenter.x, mapCenter.y, mapCenter2.x, mapCenter2.y, p);
                        }
                    }
                } else if (mType == Type.POINT) {
                    // Point circles scale the radius by 10000 instead of 7000 and are drawn
                    // without any visibility check.
                    float circleRadius = map.getProjection().metersToEquatorPixels(mRadius * 10000f);
                    canvas.drawCircle(mapCenter.x, mapCenter.y, circleRadius, p);
                }
                index++;
            }
            super.draw(canvas, map, shadow);
        }

    }
}
