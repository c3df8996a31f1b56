/*
 * Reads a cached tile image from the tile directory on external storage. loadTile returns null
 * when no source is set, when storage is not mounted, when the file is missing, or, in online
 * mode, when the file is older than the default maximum cache age, so a caller can fall back to
 * downloading. Offline, an old file is still served. The source, directory and online flag can be
 * replaced through setters between calls.
 */
package org.lanravex.providers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;

import org.lanravex.util.Maps3dConstants;
import org.lanravex.views.MsgDialog;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides tiles from the filesystem.
 * 
 */
public class MapTileFileSysLoader implements IMapTileLoader {

	private static final Logger log = LoggerFactory.getLogger(MapTileFileSysLoader.class);

	private ITileSource tileSource;
	private boolean onlineMode;
	private Context context;
	private File tileDir;

	MapTileFileSysLoader(final Context context,
			final ITileSource tileSource, 
			final File tileDir, 
			final boolean onlineMode) {
		this.tileSource = tileSource;
		this.tileDir = tileDir;
		this.context = context;
		this.onlineMode = onlineMode;
	}

	@Override
	public Drawable loadTile(final MapTile aTile) {
		if (tileSource == null)
			return null;

		final String state = Environment.getExternalStorageState();
		log.info("sdcard state: " + state);
		// Only MEDIA_MOUNTED counts as readable; read-only and every other state give null.
		final boolean read = Environment.MEDIA_MOUNTED.equals(state);
		if (!read) {
			log.debug("No sdcard - do nothing for tile: " + aTile);

			return null;
		}

		// Built the same way as in TileWriter.saveFile, from the source's relative filename plus
		// the same extension, so downloaded tiles are found here.
		final File file = new File(tileDir, tileSource.getTileRelativeFilenameString(aTile) + Maps3dConstants.TILE_PATH_EXTENSION);
		if (file.exists()) {
			boolean onlineExpired = false;
			long expirationDuration = Maps3dConstants.DEFAULT_MAXIMUM_CACHED_FILE_AGE;
			long current = System.currentTimeMillis();
			long timeCreated = file.lastModified();
			// A file counts as expired only when strictly older than the maximum age; one modified
			// exactly that long ago is still fresh.
			if (timeCreated < current - expirationDuration) {
				onlineExpired = true;
			}

			// Skipping an expired tile in online mode lets the download replace it; offline, stale
			// tiles are still drawn.
			if (onlineMode && onlineExpired) {
				return null;
			}

			try {
				return tileSource.getDrawable(file.getPath());
			} catch (final BitmapTileSourceBase.LowMemoryException e) {
				// Low memory is reported to the user in a dialog, and null is then returned as for
				// a missing file.
				log.debug("LowMemoryException downloading MapTile: " + aTile + " : " + e);
				MsgDialog.showDialog(context, "Low memory.");
			}
		}

		return null;
	}

	@Override
	public void setTileSource(ITileSource aTileSource) {
		this.tileSource = aTileSource;
	}

	public void setTileDir(File tileDir) {
		this.tileDir = tileDir;
	}

	/**
	 * Takes effect on the next loadTile, deciding whether expired files are withheld.
	 */
	public void setOnlineMode(boolean onlineMode) {
		this.onlineMode = onlineMode;
	}
}
