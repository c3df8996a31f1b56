/*
 * Covers the track buttons: the panel toggle, loading KML tracks through LoadTracksActivity into
 * the track database (DB_TRACKS), drawing them on the map, refusing a track already loaded or an
 * empty selection, and clean_tr clearing everything loaded. KML text is written into TRACKS_DIR
 * before the loader screen is built from the intent the map started. The results are read from the
 * screen's rows and checkboxes, from the database and from the last frame. In that frame, mode 3
 * glDrawArrays calls are track line strips and mode 5 calls starting at 0 are quads told apart by
 * their image width.
 */
package org.lanravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanravex.objects.GPoint;
import org.lanravex.stubs.GLRecorder;
import org.lanravex.stubs.MapServices;
import org.lanravex.tracking.TrackDatabase;
import org.lanravex.tracking.TrackObj;
import org.lanravex.util.Maps3dConstants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TracksTest extends MapRun {

	/** Two tracks without elevations and a POI after them in one folder, as Google Earth saves them. */
	static final String HIKES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<name>Hikes</name>\n<Folder>\n<name>Hikes</name>\n"
			+ "<Placemark>\n<name>Ridge</name>\n<LineString>\n<tessellate>1</tessellate>\n<coordinates>\n"
			+ "\t24.51,45.64,0 24.515,45.645,0 24.52,45.65,0 \n</coordinates>\n</LineString>\n</Placemark>\n"
			+ "<Placemark>\n<name>Valley</name>\n<LineString>\n<coordinates>24.53,45.63,0 24.535,45.635,0</coordinates>\n"
			+ "</LineString>\n</Placemark>\n"
			+ "<Placemark>\n<name>Hut</name>\n<Point>\n<coordinates>24.52,45.65,0</coordinates>\n</Point>\n</Placemark>\n"
			+ "</Folder>\n</Document>\n</kml>\n";

	/** One track with elevations, as KMLTrackFileWriter writes it. */
	static final String MORNING = "<?xml version='1.0' encoding='UTF-8' standalone='no' ?>\n"
			+ "<kml xmlns=\"http://earth.google.com/kml/2.2\">\n  <Folder>\n    <name>Morning</name>\n"
			+ "    <description>Morning</description>\n    <Placemark>\n      <name>Morning</name>\n"
			+ "      <LineString>\n        <coordinates>24.5,45.6,400.0 24.51,45.61,410.0 24.52,45.62,420.0 "
			+ "24.53,45.63,430.0 </coordinates>\n      </LineString>\n    </Placemark>\n  </Folder>\n</kml>\n";

	/**
	 * Makes the folder first because storage starts empty in each test and it may not exist yet.
	 */
	static void writeTrackFile(String name, String kml) throws Exception {
		Maps3dConstants.TRACKS_DIR.mkdirs();
		FileWriter out = new FileWriter(new File(Maps3dConstants.TRACKS_DIR, name));
		out.write(kml);
		out.close();
	}

	/**
	 * Opens the track panel, clicks load_tr and returns the intent the map started for a result,
	 * from which the tests build LoadTracksActivity.
	 */
	static ShadowActivity.IntentForResult openLoadTracks(Map3dActivity map) {
		map.findViewById(R.id.tracks_b).performClick();
		map.findViewById(R.id.load_tr).performClick();
		return shadowOf(map).getNextStartedActivityForResult();
	}

	/**
	 * Reads every child but the last as text: file names each followed by their track names; a
	 * CheckBox is a TextView, so the cast holds for both kinds of row.
	 */
	static List<String> rows(Activity screen) {
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.tracks);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount() - 1; i++) {
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return rows;
	}

	/**
	 * Checks each CheckBox whose text is this track name; with two tracks of the same name both
	 * would be checked.
	 */
	static void check(Activity screen, String track) {
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.tracks);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof CheckBox && ((CheckBox) list.getChildAt(i)).getText().toString().equals(track)) {
				((CheckBox) list.getChildAt(i)).setChecked(true);
			}
		}
	}

	/** The point counts of the track lines the last frame drew textured. */
	static List<Integer> trackLines(GLRecorder gl) {
		List<Integer> lines = new ArrayList<Integer>();
		for (GLRecorder.Call call : calls(gl, "glDrawArrays")) {
			// glDrawArrays takes mode, first and count, so a mode 3 draw with an image behind its
			// texture adds its count, the number of points in that strip.
			if ((Integer) call.args[0] == 3 && gl.image(call.texture) != null) {
				lines.add((Integer) call.args[2]);
			}
		}
		return lines;
	}

	/** The textured quads the last frame drew with an image of this width (pins 32, labels 64). */
	static int quads(GLRecorder gl, int width) {
		int quads = 0;
		for (GLRecorder.Call call : calls(gl, "glDrawArrays")) {
			int[] image = gl.image(call.texture);
			// Counts mode 5 draws starting at vertex 0 whose texture's image is exactly this
			// width; a draw with no image is never counted.
			quads += (Integer) call.args[0] == 5 && (Integer) call.args[1] == 0 && image != null && image[0] == width ? 1 : 0;
		}
		return quads;
	}

	@Test
	public void tracksButtonShowsAndHidesTheTrackButtons() throws Exception {
		Map3dActivity map = startMap();
		View panel = map.findViewById(R.id.tracks_btn);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		map.findViewById(R.id.tracks_b).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		map.findViewById(R.id.tracks_b).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void loadTracksStoresTheCheckedTracksAndTheMapDrawsThem() throws Exception {
		// HIKES has tracks with zero elevations, Ridge and Valley, plus the Hut point, and MORNING
		// has one track with its own elevations.
		writeTrackFile("hikes.kml", HIKES);
		writeTrackFile("morning.kml", MORNING);
		Map3dActivity map = startMap();
		awaitTiles(map);
		ShadowActivity.IntentForResult started = openLoadTracks(map);
		final LoadTracksActivity screen = Robolectric.buildActivity(LoadTracksActivity.class, started.intent).setup().get();
		List<String> rows = rows(screen);
		int hikes = rows.indexOf("hikes.kml");
		// Hikes's two tracks follow its file row in either order, and with morning.kml and Morning
		// the list has five rows.
		assertEquals(new HashSet<String>(Arrays.asList("Ridge", "Valley")), new HashSet<String>(rows.subList(hikes + 1, hikes + 3)));
		assertEquals("Morning", rows.get(rows.indexOf("morning.kml") + 1));
		assertEquals(5, rows.size());

		check(screen, "Ridge");
		check(screen, "Morning");
		MapServices.requests.clear();
		// The screen loads in the background and finishes when done, so the test waits for it to
		// finish before looking at the database.
		screen.findViewById(R.id.loadTracksBtn).performClick();
		await("the tracks loaded", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		TrackDatabase db = new TrackDatabase(map, Maps3dConstants.TRACKS_DIR, TrackDatabase.DB_TRACKS);
		db.open();
		assertEquals(2, db.getTrackNames().size());
		List<GPoint> ridge = db.loadTrackPoints("Ridge");
		assertEquals(3, ridge.size());
		assertEquals(MapServices.height(45.65, 24.52), ridge.get(2).getElevation(), 0.1);
		assertEquals(Arrays.asList(400f, 410f, 420f, 430f), Arrays.asList(elevations(db.loadTrackPoints("Morning"))));
		// The Hut point is stored with Ridge, the only track checked from its file.
		assertEquals(1, db.loadPOIs("Ridge", "track").size());
		db.close();

		// Hands the loader's result to the map, which must then draw the three-point and
		// four-point strips, two quads 32 wide and one 64 wide.
		shadowOf(map).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		final GLRecorder gl = gl(map);
		await("the tracks drawn", new Callable<Boolean>() {
			public Boolean call() {
				List<Integer> lines = trackLines(gl);
				return lines.contains(3) && lines.contains(4) && quads(gl, 32) == 2 && quads(gl, 64) == 1;
			}
		});

		// a track loaded again is refused with a message, and stored once
		final LoadTracksActivity again = Robolectric.buildActivity(LoadTracksActivity.class, openLoadTracks(map).intent).setup().get();
		check(again, "Morning");
		again.findViewById(R.id.loadTracksBtn).performClick();
		await("the track refused", new Callable<Boolean>() {
			public Boolean call() {
				return again.isFinishing();
			}
		});
		// Loading Morning a second time finishes the screen with this message and leaves two
		// tracks stored.
		assertEquals("The track Morning already loaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		db.open();
		assertEquals(2, db.getTrackNames().size());
		db.close();
	}

	@Test
	public void cleanTracksRemovesTheLoadedTracksFromMapAndDatabase() throws Exception {
		// Saves a two-point track straight into the database before the map starts, so the map
		// must draw it on its own at start.
		TrackObj track = new TrackObj("Morning", TrackObj.TYPE_TRACK);
		track.addTrackPoint(new GPoint(24.52f, 45.64f, 400f));
		track.addTrackPoint(new GPoint(24.53f, 45.65f, 410f));
		TrackDatabase db = new TrackDatabase(RuntimeEnvironment.getApplication(), Maps3dConstants.TRACKS_DIR,
				TrackDatabase.DB_TRACKS);
		db.open();
		db.saveTrack(track);
		db.close();
		Map3dActivity map = startMap();
		final GLRecorder gl = gl(map);
		await("the track drawn", new Callable<Boolean>() {
			public Boolean call() {
				return trackLines(gl).equals(Arrays.asList(2));
			}
		});

		map.findViewById(R.id.tracks_b).performClick();
		map.findViewById(R.id.clean_tr).performClick();
		// After clean_tr the next frame draws no track line and the database holds no track name.
		awaitFrame(gl);
		assertEquals("[]", trackLines(gl).toString());
		db.open();
		assertEquals("[]", db.getTrackNames().toString());
		db.close();
	}

	@Test
	public void loadingNothingCheckedOrWithoutKmlFilesIsRefused() throws Exception {
		Map3dActivity map = startMap();
		LoadTracksActivity screen = Robolectric.buildActivity(LoadTracksActivity.class, openLoadTracks(map).intent).setup().get();
		// With no KML file the list holds only the message row and the load button is hidden.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("No kml file found in tracks folder."), rows(screen));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.loadTracksBtn).getVisibility());

		writeTrackFile("morning.kml", MORNING);
		screen = Robolectric.buildActivity(LoadTracksActivity.class, openLoadTracks(map).intent).setup().get();
		// With a file present but nothing checked, loading shows a message and the screen stays
		// open.
		screen.findViewById(R.id.loadTracksBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No track selected. Please select one.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(screen.isFinishing());
	}

	/**
	 * Boxed Float values so Arrays.asList compares element by element; a float[] would make a
	 * one-element list.
	 */
	static Float[] elevations(List<GPoint> points) {
		Float[] elevations = new Float[points.size()];
		for (int i = 0; i < elevations.length; i++) {
			elevations[i] = points.get(i).getElevation();
		}
		return elevations;
	}
}
