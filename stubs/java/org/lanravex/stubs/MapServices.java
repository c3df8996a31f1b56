/*
 * Stand-in for the map services the app calls: the tile servers of the online tile sources and the
 * elevation service. An HTTP server on 127.0.0.1:80 (the test JVM's hosts file, stubs/hosts, names
 * their hosts as this machine) that serves any path ending in /<z>/<x>/<y>.png as a 256x256 PNG
 * computed from z, x and y, and answers getElevationProfile (outFormat=xml, latLngCollection=lat,
 * lng,...) with a status code and one height per point from a made-up relief. It keeps the requests
 * it served, host and path.
 */
package org.lanravex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapServices implements HttpHandler {
	private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png");
	private static final Pattern COLLECTION = Pattern.compile("latLngCollection=([^&]*)");

	/** Requests served, as "host path?query". */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.createContext("/", new MapServices());
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The made-up relief, in metres: a slope with gentle hills. */
	public static double height(double lat, double lng) {
		return 500 + 1000 * (lat - 45) + 500 * (lng - 24) + 100 * Math.sin(lat * 50) * Math.cos(lng * 50);
	}

	/** The colour of a tile: each tile of a zoom level differs from its neighbours. */
	public static int tileColor(int z, int x, int y) {
		return Color.HSBtoRGB(((x * 7 + y * 13 + z * 3) % 32) / 32f, 0.5f, 0.9f);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestHeaders().getFirst("Host") + " " + path + (query == null ? "" : "?" + query));
		byte[] body;
		String type;
		Matcher tile = TILE.matcher(path);
		Matcher collection = COLLECTION.matcher(query == null ? "" : query);
		if (tile.matches()) {
			body = tile(Integer.parseInt(tile.group(1)), Integer.parseInt(tile.group(2)), Integer.parseInt(tile.group(3)));
			type = "image/png";
		} else if (path.endsWith("/getElevationProfile") && collection.find()) {
			body = elevations(URLDecoder.decode(collection.group(1), "UTF-8")).getBytes("UTF-8");
			type = "text/xml";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] tile(int z, int x, int y) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(tileColor(z, x, y)));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, 255, 255);
		g.drawString(z + "/" + x + "/" + y, 8, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String elevations(String latLngCollection) {
		String[] values = latLngCollection.split(",");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><info>"
				+ "<statusCode>0</statusCode></info><elevationProfile>");
		for (int i = 0; i + 1 < values.length; i += 2) {
			double height = height(Double.parseDouble(values[i]), Double.parseDouble(values[i + 1]));
			xml.append("<distanceHeight><height>").append(Math.round(height * 10) / 10.0).append("</height></distanceHeight>");
		}
		return xml.append("</elevationProfile></response>").toString();
	}
}
