/*
 * Stores tracks and their points of interest in a SQLite file and reads them back. The file is
 * opened from dbFile by open(), which creates the file and both tables on first use, so open()
 * must run before any other call and close() ends the session. Each track is a row in tracks with
 * an id. Its points are rows in track_details under the same id, ordered by pos. A POI is a tracks
 * row whose parentId holds the track's id, with exactly one track_details row. New ids come from
 * getNextId, one past the largest id in tracks.
 */
package org.lanravex.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lanravex.objects.GPoint;
import org.lanravex.views.MsgDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class, that helps to store tracks in Sqlite database.
 * 
 * 
 */
public class TrackDatabase extends SQLiteOpenHelper {

  /**
   * DB_TRACKS is the table name in insert and delete calls, and TrackObj.loadData also uses it as
   * the file name of the database for plain tracks; DB_TRACKS_REC is used only as a file name.
   */
  public static final String DB_TRACKS = "tracks";
  public static final String DB_TRACKS_REC = "tracks_rec";

  private static final Logger log = LoggerFactory.getLogger(TrackDatabase.class);

  /**
   * Set only by open() through openDatabase; every query method and close() read it, so each needs
   * open() to have run first.
   */
  private SQLiteDatabase db;
  private Context context;
  private File dbDir;
  private File dbFile;

  public TrackDatabase(Context context, File dbDir, String dbName) {
    // The name and version 1 go to the helper, but openDatabase opens the file by its path
    // directly rather than through the helper, which is why onCreate and onUpgrade can stay empty.
    super(context, dbName, null, 1);
    this.context = context;
    this.dbDir = dbDir;
    dbFile = new File(dbDir, dbName);
  }

  /**
   * Read and return the track names from database.
   */
  public List<String> getTrackNames() {
    log.debug("begin loading tracks from database.");
    // Only rows of type TYPE_TRACK are returned, so POI rows, which share the tracks table, are
    // left out.
    Cursor cursor = db.rawQuery("select name from tracks where type = ?", new String[] { TrackObj.TYPE_TRACK });
    List<String> trackNames = new ArrayList<String>();
    while (cursor.moveToNext()) {
      String trackName = cursor.getString(cursor.getColumnIndex("name"));
      trackNames.add(trackName);
    }
    cursor.close();
    log.debug("finished getting track names.");
    return trackNames;
  }

  public List<GPoint> loadTrackPoints(String trackName) {
    log.debug("begin loading track points for " + trackName + " from db.");
    // A track row and its points share one id, so the join on id selects the points of the named
    // track; an unknown name gives an empty list.
    Cursor cursor = db
        .rawQuery(
            "select trd.longitude, trd.latitude, trd.elevation " +
                " from tracks tr, track_details trd " +
                " where tr.id = trd.id and tr.name = ?", new String[] { trackName });
    List<GPoint> trackPoints = new ArrayList<GPoint>();
    while (cursor.moveToNext()) {
      float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
      float latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
      float elevation = cursor.getFloat(cursor.getColumnIndex("elevation"));
      trackPoints.add(new GPoint(longitude, latitude, elevation));
    }
    cursor.close();
    log.debug("finished loading track points for " + trackName + " from db.");
    return trackPoints;
  }

