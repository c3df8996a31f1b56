/*
 * A background thread that loads the image and elevation data into mapDir for every tile covering
 * the map surface's box, at each chosen zoom level. calculateProgressBarTotUnits counts the same
 * tile ranges first, so the bar's maximum equals the number of loadData calls. Each finished tile
 * posts one increment through the Handler. stopLoading sets a volatile flag that is checked before
 * each tile, so the thread ends after its current tile.
 */
package org.lanravex.providers;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.widget.ProgressBar;

import java.io.File;
import java.util.List;

import microsoft.mappoint.TileSystem;

import org.lanravex.TitleProgressBar;
import org.lanravex.objects.MapSurface;
import org.lanravex.objects.MapTileSrf;
import org.lanravex.util.Maps3dConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;

public class MapDownloader extends Thread {

	private List<Integer> zoomLevels;

	private MapSurface mapSurface;

	private ITileSource tileSource;

	private File mapDir;

	private volatile boolean stopLoading;

	private ProgressBar progressBar;

	private TitleProgressBar titleProgressBar;

	/**
	 * Created when this object is constructed, so posted increments run on the Looper of the
	 * constructing thread.
	 */
	private Handler mHandler = new Handler();

	private Context context;

	public MapDownloader(Context context, MapSurface mapSurface, List<Integer> zoomLevels, File mapDir, ProgressBar progressBar, TitleProgressBar titleProgressBar) {
		this.mapSurface = mapSurface;
		this.zoomLevels = zoomLevels;
		this.tileSource = TileSourceFactory.getTileSource(mapSurface.getTileSourceName());
		this.mapDir = mapDir;
		this.progressBar = progressBar;
		this.titleProgressBar = titleProgressBar;
		this.context = context;
	}

	@Override
	public void run() {
		int tileSizeB = TileSystem.getTileSize();
		File tilesDir = new File(mapDir, Maps3dConstants.TILES_DIR);
		MapTileProvider mapTileProvider = new MapTileProvider(context, tileSource, tilesDir, true);
		// Runs in online mode and uses mapDir as the database directory, so fetched elevations are
		// also cached there.
		ElevProvider elevProvider = new ElevProvider(context, mapDir, true);

        int progBarTotUnits = calculateProgressBarTotUnits();
        progressBar.setMax(progBarTotUnits);
        progressBar.setProgress(0);
        
        titleProgressBar.setVisible(true);
        
		GeoPoint leftUpPos = mapSurface.getLeftUpPos();
		GeoPoint rightDwPos = mapSurface.getRightDwPos();
		for (Integer zoomLevel : zoomLevels) {
			// GeoPoint holds microdegrees, so dividing by 1E6 gives degrees for the pixel
			// conversion.
			Point leftUpPt = TileSystem.LatLongToPixelXY(leftUpPos.getLatitudeE6() / 1E6, leftUpPos.getLongitudeE6() / 1E6, zoomLevel, null);
			Point rightDwPt = TileSystem.LatLongToPixelXY(rightDwPos.getLatitudeE6() / 1E6, rightDwPos.getLongitudeE6() / 1E6, zoomLevel, null);

			Point leftUpTile = new Point();
			Point rightDwTile = new Point();
			// Integer division maps a pixel to its tile index. With 256-pixel tiles, left-up x 300
			// gives tile 1 and right-down x 513 gives bound 3, so tiles 1 and 2 are loaded.
			leftUpTile.x = leftUpPt.x / tileSizeB;
			leftUpTile.y = leftUpPt.y / tileSizeB;
			// The right-down bounds round up, so they are exclusive: a corner on a tile's edge
			// leaves that tile out, a corner inside a tile takes it in.
			rightDwTile.x = (rightDwPt.x + tileSizeB - 1) / tileSizeB;
			rightDwTile.y = (rightDwPt.y + tileSizeB - 1) / tileSizeB;

            // The same ranges are counted in calculateProgressBarTotUnits.
            for (int i = leftUpTile.x; i < rightDwTile.x; i++) {
				for (int j = leftUpTile.y; j < rightDwTile.y; j++) {
					// A stopped run hides the title progress bar before returning, just as a
					// finished run does.
					if (stopLoading) {
						titleProgressBar.setVisible(false);
						return;
					}
					MapTileSrf mapTile = new MapTileSrf(null, null, i, j, leftUpTile, tileSizeB, zoomLevel, Maps3dConstants.NR_TILES_X, mapTileProvider, elevProvider);

					mapTile.loadData();
                    // Progress changes are posted through mHandler rather than made on this
                    // thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            progressBar.incrementProgressBy(1);
                        }
                    });
				}
			}
		}
        
        titleProgressBar.setVisible(false);
	}

	/**
	 * Takes effect before the next tile starts, not while a tile is loading.
	 */
	public void stopLoading() {
		this.stopLoading = true;
	}

	/**
	 * Must use the same bounds as run(), or the bar's maximum will not match the number of
	 * increments.
	 */
	private int calculateProgressBarTotUnits() {
		int progBarTotUnits = 0;
		int tileSizeB = TileSystem.getTileSize();
        GeoPoint leftUpPos = mapSurface.getLeftUpPos();
        GeoPoint rightDwPos = mapSurface.getRightDwPos();
        for (Integer zoomLevel : zoomLevels) {
            Point leftUpPt = TileSystem.LatLongToPixelXY(leftUpPos.getLatitudeE6() / 1E6, leftUpPos.getLongitudeE6() / 1E6, zoomLevel, null);
            Point rightDwPt = TileSystem.LatLongToPixelXY(rightDwPos.getLatitudeE6() / 1E6, rightDwPos.getLongitudeE6() / 1E6, zoomLevel, null);

            Point leftUpTile = new Point();
            Point rightDwTile = new Point();
            leftUpTile.x = leftUpPt.x / tileSizeB;
            leftUpTile.y = leftUpPt.y / tileSizeB;
            rightDwTile.x = (rightDwPt.x + tileSizeB - 1) / tileSizeB;
            rightDwTile.y = (rightDwPt.y + tileSizeB - 1) / tileSizeB;
            
            // Adds width times height in tiles for this zoom level, for example bounds 1..3 by
            // 4..7 give 2 × 3 = 6.
            progBarTotUnits+= (rightDwTile.x - leftUpTile.x) * (rightDwTile.y - leftUpTile.y); 

        }
        return progBarTotUnits;
	}
}
