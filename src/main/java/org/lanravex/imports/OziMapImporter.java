/*
 * Runs on its own thread and turns each listed OziExplorer calibration file and its JPEG into
 * tiles at one zoom level. The parser supplies pixel and geographic corners, chooseZoomLevel()
 * picks the level, the half-resolution image is cut into squares aligned to that level's tile
 * grid, generateBitmap() pads edge squares, and saveBitmap() writes each one as a PNG. For each
 * tile it can also build a MapTileSrf model from an ElevProvider, and it posts one progress step
 * per tile to the creating thread's Handler. A stopLoading() call is seen after each tile and
 * after each map.
 */
package org.lanravex.imports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import microsoft.mappoint.TileSystem;

import org.lanravex.TitleProgressBar;
import org.lanravex.objects.GPoint;
import org.lanravex.objects.MapTileSrf;
import org.lanravex.providers.ElevProvider;
import org.lanravex.util.Helper;
import org.lanravex.util.Maps3dConstants;
import org.lanravex.views.MsgDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports from offline data map e.g OziExplorer etc.
 */
public class OziMapImporter extends Thread {

    /**
     * Passed as inSampleSize, so the decoded bitmap has half the JPEG's width and height, and the
     * down-right calibration pixel is divided by the same number before being compared with it.
     */
    private static final int SAMPLE_SIZE = 2;
    private static final Logger log = LoggerFactory.getLogger(OziMapImporter.class);
    private OziMapFileParser oziMapFileParser;
    private Context context;
    private List<String> oziMapNames;
    /**
     * Initialized true; while it is true, importOziMap builds an elevation model for every saved
     * tile.
     */
    private boolean loadElev = true;
    private ProgressBar progressBar;
    private TitleProgressBar titleProgressBar;
    /**
     * Written by stopLoading() from another thread and polled by the import loop, hence volatile.
     */
    private volatile boolean stopLoading;
    /**
     * Created in the field initializer, so it posts to the Looper of the thread that constructs
     * the importer, and that thread must have one; the progress increments run there, not on this
     * worker thread.
     */
    private Handler mHandler = new Handler();

    public OziMapImporter(Context context, List<String> oziMapNames, ProgressBar progressBar, TitleProgressBar titleProgressBar) {
        this.context = context;
        this.oziMapNames = oziMapNames;

        this.progressBar = progressBar;
        this.titleProgressBar = titleProgressBar;
    }

    @Override
    public void run() {
        // Maps are imported one at a time, each name resolved inside IMPORTS_DIR.
        for (String oziMapName : oziMapNames) {
            File oziMapClbFile = new File(Maps3dConstants.IMPORTS_DIR, oziMapName);
            importOziMap(oziMapClbFile);
            // Checked only after importOziMap returns; a stop mid-map makes importOziMap return
            // early, and this break then skips the remaining names.
            if (stopLoading) {
                titleProgressBar.setVisible(false);
                break;
            }
        }
    }

    /**
     * Only sets the flag; the worker stops at its next check, after the tile it is working on.
     */
    public void stopLoading() {
        stopLoading = true;
    }

