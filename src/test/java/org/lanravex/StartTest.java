package org.lanravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanravex.stubs.MapServices;
import org.lanravex.util.Maps3dConstants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends MapRun {

	@Test
	public void startShowsLiveMapAndKeepsItForTheNextStart() throws Exception {
		ActivityController<Map3dActivity> controller = Robolectric.buildActivity(Map3dActivity.class).setup();
		final Map3dActivity activity = controller.get();
		assertEquals("Maps3d - Live Map", activity.getTitle().toString());
		awaitTiles(activity);
		final TextView altitude = (TextView) ((LinearLayout) activity.findViewById(R.id.statistics)).getChildAt(0);
		await("the altitude label", new Callable<Boolean>() {
			public Boolean call() {
				return altitude.getText().length() > 0;
			}
		});
		long expected = Math.round(MapServices.height(45.644444, 24.522222));
		long shown = Long.parseLong(altitude.getText().toString().replaceAll("[^0-9-]", ""));
		assertTrue("altitude " + shown + " for " + expected, Math.abs(shown - expected) <= 2);
		// the map is raised by its elevations: twice the elevation, in pixels of the map
		double metresPerPixel = 2 * Math.PI * 6378137 * Math.cos(Math.toRadians(45.644444)) / (256 << 14);
		// The pin's height is the negated z argument of the frame's second glTranslatef, the one
		// that moves to the pin.
		float pinHeight = -calls(gl(activity), "glTranslatef").get(1).arg(2);
		assertEquals(2 * shown / metresPerPixel, pinHeight, 0.01 * pinHeight);
		File tiles = new File(Maps3dConstants.MAPS_DIR, "Live Map/tiles/Mapnik/14");
		assertEquals(4, tiles.list().length);
		assertTrue(new File(Maps3dConstants.MAPS_DIR, "Live Map/elevations").isFile());

		// Preferences are written as the screen is destroyed, so they are read only after destroy.
		controller.pause().stop().destroy();
		SharedPreferences prefs = activity.getSharedPreferences(Map3dActivity.PREFS_NAME, 0);
		assertEquals(14, prefs.getInt("zoomLevel", 0));
		assertEquals("Mapnik", prefs.getString("tileSource", null));
		assertEquals("Live Map", prefs.getString("mapName", null));
		assertEquals(45644444, prefs.getInt("latitudeCenter", 0), 100);
		assertEquals(24522222, prefs.getInt("longitudeCenter", 0), 100);

		// the next start finds tiles and elevations on disk
		MapServices.stop();
		// Cleared after stopping so any request counted below comes from the second start alone.
		MapServices.requests.clear();
		try {
			awaitTiles(startMap());
			assertEquals(0, MapServices.requests.size());
		} finally {
			MapServices.start();
		}
	}
}
