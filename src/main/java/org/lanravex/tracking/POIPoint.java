/*
 * Represents a named point of interest that can be read from a KML coordinate string, written back
 * out, and drawn on the 3D map. The string constructor expects exactly three comma-separated
 * values in the order longitude, latitude, altitude; otherwise it marks the point invalid and
 * leaves gPoint unset. prepareRenderingData projects the point into local map coordinates for the
 * current zoom and view, then creates a MapPin and a POILabel at that spot. draw then renders
 * whichever of the two exist, the label first.
 */
package org.lanravex.tracking;

import android.graphics.Point;

import java.util.StringTokenizer;

import microsoft.mappoint.TileSystem;

import org.lanravex.objects.GPoint;
import org.lanravex.objects.MapPin;
import org.lanravex.objects.MapRenderContext;
import org.lanravex.util.Helper;
import org.lanravex.util.LPoint;
import org.lanravex.util.Maps3dConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class POIPoint {
	public static final String POI_TYPE = "poi";
	
	private static final Logger log = LoggerFactory.getLogger(POIPoint.class);

	private String poiName;
	private GPoint gPoint;
	private String type;
	private boolean valid = true;
	private MapPin mapPin;
	private POILabel poiLabel;
	private LPoint pinPoint;

	public POIPoint(String poiName, String strGeoPoint, String type) {
		this.poiName = poiName;
		this.type = type;
		StringTokenizer gpTokenizer = new StringTokenizer(strGeoPoint, ",");
		// For example, "10.5,45.2,300" gives three tokens. "10.5,45.2" is marked invalid, as is
		// "10.5,,45.2", because StringTokenizer skips the empty token and counts only two. A
		// non-numeric token makes Float.parseFloat throw NumberFormatException to the caller.
		if (gpTokenizer.countTokens() != 3) {
			this.valid = false;
		} else {
			String strLongitude = (String) gpTokenizer.nextElement();
			String strLatitude = (String) gpTokenizer.nextElement();
			String strAltitude = (String) gpTokenizer.nextElement();
			float longitude = Float.parseFloat(strLongitude);
			float latitude = Float.parseFloat(strLatitude);
			float altitude = Float.parseFloat(strAltitude);
			this.gPoint = new GPoint(longitude, latitude, altitude);
		}
	}
	
	/**
	 * This constructor does no checks, so valid stays true.
	 */
	public POIPoint(String poiName, GPoint gPoint, String type) {
		this.poiName = poiName;
		this.gPoint = gPoint;
		this.type = type;
	}

	public String getPoiName() {
		return poiName;
	}

	public GPoint getgPoint() {
		return gPoint;
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public String toString() {
		return "POIPoint [poiName=" + poiName + "]";
	}

	/**
	 * This method needs gPoint, so it applies only to points built from a GPoint or whose string
	 * form was valid.
	 */
	public void prepareRenderingData(MapRenderContext renderCtx) {
		log.debug("begin preparations for rendering : " + this);
		
		int zoomLevel = renderCtx.getZoomLevel();
		Point upperLeft = renderCtx.getUpperLeft();
		float dRef = Helper.getDRef(zoomLevel, upperLeft);
		
		int tileSizeB = TileSystem.getTileSize();
		
		// tileSizeR is one eighth of the tile size, for example 32 for a 256-pixel tile, and
		// scales the elevation projection.
		int tileSizeR = tileSizeB / 8;

		Point point = TileSystem.LatLongToPixelXY(this.gPoint.getLatitude(), this.gPoint.getLongitude(), renderCtx.getZoomLevel(), null);
		
		this.pinPoint = new LPoint();
		// Pixel positions are taken relative to the upper-left tile and shifted by half the grid
		// width, which centres the grid on the origin; y is negated. For example, with 256-pixel
		// tiles and a grid NR_TILES_X = 4 wide, a point 600 pixels right of the upper-left edge
		// gets x = 600 − 512 = 88.
		this.pinPoint.x = point.x - upperLeft.x * tileSizeB - (tileSizeB * Maps3dConstants.NR_TILES_X) / 2; 
		this.pinPoint.y = -(point.y - upperLeft.y * tileSizeB) + (tileSizeB * Maps3dConstants.NR_TILES_X) / 2; 
		
		// Elevation stays 0 unless LOAD_ELEV is set, in which case the point is projected with the
		// same scale values as the map.
		float pjElevation = 0.0f;
		if (Maps3dConstants.LOAD_ELEV) {
			pjElevation = Helper.getPjElevation(this.gPoint.getElevation(), tileSizeR, dRef);
		}
		
		this.pinPoint.z = pjElevation;
		
		// The pin and the label receive the same LPoint instance.
		this.mapPin = new MapPin(renderCtx, this.pinPoint, this.type);
		this.poiLabel = new POILabel(renderCtx, this.pinPoint, this.poiName);
		
		log.debug("finished preparations for rendering : " + this);
	}

	/**
	 * Before prepareRenderingData has run, both fields are null and this method draws nothing.
	 */
	public void draw() {
		if (this.poiLabel != null) {
			this.poiLabel.draw();
		}
		if (this.mapPin != null) {
			this.mapPin.draw();
		}
	}
}
