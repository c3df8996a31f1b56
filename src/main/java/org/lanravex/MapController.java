/*
 * Turns UI commands into changes on the MapSurface owned by the renderer's MapModel, then asks the
 * view to redraw. Zoom commands only redraw, while level changes also reload tracks. simulateNav
 * replays the first loaded track by re-centring and tilting the surface point by point.
 */
package org.lanravex;

import java.util.List;

import org.lanravex.objects.GPoint;
import org.lanravex.objects.MapModel;
import org.lanravex.objects.MapPerspective;
import org.lanravex.objects.MapSurface;
import org.lanravex.tracking.TrackObj;
import org.lanravex.util.Helper;
import org.lanravex.views.Map3dView;

public class MapController {
	private final Map3dView mapView;

	public MapController(Map3dView mapView) {
		this.mapView = mapView;
	}
	
	public boolean zoomIn() {
		MapModel mapModel = mapView.getRenderer().getMapModel();
		MapSurface mapSurface = mapModel.getMapSurface();
		mapSurface.zoomIn();
		
		mapView.requestRender();
		return false;
	}
	
	public boolean zoomOut() {
		MapModel mapModel = mapView.getRenderer().getMapModel();
		MapSurface mapSurface = mapModel.getMapSurface();
		mapSurface.zoomOut();
		
		mapView.requestRender();
		return false;
	}
	
	public void levelIn() {
		MapModel mapModel = mapView.getRenderer().getMapModel();
		MapSurface mapSurface = mapModel.getMapSurface();
		mapSurface.levelIn();
		
		mapModel.loadTracks();
		mapView.requestRender();
	}
	
	public void levelOut() {
		MapModel mapModel = mapView.getRenderer().getMapModel();
		MapSurface mapSurface = mapModel.getMapSurface();
		mapSurface.levelOut();
		
		mapModel.loadTracks();		
		mapView.requestRender();
	}
	
	public void simulateNav() {
		MapModel mapModel = mapView.getRenderer().getMapModel();
		
		List<TrackObj> tracks = mapModel.getTracks();
		if (tracks == null || tracks.size() == 0) {
			return;
		}
		
		TrackObj track = tracks.get(0);
		List<GPoint> trackPoints = track.getTrackPoints();
		// At least two points are needed to form one heading segment.
		if (trackPoints.size() <2)  {
			return;
		}
		
		MapSurface mapSurface = mapModel.getMapSurface();
		MapPerspective mapPersp = mapSurface.getMapPersp();
		// Sets the tilt before the loop; each step below overwrites mB with that segment's
		// heading.
		mapPersp.setmB((float) Math.PI/4);
		
		GPoint prevPoint = trackPoints.get(0);
		for (int i=1; i<trackPoints.size(); i++) {
			GPoint crtPoint = trackPoints.get(i);
			// Repeated points are skipped, so a zero-length segment never reaches the atan
			// division.
			if (!crtPoint.equals(prevPoint)) {
				double mA;
				// A vertical step (same x) would divide by zero, so its heading is set straight to
				// PI/2.
				if ((prevPoint.getxCoord() - crtPoint.getxCoord()) == 0) {
					mA = Math.PI/2;
				} else {
					// For example, prev (0,0) and current (2,2) give dy/dx = (0-2)/(0-2) = 1, so
					// mA = atan(1) = PI/4.
					mA = Math.atan((prevPoint.getyCoord() - crtPoint.getyCoord()) / (prevPoint.getxCoord() - crtPoint.getxCoord()));
				}
				mapPersp.setmB((float) mA);
				mapPersp.setmA((float) Math.PI/4);				
				mapSurface.triggerLoadMapSurface(Helper.getGeoPoint(crtPoint));				
				mapView.requestRender();
				prevPoint = crtPoint;
			}
		}		
	}
}
