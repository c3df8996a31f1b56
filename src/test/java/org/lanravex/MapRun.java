package org.lanravex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.lanravex.stubs.GLRecorder;
import org.lanravex.stubs.GLStandIn;
import org.lanravex.stubs.MapServices;
import org.lanravex.util.Maps3dConstants;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the tests share: a device with its storage mounted and empty, the map services stand-in,
 * the map screen started as the launcher starts it, and waits on what the GL stand-in draws.
 */
public abstract class MapRun {
	private static final Map<Map3dActivity, Menu> menus = new WeakHashMap<Map3dActivity, Menu>();

	@Before
	public void setUpDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(Maps3dConstants.MAPS3D_PATH);
		MapServices.start();
		MapServices.requests.clear();
	}

	@After
	public void stopGlThreads() {
		GLStandIn.stopAll();
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		file.delete();
	}

	static Map3dActivity startMap() {
		return Robolectric.buildActivity(Map3dActivity.class).setup().get();
	}

	static GLRecorder gl(Map3dActivity activity) {
		return ((GLStandIn) Shadow.extract(activity.getMapView())).getRecorder();
	}

	/** Runs the main looper until the condition holds, failing after 30 seconds. */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void awaitTiles(Map3dActivity activity) throws Exception {
		awaitTiles(activity, 0);
	}

	/** Waits until the frames draw 16 textured tiles, of which some are textured anew. */
	static void awaitTiles(Map3dActivity activity, final int fresh) throws Exception {
		final GLRecorder gl = gl(activity);
		final int last = newestTexture(gl);
		await("16 textured tiles", new Callable<Boolean>() {
			public Boolean call() {
				return texturedTiles(gl, 0) == 16 && texturedTiles(gl, last) >= fresh;
			}
		});
	}

	static int newestTexture(GLRecorder gl) {
		int newest = 0;
		for (GLRecorder.Call call : gl.lastFrame()) {
			newest = Math.max(newest, call.texture);
		}
		return newest;
	}

	/** The tiles the last frame drew with a 256x256 texture newer than the given one. */
	static int texturedTiles(GLRecorder gl, int newerThan) {
		int tiles = 0;
		for (GLRecorder.Call call : gl.lastFrame()) {
			int[] image = gl.image(call.texture);
			if (call.name.equals("glDrawElements") && call.texture > newerThan && image != null && image[0] == 256
					&& image[1] == 256) {
				tiles++;
			}
		}
		return tiles;
	}

	/** Waits for a frame drawn after this call. */
	static void awaitFrame(final GLRecorder gl) throws Exception {
		final int frames = gl.frames();
		await("a new frame", new Callable<Boolean>() {
			public Boolean call() {
				return gl.frames() > frames + 1;
			}
		});
	}

	/** The calls of the last frame with this name. */
	static List<GLRecorder.Call> calls(GLRecorder gl, String name) {
		List<GLRecorder.Call> calls = new ArrayList<GLRecorder.Call>();
		for (GLRecorder.Call call : gl.lastFrame()) {
			if (call.name.equals(name)) {
				calls.add(call);
			}
		}
		return calls;
	}

	/** A finger put down, moved and lifted. */
	static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/**
	 * Opens the options menu as the menu key does (created once, prepared each time) and picks the
	 * items with these titles, each in the submenu of the one before.
	 */
	static Menu pickMenu(Map3dActivity activity, String... titles) {
		Menu menu = menus.get(activity);
		if (menu == null) {
			menu = new MenuBuilder(activity);
			activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			menus.put(activity, menu);
		}
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (String title : titles) {
			MenuItem item = menuItem(menu, title);
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			menu = item.hasSubMenu() ? item.getSubMenu() : menu;
		}
		return menu;
	}

	/** The visible item with this title, or null. */
	static MenuItem menuItem(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equals(title)) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** The next activity the map screen started, its intent crossing a process as on a device. */
	static Intent nextStarted(Map3dActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent marshalled = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		marshalled.setExtrasClassLoader(activity.getClassLoader());
		return marshalled;
	}

	/** The progress spinner of the screen's title bar. */
	static View spinner(Activity activity) {
		int id = activity.getResources().getIdentifier("progress_circular", "id", "android");
		return activity.getWindow().getDecorView().findViewById(id);
	}
}
