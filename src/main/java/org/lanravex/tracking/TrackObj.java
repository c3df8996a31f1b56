/*
 * Holds one track (name, type, points and POIs) and turns it into OpenGL data for the map view.
 * Points arrive either as KML coordinate text, fed in chunks through addStrTrackPoints and parsed
 * by fillTrackData, or from a TrackDatabase in loadData. setRenderContext must come before
 * loadData or prepareRenderingData. These project the points into a vertex buffer and then send
 * observers a Runnable that builds the texture with the GL context. draw shows nothing until both
 * trackLoaded and texLoaded are true.
 */
package org.lanravex.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.StringTokenizer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import microsoft.mappoint.TileSystem;

import org.lanravex.R;
import org.lanravex.executors.ILoadData;
import org.lanravex.objects.GPoint;
import org.lanravex.objects.MapRenderContext;
import org.lanravex.providers.ElevProvider;
import org.lanravex.providers.ElevSrvException;
import org.lanravex.util.Helper;
import org.lanravex.util.Maps3dConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackObj extends Observable implements ILoadData {

  public static final String  TYPE_TRACK      = "track";
  public static final String  TYPE_TRACK_REC  = "track_rec";

  private String              trackName;
  private List<GPoint>        trackPoints;
  /**
   * Raw coordinate chunks are kept here until fillTrackData parses them, after which the list is
   * set to null.
   */
  private List<String>        listTrackPoints = new ArrayList<String>();
  private FloatBuffer         vertexBuffer;
  private boolean             valid           = true;
  private MapRenderContext    renderCtx;
  private GL10                gl;
  /**
   * draw checks both flags before it uses vertexBuffer and textures.
   */
  private volatile boolean    texLoaded;
  private volatile boolean    trackLoaded;
  private volatile int[]      textures;
  private List<POIPoint>      pois;
  private String type;

  private static final Logger log             = LoggerFactory.getLogger(TrackObj.class);

  public TrackObj(String trackName, String type) {
    super();
    this.trackName = trackName;
    this.type = type;
  }

  public void addStrTrackPoints(String strTrackPoints) {
    // A chunk that is exactly one line break is dropped; any other chunk, including other white
    // space, is kept.
    if (!strTrackPoints.equals("\n")) {
      listTrackPoints.add(strTrackPoints);
    }
  }

  public void fillTrackData() {
    trackPoints = new ArrayList<GPoint>();
    String lastStrPiece = null;
    // Points are separated by white space: spaces, tabs or line breaks. The last token of a chunk
    // that does not end with white space may be cut off, so it is held and put in front of the
    // next chunk. Example: chunks "1,2,3 4,5" and ",6 7,8,9" give points 1,2,3 and 4,5,6, and
    // 7,8,9 is held; the closing chunk " " added here ends it.
    listTrackPoints.add(" ");
    for (String strTrackPoints : listTrackPoints) {
      if (lastStrPiece != null)
        strTrackPoints = lastStrPiece + strTrackPoints;
      lastStrPiece = null;
      StringTokenizer tokenizer = new StringTokenizer(strTrackPoints, " \t\n\r");
      if (tokenizer.countTokens() > 0) {
        while (tokenizer.hasMoreTokens()) {
          String strGeoPoint = (String) tokenizer.nextElement();
          // When a token ends a chunk that does not end in white space, it may continue in the
          // next chunk, so it is carried forward instead of parsed.
          if (!tokenizer.hasMoreTokens() && !Character.isWhitespace(strTrackPoints.charAt(strTrackPoints.length() - 1))) {
            lastStrPiece = strGeoPoint;
          } else {
            StringTokenizer gpTokenizer = new StringTokenizer(strGeoPoint, ",");
            // A point needs exactly three comma-separated values (longitude, latitude, altitude),
            // so "1,2" or "1,2,3,4" is logged and skipped.
            if (gpTokenizer.countTokens() != 3) {
              log.debug("Found invalid token for track " + trackName + " : " + strGeoPoint);
              continue;
            }
            String strLongitude = (String) gpTokenizer.nextElement();
            String strLatitude = (String) gpTokenizer.nextElement();
            String strAltitude = (String) gpTokenizer.nextElement();
            try {
              float longitude = Float.parseFloat(strLongitude);
              float latitude = Float.parseFloat(strLatitude);
              float altitude = Float.parseFloat(strAltitude);
              GPoint gPoint = new GPoint(longitude, latitude, altitude);
              trackPoints.add(gPoint);
            } catch (NumberFormatException e) {
              log.debug("Found invalid token for track " + trackName + " : " + strGeoPoint);
              log.debug("Got exception: ", e);
            }
          }
        }
      }
    }
    // Once this runs, addStrTrackPoints and fillTrackData can't be called again on this object.
    listTrackPoints = null;
  }

  public void checkLoadElevations() {
    // Elevations are fetched only when they are missing. If the track fetch throws, the method
    // returns before POIs are checked. pois must be non-null here, as set by initPois, addPOI or
    // setPois.
    if (!elevationsInTrackExists()) {
      ElevProvider elevProvider = new ElevProvider(renderCtx.getContext(), null, true);
      try {
        elevProvider.loadElevationsSrv(trackPoints);
      } catch (ElevSrvException e) {
        log.debug("Got an exception: ", e);
        return;
      }
    } 
    if (!elevationsInPoisExists()) {
      ElevProvider elevProvider = new ElevProvider(renderCtx.getContext(), null, true);
      try {
        elevProvider.loadElevationsSrv(Helper.getGPointList(pois));
      } catch (ElevSrvException e) {
        log.debug("Got an exception: ", e);
      }
      
    }
  }

  private boolean elevationsInTrackExists() {
    boolean emptyElev;
    if (trackPoints.size() == 0) {
      return false;
    }
    GPoint pt = trackPoints.get(0);
    // Only the first point is examined: an empty list, or a first elevation of exactly 0, counts
    // as having no elevations.
    emptyElev = pt.getElevation() == 0f;
    return !emptyElev;
  }
  
  /**
   * @return true if some elevation exists.
   */
  private boolean elevationsInPoisExists() {
    boolean emptyElev;
    if (pois.size() == 0) {
      return false;
    }
    GPoint pt = pois.get(0).getgPoint();
    emptyElev = pt.getElevation() == 0f;
    return !emptyElev;
  }

  public void addTrackPoint(GPoint trackPoint) {
    if (trackPoints == null) {
      trackPoints = new ArrayList<GPoint>();
    }
    trackPoints.add(trackPoint);
  }

  public void initPois() {
    pois = new ArrayList<POIPoint>();
  }
  
  public void addPOI(POIPoint poi) {
    if(pois == null) {
      pois = new ArrayList<POIPoint>();
    }
    pois.add(poi);
    // Adding a POI marks the track loaded; draw still waits for texLoaded.
    trackLoaded = true;
  }

  public List<GPoint> getTrackPoints() {
    return trackPoints;
  }

  public String getTrackName() {
    return trackName;
  }

  public boolean isValid() {
    return valid;
  }

  public void draw() {
    if (trackLoaded && texLoaded) {
      if(pois != null) {
        for (POIPoint poi : pois) {
          poi.draw();
        }
      }
      // Each vertex is three floats as packed by prepareRenderingData, and the vertex count is
      // taken from trackPoints.size().
      gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
      gl.glBindTexture(GL11.GL_TEXTURE_2D, textures[0]);
      gl.glLineWidth(4.0F);
      gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, trackPoints.size());
    }
  }

  /* (non-Javadoc)
   * @see org.lanravex.executors.ILoadData#loadData()
   */
  @Override
  public void loadData() {
      // The file depends on type: TYPE_TRACK opens "tracks" and any other type opens "tracks_rec".
      // The database is closed in finally, even when loading throws.
      TrackDatabase trackDb = new TrackDatabase(renderCtx.getContext(),
              Maps3dConstants.TRACKS_DIR,
              (TYPE_TRACK.equals(type) ? TrackDatabase.DB_TRACKS : TrackDatabase.DB_TRACKS_REC));
      try {
          trackDb.open();
          trackPoints = trackDb.loadTrackPoints(trackName);
          pois = trackDb.loadPOIs(trackName, type);
      } finally {
          trackDb.close();
      }

      prepareRenderingData();
  }

  public void prepareRenderingData() {
    log.debug("begin preparations for rendering track " + trackName);
    // a float has 4 bytes so we allocate for each coordinate 4 bytes
    ByteBuffer vbb = ByteBuffer.allocateDirect(trackPoints.size() * 3 * 4);
    // Native byte order lets OpenGL read the floats directly from the buffer.
    vbb.order(ByteOrder.nativeOrder());
    vertexBuffer = vbb.asFloatBuffer();
    // calculate elevation reference and translation
    int zoomLevel = renderCtx.getZoomLevel();
    Point upperLeft = renderCtx.getUpperLeft();
    float dRef = Helper.getDRef(zoomLevel, upperLeft);
    int tileSizeB = TileSystem.getTileSize();
    // For a 256-pixel tile, tileSizeR is 32; it is passed to Helper.getPjElevation together with
    // dRef to scale elevations.
    int tileSizeR = tileSizeB / 8;
    // fill vertex buffer
    for (GPoint gPoint : trackPoints) {
      Point point = TileSystem.LatLongToPixelXY(gPoint.getLatitude(), gPoint.getLongitude(), zoomLevel, null);
      // x is measured from the left edge of the upper-left tile and then shifted by half of
      // NR_TILES_X tiles. Example: with a 256-pixel tile and upperLeft.x 10, pixel x 2700 gives
      // 2700 - 2560 = 140 before the shift.
      int pX = point.x - (upperLeft.x * tileSizeB) - tileSizeB * Maps3dConstants.NR_TILES_X / 2;
      vertexBuffer.put(pX);
      // Pixel y grows downward, so the offset from the top tile is negated before the same
      // half-width shift is added.
      int pY = -(point.y - (upperLeft.y * tileSizeB)) + tileSizeB * Maps3dConstants.NR_TILES_X / 2;
      vertexBuffer.put(pY);
      // put buffer with elevation if it exists
      float pjElevation = 0f;
      if (Maps3dConstants.LOAD_ELEV) {
        pjElevation = Helper.getPjElevation(gPoint.getElevation(), tileSizeR, dRef);
      }
      // Each vertex always gets a third value, which is 0 when LOAD_ELEV is off.
      vertexBuffer.put(pjElevation);
    }
    // Rewound so that glVertexPointer reads from the first vertex.
    vertexBuffer.position(0);
    
    // prepare render data for pois
    if (pois != null) {
        for (POIPoint poi : pois) {
          poi.prepareRenderingData(renderCtx);
        }
    }
    triggerBindTexture();
    // Set only after the buffer is filled and the texture has been requested.
    trackLoaded = true;
    log.debug("finished preparations for rendering track " + trackName);
  }

  /**
   * Send observable a runnable object with method assignTexture.
   */
  private void triggerBindTexture() {
    Runnable btThread = new Runnable() {
      
      @Override
      public void run() {
        assignTexture();
      }
    };
    // The Runnable is passed as the notification argument, and whichever observer runs it makes
    // the GL calls in assignTexture.
    notifyObservers(btThread);
  }

  /**
   * Method for asynchronous assigning texture to the object.
   */
  private void assignTexture() {
    // A texture made by an earlier preparation is freed before the new one replaces it.
    if (textures != null) {
      gl.glDeleteTextures(1, textures, 0);
    }
    textures = new int[1];
    // texLoaded is set, and the bitmap recycled, only when Helper returns a buffer; otherwise draw
    // keeps skipping this track.
    gl.glGenTextures(1, textures, 0);
    Bitmap bitmap = loadPinMapBitmap();
    gl.glBindTexture(GL11.GL_TEXTURE_2D, textures[0]);
    gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
    gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
    gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
    gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
    gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);

    ShortBuffer textureBuffer = Helper.getTextureBuffer(bitmap);
    if (textureBuffer != null) {
      gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, bitmap.getWidth(), bitmap.getHeight(), 0, GL11.GL_RGB,
          GL11.GL_UNSIGNED_SHORT_5_6_5, textureBuffer);
      bitmap.recycle();
      texLoaded = true;
    } 
  }

  /**
   * Load PinMap image.
   * 
   * @return
   */
  private Bitmap loadPinMapBitmap() {
    Context context = renderCtx.getContext();
    InputStream is;
    
    // TYPE_TRACK uses the poi drawable; every other type uses pinmap.
    if(TYPE_TRACK.equals(type)) {
        is = context.getResources().openRawResource(R.drawable.poi);
    }
    else {
        is = context.getResources().openRawResource(R.drawable.pinmap);
    }
    Bitmap bitmap;
    try {
      // The stream is closed in finally even when decoding throws, and a close error is ignored.
      bitmap = BitmapFactory.decodeStream(is);
    } finally {
      try {
        is.close();
      } catch (IOException e) {
      }
    }
    return bitmap;
  }

  /* (non-Javadoc)
   * @see java.util.Observable#hasChanged()
   */
  @Override
  public boolean hasChanged() {
    // Always true, so notifyObservers delivers every call without a setChanged.
    return true;
  }
  
  public void setRenderContext(MapRenderContext renderCtx) {
    this.renderCtx = renderCtx;
    // gl is cached for draw and assignTexture. The map view is registered as an observer only when
    // present; without one, no texture gets built and draw shows nothing.
    gl = renderCtx.getGl();
    if (renderCtx.getMapView() != null) {
      this.addObserver(renderCtx.getMapView());
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "TrackObj [trackName=" + trackName + "]";
  }

  /**
   * @param pois the pois to set
   */
  public void setPois(List<POIPoint> pois) {
    this.pois = pois;
  }

  /**
   * @param trackPoints the trackPoints to set
   */
  public void setTrackPoints(List<GPoint> trackPoints) {
    this.trackPoints = trackPoints;
  }

  public List<POIPoint> getPois() {
    return pois;
  }

  /**
   * @return the type
   */
  public String getType() {
    return type;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hash and equality use trackName alone, so two tracks with the same name but different types
    // are equal.
    result = prime * result + ((trackName == null) ? 0 : trackName.hashCode());
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TrackObj other = (TrackObj) obj;
    if (trackName == null) {
      if (other.trackName != null)
        return false;
    } else if (!trackName.equals(other.trackName))
      return false;
    return true;
  }


}
