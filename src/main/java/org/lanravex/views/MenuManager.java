/*
 * Builds the map screen's options menu and turns menu selections into actions on the map view and
 * its model. Fixed items use small constant IDs. Tile-source and map-folder entries use IDs from
 * Helper.getNextMenuId, shifted by MENU_LAST_ID. createOptionsMenu runs once to add the items.
 * prepareMapOptionsMenu refreshes check marks and rebuilds the map list, storing mapList and
 * menuMapStartingId. menuItemSelected handles fixed IDs directly and decodes the rest against that
 * stored state, so a map entry resolves only after prepareMapOptionsMenu has run.
 */
package org.lanravex.views;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lanravex.DownloadMapActivity;
import org.lanravex.ImportOziMapActivity;
import org.lanravex.MLocationListener;
import org.lanravex.Map3dActivity;
import org.lanravex.R;
import org.lanravex.providers.TileSourceFactory;
import org.lanravex.util.Helper;
import org.lanravex.util.Maps3dConstants;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;

public class MenuManager {

	private static final int MENU_MY_LOCATION = 2;
	private static final int MENU_GPS_CONN = 3;
	private static final int MENU_MAP_DW = 4;
	private static final int MENU_MAP_IMP_OZI = 5;
	private static final int MENU_ABOUT = 6;

	/**
	 * The highest fixed ID, added as an offset to every dynamically numbered item so those IDs are
	 * shifted past the fixed range.
	 */
	private static final int MENU_LAST_ID = MENU_ABOUT;
	public static final String KEY_MAP_SURFACE = "MAP_SURFACE";

	public static final int MENU_MAP_MODE = Helper.getNextMenuId();
	/**
	 * Base ID for tile-source entries; entry i of TileSourceFactory.getTileSources() maps to this
	 * base plus i, before the offset is added.
	 */
	public static final int MENU_TILE_SOURCE_STARTING_ID = Helper.getNextMenuId(TileSourceFactory.getTileSources().size());
	public static final int MENU_SELECT_MAP = Helper.getNextMenuId();

	private static final int DIALOG_ABOUT_ID = 1;

	/**
	 * Both fields are written only by prepareMapOptionsMenu and read by the private
	 * menuItemSelected to turn an item ID back into a map folder.
	 */
	private List<File> mapList;
	private int menuMapStartingId;

	public MenuManager(Menu menu, Map3dActivity activity, Map3dView mapView, ResourceProxy mResourceProxy) {
		this.menu = menu;
		this.mResourceProxy = mResourceProxy;
		this.activity = activity;
		this.mapView = mapView;
	}

	public void createOptionsMenu() {
		menuMyLoc = menu.add(Menu.NONE, MENU_MY_LOCATION, Menu.NONE, R.string.my_location).setIcon(android.R.drawable.ic_menu_mylocation);
		// Hidden until the GPS connection item is chosen, because that choice creates the
		// locationListener this item calls.
		menuMyLoc.setVisible(false);
		menuGpsConn = menu.add(1, MENU_GPS_CONN, Menu.NONE, R.string.gps_conn).setIcon(R.drawable.gps);
		menu.add(2, MENU_MAP_DW, Menu.NONE, R.string.dw_map).setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(3, MENU_MAP_IMP_OZI, Menu.NONE, R.string.imp_ozi_map).setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
		createMapOptionsMenu(menu, MENU_LAST_ID);
	}

