package org.lanravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanravex.objects.MapSurface;
import org.lanravex.stubs.GLRecorder;
import org.lanravex.stubs.MapServices;
import org.lanravex.util.Maps3dConstants;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends MapRun {

	@Test
	public void mapModePicksAnotherOnlineSourceAndKeepsIt() throws Exception {
		// Built through a controller rather than startMap so the test can later pause, stop and
		// destroy this same screen and then check what it saved.
		ActivityController<Map3dActivity> controller = Robolectric.buildActivity(Map3dActivity.class).setup();
		Map3dActivity activity = controller.get();
		awaitTiles(activity);
		Menu sources = pickMenu(activity, "Map mode");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < sources.size(); i++) {
			titles.add(sources.getItem(i).getTitle().toString());
		}
		// The submenu must list exactly these ten sources in this order, and at start the first,
		// Mapnik, is the checked one.
		assertEquals(Arrays.asList("Mapnik", "Cycle Map", "Public transport", "OSM base layer", "Topographic", "Hills",
				"CloudMade (Standard tiles)", "CloudMade (small tiles)", "Mapquest", "Mapquest Aerial"), titles);
		assertTrue(sources.getItem(0).isChecked());

		// Cleared just before the switch so the request check below sees only what the new source
		// asked for.
		MapServices.requests.clear();
		pickMenu(activity, "Map mode", "Cycle Map");
		// A fresh count of 16 means every one of the 16 tiles now carries a texture newer than any
		// drawn before the switch, so none is left over from Mapnik.
		awaitTiles(activity, 16);
		assertTrue(MapServices.requests.toString().contains("tile.opencyclemap.org /cycle/14/"));
		// Tiles are stored as z/x/y (see storeTile), so the 16 new tiles span four column folders
		// under level 14, a block four columns wide.
		assertEquals(4, new File(Maps3dConstants.MAPS_DIR, "Live Map/tiles/CycleMap/14").list().length);

		// Destroying the screen is what writes the preferences, so the chosen source name is only
		// checked afterwards, and a new start must come up with it.
		controller.pause().stop().destroy();
		assertEquals("CycleMap", activity.getSharedPreferences(Map3dActivity.PREFS_NAME, 0).getString("tileSource", null));
		activity = startMap();
		awaitTiles(activity);
		assertEquals("CycleMap", activity.getMapView().getModel().getTileProvider().getTileSource().name());
	}

	@Test
	public void selectMapShowsAStoredMapOfflineAndLiveMapOnline() throws Exception {
		Map3dActivity activity = startMap();
		awaitTiles(activity);
		// a stored map: 6 x 6 tiles at levels 15 and 16, and a folder without tiles
		for (int x = 18424; x < 18430; x++) {
			for (int y = 11620; y < 11626; y++) {
				// Level 15 covers x 18424 to 18429 and y 11620 to 11625; at level 16 only the tile
				// at twice each coordinate is stored, one of the four under each level-15 tile.
				storeTile("Stored", "Mapnik", 15, x, y);
				storeTile("Stored", "Mapnik", 16, 2 * x, 2 * y);
			}
		}
		// A folder with no tiles still counts as a map, so the submenu holds Live Map, Stored and
		// Empty.
		new File(Maps3dConstants.MAPS_DIR, "Empty").mkdirs();
		Menu maps = pickMenu(activity, "Select map");
		assertEquals(3, maps.size());
		assertTrue(menuItem(maps, "Live Map").isChecked());

		MapServices.requests.clear();
		// Picking a stored map sets the window title to "Maps3d - " and the map's name.
		pickMenu(activity, "Select map", "Stored");
		assertEquals("Maps3d - Stored", activity.getTitle().toString());
		awaitTiles(activity, 16);
		MapSurface surface = activity.getRenderer().getMapSurface();
		// The stored map opens at its lowest stored level, 15, not at the live map's 14.
		assertEquals(15, surface.getZoomLevel());
		// The middle of the stored block: its columns run from 18424 up to 18430 exclusive, so the
		// centre lies at pixel 18427 * 256, the west edge of tile 18427, and likewise for rows at
		// 11623 * 256; the position may be off by 100 micro-degrees.
		GeoPoint middle = microsoft.mappoint.TileSystem.PixelXYToLatLong(18427 * 256, 11623 * 256, 15, null);
		assertEquals(middle.getLatitudeE6(), surface.getCurrentPos().getLatitudeE6(), 100);
		assertEquals(middle.getLongitudeE6(), surface.getCurrentPos().getLongitudeE6(), 100);
		assertEquals("[]", MapServices.requests.toString());

		// With no tiles there is no middle, so the map falls back to level 14 and the latitude
		// 45644444 that StartTest sees on a first start.
		pickMenu(activity, "Select map", "Empty");
		assertEquals(14, surface.getZoomLevel());
		assertEquals(45644444, surface.getCurrentPos().getLatitudeE6(), 100);
		final GLRecorder gl = gl(activity);
		// Waits until the last frame draws no 256x256 textured tile at all, so nothing from Stored
		// is left on screen.
		await("an empty map", new Callable<Boolean>() {
			public Boolean call() {
				return texturedTiles(gl, 0) == 0;
			}
		});

		// a stored folder with a note beside its tiles has no middle either
		File noted = new File(Maps3dConstants.MAPS_DIR, "Noted/tiles/Mapnik/15/18424");
		// Only notes.txt is written beside the column folder, no .png.tile file, so the map finds
		// no tile to take a middle from and the position stays as it was.
		noted.mkdirs();
		new FileOutputStream(new File(noted, "notes.txt")).close();
		pickMenu(activity, "Select map", "Noted");
		assertEquals("Maps3d - Noted", activity.getTitle().toString());
		assertEquals(45644444, surface.getCurrentPos().getLatitudeE6(), 100);

		// Going back to the live map must redraw all 16 tiles anew and switch the tile provider to
		// online mode.
		pickMenu(activity, "Select map", "Live Map");
		awaitTiles(activity, 16);
		assertEquals("Maps3d - Live Map", activity.getTitle().toString());
		assertTrue(surface.getTileProvider().isOnlineMode());
	}

	/**
	 * Writes one 256x256 tile of a single colour, the one MapServices.tileColor gives for z, x and
	 * y, as a PNG at MAPS_DIR/map/tiles/source/z/x/y.png.tile, the same layout the live map's
	 * folder shows.
	 */
	static void storeTile(String map, String source, int z, int x, int y) throws Exception {
		File dir = new File(Maps3dConstants.MAPS_DIR, map + "/tiles/" + source + "/" + z + "/" + x);
		dir.mkdirs();
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(MapServices.tileColor(z, x, y));
		File file = new File(dir, y + ".png.tile");
		FileOutputStream out = new FileOutputStream(file);
		tile.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// stored over a week ago: offline, a tile does not expire
		file.setLastModified(System.currentTimeMillis() - 8 * Maps3dConstants.ONE_DAY);
	}

	@Test
	public void aboutShowsTheAppAndOkClosesIt() throws Exception {
		Map3dActivity activity = startMap();
		pickMenu(activity, "About");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("Maps3d", shadowOf(about).getTitle().toString());
		assertEquals(activity.getString(R.string.about_message), shadowOf(about).getMessage().toString());
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the click's dismissal take effect before isShowing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());
	}
}
