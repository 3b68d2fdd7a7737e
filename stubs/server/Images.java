/*
 * Part of the stand-in for the app's web services (see StandInServer): the PNGs it draws, the
 * static map of the Google static-map stand-in, the weather tiles and the app icons of the other-apps
 * feed.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

final class Images {
	/** Google's static maps are at most this wide and high. */
	private static final int MAX_SIDE = 640;

	private Images() {
	}

	/**
	 * A static map: size "WxH", a grid, and a pin for each marker ("color:blue|lat,lng|…") placed
	 * by the Web Mercator projection around center ("lat,lng"; left empty, the first marker, as
	 * Google centres on the markers) at the zoom asked.
	 */
	static byte[] map(String size, String center, String zoom, String markers) {
		String[] wh = (size == null ? "256x256" : size).split("x");
		int w = Math.min(MAX_SIDE, Integer.parseInt(wh[0])), h = Math.min(MAX_SIDE, Integer.parseInt(wh[1]));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xEDE8DC));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0xD0CABB));
		for (int i = 0; i < Math.max(w, h); i += 32) {
			g.drawLine(i, 0, i, h);
			g.drawLine(0, i, w, i);
		}
		// Without a center, the first marker's point becomes the centre, and the zoom stays as
		// asked (10 when none is given), so other markers may fall outside the image. Google
		// instead picks a centre and zoom that show all markers.
		if (markers != null && (center == null || center.isEmpty())) {
			for (String part : markers.split("\\|")) {
				if (part.contains(",")) {
					center = part;
					break;
				}
			}
		}
		if (markers != null && center != null) {
			double scale = 256 * Math.pow(2, zoom == null ? 10 : Integer.parseInt(zoom));
			String[] c = center.split(",");
			double cx = x(Double.parseDouble(c[1]), scale), cy = y(Double.parseDouble(c[0]), scale);
			g.setColor(Color.RED);
			for (String part : markers.split("\\|")) {
				if (part.startsWith("color:")) {
					g.setColor(colour(part.substring(6)));
				} else if (part.contains(",")) {
					String[] p = part.split(",");
					int px = (int) (w / 2 + x(Double.parseDouble(p[1]), scale) - cx);
					int py = (int) (h / 2 + y(Double.parseDouble(p[0]), scale) - cy);
					g.fillOval(px - 6, py - 18, 12, 12);
					g.drawLine(px, py - 6, px, py);
				}
			}
		}
		g.dispose();
		return png(image);
	}

	/**
	 * A weather tile: translucent, in the colour of its layer (the layers in the server's order),
	 * its edge drawn solid.
	 */
	static byte[] weatherTile(int layer) {
		int[] colours = { 0x80607890, 0x8000C040, 0x80C8D0D8, 0x802060FF, 0x80FF8000 };
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(colours[layer], true));
		g.fillRect(0, 0, 256, 256);
		g.setColor(new Color(colours[layer] | 0xFF000000));
		g.drawRect(0, 0, 255, 255);
		g.dispose();
		return png(image);
	}

	/** A square app icon, coloured after its name. */
	static byte[] icon(String name) {
		BufferedImage image = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 72, 72);
		g.setColor(Color.WHITE);
		g.drawRect(8, 8, 55, 55);
		g.dispose();
		return png(image);
	}

	private static double x(double lng, double scale) {
		return (lng + 180) / 360 * scale;
	}

	private static double y(double lat, double scale) {
		double s = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
	}

	/**
	 * Only blue, green and black are known, and any other name comes out red. Google also takes
	 * colours such as purple, yellow, gray, orange, white, brown and 0xRRGGBB values.
	 */
	private static Color colour(String name) {
		switch (name) {
			case "blue":
				return Color.BLUE;
			case "green":
				return Color.GREEN;
			case "black":
				return Color.BLACK;
			default:
				return Color.RED;
		}
	}

	private static byte[] png(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
