/*
 * Shows a Google map with a semi-transparent weather tile overlay. It offers a spinner for the
 * weather layer, a spinner for the base map type and an info button that opens a detail page for
 * the current layer. onActivityCreated adds the map as a child fragment and wires up the controls.
 * onResume or a layer choice calls loadInitialMetaData, which stores the latest series date for
 * layerName in timeStamp and on success calls refreshTiles. refreshTiles replaces the overlay with
 * a WeatherTileProvider built from layerName and timeStamp, which downloads each tile by quadkey.
 * Map calls are skipped while the map object is still null.
 */
package com.garmerex.arc.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.WebContentView;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.view.Views;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.callumtaylor.asynchttp.AsyncHttpClient;
import net.callumtaylor.asynchttp.SyncHttpClient;
import net.callumtaylor.asynchttp.processor.Processor;
import net.callumtaylor.asynchttp.response.JsonResponseHandler;

public class AlertWeatherMap extends Fragment
{
    /**
     * Filled from the inflated layout by Views.inject in onCreateView; positions 0 and 1 choose
     * the base map type.
     */
    @Views.InjectView public Spinner mapTiles;
    /**
     * Child map fragment created in onActivityCreated; it is null before then, so getMap() callers
     * must run after that point.
     */
    private SupportMapFragment map;
    @Views.InjectView
    public ImageButton infoButton;

    @Views.InjectView public FrameLayout mapHolder;

    public SupportMapFragment getMap()
    {
        return map;
    }

    /**
     * Its positions index R.array.layer_keys, which gives the layer key stored in layerName.
     */
    @Views.InjectView public Spinner layers;
    /**
     * Holds the controls; it is shown only when onResume finds the map object available.
     */
    @Views.InjectView public View buttonContainer;

