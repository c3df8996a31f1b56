/*
 * Checks how ElevProvider fills unknown elevations. Heights that ElevDatabase holds for the map
 * directory come from it. A service height below zero is replaced by a stored height close by, or
 * else left at 0. An unreadable service reply ends the load with ElevSrvException. Requests go to
 * the MapServices stub, whose relief 500 + 1000·(lat − 45) + 500·(lng − 24) ± 100 gives about
 * −6500 m near longitude 10, latitude 45. The last test feeds ElevSrvRespParser a stream that
 * yields three bytes per read.
 */
package org.lanravex.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanravex.MapRun;
import org.lanravex.objects.GPoint;
import org.lanravex.stubs.MapServices;
import org.lanravex.util.Maps3dConstants;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The elevations of a map: the local database first, then the elevation service. Near the tenth
 * meridian at latitude 45 the service's relief lies below 0, which the app takes as invalid.
 */
@RunWith(RobolectricTestRunner.class)
public class ElevationTest extends MapRun {
	private final Context context = RuntimeEnvironment.getApplication();
	private final File mapDir = new File(Maps3dConstants.MAPS_DIR, "Stored");

	/**
	 * Builds one GPoint per (longitude, latitude) pair, in that argument order, with
	 * NEGATIVE_INFINITY as the elevation still to be found; an odd count of values fails at
	 * lngLat[i + 1] with ArrayIndexOutOfBoundsException.
	 */
	private static List<GPoint> unknown(float... lngLat) {
		List<GPoint> points = new ArrayList<GPoint>();
		for (int i = 0; i < lngLat.length; i += 2) {
			points.add(new GPoint(lngLat[i], lngLat[i + 1], Float.NEGATIVE_INFINITY));
		}
		return points;
	}

	/**
	 * Opens and closes its own ElevDatabase for each height, so no connection is left open when
	 * the provider reads the same directory.
	 */
	private void store(String lng, String lat, float elev) {
		ElevDatabase db = new ElevDatabase(context, mapDir);
		db.open();
		db.putElevation(lng, lat, elev);
		db.close();
	}

	@Test
	public void storedElevationsAreFoundAcrossTheTenthMeridian() throws Exception {
		store("9.9995", "45.0", 321);
		store("10.0005", "45.0", 322);
		List<GPoint> points = unknown(9.9995f, 45f, 10.0005f, 45f);
		new ElevProvider(context, mapDir, true).loadElevations(points);
		assertEquals(321, points.get(0).getElevation(), 0);
		assertEquals(322, points.get(1).getElevation(), 0);
		// An empty request log shows that both heights came from the database and no service call
		// was made.
		assertEquals("[]", MapServices.requests.toString());
	}

	@Test
	public void anInvalidServiceHeightTakesAStoredOneNearby() throws Exception {
		// The stored key is 0.0005 west of point 0, while point 12 at longitude 10.02 lies about
		// 0.021 away; the service gives both a negative height, so each needs the fallback.
		store("9.999", "45.0", 321);
		// 13 points: the last batch holds one, with no neighbour to measure the search width by
		List<GPoint> points = unknown(9.9995f, 45f, 10.0005f, 45f);
		for (int i = 0; i < 11; i++) {
			points.addAll(unknown(10.01f + i * 0.001f, 45f));
		}
		new ElevProvider(context, mapDir, true).loadElevations(points);
		assertEquals(321, points.get(0).getElevation(), 0);
		assertEquals(0, points.get(12).getElevation(), 0);
	}

	@Test
	public void anUnreadableReplyIsAnElevationError() throws Exception {
		MapServices.stop();
		// MapServices holds port 80 on loopback, so it is stopped before this server binds the
		// same address; the finally block restarts it for the tests that follow.
		HttpServer truncated = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		truncated.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "<response><elevationProfile><distanceHeight><height>51".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		truncated.start();
		try {
			new ElevProvider(context, mapDir, true).loadElevations(unknown(24.5f, 45.6f, 24.6f, 45.6f));
			fail("no error for a truncated reply");
		} catch (ElevSrvException e) {
			// the tile keeps the elevations it has
		} finally {
			truncated.stop(0);
			MapServices.start();
		}
	}

	@Test
	public void heightsReadInPiecesAreReadWhole() throws Exception {
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><info><statusCode>0</statusCode></info><elevationProfile>"
				+ "<distanceHeight><height>1234.5</height></distanceHeight>"
				+ "<distanceHeight><height>678</height></distanceHeight></elevationProfile></response>").getBytes("UTF-8");
		// the network hands the reply over a few bytes at a time
		InputStream pieces = new ByteArrayInputStream(reply) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Caps each read at three bytes, so "1234.5" reaches the parser split over several
				// reads.
				return super.read(b, off, Math.min(len, 3));
			}
		};
		ElevResponse response = new ElevSrvRespParser(pieces).parseXml();
		assertEquals(Arrays.asList(1234.5f, 678f), response.elevations);
	}
}