	private void createMapOptionsMenu(final Menu menu, final int menuIdOffset) {
		final SubMenu mapModeMenu = menu.addSubMenu(Menu.NONE, MENU_MAP_MODE + menuIdOffset, Menu.NONE, R.string.map_mode)
				.setIcon(android.R.drawable.ic_menu_mapmode);

		final ArrayList<ITileSource> tileSources = TileSourceFactory.getTileSources();
		// With offset 6, entry i gets ID MENU_TILE_SOURCE_STARTING_ID + i + 6, which the private
		// menuItemSelected reverses by subtracting 6.
		for (int i = 0; i < tileSources.size() - 1; i++) {
			final ITileSource tileSource = tileSources.get(i);
			mapModeMenu.add(MENU_MAP_MODE + menuIdOffset, MENU_TILE_SOURCE_STARTING_ID + i + menuIdOffset, Menu.NONE, tileSource.localizedName(mResourceProxy));
		}
		// Exclusive checkable group, so checking one tile source unchecks the others.
		mapModeMenu.setGroupCheckable(MENU_MAP_MODE + menuIdOffset, true, true);

		// The map submenu's own ID is shifted by the offset plus the tile-source count.
		final int mapMenuOffset = menuIdOffset + tileSources.size();
		mapMenu = menu.addSubMenu(Menu.NONE, MENU_SELECT_MAP + mapMenuOffset, Menu.NONE, R.string.sel_map).setIcon(
				android.R.drawable.ic_menu_mapmode);
	}

	/**
	 * Marks the active tile source and rebuilds the map folder list on every call, so folders
	 * added or removed since the last showing appear.
	 */
	public boolean prepareMapOptionsMenu(final Menu menu) {
		final int menuIdOffset = MENU_LAST_ID;
		// indexOf yields -1 when the provider's current source is not in the factory list, and
		// then no entry is checked.
		final int tileSourceIndex = TileSourceFactory.getTileSources().indexOf(mapView.getModel().getTileProvider().getTileSource());
		if (tileSourceIndex >= 0) {
			final MenuItem mapSourceItem = menu.findItem(MENU_TILE_SOURCE_STARTING_ID + tileSourceIndex + menuIdOffset);
			if (mapSourceItem != null) {
				mapSourceItem.setChecked(true);
			}
		}

		mapMenu.clear();
		mapList = Helper.getDirList(Maps3dConstants.MAPS_DIR);
		int index = 0;
		// A fresh ID range is taken each time, sized to the current number of map folders. The
		// private menuItemSelected decodes against this latest value.
		menuMapStartingId = Helper.getNextMenuId(mapList.size());
		for (final File mapDir : mapList) {
			mapMenu.add(MENU_SELECT_MAP + menuIdOffset, menuMapStartingId + index++ + menuIdOffset, Menu.NONE, mapDir.getName());
		}
		mapMenu.setGroupCheckable(MENU_SELECT_MAP + menuIdOffset, true, true);
		// indexOf relies on File.equals, which compares paths. If the model's folder is not among
		// the listed directories, no entry is checked.
		final int mapIndex = mapList.indexOf(mapView.getModel().getMapDir());
		if (mapIndex >= 0) {
			menu.findItem(menuMapStartingId + mapIndex + menuIdOffset).setChecked(true);
		}
		return true;
	}

	/**
	 * Handles a selected item. Items that open a submenu return true with no action. Fixed IDs act
	 * directly, and any other ID goes to the offset-based decoder, whose result is returned.
	 */
	public boolean menuItemSelected(final int featureId, final MenuItem item) {
		boolean retVal = true;
		final SubMenu subMenu = item.getSubMenu();
		if (subMenu != null) {
			retVal = true;
		} else {
			final Intent intent;

			switch (item.getItemId()) {
			case MENU_ABOUT:
				activity.showDialog(DIALOG_ABOUT_ID);
				retVal = true;
				break;
			case MENU_MY_LOCATION:
				// locationListener is created only under MENU_GPS_CONN; this item becomes visible
				// only after that case has run.
				locationListener.startLocationListener();
				retVal = true;
				break;
			case MENU_GPS_CONN:
				// Swaps the two items' visibility so the GPS connection item cannot be chosen
				// again from this menu.
				locationListener = new MLocationListener(activity, mapView.getModel());
				locationListener.initLocationListener();
				menuMyLoc.setVisible(true);
				menuGpsConn.setVisible(false);
				retVal = true;
				break;
			case MENU_MAP_DW:
				intent = new Intent(activity, DownloadMapActivity.class);
				// The current map model travels with the intent under KEY_MAP_SURFACE for the
				// download screen.
				intent.putExtra(KEY_MAP_SURFACE, mapView.getModel());
				activity.startActivity(intent);
				retVal = true;
				break;

			case MENU_MAP_IMP_OZI:
				intent = new Intent(activity, ImportOziMapActivity.class);
				activity.startActivity(intent);
				retVal = true;
				break;
			default:
				retVal = menuItemSelected(item, MENU_LAST_ID);
			}
		}
		return retVal;
	}

