/*
 * Drives the map download screen under Robolectric: each test opens it from the map's menu, sets
 * the map name and level check boxes, and presses start or stop. The outcome is read from the
 * progress bar, the spinner, the files under MAPS_DIR and the error dialog. The first test also
 * parcels the surface the screen received, and selects the stored map to check it is shown without
 * requests to the map services; the other two cover stopping midway and an empty map name.
 */
package org.lanravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanravex.objects.MapSurface;
import org.lanravex.stubs.MapServices;
import org.lanravex.util.Maps3dConstants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends MapRun {

	/**
	 * Waits for the map's tiles before using the menu, then builds the download screen from the
	 * intent that nextStarted returns for the map.
	 */
	static DownloadMapActivity openDownload(Map3dActivity map) throws Exception {
		awaitTiles(map);
		pickMenu(map, "Download map");
		return Robolectric.buildActivity(DownloadMapActivity.class, nextStarted(map)).setup().get();
	}

	/**
	 * listFiles gives null for a missing directory, so a level that stored nothing counts as 0
	 * rather than failing.
	 */
	static int countFiles(File dir) {
		File[] files = dir.listFiles();
		int count = 0;
		for (int i = 0; files != null && i < files.length; i++) {
			count += files[i].isDirectory() ? countFiles(files[i]) : 1;
		}
		return count;
	}

	@Test
	public void downloadStoresTheShownAreaForOfflineUse() throws Exception {
		Map3dActivity map = startMap();
		DownloadMapActivity download = openDownload(map);
		assertEquals("level 14", ((CheckBox) download.findViewById(R.id.chkLevel1)).getText().toString());
		assertEquals("level 15", ((CheckBox) download.findViewById(R.id.chkLevel2)).getText().toString());
		assertEquals("level 16", ((CheckBox) download.findViewById(R.id.chkLevel3)).getText().toString());
		((EditText) download.findViewById(R.id.mapName)).setText("Sibiu");
		((CheckBox) download.findViewById(R.id.chkLevel1)).setChecked(true);
		((CheckBox) download.findViewById(R.id.chkLevel2)).setChecked(true);
		// The download runs off the main thread, so every check after the click polls with await
		// instead of reading the views at once.
		download.findViewById(R.id.startDwBtn).performClick();
		final View spinner = spinner(download);
		await("the spinner", new Callable<Boolean>() {
			public Boolean call() {
				return spinner.getVisibility() == View.VISIBLE;
			}
		});

		final ProgressBar progress = (ProgressBar) download.findViewById(R.id.prBarDw);
		await("the download", new Callable<Boolean>() {
			public Boolean call() {
				return progress.getMax() > 0 && progress.getProgress() == progress.getMax();
			}
		});
		// Only levels 14 and 15 are checked, and each level doubles the tiles on both sides: 16
		// tiles at 14 and 4 x 16 = 64 at 15, so the bar's maximum is 80.
		assertEquals(16 + 64, progress.getMax());
		assertEquals(View.GONE, spinner.getVisibility());
		// Tiles are stored under the map name, then the tile source name, then one directory per
		// level.
		File tiles = new File(Maps3dConstants.MAPS_DIR, "Sibiu/tiles/Mapnik");
		assertEquals(16, countFiles(new File(tiles, "14")));
		assertEquals(64, countFiles(new File(tiles, "15")));
		assertTrue(new File(Maps3dConstants.MAPS_DIR, "Sibiu/elevations").isFile());
		// the surface the screen got crosses a process again as it came
		MapSurface surface = download.getIntent().getParcelableExtra("MAP_SURFACE");
		// The parcel is rewound to position 0 after writing so that the MapSurface(Parcel)
		// constructor reads from the start; the tile source name must come back unchanged.
		Parcel parcel = Parcel.obtain();
		surface.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals("Mapnik", new MapSurface(parcel).getTileSourceName());
		parcel.recycle();

		// Clearing the recorded requests first means the empty list below proves the stored map
		// was shown from disk alone.
		MapServices.requests.clear();
		pickMenu(map, "Select map", "Sibiu");
		awaitTiles(map, 16);
		assertEquals("[]", MapServices.requests.toString());
	}

	@Test
	public void stopEndsTheDownloadKeepingTheTilesStored() throws Exception {
		DownloadMapActivity download = openDownload(startMap());
		((EditText) download.findViewById(R.id.mapName)).setText("Part");
		((CheckBox) download.findViewById(R.id.chkLevel3)).setChecked(true);
		download.findViewById(R.id.startDwBtn).performClick();
		final File tiles = new File(Maps3dConstants.MAPS_DIR, "Part/tiles/Mapnik/16");
		await("a tile", new Callable<Boolean>() {
			public Boolean call() {
				return countFiles(tiles) > 0;
			}
		});
		download.findViewById(R.id.stopDwBtn).performClick();
		// Counting twice, a second apart, shows no tile is written after stop; fewer than 256, the
		// 4 x 64 tiles of level 16, shows the download ended before finishing.
		Thread.sleep(1000);
		int stored = countFiles(tiles);
		Thread.sleep(1000);
		assertEquals(stored, countFiles(tiles));
		assertTrue(stored < 256);
	}

	@Test
	public void anEmptyMapNameIsRefused() throws Exception {
		DownloadMapActivity download = openDownload(startMap());
		((CheckBox) download.findViewById(R.id.chkLevel1)).setChecked(true);
		download.findViewById(R.id.startDwBtn).performClick();
		await("the message", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals("Map Name is empty.",
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// MAPS_DIR still holds a single entry, so the refused download created no map directory.
		assertEquals(1, Maps3dConstants.MAPS_DIR.list().length);
	}
}