    @Override public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        View v = layoutInflater.inflate(R.layout.alert_weathermap_view, viewGroup, false);
        // Must run before onActivityCreated, which sets listeners on the injected views.
        Views.inject(this, v);
        return v;
    }

    /**
     * Layer key used in tile URLs, in the metadata lookup and to pick the info page; kept in step
     * with the layers spinner.
     */
    private String layerName = "sat";

    /**
     * Series date parsed from the latest metadata response and built into tile URLs; 0 until a
     * response has been parsed.
     */
    private long timeStamp = 0L;

    /**
     * Fetches one overlay tile by turning x, y and zoom into a quadkey URL, downloading the image,
     * fading it and returning it as PNG bytes.
     */
    public static class WeatherTileProvider implements TileProvider
    {
        private String tileSet = "sat";
        private long timestamp = 0L;

        public WeatherTileProvider(String tileSet, long timestamp)
        {
            this.tileSet = tileSet;
            this.timestamp = timestamp;
        }

        @Override public Tile getTile(int x, int y, int zoom)
        {
            URL url = getTileUrl(x, y, zoom);

            // client.get returns the processor's content, so this call waits until the whole body
            // has been read.
            SyncHttpClient<Bitmap> client = new SyncHttpClient<Bitmap>(url.toExternalForm());
            Bitmap image = client.get(new Processor<Bitmap>()
            {
                private ByteArrayOutputStream byteBuffer;

                @Override
                public void onPublishedDownloadProgress(byte[] publishedChunk, int chunkLength, long chunksSoFar, long totalAmount)
                {
                    // Filling our byteBuffer through the defined publishers chunk.
                    if (byteBuffer == null)
                    {
                        int bufferSize;

                        // The reported total length sizes the buffer, clamped to int range and
                        // never below 8192 bytes; an unknown, zero or negative length gives 8192.
                        if (totalAmount > Integer.MAX_VALUE)
                            bufferSize = Integer.MAX_VALUE;
                        else
                            bufferSize = (int) totalAmount;

                        bufferSize = Math.max(8192, bufferSize);
                        byteBuffer = new ByteArrayOutputStream(bufferSize);
                    }

                    if (publishedChunk != null)
                    {
                        byteBuffer.write(publishedChunk, 0, chunkLength);
                    }
                }

                @Override
                public Bitmap getContent()
                {
                    // An empty body or one that is no image gives no bitmap, and so no tile.
                    Bitmap bitmap = byteBuffer == null ? null : BitmapFactory.decodeByteArray(byteBuffer.toByteArray(), 0, byteBuffer.size(), null);
                    if (bitmap == null)
                        return null;

                    // The image is redrawn onto a new ARGB_8888 bitmap with alpha 180 of 255,
                    // about 71 percent opacity, so the base map shows through.
                    Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    Paint p = new Paint();
                    p.setAlpha(180);

                    c.drawBitmap(bitmap, 0, 0, p);
                    // The decoded source is no longer needed once copied, so its memory is freed
                    // at once.
                    bitmap.recycle();

                    try
                    {
                        byteBuffer.close();
                    }
                    catch (Exception e)
                    {
                    }

                    return b;
                }
            });
            // An error answer gives no bitmap either.
            if (image == null)
                return null;

            // The capacity assumes four bytes a pixel, which is 262144 bytes for a 256 by 256
            // tile; PNG keeps the alpha channel.
            ByteArrayOutputStream stream = new ByteArrayOutputStream(image.getWidth() * image.getHeight() * 4);
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] data = stream.toByteArray();
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
            return new Tile(image.getWidth(), image.getHeight(), data);
        }

        /**
         * Returns null when the built string is not a valid URL, after printing the stack trace.
         */
        public URL getTileUrl(int x, int y, int zoom)
        {
            URL url = null;
            try
            {
                url = new URL(createTileUrl(x, y, zoom));
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            return url;
        }

        /**
         * Builds the binary digits most significant first by shifting right; 6 gives "110", while
         * 0 or a negative input gives an empty string.
         */
        private String intToBinary(int input)
        {
            StringBuilder output = new StringBuilder();
            for (int i = input; i > 0; i >>= 1)
            {
                output.insert(0, (i & 1) == 1 ? "1" : "0");
            }

            return output.toString();
        }

        /**
         * Worked example: x 3, y 5 and zoom 3 give the binaries 11 and 101, interleaved as 100111,
         * which is 39 and the quadkey 213; the URL then adds the tile set and the timestamp after
         * a u.
         */
        private String createTileUrl(int x, int y, int zoomLevel)
        {
            String xString = intToBinary(x);
            String yString = intToBinary(y);

            String binaryString = interleaveBinary(xString, yString);
            String quadKey = createQuadKeyFromInterleaved(binaryString, zoomLevel);
            return "http://gima.weather.com/TileServer/imgs/" + tileSet + "/u" + timestamp + "/" + quadKey + ".png";
        }

        /**
         * Reads the interleaved bits as a number and writes it as exactly zoomLevel base-4 digits,
         * highest first; for 39 at zoom 3 that is 39/16 = 2 rest 7, then 7/4 = 1 rest 3, then 3,
         * giving 213, and shorter inputs get leading zeros.
         */
        private String createQuadKeyFromInterleaved(String binaryString, int zoomLevel)
        {
            // A long, as from zoom 16 on the interleaved bits no longer fit in an int.
            long value = 0;
            for (int i = 0; i < binaryString.length(); i++)
            {
                value = value * 2 + (binaryString.charAt(i) == '1' ? 1 : 0);
            }

            int base = 4;

            StringBuilder quadKey = new StringBuilder();
            for (int z = zoomLevel - 1; z > -1; z--)
            {
                int digit = (int) (value / Math.pow(base, z));
                value = value % (long) (Math.pow(base, z));

                quadKey.append(digit);
            }

            return quadKey.toString();
        }

        /**
         * Pads the shorter string with leading zeros to equal length, then takes y's bit before
         * x's bit at each position, so each pair forms one base-4 digit with y as the high bit; x
         * 011 and y 101 give 10 01 11.
         */
        private String interleaveBinary(String x, String y)
        {
            StringBuilder output = new StringBuilder();

            if (x.length() - y.length() > 0)
            {
                int diff = x.length() - y.length();
                for (int d = 0; d < diff; d++)
                    y = "0" + y;

            }
            else if (y.length() - x.length() > 0)
            {
                int diff = y.length() - x.length();

                for (int d = 0; d < diff; d++)
                    x = "0" + x;
            }

            for (int i = 0; i < x.length(); i++)
            {
                output.append(y.charAt(i));
                output.append(x.charAt(i));
            }

            return output.toString();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A fresh child fragment each time; it fills R.id.map_holder once the transaction commits.
        map = new SupportMapFragment();

        FragmentManager manager = getChildFragmentManager();

        manager.beginTransaction().add(R.id.map_holder, map).commit();

        layers.setSelection(0);
        layers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The metadata is reloaded because the series date is read per layer, and a
                // successful load refreshes the tiles.
                layerName = getResources().getStringArray(R.array.layer_keys)[position];
                loadInitialMetaData();
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        mapTiles.setSelection(0);
        mapTiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Positions other than 0 and 1 leave 0, which is GoogleMap.MAP_TYPE_NONE.
                int mapType = 0;
                if (position == 0)
                {
                    mapType = GoogleMap.MAP_TYPE_NORMAL;
                }
                else if (position == 1)
                {
                    mapType = GoogleMap.MAP_TYPE_SATELLITE;
                }

                // The fragment's map object is null until the map is ready, so the change is
                // skipped then.
                if (getMap().getMap() != null)
                    getMap().getMap().setMapType(mapType);
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {

                // Each known layer key reads its page id from the application's metadata; an
                // unknown key keeps 0, and a stored value that is not a decimal integer throws
                // NumberFormatException.
                int pageid = 0;

                if(layerName.equals("radar"))
                {
                    //Open radar page
                    pageid = new Integer(
                            ((ARCApplication) getActivity().getApplication()).mMetaData.getString("RadarPage")
                    );
                }
                else if (layerName.equals("sat"))
                {
                    //Open satellite page
                    pageid = new Integer(
                            ((ARCApplication) getActivity().getApplication()).mMetaData.getString("SatPage")
                    );
                } else if (layerName.equals("clouds"))
                {
                    //Open clouds page
                    pageid = new Integer(
                            ((ARCApplication) getActivity().getApplication()).mMetaData.getString("CloudsPage")
                    );
                } else if (layerName.equals("rain"))
                {
                    //Open rain page
                    pageid = new Integer(
                            ((ARCApplication) getActivity().getApplication()).mMetaData.getString("RainPage")
                    );
                }
                else if(layerName.equals("windspeed"))
                {
                    //open wind page
                    pageid = new Integer(
                            ((ARCApplication) getActivity().getApplication()).mMetaData.getString("WindPage")
                    );
                }

                // WebContentView gets the page id through the extra named id.
                Intent detail = new Intent(getActivity(), WebContentView.class);

                detail.putExtra("id", pageid);
                startActivity(detail);

            }
        });
    }

    @Override public void onResume()
    {
        super.onResume();
        // Without a map object the controls are hidden, and no metadata or tiles are loaded.
        if(getMap().getMap() != null)
        {
            buttonContainer.setVisibility(View.VISIBLE);
            loadInitialMetaData();
            // Centres the camera at 40 N, 95 W with zoom 3.
            CameraUpdate viewUSA = CameraUpdateFactory.newLatLngZoom(new LatLng(40.0, -95.0), 3);
            getMap().getMap().moveCamera(viewUSA);
        }
        else
        {
            buttonContainer.setVisibility(View.GONE);
        }
    }

    public void loadInitialMetaData()
    {
        String baseUrl = "http://stats.weather-api.example/";
        AsyncHttpClient client = new AsyncHttpClient(baseUrl);
        client.get("weather-api.php", new JsonResponseHandler()
        {
            @Override public void onSuccess()
            {
                JsonElement resp = getContent();

                // A null body leaves timeStamp as it was; otherwise the first series entry's
                // unixDate under seriesInfo and the current layerName becomes the timestamp in
                // later tile URLs.
                if (resp != null)
                {
                    //We've got a weather response, just gonna pull out the desired info for now.
                    JsonObject layer = resp.getAsJsonObject().get("seriesInfo").getAsJsonObject().get(layerName).getAsJsonObject();
                    timeStamp = Long.parseLong(layer.get("series").getAsJsonArray().get(0).getAsJsonObject().get("@attributes").getAsJsonObject().get("unixDate").getAsString());
                }
            }

            @Override public void onFinish(boolean failed)
            {
                // Tiles are refreshed or the failure is shown only while the fragment is still
                // attached and not being removed, since both need its activity.
                if (!isDetached() && !isRemoving())
                {
                    if (!failed)
                    {
                        refreshTiles();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Failed to load map tiles", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void refreshTiles()
    {
        // The provider captures layerName and timeStamp now, so later changes to either need
        // another call.
        WeatherTileProvider prov = new WeatherTileProvider(layerName, timeStamp);
        if (getMap().getMap() != null)
        {
            // clear() removes the previous overlay first, so overlays do not stack on each layer
            // change.
            getMap().getMap().clear();
            getMap().getMap().addTileOverlay(new TileOverlayOptions().tileProvider(prov));
        }
    }
}
