/*
 * Exercises the WEATHER tab's map by sampling the colour at the centre of the drawn map to tell
 * when tiles change. It checks that the second layer's tile requests carry the first radar series
 * time from the weather feed and a three-digit quadkey. It also checks that the info button opens
 * a web page. WeatherTileProvider is tested alone as well: its URL building, traced on two tiles,
 * and getTile returning null for bad replies from a local HttpServer reached through the
 * http.proxyPort property.
 */
package com.garmerex.arc.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
		// The label is checked before selectTab(6) so that a reordered tab bar fails here rather
		// than later.
		assertEquals("WEATHER", main.getSupportActionBar().getTabAt(6).getText());
		main.selectTab(6);
		Run.settle(100);
		final AlertWeatherMap weather = (AlertWeatherMap) main.getCurrentFragment();
		final View map = weather.getMap().getView();
		final int plain = centre(map);
		assertTrue(Run.waitFor(() -> centre(map) != plain));
		// The base map's first drawn colour, so a layer change can be told apart from both it and
		// the blank map.
		final int satellite = centre(map);

		weather.layers.setSelection(1);
		assertTrue(Run.waitFor(() -> centre(map) != plain && centre(map) != satellite));
		String series = new Scanner(new URL("http://stats.weather-api.example/weather-api.php").openStream()).useDelimiter("\\A").next();
		String time = JsonParser.parseString(series).getAsJsonObject().getAsJsonObject("seriesInfo").getAsJsonObject("radar")
				.getAsJsonArray("series").get(0).getAsJsonObject().getAsJsonObject("@attributes").get("unixDate").getAsString();
		String tiles = Run.server().getWeatherTiles().toString();
		// Three digits from 0 to 3 mean zoom-3 tiles.
		assertTrue(tiles, tiles.matches(".*/TileServer/imgs/radar/u" + time + "/[0-3]{3}\\.png.*"));

		weather.infoButton.performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(WebContentView.class.getName(), page.getComponent().getClassName());
		assertEquals(7713, page.getIntExtra("id", 0));
	}

	/** A tile's quadkey: per zoom level, from the top, the digit 2 * y bit + x bit. */
	@Test
	public void tileUrlCarriesLayerTimeAndQuadkey() {
		// Traced for x 3 (011), y 5 (101), zoom 3: the top bits give 2*1+0 = 2, then 2*0+1 = 1,
		// then 2*1+1 = 3, so "213".
		assertEquals("http://gima.weather.com/TileServer/imgs/radar/u1700000000/213.png",
				new AlertWeatherMap.WeatherTileProvider("radar", 1700000000L).getTileUrl(3, 5, 3).toString());
		// From zoom 16 on the interleaved bits take 32 and more.
		assertEquals("http://gima.weather.com/TileServer/imgs/radar/u1700000000/3333333333333332.png",
				new AlertWeatherMap.WeatherTileProvider("radar", 1700000000L).getTileUrl(65534, 65535, 16).toString());
	}

	/** A tile server's error page, empty answer or answer that is no image gives no tile. */
	@Test
	public void tileThatIsNoImageGivesNoTile() throws Exception {
		// Each reply is a three-character status followed by the body. It is held in an array so
		// the handler sees each new value.
		final String[] reply = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = reply[0].substring(3).getBytes(StandardCharsets.UTF_8);
			// HttpServer takes -1 as "no body", so the empty reply is sent without one.
			exchange.sendResponseHeaders(Integer.parseInt(reply[0].substring(0, 3)), body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Run.server() is started before the override; the finally block points http.proxyPort
		// back at its port for later tests.
		Run.server();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			// An error status with HTML, a 200 with no body and a 200 with HTML all must give
			// null.
			for (String r : new String[] { "404<html>Not found</html>", "200", "200<html>Busy</html>" }) {
				reply[0] = r;
				assertNull(r, new AlertWeatherMap.WeatherTileProvider("radar", 1700000000L).getTile(0, 0, 1));
			}
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(Run.server().getPort()));
			server.stop(0);
		}
	}

	/** The colour at the middle of the map as it draws now. */
	private static int centre(View map) {
		// Draws the view into an ARGB bitmap of its own size and reads the pixel at half its width
		// and height.
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2);
	}
}
