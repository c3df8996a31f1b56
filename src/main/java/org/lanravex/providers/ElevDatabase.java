/*
 * Keeps elevations in a SQLite file at dbDir/elevations, with one row per coordinate pair and
 * longitude and latitude stored as text. open() must run before loadElevations,
 * getClosestElevation and putElevation, since all three use the db field that openDatabase sets.
 * When the file is missing, open first creates the directory and an empty file, then the table.
 * Reads select the rows inside a longitude/latitude box and compare the coordinates as reals.
 */
package org.lanravex.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.lanravex.objects.GPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database for storing elevations.
 * 
 * This class is used for storing elevations that were fetched by remote service.
 */
class ElevDatabase extends SQLiteOpenHelper {
	/**
	 * Used both as the file name inside dbDir and as the table name.
	 */
	private static final String DB_NAME = "elevations";

	private static final Logger log = LoggerFactory.getLogger(ElevDatabase.class);

	/**
	 * The coordinates are stored as text, so they are compared as numbers: as text "9.99" would
	 * come after "10.01".
	 */
	private static final String NUMERIC_BOX = "cast(long as real) >= ? and cast(lat as real) >= ? and "
			+ "cast(long as real) <= ? and cast(lat as real) <= ?";

	/**
	 * Set by openDatabase, so it stays null until open() has succeeded.
	 */
	private SQLiteDatabase db;

	private File dbFile;

	private File dbDir;
	
	public ElevDatabase(Context context, File dbDir) {
		super(context, DB_NAME, null, 1);
		this.dbDir = dbDir;
		dbFile = new File(dbDir, DB_NAME);
	}

	/**
	 * The connection is opened with SQLiteDatabase.openDatabase rather than the helper's
	 * getWritableDatabase, so this class never reaches this callback or onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// the table is created in openDatabase.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nothing to upgrade.
	}

	/**
	 * The query box runs from the first point's coordinates to the last point's, so the list must
	 * be ordered from smallest to largest longitude and latitude, or the box is empty. An empty
	 * list throws IndexOutOfBoundsException. A stored elevation outside 0..9000 is replaced by the
	 * previous row's value, which is 0 for the first row. Each row is matched to a list entry
	 * through GPoint's equals, and a row that matches no entry is skipped.
	 */
	public void loadElevations(List<GPoint> points) {
		log.debug("begin loading elevations from database.");
		GPoint firstPt = points.get(0);
		GPoint lastPt = points.get(points.size() - 1);
		Cursor cursor = db.rawQuery(
				"select * from " + DB_NAME + " where " + NUMERIC_BOX,
				new String[] { Float.toString(firstPt.getLongitude()),
						Float.toString(firstPt.getLatitude()),
						Float.toString(lastPt.getLongitude()), Float.toString(lastPt.getLatitude()) });

		float prevElev = 0;
		while (cursor.moveToNext()) {
			String longit = cursor.getString(cursor.getColumnIndex("long"));
			String latit = cursor.getString(cursor.getColumnIndex("lat"));
			float elev = cursor.getFloat(cursor.getColumnIndex("elev"));
			if (elev < 0 || elev > 9000) {
				elev = prevElev;
			}
			int ptPos = points.lastIndexOf(new GPoint(Float.parseFloat(longit), Float.parseFloat(latit), elev));
			if (ptPos != -1) {
				points.get(ptPos).setElevation(elev);
			}
			prevElev = elev;
		}
		cursor.close();
		log.debug("finished loading elevations from database.");
	}

	/**
	 * Returns the elevation of the first row the cursor yields inside the square of half-width dd,
	 * not necessarily the nearest one, and 0 when there is none. For example, point (10.0, 45.0)
	 * with dd 0.015 searches longitude 9.985..10.015 and latitude 44.985..45.015. A negative dd
	 * makes each minimum larger than its maximum, so no rows match.
	 */
	public float getClosestElevation(GPoint point, float dd) {
		Cursor cursor = prepareCursor(point, dd);
		float elev = 0;
		while (cursor.moveToNext()) {
			elev = cursor.getFloat(cursor.getColumnIndex("elev"));
			break;
		}
		cursor.close();
		return elev;
	}
	
	private Cursor prepareCursor(GPoint point, float dd) {
		return db.rawQuery(
				"select * from " + DB_NAME + " where " + NUMERIC_BOX,
				new String[] { Float.toString(point.getLongitude() - dd),
						Float.toString(point.getLatitude() - dd),
						Float.toString(point.getLongitude() + dd),
						Float.toString(point.getLatitude() + dd) });
	}
	
	/**
	 * The primary key is (lat, long), so a second insert for the same text pair does not add a
	 * row. SQLiteDatabase.insert returns -1 instead of throwing.
	 */
	public void putElevation(String longit, String latit, float elev) {
		ContentValues cv = new ContentValues();
		cv.put("long", longit);
		cv.put("lat", latit);
		cv.put("elev", elev);
		db.insert(DB_NAME, null, cv);
	}

	/**
	 * If the file cannot be created, the error is logged and the method returns without opening,
	 * so db keeps its previous value.
	 */
	public void open() {
		if (checkDatabase()) {
			log.debug("Database elevations exist.");
			openDatabase(false);
		} else {
			log.debug("Database elevations doesn't exist.");

			try {
				createDatabase();
			} catch (IOException e) {
				log.debug("Got an error when creating database: ", e);
				return;
			}

			openDatabase(true);
		}
	}

	private void createDatabase() throws IOException {
		if (!dbDir.exists()) {
			dbDir.mkdirs();
		}
		dbFile.createNewFile();
	}

	/**
	 * The table is created only for a file that open() has just made. An existing file is assumed
	 * to hold the table already.
	 */
	private void openDatabase(boolean createTable) {
		db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

		if (createTable) {
			db.execSQL("CREATE TABLE " + DB_NAME
					+ " (long TEXT not null, lat TEXT not null, elev REAL not null, PRIMARY KEY(lat, long))");
		}
	}

	/**
	 * Only checks whether the file exists, not whether it holds the table.
	 */
	private boolean checkDatabase() {
		boolean checkdb = false;

		try {
			checkdb = dbFile.exists();
		} catch (SQLiteException e) {
			log.debug("Database doesn't exist.");
		}
		return checkdb;
	}

	@Override
	public void close() {
        db.close();
    }
}
