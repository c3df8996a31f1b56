package org.lanravex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import java.io.File;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import microsoft.mappoint.TileSystem;

import org.lanravex.objects.GPoint;
import org.lanravex.providers.TileSourceFactory;
import org.lanravex.tracking.POIPoint;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;

/**
 * Static helpers for coordinates, tile folders, rotations and bitmaps.
 */
public class Helper {
	
	private final static String COORD_PATTERN = "##.#####";
	
	/**
	 * One DecimalFormat shared by all callers, and DecimalFormat is not thread-safe. The pattern
	 * keeps at most five decimals, e.g. 24.5222229 becomes "24.52222", with a point whatever the
	 * device's language, so that coordFormatFloat can read it back.
	 */
	private static DecimalFormat formatter = new DecimalFormat(COORD_PATTERN, DecimalFormatSymbols.getInstance(Locale.US));
	
	private static AtomicInteger seq = new AtomicInteger();
	
	public static String coordFormat(float value) {
		return customFormat(COORD_PATTERN, value);
	}
	
	public static float coordFormatFloat(float value) {
		return Float.parseFloat(customFormat(COORD_PATTERN, value));
	}
	
	private static String customFormat(String pattern, double value ) {

        return formatter.format(value);
	}
	
	
	/**
	 * Moves upperLeft so each span is at most 1 while lowerRight stays put, e.g. x from 3 to 7
	 * becomes 6 to 7.
	 */
	public static void limitRange(Point upperLeft, Point lowerRight) {
		// limit the range to 1
		if (lowerRight.x - upperLeft.x > 1) {
			upperLeft.x =  lowerRight.x - 1;	
		}
	
		if (lowerRight.y - upperLeft.y > 1) {
			upperLeft.y = lowerRight.y - 1;	
		}
	}
	
