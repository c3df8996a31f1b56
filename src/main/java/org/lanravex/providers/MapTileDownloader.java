/*
 * Fetches a tile image over the network for an online tile source, stores the bytes in the
 * filesystem cache, and builds a drawable from those same bytes. loadTile checks the source,
 * network availability and URL in turn, and returns null as soon as one of them fails. The
 * response is read fully into memory so that one byte array can feed both the cache write and the
 * decoding. The tile source and cache directory can be swapped through the setters between calls,
 * and every exception is logged and turned into a null result.
 */
package org.lanravex.providers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MapTileDownloader loads tiles from a url and caches them to the
 * filesystem. The downloaded data is buffered in memory, written to the
 * cache and then turned into a drawable.
 *
 */
public class MapTileDownloader implements IMapTileLoader {
	private static final Logger log = LoggerFactory.getLogger(MapTileDownloader.class);

	private INetworkAvailability networkAvailability;
	/**
	 * Null when the source given is not an OnlineTileSourceBase, in which case loadTile returns
	 * null at once.
	 */
	private OnlineTileSourceBase tileSource;
	/**
	 * Always a TileWriter, set in the constructor, which is what lets setTileDir cast it.
	 */
	private IFilesystemCache filesystemCache;

	MapTileDownloader(Context context,
			ITileSource aTileSource, File tileDir) {
		if (aTileSource instanceof OnlineTileSourceBase)
			tileSource = (OnlineTileSourceBase) aTileSource;

		networkAvailability = new NetworkAvailability(context);
		filesystemCache = new TileWriter(tileDir);
	}

	@Override
	public Drawable loadTile(final MapTile aTile) {

		if (tileSource == null)
			return null;

		InputStream in = null;
		OutputStream out = null;

		try {
			// Checked before any URL is built, so no connection is attempted without a network;
			// NetworkAvailability checks the active network unless another type was selected.
			if (!networkAvailability.isNetworkAvailable()) {
				log.debug("Skipping " + aTile + " due to NetworkAvailabliltyCheck.");
				return null;
			}

			String tileURLString = tileSource.getTileURLString(aTile);
			log.debug("Downloading Maptile from url: " + tileURLString);
			// TextUtils.isEmpty covers both null and empty strings, so a source with no address
			// for this tile gives null without a connection attempt.
			if (TextUtils.isEmpty(tileURLString)) {
				return null;
			}

			final URL url = new URL(tileURLString);
			final URLConnection c = url.openConnection();
			// A connection that cannot be made within 5000 ms raises an IOException subclass,
			// which the handlers below log.
			c.setConnectTimeout(5000);
			in = new BufferedInputStream(c.getInputStream());

			// The whole response is buffered in memory so the same bytes can be written to the
			// cache and then decoded.
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, 8192);
			StreamUtils.copy(in, out);
			// Flushing pushes the last partly filled 8192-byte buffer into dataStream; without it
			// toByteArray could miss the end of the tile.
			out.flush();

			final byte[] data = dataStream.toByteArray();
			final ByteArrayInputStream byteStream = new ByteArrayInputStream(
					data);

			// The tile is cached before decoding; the boolean result of saveFile is not checked,
			// so a failed save still lets the drawable be returned.
			filesystemCache.saveFile(this.tileSource, aTile, byteStream);
			// saveFile reads byteStream to its end; reset moves it back to the start, the default
			// mark of a new ByteArrayInputStream, so getDrawable sees the full tile.
			byteStream.reset();
			Drawable returnValue = tileSource.getDrawable(byteStream);
			log.debug("Maptile dowloaded successfuly." + tileURLString);
			return returnValue;
		} catch (final UnknownHostException e) {
			// no network connection
			log.warn("UnknownHostException downloading MapTile: " + aTile + " : " + e);
		} catch (final BitmapTileSourceBase.LowMemoryException e) {
			// low memory
			log.warn("LowMemoryException downloading MapTile: " + aTile + " : " + e);
		} catch (final FileNotFoundException e) {
			// This handler must stay before the IOException one, because FileNotFoundException is
			// a subclass of IOException.
			log.warn("Tile not found: " + aTile + " : " + e);
		} catch (final IOException e) {
			log.warn("IOException downloading MapTile: " + aTile + " : " + e);
		} catch (Throwable t) {
			// Any other error, runtime ones included, is logged with its stack trace and falls
			// through to return null.
			log.error("Error downloading MapTile: " + aTile, t);
		} finally {
			// Runs on every path, including the early returns, when in and out may still be null.
			StreamUtils.closeStream(in);
			StreamUtils.closeStream(out);
		}

		return null;

	}

	/**
	 * As in the constructor, a source that is not online leaves tileSource null.
	 */
	@Override
	public void setTileSource(ITileSource aTileSource) {
		this.tileSource = aTileSource instanceof OnlineTileSourceBase ? (OnlineTileSourceBase) aTileSource : null;
	}

	/**
	 * The cast holds because the constructor always assigns a TileWriter; later cache writes go to
	 * the new directory.
	 */
	public void setTileDir(File tileDir) {
		((TileWriter) filesystemCache).setTileDir(tileDir);
	}

}