	/**
	 * Removes the offset and matches the result against the tile-source range, then the map-folder
	 * range. Example: ID MENU_TILE_SOURCE_STARTING_ID + 2 + 6 with offset 6 gives tile source
	 * index 2. The tile check comes first, so when the ranges overlap a tile source wins.
	 */
	private boolean menuItemSelected(final MenuItem item, final int menuIdOffset) {
		final int mapSourceTmpId = item.getItemId() - menuIdOffset;
		boolean retVal;
		if (mapSourceTmpId >= MenuManager.MENU_TILE_SOURCE_STARTING_ID
				&& mapSourceTmpId < MenuManager.MENU_TILE_SOURCE_STARTING_ID + TileSourceFactory.getTileSources().size()) {
			// After switching source, tracks are reloaded and a redraw and render are requested so
			// the view reflects the new tiles.
			mapView.getModel().getTileProvider().setTileSource(TileSourceFactory.getTileSources().get(mapSourceTmpId - MenuManager.MENU_TILE_SOURCE_STARTING_ID));
			mapView.loadTracks();
			mapView.getModel().triggRedraw();
			mapView.requestRender();
			retVal = true;
		} else if (mapSourceTmpId >= menuMapStartingId && mapSourceTmpId < menuMapStartingId + mapList.size()) {
			final File mapDir = mapList.get(mapSourceTmpId - menuMapStartingId);
			// The folder named LIVE_MAP switches the model to online mode; any other folder turns
			// it off.
			final boolean isOnline = mapDir.getName().equals(Maps3dConstants.LIVE_MAP);
			mapView.loadTracks();
			mapView.getModel().setOnlineMode(isOnline);
			int firstLevel = Helper.getFirstLevel(mapDir);
			// A first level of 0 falls back to DEFAULT_ZOOM_LEVEL.
			firstLevel = firstLevel == 0 ? Maps3dConstants.DEFAULT_ZOOM_LEVEL : firstLevel;
			mapView.getModel().setZoomLevel(firstLevel);
			mapView.getModel().setMapDir(mapDir);
			GeoPoint geoPoint = Helper.getMiddleMapPoint(mapDir);
			// Without a middle point for the folder, the surface is loaded around the default
			// latitude and longitude.
			geoPoint = geoPoint == null ? new GeoPoint(Maps3dConstants.DEFAULT_LATITUDE, Maps3dConstants.DEFAULT_LONGITUDE) : geoPoint;
			mapView.getModel().triggerLoadMapSurface(geoPoint);
			activity.setTitle(Maps3dConstants.APPL_NAME + " - " + mapDir.getName());
			mapView.requestRender();
			retVal = true;
		} else {
			retVal = false; // nothing found
		}
		return retVal;
	}

	private MenuItem menuMyLoc;
	private MenuItem menuGpsConn;
	private Menu menu;
	private MLocationListener locationListener;
	private SubMenu mapMenu;
	private ResourceProxy mResourceProxy;

	private Map3dActivity activity;
	private Map3dView mapView;

	/**
	 * Returns null until the GPS connection item has been selected.
	 */
	public MLocationListener getLocationListener() {
		return locationListener;
	}
}