	/**
	 * returns the distance between two points in meters
	 * 
	 * @param pt1
	 * @param pt2
	 * @return
	 */
	public static float getDistance(GPoint pt1, GPoint pt2){
		// implement Haversine Formula
		float R = 6378.137F; // Radius of earth in KM
		double dLat = Math.toRadians(pt2.getLatitude() - pt1.getLatitude());
		double dLon = Math.toRadians(pt2.getLongitude() - pt1.getLongitude());
		double lat1 = Math.toRadians(pt1.getLatitude());
		double lat2 = Math.toRadians(pt2.getLatitude());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
		        Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2); 
		// c is the central angle in radians and R is in km, so d is in km. One degree of longitude
		// at the equator gives about 111.32 km.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)); 
		double d = R * c;
		return (float)(d*1000); // distance in meters
	}
	
	/**
	 * used to obtain the height of a tile
	 * 
	 * @param elevation
	 * @param zf
	 * @param d
	 * @return
	 */
	public static float getPjElevation(float elevation, float zf, float d){
		// Example: elevation 1, zf 100 and d 50 give 4.
		return 2*elevation*zf/d;
	}
	
	/**
	 * Rotates p in place about the z axis by angle in radians; z is unchanged. Both results are
	 * computed before assigning, so y uses the old x. E.g. (1, 0) by pi/2 gives (0, 1).
	 */
	public static void rotateOz(LPoint p, float angle){
		float sinA = (float)Math.sin(angle);
		float cosA = (float)Math.cos(angle);
		float x = p.x * cosA - p.y * sinA;
		float y = p.x * sinA + p.y * cosA;
		p.x=x;
		p.y=y;
	}
	
	
	/**
	 * Same rotation about the x axis; x is unchanged.
	 */
	public static void rotateOx(LPoint p, float angle){
		float sinA = (float)Math.sin(angle);
		float cosA = (float)Math.cos(angle);
		float y = p.y * cosA - p.z * sinA;
		float z = p.y * sinA + p.z * cosA;
		p.y=y;
		p.z=z;
	}
	
	
	/**
	 * Returns only subdirectories, and an empty list when listFiles gives null, e.g. when
	 * aDirectory is not a directory.
	 */
	public static List<File> getDirList(File aDirectory) {
		List<File> files = new ArrayList<File>();
		File[] fileArr = aDirectory.listFiles();
		if (fileArr != null) {
			for (File aFile : fileArr) {
				if (aFile.isDirectory()) {
					files.add(aFile);
				}
			}
			return files;
		}
		return files;
	}
	
	
	public static List<File> getFileList(File aDirectory, String aExtension) {
		List<File> files = new ArrayList<File>();
		OnlyExt onlyExt = null;
		if (aExtension != null) {
			onlyExt = new OnlyExt(aExtension);
		}
		// With a null extension no filter is passed, so every regular file is returned.
		File[] fileArr = aDirectory.listFiles(onlyExt);
		if (fileArr != null) {
			for (File aFile : fileArr) {
				if (aFile.isFile()) {
					files.add(aFile);
				}
			}
			return files;
		}
		return files;
	}
	
	public static final int getNextMenuId() {
		// Counter starts at 0; atomic, so concurrent callers get distinct ids.
		return seq.getAndIncrement();
	}
	
	public static final int getNextMenuId(int nr) {
		// Reserves nr consecutive ids and returns the first, e.g. counter 5 and nr 3 returns 5,
		// and the next id is 8.
		return seq.getAndAdd(nr);
	}
	
	/**
	 * Expects mapDir/tiles/provider/zoom/x/y.png.tile. It uses only the first listed provider and
	 * its lowest numeric zoom. Any non-numeric folder or file name gives null.
	 */
	final public static GeoPoint getMiddleMapPoint(File mapDir) {
		List<File> provDirs = getDirList(new File(mapDir, Maps3dConstants.TILES_DIR));
		if (provDirs.size() == 0) {// no provider exist
			return null;
		}
		// get the first found level
		File provDir = provDirs.get(0);
		List<File> levelDirs = getDirList(provDir);
		if (levelDirs.size() == 0) {
			return null;
		}
		int minLevel = Integer.MAX_VALUE;
		File minLevelDir = null;
		for (File aDir : levelDirs) {
			try {
				int checkLevel = Integer.parseInt(aDir.getName());
				if (minLevel > checkLevel) {
					minLevel = checkLevel;
					minLevelDir = aDir;
				}
			} catch (NumberFormatException e) { //must not happen
				return null;
			}
		}
		// now get all the tiles in the level folder
		List<File> tiles = getDirList(minLevelDir);
		if (tiles.size() == 0) {// no tiles found 
			return null;
		}
		int xMin = Integer.MAX_VALUE;
		int xMax = Integer.MIN_VALUE;
		int yMin = Integer.MAX_VALUE;
		int yMax = Integer.MIN_VALUE;
		for (File xDir : tiles) {
			try {
				int crtTileNr = Integer.parseInt(xDir.getName());
				if (crtTileNr < xMin) {
					xMin = crtTileNr;
				}
				if (crtTileNr > xMax) {
					xMax = crtTileNr;
				}
			} catch (NumberFormatException e) { //must not happen
				return null;
			}
		}
		// load all y files first folder
		List<File> yFiles = getFileList(tiles.get(0), null);
		for (File file : yFiles) {
			try {
				// A file without ".png.tile" gives -1 to substring, which throws; like a
				// non-numeric name, it gives null.
				int crtTileNr = Integer.parseInt(file.getName().substring(0, file.getName().indexOf(".png.tile")));
				if (crtTileNr < yMin) {
					yMin = crtTileNr;
				}
				if (crtTileNr > yMax) {
					yMax = crtTileNr;
				}
			} catch (NumberFormatException | IndexOutOfBoundsException e) { //must not happen
				return null;
			}
		}
		if (yFiles.size() == 0) {// no tiles found
			return null;
		}
		// all values are determined of the tile with lowest zoom level
		int tileSize = TileSystem.getTileSize();
		// The tiles end one tile after the last one: xMin 10, xMax 12 and tile size 256 give
		// (23 * 256) / 2 = 2944, the middle of tiles 10 to 12.
		int centerPixX = (xMax + 1 + xMin) * tileSize / 2;
		int centerPixY = (yMax + 1 + yMin) * tileSize / 2;
		return TileSystem.PixelXYToLatLong(centerPixX, centerPixY, minLevel, null);
	}

	
	/**
	 * Lowest numeric zoom folder of the first provider; 0 when there is none or a name is not
	 * numeric.
	 */
	final public static int getFirstLevel(File mapDir) {
		List<File> provDirs = getDirList(new File(mapDir, Maps3dConstants.TILES_DIR));
		if (provDirs.size() == 0) {// no provider exist
			return 0;
		}
		// get the first found level
		File provDir = provDirs.get(0);
		List<File> levelDirs = getDirList(provDir);
		if (levelDirs.size() == 0) {
			return 0;
		}
		int firstLevel = Integer.MAX_VALUE;
		for (File aDir : levelDirs) {
			try {
				int checkLevel = Integer.parseInt(aDir.getName());
				if (firstLevel > checkLevel) {
					firstLevel = checkLevel;
				}
			} catch (NumberFormatException e) { //must not happen
				return 0;
			}
		}
		return firstLevel;
	}
	
	final public static ITileSource getTileSource(File mapDir) {
		List<File> provDirs = getDirList(new File(mapDir, Maps3dConstants.TILES_DIR));
		if (provDirs.size() == 0) {// no provider exist
			return null;
		}
		// get the first found provider
		File provDir = provDirs.get(0);
		// The provider folder name is used as the tile source name.
		return TileSourceFactory.getTileSource(provDir.getName());
	}
	
	
	/**
	 * get the distance between 2 pixel points on the x axis 
	 * 
	 * @param zoomLevel
	 * @param upperLeft
	 * @return
	 */
	public static final float getDRef(final int zoomLevel, final Point upperLeft) {
		int pixLen = TileSystem.getTileSize();
		// An eighth of a tile, e.g. 32 for 256-pixel tiles.
		int x2Off = pixLen / 8;
		// The two pixels are taken to their longitude and latitude, so that the distance is in metres.
		GPoint gPoint1 = getGPoint(TileSystem.PixelXYToLatLong(upperLeft.x * pixLen, upperLeft.y * pixLen, zoomLevel, null));
		GPoint gPoint2 = getGPoint(TileSystem.PixelXYToLatLong(upperLeft.x * pixLen + x2Off, upperLeft.y * pixLen, zoomLevel, null));
		return Helper.getDistance(gPoint1, gPoint2);
	}

	/**
	 * 
	 * @param pois
	 * @return the gpoint list of pois
	 */
	public static List<GPoint> getGPointList(List<POIPoint> pois) {
		List<GPoint> gPoints = new ArrayList<GPoint>();
		for (POIPoint poi : pois) {
			gPoints.add(poi.getgPoint());
		}
		return gPoints;
	}
	
	public static GPoint getGPoint(GeoPoint geoPoint){
		// E6 integers become degrees, e.g. 45644444 becomes 45.644444.
		return new GPoint(geoPoint.getLongitudeE6() / 1E06F,
				geoPoint.getLatitudeE6() / 1E06F,
				(float)geoPoint.getAltitude());
	}
	
	public static GeoPoint getGeoPoint(GPoint gPoint){
		// GeoPoint takes latitude first, GPoint takes longitude first.
		return new GeoPoint(gPoint.getLatitude(), gPoint.getLongitude());
	}
	
	/**
	 * returns a texture buffer from a bitmap
	 * 
	 * @param bmpTile - the bitmap
	 * @return a short buffer 
	 */
	public static ShortBuffer getTextureBuffer(Bitmap bmpTile) {
		int width = bmpTile.getWidth();
		int height = bmpTile.getHeight();
		int[] row = new int[width];
		short[] pixelsText565 = new short[width * height];
		int record = 0;

		for (int y = 0; y < height; y++) {
			try {
				// Any IllegalStateException while reading a row makes the whole result null.
				bmpTile.getPixels(row, 0, width, 0, y, width, 1);
			} catch (IllegalStateException e) {
				return null;
			}

			for (int x = 0; x < width; x++) {

				// convert ARGB_8888 to RGB_565, alpha dropped: e.g. 0xFFFF0000 gives 0xF800
				int pix = row[x];
				int red = pix >> 19 & 0x1f;
				int green = pix >> 10 & 0x3f;
				int blue = pix >> 3 & 0x1f;
				pixelsText565[record++] = (short) (red << 11 | green << 5 | blue);

			}
		}
		// The buffer wraps the array without copying.
		return ShortBuffer.wrap(pixelsText565, 0, width * height);
	}

	/**
	 * combines 2 bitmaps to one bitmap if more others are necessary they must be
	 * called in a chain
	 * 
	 * @param b1
	 * @param b2
	 * @param appendRight
	 * @return
	 */
	public static Bitmap combineBitmaps(Bitmap b1, Bitmap b2,
			boolean appendRight) {

		Bitmap newB = null;
		// With b1 null, b2 is returned as is. Appending right keeps only b1's height; appending
		// below keeps only b1's width, so a larger b2 is clipped.
		if (b1 == null) {
			return b2;
		} else {
			int w, h;

			if (appendRight) {
				w = b1.getWidth() + b2.getWidth();
				h = b1.getHeight();
			} else {
				w = b1.getWidth();
				h = b1.getHeight() + b2.getHeight();
			}
			newB = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas comboImage = new Canvas(newB);

			if (appendRight) {
				comboImage.drawBitmap(b1, 0f, 0f, null);
				comboImage.drawBitmap(b2, b1.getWidth(), 0f, null);
			} else {
				comboImage.drawBitmap(b1, 0f, 0f, null);
				comboImage.drawBitmap(b2, 0f, b1.getHeight(), null);
			}
		}
		return newB;
	}


}
