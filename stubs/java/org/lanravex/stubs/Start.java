/*
 * The start: does a device's part and starts the app under Robolectric. It mounts the external
 * storage in target/device, starts the map services stand-in (not with -Doffline), starts
 * Map3dActivity as the launcher does, with the GL stand-in, waits until a frame has drawn the loaded
 * tiles and prints the title, the centre and zoom level, the tiles drawn and the altitude label.
 * The app's preferences are kept in target/device between starts, as a device keeps them.
 * Run: mvn -q test -Dtest=Start
 */
package org.lanravex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanravex.Map3dActivity;
import org.lanravex.R;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		File device = new File("target/device").getAbsoluteFile();
		File savedPrefs = new File(device, Map3dActivity.PREFS_NAME + ".xml");
		device.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(device.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Map3dActivity> controller = Robolectric.buildActivity(Map3dActivity.class);
		File prefs = new File(controller.get().getDataDir(), "shared_prefs/" + savedPrefs.getName());
		if (savedPrefs.isFile()) {
			prefs.getParentFile().mkdirs();
			Files.copy(savedPrefs.toPath(), prefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (System.getProperty("offline") == null) {
			MapServices.start();
		}
		Map3dActivity activity = controller.setup().get();
		GLRecorder gl = ((GLStandIn) Shadow.extract(activity.getMapView())).getRecorder();
		TextView altitude = (TextView) ((LinearLayout) activity.findViewById(R.id.statistics)).getChildAt(0);
		long end = System.currentTimeMillis() + 60000;
		int tiles = 0;
		while ((tiles < 16 || altitude.getText().length() == 0) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			tiles = 0;
			for (GLRecorder.Call call : gl.lastFrame()) {
				tiles += call.name.equals("glDrawElements") && gl.image(call.texture) != null ? 1 : 0;
			}
		}
		GeoPoint centre = activity.getRenderer().getMapSurface().getCurrentPos();
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Centre: " + centre.getLatitudeE6() / 1E6 + ", " + centre.getLongitudeE6() / 1E6 + " at zoom "
				+ activity.getRenderer().getMapSurface().getZoomLevel());
		System.out.println("Tiles drawn with textures: " + tiles);
		System.out.println("Altitude label:" + altitude.getText());
		controller.pause().stop().destroy();
		Files.copy(prefs.toPath(), savedPrefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
		MapServices.stop();
	}
}