    /**
     * The order of steps matters: chooseZoomLevel() reads the oziMapFileParser field, so the
     * parser must be assigned first, and the scale and cut offsets all derive from the zoom level
     * it returns.
     */
    private void importOziMap(File oziMapClbFile) {

        titleProgressBar.setVisible(true);
        oziMapFileParser = new OziMapFileParser(oziMapClbFile);

        Point upperLeftPointMap = oziMapFileParser.getUpperLeftPointMap();
        Point downRightPointMap = oziMapFileParser.getDownRightPointMap();
        // Halved to match the sampled decode, e.g. a down-right pixel of (4000, 3000) becomes
        // (2000, 1500).
        Point sampledDownRightPointMap = new Point(downRightPointMap.x / SAMPLE_SIZE, downRightPointMap.y / SAMPLE_SIZE);

        GPoint upperLeftGPointMap = oziMapFileParser.getUpperLeftGPoint();
        GPoint downRightGPointMap = oziMapFileParser.getDownRightGPoint();

        String oziMapImgName = oziMapFileParser.getOziMapImgName();
        // Without an image name nothing is imported for this file.
        if (oziMapImgName != null) {
            // MAPS_DIR/<name> is where the tiles are written, so names that resolve outside
            // MAPS_DIR are rejected.
            if (!isInsideMapsDir(new File(Maps3dConstants.MAPS_DIR, oziMapImgName))) {
                log.error("Invalid map image name in OziExplorer file.");
                titleProgressBar.setVisible(false);
                return;
            }
            // The JPEG is looked up next to the calibration file, not in MAPS_DIR.
            File imgMapFile = new File(oziMapClbFile.getParent(), oziMapImgName + ".jpg");
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inSampleSize = SAMPLE_SIZE;
            bo.inPurgeable = true;

            Bitmap bitmapM;
            // Decoding the whole image at once can exhaust the heap; the dialog is then the only
            // report and this map is abandoned.
            try {
                bitmapM = BitmapFactory.decodeFile(imgMapFile.getPath(), bo);
            } catch (OutOfMemoryError e) {
                MsgDialog.showDialog(context, "Not enough memory to load map image. Divide it in smaller pieces and try again.");
                return;
            }
            // A missing or unreadable image decodes to null.
            if (bitmapM == null) {
                log.error("Map image not found or not readable: " + imgMapFile);
                titleProgressBar.setVisible(false);
                return;
            }

            // At this level the map's pixel span first exceeds the sampled image span, so for
            // positive spans trfScale below is less than 1.
            int relZoomLevel = chooseZoomLevel();
            // Tile-system pixel coordinates of the two geographic corners at the chosen level.
            Point relUpLeftMapPt = TileSystem.LatLongToPixelXY(upperLeftGPointMap.getLatitude(), upperLeftGPointMap.getLongitude(),
                    relZoomLevel, null);
            Point relDwRightMapPt = TileSystem.LatLongToPixelXY(downRightGPointMap.getLatitude(), downRightGPointMap.getLongitude(),
                    relZoomLevel, null);

            // Decoded-image pixels per tile-system pixel, taken from the horizontal spans only and
            // used vertically as well, e.g. 2000 image pixels over 3000 map pixels gives 0.667.
            float trfScale = (float) (sampledDownRightPointMap.x - upperLeftPointMap.x) / (relDwRightMapPt.x - relUpLeftMapPt.x);
            int tileSize = TileSystem.getTileSize();
            // Indices of the tile holding the upper-left corner, e.g. pixel x 10100 with 256-pixel
            // tiles lies in tile 39.
            int relUpLeftMapTileX = relUpLeftMapPt.x / tileSize;
            int relUpLeftMapTileY = relUpLeftMapPt.y / tileSize;

            // One tile's size in decoded-image pixels, e.g. 256 * 0.667 = 170.67; tiles are cut at
            // this size and saved without rescaling.
            float trfTileSize = tileSize * trfScale;
            // The corner's offset inside its tile, scaled to image pixels and negated, places the
            // grid origin left of or above the image: 10100 % 256 = 116, times 0.667 gives
            // startCutX = -77.
            int startCutX = (int) (-(relUpLeftMapPt.x % tileSize) * trfScale);
            int startCutY = (int) (-(relUpLeftMapPt.y % tileSize) * trfScale);

            // Enough columns to cover the image from that offset; with width 2000, (77 + 2000) /
            // 170.67 + 1 truncates to 13.
            int nrOfCutsOnX = (int) ((-startCutX + bitmapM.getWidth()) / trfTileSize + 1);
            int nrOfCutsOnY = (int) ((-startCutY + bitmapM.getHeight()) / trfTileSize + 1);

            // Progress runs from 0 to the total tile count, rows times columns.
            progressBar.setMax(nrOfCutsOnX * nrOfCutsOnY);
            progressBar.setProgress(0);
            File mapDir = new File(Maps3dConstants.MAPS_DIR, oziMapImgName);
            // One provider per map, rooted at the same MAPS_DIR/<name> directory as the tiles and
            // shared by every tile model built below.
            ElevProvider elevProvider = new ElevProvider(context, mapDir, true);
            // Row-major: i is the tile row and j the column, and tile (relUpLeftMapTileX + j,
            // relUpLeftMapTileY + i) covers the image square starting at (xCut, yCut).
            for (int i = 0; i < nrOfCutsOnY; i++) {
                for (int j = 0; j < nrOfCutsOnX; j++) {

                    // Each offset is computed from the float tile size and truncated on its own,
                    // so rounding does not build up across tiles, e.g. column 12 starts at
                    // (int)(-77 + 12 * 170.67) = 1971.
                    int xCut = (int) (startCutX + j * trfTileSize);
                    int yCut = (int) (startCutY + i * trfTileSize);
                    Bitmap tileBitmap;
                    try {
                        // An OutOfMemoryError while building a tile abandons the map; tiles
                        // already written stay on disk.
                        tileBitmap = generateBitmap(bitmapM, trfTileSize, xCut, yCut, i, j, nrOfCutsOnX, nrOfCutsOnY);
                    } catch (OutOfMemoryError e) {
                        MsgDialog.showDialog(context, "Not enough memory to load map image. Try divide it in smaller pieces.");
                        bitmapM.recycle();
                        return;
                    }

                    // Saved under the absolute tile-grid index at relZoomLevel; the bitmap is
                    // recycled straight after because only the file is kept.
                    saveBitmap(tileBitmap, oziMapImgName, relZoomLevel, relUpLeftMapTileX + j, relUpLeftMapTileY + i);
                    tileBitmap.recycle();

                    // Uses the same grid indices, corner pixel, tile size and zoom as the saved
                    // image, together with the shared elevProvider.
                    if (loadElev) {
                        MapTileSrf mapTileSurface = new MapTileSrf(null, null, relUpLeftMapTileX + j, relUpLeftMapTileY + i, relUpLeftMapPt,
                                tileSize, relZoomLevel, Maps3dConstants.NR_TILES_X, null, elevProvider);
                        mapTileSurface.loadModel();
                    }
                    // ProgressBar updates are posted to the Handler's thread instead of being made
                    // on this worker thread.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.incrementProgressBy(1);
                        }
                    });
                    // Checked once per tile, so a stop takes effect after the current tile is
                    // saved and its model built; the source bitmap is recycled before returning.
                    if (stopLoading) {
                        bitmapM.recycle();
                        titleProgressBar.setVisible(false);
                        return;
                    }
                }
            }

            // The full decoded image is released only here or on the early exits above.
            bitmapM.recycle();

            titleProgressBar.setVisible(false);

        }

    }

    /**
     * Returns a square tile of (int) trfTileSize pixels whose top-left sits at (xCut, yCut) in
     * bitmapM. Where that square runs past an image edge, only the part inside the image is
     * cropped and filler bitmaps in the source config make up the rest. Each combineBitmaps call
     * joins pieces of equal height with true and pieces of equal width with false. The eight edge
     * and corner cases are picked from the tile's row, column and cut sign.
     */
    private Bitmap generateBitmap(Bitmap bitmapM, float trfTileSize, int xCut, int yCut, int i, int j, int nrOfCutsOnX,
            int nrOfCutsOnY) {
        Bitmap tileBitmap;
        // Top-left tile with the grid origin above and left of the image, e.g. with xCut -77, yCut
        // -50 and size 170, a 93 by 120 crop from (0, 0) gets a 77-wide filler on its left and a
        // 50-tall filler across the top.
        if ((j == 0) && (i == 0) && (xCut < 0) && (yCut < 0)) {

            Bitmap upBitmap = Bitmap.createBitmap((int) trfTileSize, -yCut, bitmapM.getConfig());
            Bitmap leftDwBitmap = Bitmap.createBitmap(-xCut, (int) trfTileSize + yCut, bitmapM.getConfig());
            Bitmap tilePieceBitmap = Bitmap.createBitmap(bitmapM, 0, 0, (int) trfTileSize + xCut, (int) trfTileSize + yCut);
            Bitmap dwPartBitmap = Helper.combineBitmaps(leftDwBitmap, tilePieceBitmap, true);
            tileBitmap = Helper.combineBitmaps(upBitmap, dwPartBitmap, false);

            upBitmap.recycle();
            leftDwBitmap.recycle();
            tilePieceBitmap.recycle();
            dwPartBitmap.recycle();

        } else {
            // Top row, inner columns: a full-width crop from the image's top edge under a filler
            // -yCut tall.
            if ((j > 0) && (i == 0) && (j < nrOfCutsOnX - 1) && (yCut < 0)) {

                Bitmap upBitmap = Bitmap.createBitmap((int) trfTileSize, -yCut, bitmapM.getConfig());
                Bitmap dwBitmap = Bitmap.createBitmap(bitmapM, xCut, 0, (int) trfTileSize, (int) trfTileSize + yCut);
                tileBitmap = Helper.combineBitmaps(upBitmap, dwBitmap, false);

                upBitmap.recycle();
                dwBitmap.recycle();

            } else {

                // Top-right tile: the crop stops at the image's right edge and a filler of width
                // trfTileSize - (width - xCut) completes the row, e.g. width 2000 and xCut 1971
                // leave 29 image pixels and a 141-pixel filler for size 170.
                if ((j == nrOfCutsOnX - 1) && (i == 0) && (yCut < 0)) {

                    Bitmap upBitmap = Bitmap.createBitmap((int) trfTileSize, -yCut, bitmapM.getConfig());
                    Bitmap leftDwBitmap = Bitmap.createBitmap(bitmapM, xCut, 0, bitmapM.getWidth() - xCut, (int) trfTileSize + yCut);
                    Bitmap rightDwBitmap = Bitmap.createBitmap((int) trfTileSize - (bitmapM.getWidth() - xCut), (int) trfTileSize + yCut,
                            bitmapM.getConfig());
                    Bitmap downBitmap = Helper.combineBitmaps(leftDwBitmap, rightDwBitmap, true);
                    tileBitmap = Helper.combineBitmaps(upBitmap, downBitmap, false);

                    leftDwBitmap.recycle();
                    rightDwBitmap.recycle();
                    downBitmap.recycle();

                } else {

                    // Left column, inner rows: a -xCut-wide filler left of a crop that starts at x
                    // 0.
                    if ((j == 0) && (i > 0) && (i < nrOfCutsOnY - 1) && (xCut < 0)) {

                        Bitmap leftBitmap = Bitmap.createBitmap(-xCut, (int) trfTileSize, bitmapM.getConfig());
                        Bitmap rightBitmap = Bitmap.createBitmap(bitmapM, 0, yCut, (int) trfTileSize + xCut, (int) trfTileSize);

                        tileBitmap = Helper.combineBitmaps(leftBitmap, rightBitmap, true);

                        leftBitmap.recycle();
                        rightBitmap.recycle();

                    } else {

                        // Right column, inner rows: the crop stops at the right edge and a filler
                        // makes up the rest of the width.
                        if ((j == nrOfCutsOnX - 1) && (i > 0) && (i < nrOfCutsOnY - 1)) {

                            Bitmap leftBitmap = Bitmap.createBitmap(bitmapM, xCut, yCut, bitmapM.getWidth() - xCut, (int) trfTileSize);
                            Bitmap rightBitmap = Bitmap.createBitmap((int) trfTileSize - (bitmapM.getWidth() - xCut), (int) trfTileSize,
                                    bitmapM.getConfig());
                            tileBitmap = Helper.combineBitmaps(leftBitmap, rightBitmap, true);

                            leftBitmap.recycle();
                            rightBitmap.recycle();

                        } else {
                            // Bottom-left tile: the crop is only height - yCut tall and padded on
                            // the left, then a bottom filler restores full height.
                            if ((j == 0) && (i == nrOfCutsOnY - 1) && (xCut < 0)) {
                                Bitmap leftUpBitmap = Bitmap.createBitmap(-xCut, bitmapM.getHeight() - yCut, bitmapM.getConfig());
                                Bitmap rightUpBitmap = Bitmap.createBitmap(bitmapM, 0, yCut, (int) trfTileSize + xCut, bitmapM.getHeight()
                                        - yCut);
                                Bitmap upBitmap = Helper.combineBitmaps(leftUpBitmap, rightUpBitmap, true);
                                Bitmap dwBitmap = Bitmap.createBitmap((int) trfTileSize, (int) trfTileSize
                                        - (bitmapM.getHeight() - yCut), bitmapM.getConfig());
                                tileBitmap = Helper.combineBitmaps(upBitmap, dwBitmap, false);

                                leftUpBitmap.recycle();
                                rightUpBitmap.recycle();
                                upBitmap.recycle();

                            } else {
                                // Bottom row, inner columns: a crop down to the bottom edge plus a
                                // bottom filler.
                                if ((j > 0) && (i == nrOfCutsOnY - 1) && (j < nrOfCutsOnX - 1)) {
                                    Bitmap upBitmap = Bitmap.createBitmap(bitmapM, xCut, yCut, (int) trfTileSize, bitmapM.getHeight() - yCut);
                                    Bitmap downBitmap = Bitmap.createBitmap((int) trfTileSize, (int) trfTileSize
                                            - (bitmapM.getHeight() - yCut), bitmapM.getConfig());
                                    tileBitmap = Helper.combineBitmaps(upBitmap, downBitmap, false);
                                    upBitmap.recycle();
                                    downBitmap.recycle();

                                } else {
                                    // Bottom-right tile: padded both on the right and below.
                                    if ((j == nrOfCutsOnX - 1) && (i == nrOfCutsOnY - 1)) {
                                        Bitmap leftUpBitmap = Bitmap.createBitmap(bitmapM, xCut, yCut, bitmapM.getWidth() - xCut,
                                                bitmapM.getHeight() - yCut);
                                        Bitmap rightUpBitmap = Bitmap.createBitmap(
                                                (int) trfTileSize - (bitmapM.getWidth() - xCut), bitmapM.getHeight() - yCut,
                                                bitmapM.getConfig());
                                        Bitmap upBitmap = Helper.combineBitmaps(leftUpBitmap, rightUpBitmap, true);
                                        Bitmap downBitmap = Bitmap.createBitmap((int) trfTileSize, (int) trfTileSize
                                                - (bitmapM.getHeight() - yCut), bitmapM.getConfig());
                                        tileBitmap = Helper.combineBitmaps(upBitmap, downBitmap, false);
                                        leftUpBitmap.recycle();
                                        rightUpBitmap.recycle();
                                        upBitmap.recycle();
                                        downBitmap.recycle();

                                    } else {

                                        // Every other tile is a direct square crop at (xCut,
                                        // yCut).
                                        tileBitmap = Bitmap.createBitmap(bitmapM, xCut, yCut, (int) trfTileSize, (int) trfTileSize);

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return tileBitmap;
    }

    /**
     * Writes the tile as a PNG to MAPS_DIR/<image
     * name>/TILES_DIR/OZI_SOURCE_NAME/<zoom>/<tileX>/<tileY>.png.tile.
     */
    private void saveBitmap(Bitmap tileBitmap, String oziMapImgName, int zoomLevel, int tileX, int tileY) {
        OutputStream outStream = null;
        File mapDir = new File(Maps3dConstants.MAPS_DIR, oziMapImgName);
        // Directories are created one level per call, parent before child, because mkdir() does
        // not create missing parents.
        checkDirExists(mapDir);
        File tilesDir = new File(mapDir, Maps3dConstants.TILES_DIR);
        checkDirExists(tilesDir);
        File srcDir = new File(tilesDir, Maps3dConstants.OZI_SOURCE_NAME);
        checkDirExists(srcDir);
        File zoomDir = new File(srcDir, Integer.toString(zoomLevel));
        checkDirExists(zoomDir);
        File tileDir = new File(zoomDir, Integer.toString(tileX));
        checkDirExists(tileDir);
        File tileFile = new File(tileDir, Integer.toString(tileY) + ".png.tile");

        try {
            outStream = new FileOutputStream(tileFile);
            // A file that cannot be opened is only logged at debug level; that tile is skipped and
            // the import continues.
            tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch (FileNotFoundException e) {
            log.debug("Got exception ", e);
        } finally {
            // Flushed and closed in finally, so the stream is released even if compress throws.
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException e) {
                    log.debug("Got exception ", e);
                }
            }
        }

    }

    /**
     * Creates only the last path element; the caller creates the parents first.
     */
    private void checkDirExists(File dir) {
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test.
     */
    private boolean isInsideMapsDir(File dir) {
        try {
            String basePath = new File(Maps3dConstants.MAPS_DIR, "").getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            // The trailing separator stops sibling directories that share the prefix from
            // matching: with base /maps, /maps/area passes while /mapsold/area and /maps/../x
            // (canonically /x) fail, and an empty name, which resolves to /maps itself, fails too.
            return dirPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            log.debug("Got exception ", e);
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Finds the first zoom level at which the geographic corners lie farther apart in tile-system
     * pixels than the sampled image span, reading the corners from the oziMapFileParser field, so
     * importOziMap must set that field first. E.g. with an image span of 2000 and map spans of
     * 1500 at level 10 and 3000 at level 11, the loop computes level 11, fails its test and 11 is
     * returned.
     */
    private int chooseZoomLevel() {
        int zoomLevel = 0;
        Point upperLeftPointMap = oziMapFileParser.getUpperLeftPointMap();
        Point downRightPointMap = oziMapFileParser.getDownRightPointMap();
        Point sampledDownRightPointMap = new Point(downRightPointMap.x / SAMPLE_SIZE, downRightPointMap.y / SAMPLE_SIZE);
        GPoint upperLeftGPointMap = oziMapFileParser.getUpperLeftGPoint();
        GPoint downRightGPointMap = oziMapFileParser.getDownRightGPoint();

        // Zero spans make the loop test true on entry for any non-negative image span, so level 0
        // is always computed.
        Point relUpLeftMapPt = new Point(0, 0);
        Point relDwRightMapPt = new Point(0, 0);

        // step up the zoom level until the map's pixel span exceeds the image span
        while ((sampledDownRightPointMap.x - upperLeftPointMap.x) >= (relDwRightMapPt.x - relUpLeftMapPt.x)) {
            relUpLeftMapPt = TileSystem.LatLongToPixelXY(upperLeftGPointMap.getLatitude(), upperLeftGPointMap.getLongitude(), zoomLevel,
                    null);
            relDwRightMapPt = TileSystem.LatLongToPixelXY(downRightGPointMap.getLatitude(), downRightGPointMap.getLongitude(), zoomLevel,
                    null);
            // Incremented after each computation, so on exit zoomLevel is one past the level that
            // ended the loop, which the return subtracts.
            zoomLevel++;
        }

        return zoomLevel - 1;
    }
}
