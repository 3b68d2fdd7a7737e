package com.garmerex.arc.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garmerex.arc.MainView;
import com.garmerex.arc.Run;
import com.garmerex.arc.Taps;
import com.garmerex.arc.WebContentView;
import com.google.gson.JsonParser;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The weather map, MainView's WEATHER tab: the layers' tiles over the map, and the layer's page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertWeatherMapTest {
	@Test
	public void secondLayerShowsItsTilesAndPage() throws Exception {
		MainView main = (MainView) Taps.main();
		assertEquals("WEATHER", main.getSupportActionBar().getTabAt(6).getText());
		main.selectTab(6);
		Run.settle(100);
		final AlertWeatherMap weather = (AlertWeatherMap) main.getCurrentFragment();
		final View map = weather.getMap().getView();
		final int plain = centre(map);
		assertTrue(Run.waitFor(() -> centre(map) != plain));
		final int satellite = centre(map);

		weather.layers.setSelection(1);
		assertTrue(Run.waitFor(() -> centre(map) != plain && centre(map) != satellite));
		String series = new Scanner(new URL("http://stats.weather-api.example/weather-api.php").openStream()).useDelimiter("\\A").next();
		String time = JsonParser.parseString(series).getAsJsonObject().getAsJsonObject("seriesInfo").getAsJsonObject("radar")
				.getAsJsonArray("series").get(0).getAsJsonObject().getAsJsonObject("@attributes").get("unixDate").getAsString();
		String tiles = Run.server().getWeatherTiles().toString();
		assertTrue(tiles, tiles.matches(".*/TileServer/imgs/radar/u" + time + "/[0-3]{3}\\.png.*"));

		weather.infoButton.performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(WebContentView.class.getName(), page.getComponent().getClassName());
		assertEquals(7713, page.getIntExtra("id", 0));
	}

	/** A tile's quadkey: per zoom level, from the top, the digit 2 * y bit + x bit. */
	@Test
	public void tileUrlCarriesLayerTimeAndQuadkey() {
		assertEquals("http://gima.weather.com/TileServer/imgs/radar/u1700000000/213.png",
				new AlertWeatherMap.WeatherTileProvider("radar", 1700000000L).getTileUrl(3, 5, 3).toString());
	}

	/** The colour at the middle of the map as it draws now. */
	private static int centre(View map) {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2);
	}
}
