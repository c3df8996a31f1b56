package org.lanravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanravex.objects.MapSurface;
import org.lanravex.stubs.GLRecorder;
import org.lanravex.stubs.MapServices;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends MapRun {

	/** The camera of the last frame: distance, tilt and turn in degrees, then the pin's x, y. */
	static float[] camera(GLRecorder gl) {
		// Index-based: the first glTranslatef pushes the camera back by the distance in its z
		// argument, the first two glRotatef calls carry tilt then turn in their angle argument,
		// and the second glTranslatef moves to the pin by minus its x and y; any extra translate
		// or rotate earlier in the frame shifts these indices.
		GLRecorder.Call distance = calls(gl, "glTranslatef").get(0);
		GLRecorder.Call tilt = calls(gl, "glRotatef").get(0);
		GLRecorder.Call turn = calls(gl, "glRotatef").get(1);
		GLRecorder.Call pin = calls(gl, "glTranslatef").get(1);
		return new float[] { -distance.arg(2), tilt.arg(0), turn.arg(0), -pin.arg(0), -pin.arg(1) };
	}

	@Test
	public void moveDragPansThePinAndReloadsPastTheCentreTile() throws Exception {
		Map3dActivity activity = startMap();
		awaitTiles(activity);
		GLRecorder gl = gl(activity);
		float[] before = camera(gl);
		MapServices.requests.clear();

		// Puts the map in move mode before the drag.
		activity.findViewById(R.id.translate).performClick();
		// A 300-pixel drag straight down moves the pin by 600 along y and by nothing along x.
		drag(activity.getMapView(), 200, 100, 200, 400);
		// released two tiles north of the centre tile: the block reloads there
		awaitTiles(activity, 8);
		// Splitting on ".png" gives one piece more than there are tile names in the request log,
		// so this counts exactly 8 tile requests: the two rows of four that the shifted 4 x 4
		// block lacks.
		assertEquals(8, MapServices.requests.toString().split("\\.png").length - 1);
		float[] after = camera(gl);
		assertEquals(before[3], after[3], 0.01);
		assertEquals(before[4] + 600, after[4], 0.01);

		final MapSurface surface = activity.getRenderer().getMapSurface();
		GeoPoint pos = surface.getCurrentPos();
		final long expected = Math.round(MapServices.height(pos.getLatitudeE6() / 1E6, pos.getLongitudeE6() / 1E6));
		final TextView altitude = (TextView) ((LinearLayout) activity.findViewById(R.id.statistics)).getChildAt(0);
		await("the altitude under the pin", new Callable<Boolean>() {
			public Boolean call() {
				String shown = altitude.getText().toString().replaceAll("[^0-9-]", "");
				return shown.length() > 0 && Math.abs(Long.parseLong(shown) - expected) <= 2;
			}
		});

		// another pan: the tiles left behind leave the cache, which keeps the block shown and the
		// tiles this pan added, fewer than two blocks
		drag(activity.getMapView(), 200, 100, 200, 400);
		awaitTiles(activity, 8);
		// cachedMapTiles is private to MapSurface, so its size is read by reflection; after two
		// pans it must hold fewer than two full blocks, 32 tiles.
		Field cache = MapSurface.class.getDeclaredField("cachedMapTiles");
		cache.setAccessible(true);
		int cached = ((Map<?, ?>) cache.get(surface)).size();
		assertTrue(cached + " tiles cached", cached < 2 * 16);
	}

	@Test
	public void tiltFollowsTheDragWithinMinus90To0Degrees() throws Exception {
		Map3dActivity activity = startMap();
		awaitTiles(activity);
		GLRecorder gl = gl(activity);
		View map = activity.getMapView();
		activity.findViewById(R.id.rotateox).performClick();
		assertEquals(-45, camera(gl)[1], 0.01);

		// 30 pixels down is 0.5 rad, so the tilt becomes -45 - 28.65, about -73.65 degrees;
		// awaitFrame waits for two new frames so the drawn one follows the drag.
		drag(map, 200, 100, 200, 130);
		awaitFrame(gl);
		assertEquals(-45 - Math.toDegrees(0.5), camera(gl)[1], 0.01);
		// The same drag again would reach about -102.3 degrees, below -90, so it is dropped as a
		// whole rather than clamped.
		drag(map, 200, 100, 200, 130); // past -90: dropped
		awaitFrame(gl);
		assertEquals(-45 - Math.toDegrees(0.5), camera(gl)[1], 0.01);
		// 77 pixels up is 77/60, about 1.283 rad, giving -45 - toDegrees(0.5 - 1.283) = -45 +
		// 44.88, about -0.12 degrees.
		drag(map, 200, 130, 200, 53);
		awaitFrame(gl);
		assertEquals(-45 - Math.toDegrees(0.5 - 77 / 60.0), camera(gl)[1], 0.01);
		// One pixel up is 1/60 rad, about 0.95 degrees, which would take the tilt to about +0.83,
		// above 0, so it is dropped.
		drag(map, 200, 130, 200, 129); // past 0: dropped
		awaitFrame(gl);
		assertEquals(-45 - Math.toDegrees(0.5 - 77 / 60.0), camera(gl)[1], 0.01);
	}

	@Test
	public void turnRotatesTheViewAndTurnsTheMove() throws Exception {
		Map3dActivity activity = startMap();
		awaitTiles(activity);
		GLRecorder gl = gl(activity);
		View map = activity.getMapView();
		activity.findViewById(R.id.rotateoz).performClick();
		drag(map, 100, 200, 190, 200);
		awaitFrame(gl);
		assertEquals(Math.toDegrees(90 / 180.0), camera(gl)[2], 0.1);

		float[] before = camera(gl);
		activity.findViewById(R.id.translate).performClick();
		// With the view turned by 0.5 rad, a 10-pixel drag down moves the pin 20 units rotated by
		// -0.5 rad: about 9.59 along x and 17.55 along y.
		drag(map, 200, 200, 200, 210);
		awaitFrame(gl);
		float[] after = camera(gl);
		assertEquals(-20 * Math.sin(-0.5), after[3] - before[3], 0.01);
		assertEquals(20 * Math.cos(-0.5), after[4] - before[4], 0.01);
	}

	@Test
	public void zoomControlsShownOnTouchMoveTheCamera() throws Exception {
		Map3dActivity activity = startMap();
		awaitTiles(activity);
		GLRecorder gl = gl(activity);
		float distance = camera(gl)[0];
		// A touch that does not move is what shows the zoom controls.
		drag(activity.getMapView(), 200, 200, 200, 200);

		// The map view keeps its controller in the private field mZoomController, an object of
		// net.wigle.wigleandroid.ZoomButtonsController that in turn holds the platform
		// ZoomButtonsController in its field controller, so both fields are read by reflection to
		// reach a controller Robolectric can click.
		Field wrapper = activity.getMapView().getClass().getDeclaredField("mZoomController");
		wrapper.setAccessible(true);
		Field controller = net.wigle.wigleandroid.ZoomButtonsController.class.getDeclaredField("controller");
		controller.setAccessible(true);
		ZoomButtonsController zoom = (ZoomButtonsController) controller.get(wrapper.get(activity.getMapView()));
		shadowOf(zoom).simulateZoomInButtonClick();
		awaitFrame(gl);
		assertTrue(camera(gl)[0] < distance);
		shadowOf(zoom).simulateZoomOutButtonClick();
		shadowOf(zoom).simulateZoomOutButtonClick();
		awaitFrame(gl);
		// One zoom in then two zoom outs must leave the camera farther than it started, so zoom
		// out is not undone by a single step.
		assertTrue(camera(gl)[0] > distance);
	}

	@Test
	public void levelInAndOutLoadTheTilesOfTheNextLevelAndAreKept() throws Exception {
		ActivityController<Map3dActivity> controller = Robolectric.buildActivity(Map3dActivity.class).setup();
		Map3dActivity activity = controller.get();
		awaitTiles(activity);
		MapServices.requests.clear();
		// Each level change redraws all 16 tiles anew, so the next level is never shown with
		// leftover textures.
		activity.findViewById(R.id.level_in).performClick();
		awaitTiles(activity, 16);
		assertEquals(15, activity.getRenderer().getMapSurface().getZoomLevel());
		assertTrue(MapServices.requests.toString().contains("/15/"));
		GeoPoint centre = activity.getRenderer().getMapSurface().getCurrentPos();

		// The new screen reads level and centre from what the destroyed one saved, within 100
		// micro-degrees.
		controller.pause().stop().destroy();
		activity = startMap();
		awaitTiles(activity);
		MapSurface surface = activity.getRenderer().getMapSurface();
		assertEquals(15, surface.getZoomLevel());
		assertEquals(centre.getLatitudeE6(), surface.getCurrentPos().getLatitudeE6(), 100);

		MapServices.requests.clear();
		activity.findViewById(R.id.level_out).performClick();
		awaitTiles(activity, 16);
		activity.findViewById(R.id.level_out).performClick();
		awaitTiles(activity, 16);
		assertEquals(13, activity.getRenderer().getMapSurface().getZoomLevel());
		assertTrue(MapServices.requests.toString().contains("/13/"));
	}
}
