package org.lanravex.providers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * MapTileProvider loads tiles from the filesystem and download unavailable tiles from the given url.
 * 
 */
public class MapTileProvider implements IMapTileLoader {
	private MapTileDownloader tileDownloader;
	private MapTileFileSysLoader tileSysLoader;
	private ITileSource tileSource;
	private boolean onlineMode;
	private File tileDir;

	public MapTileProvider(final Context context,
			final ITileSource aTileSource,
			final File aTileDir,
			final boolean onlineMode) {

		this.tileSource = aTileSource;
		this.tileDir = aTileDir;
		this.onlineMode = onlineMode;

		tileSysLoader = new MapTileFileSysLoader(context, aTileSource, aTileDir, onlineMode);
		tileDownloader = new MapTileDownloader(context, aTileSource, aTileDir);
	}

	@Override
	public Drawable loadTile(final MapTile aTile) {
		// The filesystem is tried first; the network is used only when that gives nothing and
		// online mode is on.
		Drawable returnValue = tileSysLoader.loadTile(aTile);

		if (returnValue != null) {
			return returnValue;
		}

		if (!onlineMode) {
			return null;
		}

		returnValue = tileDownloader.loadTile(aTile);
		return returnValue;
	}

	public ITileSource getTileSource() {
		return tileSource;
	}

	@Override
	public void setTileSource(ITileSource tileSource) {
		this.tileSource = tileSource;
		tileSysLoader.setTileSource(tileSource);
		// The downloader is given the new source only while online mode is on.
		if (onlineMode) {
			tileDownloader.setTileSource(tileSource);
		}
	}

	/**
	 * Gates the download step in loadTile and the file loader's expiry of old tiles; going online
	 * hands the downloader the current source, which it is not given while offline.
	 */
	public void setOnlineMode(boolean onlineMode) {
		this.onlineMode = onlineMode;
		tileSysLoader.setOnlineMode(onlineMode);
		if (onlineMode) {
			tileDownloader.setTileSource(tileSource);
		}
	}

	public void setTileDir(File aTileDir) {
		this.tileDir = aTileDir;
		tileSysLoader.setTileDir(aTileDir);
		if (tileDownloader != null) {
			tileDownloader.setTileDir(aTileDir);
		}
	}

	public boolean isOnlineMode() {
		return onlineMode;
	}
}
