package org.lanravex.providers;

import java.util.ArrayList;

import org.lanravex.util.Maps3dConstants;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * The tile sources of the app: osmdroid's online sources, then, last, the offline source of the
 * imported OziExplorer maps.
 */
public class TileSourceFactory {

	public static final ITileSource DEFAULT_TILE_SOURCE = org.osmdroid.tileprovider.tilesource.TileSourceFactory.DEFAULT_TILE_SOURCE;

	private static final ArrayList<ITileSource> tileSources = new ArrayList<ITileSource>(
			org.osmdroid.tileprovider.tilesource.TileSourceFactory.getTileSources());
	static {
		tileSources.add(new BitmapTileSourceBase(Maps3dConstants.OZI_SOURCE_NAME, ResourceProxy.string.offline_mode, 0, 22,
				256, ".png") {
		});
	}

	public static ArrayList<ITileSource> getTileSources() {
		return tileSources;
	}

	/**
	 * @return the source with this name, or null when there is none
	 */
	public static ITileSource getTileSource(String name) {
		for (ITileSource tileSource : tileSources) {
			if (tileSource.name().equals(name)) {
				return tileSource;
			}
		}
		return null;
	}
}