  public String getTrackType(String trackName) {
    log.debug("get track type from db for track: " + trackName);
    Cursor cursor = null;
    try {
      cursor = db.rawQuery("select type from tracks where name = ?", new String[] { trackName });
      String type;
      // A name with no row gives null rather than a type.
      if (cursor.moveToNext() == false) {
        return null;
      }
      type = cursor.getString(cursor.getColumnIndex("type"));
      log.debug("track type for " + trackName + " is: " + type);
      return type;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public List<POIPoint> loadPOIs(String name, String trackType) {
    log.debug("begin loading POI-s from db for name: " + name);
    // getId gives 0 for an unknown name, and then only POIs stored with parentId 0 match.
    int id = getId(name);
    Cursor cursor = db
        .rawQuery(
            "select tr.name, trd.longitude, trd.latitude, trd.elevation " +
                " from tracks tr, track_details trd " +
                " where tr.id = trd.id and tr.parentId = ? and tr.type = ?",
            new String[] { Integer.toString(id), POIPoint.POI_TYPE });
    String poiType;
    // poiType is not part of the query above; it only tags the returned POIPoint objects:
    // TYPE_TRACK gets POI_TYPE, and any other value, null included, gets "rec_poi".
    if(TrackObj.TYPE_TRACK.equals(trackType)) {
        poiType = POIPoint.POI_TYPE;
    } else {
        poiType = "rec_poi";
    }
    List<POIPoint> pois = new ArrayList<POIPoint>();
    try {
      while (cursor.moveToNext()) {
        String poiName  = cursor.getString(cursor.getColumnIndex("name"));
        float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
        float latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
        float elevation = cursor.getFloat(cursor.getColumnIndex("elevation"));
        pois.add(new POIPoint(poiName, new GPoint(longitude, latitude, elevation), poiType));
      }
    } finally {
      cursor.close();
    }
    log.debug("finished loading POI-s from db.");
    return pois;
  }

  /**
   * Save track in database.
   * 
   * @param track
   */
  public void saveTrack(TrackObj track) {
    log.debug("Save track with name " + track.getTrackName() + " in db.");
    ContentValues cv = new ContentValues();
    // The id is taken before the insert, so every POI saved below gets a larger id than this
    // track.
    int id = getNextId();
    cv.put("id", id);
    cv.put("name", track.getTrackName());
    cv.put("type", TrackObj.TYPE_TRACK);
    try {
      // The schema does not keep names unique, so a name already stored is refused here.
      if (getTrackNames().contains(track.getTrackName())) {
        throw new SQLiteConstraintException(track.getTrackName());
      }
      db.insertOrThrow(DB_TRACKS, null, cv);
    } catch (SQLiteConstraintException e) {
      // When the track exists or the insert throws a constraint error, no points or POIs are
      // written and the user sees a dialog instead.
      MsgDialog.showDialog(context, "The track " + track.getTrackName() + " already loaded.");
      return;
    }
    // saving track 
    List<GPoint> trackPoints = track.getTrackPoints();
    if (trackPoints != null) {
      // Track points are stored with pos counting from 0 in list order.
      int pos = 0;
      for (GPoint gPoint : trackPoints) {
        ContentValues cv1 = new ContentValues();
        cv1.put("id", id);
        cv1.put("pos", pos++);
        cv1.put("longitude", gPoint.getLongitude());
        cv1.put("latitude", gPoint.getLatitude());
        cv1.put("elevation", gPoint.getElevation());
        db.insert("track_details", null, cv1);
      }
    }
    // saving POI-s.
    List<POIPoint> pois = track.getPois();
    if (pois != null) {
      for (POIPoint poiPoint : pois) {
        ContentValues cv1 = new ContentValues();
        // Each insert raises max(id), so consecutive POIs get consecutive ids: after a track row
        // with id 7 the first POI gets 8 and the next 9.
        int poiId = getNextId();
        cv1.put("id", poiId);
        cv1.put("name", poiPoint.getPoiName());
        cv1.put("type", POIPoint.POI_TYPE);
        cv1.put("parentId", id);
        db.insert(DB_TRACKS, null, cv1);
        ContentValues cv2 = new ContentValues();
        cv2.put("id", poiId);
        // A POI has one location row, always at pos 1.
        cv2.put("pos", 1);
        cv2.put("longitude", poiPoint.getgPoint().getLongitude());
        cv2.put("latitude", poiPoint.getgPoint().getLatitude());
        cv2.put("elevation", poiPoint.getgPoint().getElevation());
        db.insert("track_details", null, cv2);
      }
    }
    log.debug("Finished saving track with name " + track.getTrackName() + " in db.");

  }

  public int savePoi(String trackName, POIPoint poi) {
    log.debug("Save POI " + poi + " in db.");
    ContentValues cv = new ContentValues();
    // An unknown track name gives id 0, so the POI is stored with parentId 0. The new POI id is
    // returned so that callers can later pass it to deletePoi.
    int id = getId(trackName);
    int poiId = getNextId();
    cv.put("id", poiId);
    cv.put("name", poi.getPoiName());
    cv.put("type", POIPoint.POI_TYPE);
    cv.put("parentId", id);
    db.insert(DB_TRACKS, null, cv);
    ContentValues cv2 = new ContentValues();
    cv2.put("id", poiId);
    cv2.put("pos", 1);
    cv2.put("longitude", poi.getgPoint().getLongitude());
    cv2.put("latitude", poi.getgPoint().getLatitude());
    cv2.put("elevation", poi.getgPoint().getElevation());
    db.insert("track_details", null, cv2);
    log.debug("Finished saving track with name " + trackName + " in db.");
    return poiId;
  }

  public void deletePoi(int poiId) {
    log.debug("Delete POI with id " + poiId);
    // Only the location rows for this id are deleted from track_details; the POI's row in tracks
    // stays.
    db.delete("track_details", "id=?", new String[] { Integer.toString(poiId) });
    log.debug("Finished deleting POI from db.");
  }

  /**
   * Add track point to the track.
   * 
   * @param trackName
   * @param gPoint
   */
  public void addTrackPoint(String trackName, GPoint gPoint) {
    log.debug("Add track point to the track " + trackName + " in db.");
    int trackId = getId(trackName);
    // pos continues from the highest pos stored for this id: if the saved points hold pos 0 to 9,
    // the new point gets 10.
    int pos = getNextPos(trackId);
    ContentValues cv2 = new ContentValues();
    cv2.put("id", trackId);
    cv2.put("pos", pos);
    cv2.put("longitude", gPoint.getLongitude());
    cv2.put("latitude", gPoint.getLatitude());
    cv2.put("elevation", gPoint.getElevation());
    db.insert("track_details", null, cv2);
    log.debug("Finished adding track point for track " + trackName + " in db.");
  }

  private int getId(String trackName) {
    // The lookup is by name alone, POI rows included; it returns the id of the first matching row,
    // or 0 when nothing matches.
    Cursor cursor = db.rawQuery("select id from tracks tr where tr.name = ?", new String[] { trackName });
    try {
      if (cursor.moveToNext() == false)
        return 0;
      return cursor.getInt(cursor.getColumnIndex("id"));
    } finally {
      cursor.close();
    }
  }

  /**
   * Get maximum value of ids of tracks. The result is MAX(id) + 1.
   * 
   * @return
   */
  private int getNextId() {
    // max() always yields one row. Example: with ids 1 to 5 stored, maxId is 5 and 6 is returned.
    Cursor cursor = db.rawQuery("select max(id) maxId from tracks", null);
    int nextId = 1;
    if (cursor.moveToNext()) {
      nextId = cursor.getInt(cursor.getColumnIndex("maxId"));
      nextId++;
    }
    cursor.close();
    return nextId;
  }

  private int getNextPos(int trackId) {
    Cursor cursor = db.rawQuery("select max(pos) maxPos from track_details where id = ?",
        new String[] { Integer.toString(trackId) });
    int nextPos = 1;
    if (cursor.moveToNext()) {
      nextPos = cursor.getInt(cursor.getColumnIndex("maxPos"));
      nextPos++;
    }
    cursor.close();
    return nextPos;
  }

  /**
   * Create and open database.
   */
  public void open() {
    boolean createTables = false;
    // Only an existing file is checked, so tables are assumed present in it; a newly made file
    // gets both tables. If creating the file fails, the error is logged and db stays unset.
    if (checkDatabase()) {
      log.debug("Database elevations exist.");
      openDatabase(createTables);
    } else {
      createTables = true;
      log.debug("Database for tracks doesn't exist.");
      try {
        createDatabase();
      } catch (IOException e) {
        log.debug("Got an error when creating database: ", e);
        return;
      }
      openDatabase(createTables);
    }
  }

  /**
   * Create empty database on the system.
   * 
   * @throws IOException
   */
  private void createDatabase() throws IOException {
    if (!dbDir.exists()) {
      // Parent directories are made first because createNewFile cannot create them.
      dbDir.mkdirs();
    }
    dbFile.createNewFile();
  }

  private void openDatabase(boolean createTables) {
    // OPEN_READWRITE without the create flag needs the file to exist, which createDatabase ensures
    // for a first run.
    db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
    if (createTables) {
      // tracks holds both track and POI rows keyed by id; track_details has no key of its own, and
      // rows are found by id and ordered by pos.
      db.execSQL("CREATE TABLE tracks (id INTEGER UNIQUE not null, "
          + "name TEXT not null, " + "type TEXT not null, " + "parentId INTEGER, " + "PRIMARY KEY(id))");
      db.execSQL("CREATE TABLE track_details (id INTEGER not null, " + "pos INTEGER not null, "
          + "longitude REAL not null, " + "latitude REAL not null, " + "elevation REAL not null)");
    }
  }

  private boolean checkDatabase() {
    boolean checkdb = false;
    try {
      // The check is existence of the file only; its content is not examined.
      checkdb = dbFile.exists();
    } catch (SQLiteException e) {
      log.debug("Track database doesn't exist.");
    }
    return checkdb;
  }

  /**
   * Delete all entries in database.
   */
  public void clear() {
    // Rows in both tables are deleted while the tables themselves remain.
    db.delete(DB_TRACKS, null, null);
    db.delete("track_details", null, null);
  }

  /* (non-Javadoc)
   * @see android.database.sqlite.SQLiteOpenHelper#close()
   */
  @Override
  public void close() {
    // Closes the connection opened by open(), so it needs open() to have set db.
    db.close();
  }

  /* (non-Javadoc)
   * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
   */
  @Override
  public void onCreate(SQLiteDatabase db) {}

  /* (non-Javadoc)
   * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
