/*
 * Covers following the GPS, recording a track, adding and deleting POIs while recording, and
 * closing a recording into a KML file that the track loader then lists. Fixes are fed through
 * Robolectric's location manager shadow after the main looper's clock is moved on three seconds,
 * and the map's position is read from its MapSurface. What was recorded is read back by opening
 * the recording database (DB_TRACKS_REC) under TRACKS_DIR. A recording needs GPS and then My
 * location picked from the menu before start_tr is clicked; record() and startWithLocation() do
 * these steps in that order. POIs go through AddPOIActivity, whose result is handed back to the
 * map by hand.
 */
package org.lanravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanravex.objects.GPoint;
import org.lanravex.stubs.GLRecorder;
import org.lanravex.tracking.KMLTrackParser;
import org.lanravex.tracking.TrackDatabase;
import org.lanravex.tracking.TrackObj;
import org.lanravex.util.Helper;
import org.lanravex.util.Maps3dConstants;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends MapRun {
	/** A GPS fix from the device's location manager, three seconds after the one before. */
	static void fix(Activity activity, double lat, double lng) {
		// Moves the looper's clock on before the fix, so successive fixes are three seconds apart
		// on the device clock as well as in their timestamps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Delivers the location update and whatever it posts before the caller inspects the map.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks GPS before My location; the recording test shows a recording is refused until both are
	 * on.
	 */
	static Map3dActivity startWithLocation() throws Exception {
		Map3dActivity map = startMap();
		awaitTiles(map);
		pickMenu(map, "GPS");
		pickMenu(map, "My location");
		return map;
	}

	/**
	 * Runs pending work first so a dialog raised by the last click is already shown, then returns
	 * the message of the latest alert dialog.
	 */
	static String message() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Opens the recording database just for this read and closes it in finally, even when loading
	 * the points throws.
	 */
	static List<GPoint> recorded(Context context, String track) {
		TrackDatabase db = new TrackDatabase(context, Maps3dConstants.TRACKS_DIR, TrackDatabase.DB_TRACKS_REC);
		db.open();
		try {
			return db.loadTrackPoints(track);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the last name getTrackNames lists, or null when the recording database holds no
	 * track at all.
	 */
	static String recordingName(Context context) {
		TrackDatabase db = new TrackDatabase(context, Maps3dConstants.TRACKS_DIR, TrackDatabase.DB_TRACKS_REC);
		db.open();
		try {
			List<String> names = db.getTrackNames();
			return names.isEmpty() ? null : names.get(names.size() - 1);
		} finally {
			db.close();
		}
	}

	@Test
	public void gpsThenMyLocationMovesTheMapToEachFix() throws Exception {
		// Picking GPS hides the GPS item and shows My location in its place, checked by preparing
		// the menu again without picking anything.
		Map3dActivity map = startMap();
		awaitTiles(map);
		pickMenu(map, "GPS");
		assertNull(menuItem(pickMenu(map), "GPS"));
		assertNotNull(menuItem(pickMenu(map), "My location"));
		pickMenu(map, "My location");
		fix(map, 45.650, 24.530);
		GeoPoint pos = map.getRenderer().getMapSurface().getCurrentPos();
		// The map centres on each fix, within 100 micro-degrees.
		assertEquals(45650000, pos.getLatitudeE6(), 100);
		assertEquals(24530000, pos.getLongitudeE6(), 100);
		awaitFrame(gl(map));
		fix(map, 45.700, 24.600);
		// The second fix lies far enough from the first that at least 12 of the 16 tiles must be
		// textured anew.
		awaitTiles(map, 12);
		pos = map.getRenderer().getMapSurface().getCurrentPos();
		assertEquals(45700000, pos.getLatitudeE6(), 100);
		assertEquals(24600000, pos.getLongitudeE6(), 100);
	}

	@Test
	public void startRecordingStoresEachNewFixAndDrawsTheSegments() throws Exception {
		Map3dActivity map = startMap();
		// Opens the track button panel so start_tr can be clicked.
		map.findViewById(R.id.tracks_b).performClick();
		map.findViewById(R.id.start_tr).performClick();
		// Neither without GPS nor with GPS alone does start_tr record: each time the same message
		// appears and no track is created.
		assertEquals("Location service not started.", message());
		pickMenu(map, "GPS");
		map.findViewById(R.id.start_tr).performClick();
		assertEquals("Location service not started.", message());
		assertNull(recordingName(map));

		pickMenu(map, "My location");
		map.findViewById(R.id.start_tr).performClick();
		// The new track's name is taken right after starting, before any fix has been recorded.
		String track = recordingName(map);
		fix(map, 45.6450, 24.5230);
		// The second fix repeats the first, so four fixes store only three points.
		fix(map, 45.6450, 24.5230);
		fix(map, 45.6455, 24.5240);
		fix(map, 45.6460, 24.5250);
		assertEquals(3, recorded(map, track).size());
		final GLRecorder gl = gl(map);
		// Three points are drawn as two textured line strips, one per segment.
		await("two segments", new Callable<Boolean>() {
			public Boolean call() {
				return TracksTest.trackLines(gl).size() == 2;
			}
		});
	}

	/** Starts a recording and records three fixes. */
	static String record(Map3dActivity map) throws Exception {
		// Opens the track button panel before starting, as a user would.
		map.findViewById(R.id.tracks_b).performClick();
		map.findViewById(R.id.start_tr).performClick();
		fix(map, 45.6450, 24.5230);
		fix(map, 45.6455, 24.5240);
		fix(map, 45.6460, 24.5250);
		return recordingName(map);
	}

	/** Adds a POI through the name screen, OK or Cancel, and hands its result to the map. */
	static void addPoi(Map3dActivity map, String name, boolean ok) {
		map.findViewById(R.id.add_poi).performClick();
		// The map starts the name screen for a result; building AddPOIActivity from that very
		// intent and returning its result through receiveResult stands in for the system's round
		// trip.
		ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
		AddPOIActivity screen = Robolectric.buildActivity(AddPOIActivity.class, started.intent).setup().get();
		((EditText) screen.findViewById(R.id.poiName)).setText(name);
		// After the name is typed, OK or Cancel must finish the screen either way, and the map
		// then gets whatever result code and intent it set.
		screen.findViewById(ok ? R.id.addPoiBtn : R.id.cancelBtn).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(map).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	static void awaitPoiLabels(Map3dActivity map, final int labels) throws Exception {
		final GLRecorder gl = gl(map);
		await(labels + " POI labels", new Callable<Boolean>() {
			public Boolean call() {
				// A label is a textured quad 64 wide; the wait also requires the three-point
				// recorded track to be drawn, so counts are taken from a frame that shows the
				// recording.
				return TracksTest.quads(gl, 64) == labels && TracksTest.trackLines(gl).contains(3);
			}
		});
	}

	@Test
	public void addPoiStoresItAtTheLastFixAndTheMapShowsIt() throws Exception {
		Map3dActivity map = startWithLocation();
		String track = record(map);
		// A cancelled POI is not stored, so only Spring appears below.
		addPoi(map, "Cancelled", false);
		addPoi(map, "Spring", true);
		awaitPoiLabels(map, 1);
		TrackDatabase db = new TrackDatabase(map, Maps3dConstants.TRACKS_DIR, TrackDatabase.DB_TRACKS_REC);
		db.open();
		assertEquals("[POIPoint [poiName=Spring]]", db.loadPOIs(track, TrackObj.TYPE_TRACK_REC).toString());
		GPoint at = db.loadPOIs(track, TrackObj.TYPE_TRACK_REC).get(0).getgPoint();
		db.close();
		// The POI is placed at the last fix of the recording, 45.6460, 24.5250.
		assertEquals(45.6460, at.getLatitude(), 1E-5);
		assertEquals(24.5250, at.getLongitude(), 1E-5);
	}

	@Test
	public void deleteLastPoiRemovesItFromTheMap() throws Exception {
		Map3dActivity map = startWithLocation();
		record(map);
		addPoi(map, "Spring", true);
		addPoi(map, "Summit", true);
		awaitPoiLabels(map, 2);
		// del_poi removes only the newest POI, Summit, leaving one label.
		map.findViewById(R.id.del_poi).performClick();
		awaitPoiLabels(map, 1);
	}

	@Test
	public void stopRecordingWritesTheTrackFileThatLoadTracksLists() throws Exception {
		Map3dActivity map = startWithLocation();
		String track = record(map);
		addPoi(map, "Spring", true);
		// Closing the recording writes TRACKS_DIR/track.kml, which is then parsed back on its own.
		map.findViewById(R.id.close_tr).performClick();

		File kml = new File(Maps3dConstants.TRACKS_DIR, track + ".kml");
		KMLTrackParser parser = new KMLTrackParser(kml);
		parser.parseKMLTrack(track);
		TrackObj written = parser.getTrackObj();
		written.fillTrackData();
		assertEquals(3, written.getTrackPoints().size());
		assertEquals(24.5250, written.getTrackPoints().get(2).getLongitude(), 1E-5);
		assertEquals("[POIPoint [poiName=Spring]]", written.getPois().toString());

		// The loader lists the new file followed by its one track's name.
		LoadTracksActivity screen = Robolectric.buildActivity(LoadTracksActivity.class, TracksTest.openLoadTracks(map).intent)
				.setup().get();
		assertEquals(java.util.Arrays.asList(track + ".kml", track), TracksTest.rows(screen));
	}

	@Test
	public void withoutARecordingStopAndThePoiButtonsChangeNothing() throws Exception {
		Map3dActivity map = startWithLocation();
		map.findViewById(R.id.tracks_b).performClick();
		map.findViewById(R.id.close_tr).performClick();
		map.findViewById(R.id.del_poi).performClick();
		addPoi(map, "Nowhere", true);
		assertNull(recordingName(map));
		assertTrue(Helper.getFileList(Maps3dConstants.TRACKS_DIR, "kml").isEmpty());
	}
}
