/*
 * Holds app-wide constants: names, preference keys, time spans in milliseconds, the default map
 * position and zoom, and the folder layout on external storage. The File paths are built once when
 * the class loads, with the maps, "Live Map", imports and tracks folders all under the maps3d
 * folder.
 */
package org.lanravex.util;

import android.os.Environment;

import java.io.File;

public class Maps3dConstants {
	
	public final static String APPL_NAME ="Maps3d";
	public final static String TILE_PATH_EXTENSION = ".tile";
	public final static String OZI_SOURCE_NAME = "Ozi";
	public final static String PREFS_TILE_SOURCE = "tileSource";
	/**
	 * The product is 2,592,000,000, above the int maximum of 2,147,483,647, so the L suffixes keep
	 * the arithmetic in long.
	 */
	public final static long TILE_EXPIRY_TIME_MILLISECONDS = 1000L*60L*60L*24L*30; // 30 days
	public final static String MAIN_FOLDER = "maps3d";

	public final static int NR_DV = 8;
	public final static int NR_TILES_X = 4;
	public final static boolean LOAD_ELEV = true;
	
	public static final long ONE_SECOND = 1000L;
	public static final long ONE_MINUTE = ONE_SECOND * 60L;
	public static final long ONE_HOUR = ONE_MINUTE * 60L;
	public static final long ONE_DAY = ONE_HOUR * 24L;
	public static final long ONE_WEEK = ONE_DAY * 7L;
	/**
	 * A year is taken as 365 days, giving 31,536,000,000 ms.
	 */
	public static final long ONE_YEAR = ONE_DAY * 365L;
	public static final String TRACKS_DIR_NAME = "tracks";

	/** by default make the cached files valid for 1 week */
	public static final long DEFAULT_MAXIMUM_CACHED_FILE_AGE = ONE_WEEK;

	public final static int DEFAULT_LATITUDE = 45644444;
	
	public final static int DEFAULT_LONGITUDE = 24522222;
	
	public final static int DEFAULT_ZOOM_LEVEL = 14;
	
	public final static String LATITUDE_CENTER = "latitudeCenter";
	
	public final static String LONGITUDE_CENTER = "longitudeCenter";
	
	public final static String ZOOM_LEVEL = "zoomLevel";
	
	public final static String PREFS_MAP_NAME = "mapName";
	
	/**
	 * The folder of the tiles under each map folder.
	 */
	public final static String TILES_DIR = "tiles";
	
	/**
	 * Being static final, the storage directory is read once at class initialisation and later
	 * changes are not seen.
	 */
	public static final File MAPS3D_PATH = new File(
			Environment.getExternalStorageDirectory(), MAIN_FOLDER);
	
	public static final File MAPS_DIR = new File(MAPS3D_PATH, "maps");
	
	public static final String LIVE_MAP = "Live Map";
	
	public static final File LIVE_MAP_PATH = new File(MAPS3D_PATH, LIVE_MAP);
	
	public static final String IMPORTS_DIR_NAME = "imports";
	
	public static final File IMPORTS_DIR = new File(MAPS3D_PATH, IMPORTS_DIR_NAME);
	
	/**
	 * TrackRecorder opens its recording database in this folder.
	 */
	public static final File TRACKS_DIR = new File(MAPS3D_PATH, TRACKS_DIR_NAME);

}
