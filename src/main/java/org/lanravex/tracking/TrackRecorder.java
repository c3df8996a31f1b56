/*
 * Records a track from location fixes: the recorder registers as an observer of the location
 * listener, stores each new fix in the track database under the track name, and adds to the map
 * model a two-point segment from the previous fix. POIs are saved at the last known fix, or at the
 * map surface's current position when no fix exists. Stopping unregisters the recorder, loads the
 * stored points and "rec_poi" POIs back into the track, writes them as KML and closes the
 * database. update and deleteLastPoi use the database without opening it, so they rely on an
 * earlier start or POI call.
 */
package org.lanravex.tracking;

import android.content.Context;
import android.location.Location;

import java.util.Observable;
import java.util.Observer;

import org.lanravex.MLocationListener;
import org.lanravex.objects.GPoint;
import org.lanravex.objects.MapModel;
import org.lanravex.util.Helper;
import org.lanravex.util.Maps3dConstants;

public class TrackRecorder implements Observer {


	private Context context;
	private TrackObj track;
	private TrackDatabase trackDb;
	private MLocationListener locListener;
	private int lastPoiId = -1;
	private GPoint prevPt;
	private MapModel mapModel;
	
	
	public TrackRecorder(Context context, TrackObj track, MLocationListener locListener, MapModel mapModel){
		this.context = context;
		this.track = track;
		this.locListener = locListener;
		this.mapModel = mapModel;

	}

	public void startTrackRec(boolean saveTrack){
		checkTrackDbConn();
		// Observable matches observers with equals, which here compares tracks, so deleting first
		// drops an earlier recorder for the same track and lets this instance be added in its
		// place.
		locListener.deleteObserver(this);
		locListener.addObserver(this);
		if (saveTrack){
			trackDb.saveTrack(track);
		}
		
	}
	
	private void checkTrackDbConn() {
		if (trackDb==null) {
			trackDb = new TrackDatabase(context, Maps3dConstants.TRACKS_DIR, TrackDatabase.DB_TRACKS_REC);
			trackDb.open();
		}
		
	}


	public void stopTrackRec(){
		checkTrackDbConn();
		if (locListener!=null)
			locListener.deleteObserver(this);
		
		
		// save kml here
		track.setTrackPoints(trackDb.loadTrackPoints(track.getTrackName()));
		track.setPois(trackDb.loadPOIs(track.getTrackName(), "rec_poi"));

		KMLTrackFileWriter trackWriter = new KMLTrackFileWriter();
		trackWriter.writeKMLFile(track);
		// Closing here means update must not run after stop, since it uses trackDb without
		// reopening it.
		trackDb.close();
		// A later start or POI opens the database again.
		trackDb = null;
	}
	
	
	public void addPoi(String poiName){
		checkTrackDbConn();
		GPoint crtPos;
		
		Location lastLocation = locListener.getLastLocation();
		if (lastLocation!=null){
			crtPos = new GPoint((float)lastLocation.getLongitude(), 
					(float)lastLocation.getLatitude(), (float)lastLocation.getAltitude());
		}else{
			crtPos = Helper.getGPoint(mapModel.getMapSurface().getCurrentPos());
		}
		POIPoint poi = new POIPoint(poiName, crtPos, POIPoint.POI_TYPE);
		// The id returned by savePoi is kept so deleteLastPoi removes only the latest POI; -1
		// means no POI is pending.
		lastPoiId = trackDb.savePoi(track.getTrackName(), poi);
	}
	
	public void deleteLastPoi(){
		trackDb.deletePoi(lastPoiId);
		lastPoiId = -1;
	}
	
	public boolean hasPoi(){
		return lastPoiId != -1;
	}


	@Override
	public void update(Observable o, Object aLoc) {
		if (o instanceof MLocationListener){
			Location location = (Location) aLoc;
			GPoint crtPt = new GPoint((float)location.getLongitude(), (float)location.getLatitude(), 
					(float)location.getAltitude());
			// A fix equal to the previous point is skipped, so a still device adds no repeated
			// rows or zero-length segments.
			if (!crtPt.equals(prevPt)){
				trackDb.addTrackPoint(track.getTrackName(), crtPt);
				// draw on map
				if (prevPt!=null) {
					// The first fix has no predecessor and is only stored; each later one adds a
					// separate segment object from prevPt to it.
					TrackObj trackRec = new TrackObj("", TrackObj.TYPE_TRACK_REC);
					trackRec.addTrackPoint(prevPt);
					trackRec.addTrackPoint(crtPt);
					trackRec.setRenderContext(mapModel.getRenderContext());
					trackRec.prepareRenderingData();
					mapModel.addTrack(trackRec);
				}
				prevPt = crtPt;
			}
		}
		
	}

	public boolean hasChanged() {
		return true;
	}

	public void setLocListener(MLocationListener locListener) {
		this.locListener = locListener;
	}
	
	/**
	 * Hash and equality depend only on the track, which is how the observer list finds this
	 * recorder in startTrackRec.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((track == null) ? 0 : track.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrackRecorder other = (TrackRecorder) obj;
		if (track == null) {
			if (other.track != null)
				return false;
		} else if (!track.equals(other.track))
			return false;
		return true;
	}
	
}
