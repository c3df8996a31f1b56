/*
 * Writes a tile's bytes from a stream into a file under the tile directory, at the path built from
 * the source's relative filename plus the tile extension, creating missing parent folders first.
 * saveFile returns false when the folders cannot be made or the copy throws an IOException, and
 * true otherwise. The stream is read to its end but not closed here. The directory can be changed
 * between writes.
 */
package org.lanravex.providers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.lanravex.util.Maps3dConstants;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tile writer is responsible for persisting tiles on the file system
 * 
 */
public class TileWriter implements IFilesystemCache {
	private static final Logger log = LoggerFactory.getLogger(TileWriter.class);

	private File tileDir;

	public TileWriter(File aTileDir) {
		this.tileDir = aTileDir;
	}

	@Override
	public boolean saveFile(final ITileSource pTileSource, final MapTile pTile, final InputStream pStream) {
		final File file = new File(tileDir, pTileSource.getTileRelativeFilenameString(pTile) + Maps3dConstants.TILE_PATH_EXTENSION);

		final File parent = file.getParentFile();
		boolean returnValue = true;
		// Folders are made only when the parent is missing; if creation fails, nothing is written
		// and false is returned.
		if (!parent.exists()) {
			returnValue = createFolderAndCheckIfExists(parent);
		}

		if (returnValue) {
			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(file.getPath()), 8192);
				StreamUtils.copy(pStream, out);
			} catch (final IOException e) {
				// The return still runs the finally block below, so the file stream is closed on
				// failure too.
				return false;
			} finally {
				if (out != null) {
					StreamUtils.closeStream(out);
				}
			}
		}
		return returnValue;
	}

	private boolean createFolderAndCheckIfExists(File pFile) {
		if (pFile.mkdirs()) {
			return true;
		}
		// mkdirs also returns false when another thread created the folder in the meantime, so the
		// method waits 500 ms and checks again instead of failing at once.
		log.debug("Failed to create " + pFile + " - wait and check again");

		try {
			Thread.sleep(500);
		} catch (InterruptedException ignore) {
		}

		// Reached after the full wait or after an interrupt ends it early; the existence check
		// decides the result either way.
		if (pFile.exists()) {
			log.debug("Seems like another thread created " + pFile);
			return true;
		} else {
			log.debug("File still doesn't exist: " + pFile);
			return false;
		}
	}

	public void setTileDir(File tileDir) {
		this.tileDir = tileDir;
	}

}
