/*
 * Tests the import of OziExplorer maps: writeOziMap puts a calibration file and a JPEG into
 * IMPORTS_DIR, and the import screen is run on them. The first test checks the image is cut into
 * level-14 tiles stored with an elevations file, and that the imported map is then drawn from disk
 * with no service requests, before switching back to the live map. The second checks refusals:
 * nothing checked, an image name that climbs out of the maps directory, and a calibration file
 * whose image is missing.
 */
package org.lanravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanravex.stubs.GLRecorder;
import org.lanravex.stubs.MapServices;
import org.lanravex.util.Maps3dConstants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ImportOziTest extends MapRun {

	/** An OziExplorer map: a 600x400 JPEG calibrated from 24.50 E 45.66 N to 24.54 E 45.63 N. */
	static void writeOziMap(String name, String image) throws Exception {
		Maps3dConstants.IMPORTS_DIR.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 160, 80));
		FileOutputStream out = new FileOutputStream(new File(Maps3dConstants.IMPORTS_DIR, image + ".jpg"));
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		FileWriter map = new FileWriter(new File(Maps3dConstants.IMPORTS_DIR, name + ".map"));
		// The four MMPXY lines give the image's corner pixels and the four MMPLL lines their
		// longitude and latitude, in the same order: pixel 0,0 lies at 24.50 E 45.66 N and pixel
		// 599,399 at 24.54 E 45.63 N. Lines end in CR LF.
		map.write("OziExplorer Map Data File Version 2.2\r\n" + image + "\r\n" + image + ".jpg\r\n"
				+ "1 ,Map Code,\r\nWGS 84,WGS 84,   0.0000,   0.0000,WGS 84\r\nMMPNUM,4\r\n"
				+ "MMPXY,1,0,0\r\nMMPXY,2,599,0\r\nMMPXY,3,599,399\r\nMMPXY,4,0,399\r\n"
				+ "MMPLL,1,  24.500000,  45.660000\r\nMMPLL,2,  24.540000,  45.660000\r\n"
				+ "MMPLL,3,  24.540000,  45.630000\r\nMMPLL,4,  24.500000,  45.630000\r\n");
		map.close();
	}

	@Test
	public void importCutsTheImageIntoOziTiles() throws Exception {
		writeOziMap("sibiu", "sibiu_img");
		Map3dActivity map = startMap();
		awaitTiles(map);
		pickMenu(map, "Import Ozi map");
		ImportOziMapActivity screen = Robolectric.buildActivity(ImportOziMapActivity.class, nextStarted(map)).setup().get();
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.imp_ozi_map);
		// The check box of sibiu.map is the list's third child.
		CheckBox box = (CheckBox) list.getChildAt(2);
		assertEquals("sibiu.map", box.getText().toString());
		box.setChecked(true);
		screen.findViewById(R.id.startImpBtn).performClick();
		final ProgressBar progress = (ProgressBar) screen.findViewById(R.id.prBarDw);
		await("the import", new Callable<Boolean>() {
			public Boolean call() {
				return progress.getMax() > 0 && progress.getProgress() == progress.getMax();
			}
		});
		// 300x200 decoded pixels over 466x359 map pixels at level 14: 2 x 2 tiles of 164 pixels
		assertEquals(4, progress.getMax());
		assertEquals(View.GONE, spinner(screen).getVisibility());
		File tiles = new File(Maps3dConstants.MAPS_DIR, "sibiu_img/tiles/Ozi/14");
		// Tile paths are x/y at level 14; the 2 x 2 tiles span x 9307 to 9308 and y 5851 to 5852,
		// each file ending in .png.tile.
		for (String tile : new String[] { "9307/5851", "9307/5852", "9308/5851", "9308/5852" }) {
			Bitmap bitmap = BitmapFactory.decodeFile(new File(tiles, tile + ".png.tile").getPath());
			assertEquals(164, bitmap.getWidth());
			assertEquals(164, bitmap.getHeight());
		}
		assertTrue(new File(Maps3dConstants.MAPS_DIR, "sibiu_img/elevations").isFile());
		// The stored elevations come from an elevation profile request to the map services.
		assertTrue(MapServices.requests.toString().contains("getElevationProfile"));

		MapServices.requests.clear();
		pickMenu(map, "Select map", "sibiu_img");
		// A tile counts when its draw call binds a texture whose recorded image starts with 164,
		// the imported tile size; four such calls mean each imported tile is drawn with its own
		// image.
		final GLRecorder gl = gl(map);
		await("the imported tiles", new Callable<Boolean>() {
			public Boolean call() {
				int tiles = 0;
				for (GLRecorder.Call call : calls(gl, "glDrawElements")) {
					int[] image = gl.image(call.texture);
					tiles += image != null && image[0] == 164 ? 1 : 0;
				}
				return tiles == 4;
			}
		});
		// Selecting the imported map switches the surface to level 14, the only level the import
		// stored.
		assertEquals(14, map.getRenderer().getMapSurface().getZoomLevel());
		assertEquals("[]", MapServices.requests.toString());

		// from the offline Ozi source back to the live map, online
		pickMenu(map, "Select map", "Live Map");
		awaitTiles(map, 16);
	}

	@Test
	public void nothingCheckedOrAnImageOutsideTheMapsIsRefused() throws Exception {
		// The image name climbs two directories up, so a directory named after it would land
		// beside MAPS3D_PATH instead of under MAPS_DIR.
		writeOziMap("escape", "../../escape");
		Map3dActivity map = startMap();
		pickMenu(map, "Import Ozi map");
		ImportOziMapActivity screen = Robolectric.buildActivity(ImportOziMapActivity.class, nextStarted(map)).setup().get();
		screen.findViewById(R.id.startImpBtn).performClick();
		await("the message", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals("No map selected. Please select one.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((CheckBox) ((LinearLayout) screen.findViewById(R.id.imp_ozi_map)).getChildAt(2)).setChecked(true);
		screen.findViewById(R.id.startImpBtn).performClick();
		Thread.sleep(1000);
		// The progress staying at 0 shows the import never started for the escaping image.
		assertEquals(0, ((ProgressBar) screen.findViewById(R.id.prBarDw)).getProgress());
		// The JPEG that writeOziMap wrote does exist up there, yet no escape directory was made
		// next to it.
		assertTrue(new File(Maps3dConstants.MAPS3D_PATH.getParentFile(), "escape.jpg").exists());
		assertFalse(new File(Maps3dConstants.MAPS3D_PATH.getParentFile(), "escape").exists());

		// a calibration file without its image, which decodes to nothing as on a device: the
		// import ends, with nothing stored
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Deleting the imports first leaves lost.map as the only map file listed, in the same
		// child position as before.
		delete(Maps3dConstants.IMPORTS_DIR);
		writeOziMap("lost", "lost_img");
		new File(Maps3dConstants.IMPORTS_DIR, "lost_img.jpg").delete();
		pickMenu(map, "Import Ozi map");
		screen = Robolectric.buildActivity(ImportOziMapActivity.class, nextStarted(map)).setup().get();
		((CheckBox) ((LinearLayout) screen.findViewById(R.id.imp_ozi_map)).getChildAt(2)).setChecked(true);
		screen.findViewById(R.id.startImpBtn).performClick();
		Thread.sleep(1000);
		// Idling the main looper runs the UI updates the ended import posted before the spinner is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, spinner(screen).getVisibility());
		assertFalse(new File(Maps3dConstants.MAPS_DIR, "lost_img").exists());
	}
}
