/*
 * Fills in missing elevations for a list of GPoints. Values come first from the local database,
 * when a directory was given. Points still at NEGATIVE_INFINITY are then fetched from the online
 * service in batches of 12, and each fetched value is written back to the database. Once set,
 * errorLoading is never cleared. After that, later batches and later calls skip the service and
 * set those points to 0, and loadElevations returns the flag. The database is opened and closed
 * around each loadElevations call, so database use inside loadElevationsSrv depends on that call
 * having opened it.
 */
package org.lanravex.providers;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.lanravex.objects.GPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElevProvider {
	private static final Logger log = LoggerFactory.getLogger(ElevProvider.class);

	private boolean saveInDb;

	/**
	 * Becomes true when the network check or a request fails, and no code here ever sets it back
	 * to false.
	 */
	private boolean errorLoading;

	private ElevDatabase db;

	private INetworkAvailability networkAvailability;

	private boolean onlineMode;

	private Context context;

	/**
	 * Caps the number of coordinates sent in one request URL.
	 */
	private static final int NR_POINTS_PER_SET = 12;

	public ElevProvider(Context context, File dbDir, boolean onlineMode) {
		this.context = context;
		this.saveInDb = (dbDir != null);
		if (saveInDb) {
			db = new ElevDatabase(context, dbDir);
		}
		networkAvailability = new NetworkAvailability(context);
		this.onlineMode = onlineMode;
	}

	/**
	 * NEGATIVE_INFINITY marks a point without an elevation. In offline mode those points keep the
	 * marker. The finally block closes the database even when ElevSrvException propagates.
	 */
	public boolean loadElevations(List<GPoint> points) throws ElevSrvException {
		try {
			if (saveInDb) {
				db.open();
				db.loadElevations(points);
			}

			List<GPoint> gPoints = new ArrayList<GPoint>();
			for (GPoint gPoint : points) {
				if (gPoint.getElevation() == Float.NEGATIVE_INFINITY) {
					gPoints.add(gPoint);
				}
			}
			if (gPoints.size() > 0) {
				if (onlineMode) loadElevationsSrv(gPoints);
			}
		} finally {
			if (saveInDb) {
				db.close();
			}
		}

		return errorLoading;
	}

	public void setOnlineMode(boolean onlineMode) {
		this.onlineMode = onlineMode;
	}

	public void loadElevationsSrv(List<GPoint> points) throws ElevSrvException {
		if (!networkAvailability.isNetworkAvailable()) {
			log.debug("Skipping loading elevations due to NetworkAvailabliltyCheck.");
			errorLoading = true;
			return;
		}

		// The division rounds up. For 30 points, 30 / 12 = 2 with remainder 6, which gives 3
		// batches: [0,12), [12,24) and [24,30).
		int nrSets = points.size() / NR_POINTS_PER_SET;
		if (points.size() % NR_POINTS_PER_SET > 0) {
			nrSets++;
		}

		for (int i = 0; i < nrSets; i++) {
			// This branch is true only for the last batch, which may be shorter than 12.
			if (points.size() <= (i + 1) * NR_POINTS_PER_SET) {
				loadElevationsSet(points.subList(i * NR_POINTS_PER_SET, points.size()));
			} else {
				loadElevationsSet(points.subList(i * NR_POINTS_PER_SET, (i + 1) * NR_POINTS_PER_SET));
			}
		}

	}

	/**
	 * If an earlier failure has set errorLoading, this batch is zeroed without any request. The
	 * URL lists lat,lng pairs joined by commas. If the reply has no entity, the points keep their
	 * current values.
	 */
	private void loadElevationsSet(List<GPoint> points) throws ElevSrvException {
		if (!errorLoading) {
			log.debug("Load elevations from mapquest for " + points.size() + " points.");

			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			StringBuffer url = new StringBuffer(
					"http://open.mapquestapi.com/elevation/v1/getElevationProfile?callback=handleHelloWorldResponse&shapeFormat=raw&outFormat=xml&latLngCollection=");
			for (GPoint gPoint : points) {
				url.append(gPoint.getLatitude());
				url.append(",");
				url.append(gPoint.getLongitude());
				url.append(",");
			}
			// Removes the comma left after the last coordinate.
			url.deleteCharAt(url.length() - 1);
			log.debug("url: " + url.toString());
			HttpGet httpGet = new HttpGet(url.toString());

			HttpResponse response;
			try {
				response = httpClient.execute(httpGet, localContext);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					ElevResponse elevResponse = new ElevSrvRespParser(instream).parseXml();
					// Elevations are matched to points by position, so the counts must be equal; a
					// reply that could not be parsed gives none.
					if (elevResponse != null && elevResponse.elevations.size() == points.size()) {
						int i = 0;
						for (GPoint gPoint : points) {
							float elevation = elevResponse.elevations.get(i++).floatValue();
							if ((elevation < 0 || elevation > 9000) && saveInDb) { // values outside 0..9000 are treated as invalid
								// getDLongitude reads the spacing of the first two points of the
								// batch; a batch of one point is searched at its own place.
								elevation = db.getClosestElevation(gPoint, getDLongitude(points));
							}
							gPoint.setElevation(elevation);
							if (saveInDb) {
								// Coordinates are stored in Float.toString form, the same form
								// that ElevDatabase's queries use for their bounds.
								db.putElevation(Float.toString(gPoint.getLongitude()), Float.toString(gPoint.getLatitude()), elevation);
							}
						}
					} else {
						// The exception ends the whole batch loop. errorLoading stays false, and
						// the points of this batch and of later batches are left unchanged.
						instream.close();
						throw new ElevSrvException("Elevations not loaded successfully. (parity problems)");
					}
					instream.close();
				}
			} catch (ClientProtocolException e) {
				log.debug("got an error: ", e);
				resetElevations(points);
				errorLoading = true;
			} catch (IOException e) {
				log.debug("got an error: ", e);
				resetElevations(points);
				errorLoading = true;
			}
		} else {
			resetElevations(points);
		}
	}

	/**
	 * Uses 0 rather than NEGATIVE_INFINITY, so these points are not treated as missing by the next
	 * loadElevations call.
	 */
	private void resetElevations(List<GPoint> points) {
		for (GPoint point : points) {
			point.setElevation(0);
		}
	}

	/**
	 * For example, longitudes 10.00 and 10.01 give about 0.015. If the second longitude is
	 * smaller, the result is negative and the database search finds nothing, which yields 0.
	 */
	private float getDLongitude(List<GPoint> points) {
		if (points.size() < 2) {
			return 0;
		}
		return (points.get(1).getLongitude() - points.get(0).getLongitude()) * 1.5f; // search range is 1.5 times the point spacing
	}
	
	/**
	 * Only replaces the database object and leaves saveInDb as set in the constructor.
	 */
	public void setDbDir(File dbDir) {
		db = new ElevDatabase(context, dbDir);
	}
}
