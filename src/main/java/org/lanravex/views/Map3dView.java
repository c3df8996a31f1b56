/*
 * OpenGL view that turns touch drags into panning, tilting or spinning of the map and passes track
 * and point operations to the renderer's MapModel. The drag mode is set from outside through
 * setRotate, and zoom buttons call the MapController. setRenderer must be called before any touch
 * or model call, since both go through the renderer. As an Observer of the map surface, pins,
 * labels and tracks, it queues posted Runnables onto the GL thread, toggles the title progress
 * bar, forces redraws and shows elevation in the statistics group.
 */
package org.lanravex.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Observable;
import java.util.Observer;

import net.wigle.wigleandroid.ZoomButtonsController;

import org.lanravex.MLocationListener;
import org.lanravex.MapController;
import org.lanravex.MapSurfaceRenderer;
import org.lanravex.TitleProgressBar;
import org.lanravex.objects.Elevation;
import org.lanravex.objects.MapModel;
import org.lanravex.objects.MapPerspective;
import org.lanravex.objects.MapPin;
import org.lanravex.objects.MapSurface;
import org.lanravex.tracking.POILabel;
import org.lanravex.tracking.TrackObj;
import org.lanravex.util.Helper;
import org.lanravex.util.LPoint;
import org.lanravex.views.statistics.StatisticsGroup;

public class Map3dView extends GLSurfaceView implements Observer {

	/**
	 * Last touch position, used to work out each move's delta.
	 */
	private float mPreviousX;
	private float mPreviousY;
	/**
	 * Drag mode: 0 pans, 1 tilts and 2 spins; any other value only redraws.
	 */
	private int rotate;
	private ZoomButtonsController mZoomController;
	private MapSurfaceRenderer renderer;
	private Context context;
	private MapModel mapModel;
	private StatisticsGroup stats;
	private TitleProgressBar progressBar;
	private GestureDetector gestureDetector;
	private MapController mapController;

	private class MapViewZoomListener implements ZoomButtonsController.OnZoomListener {
		public void onVisibilityChanged(boolean visible) {
		}

		public void onZoom(boolean zoomIn) {
			if (zoomIn) {
				getController().zoomIn();
			} else {
				getController().zoomOut();
			}
		}
		
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		public boolean onDown(MotionEvent evt) {
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
		
	}
	
	public Map3dView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * The controllers and the gesture detector are created only here, not in the one-argument
	 * constructor.
	 */
	public Map3dView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mapController = new MapController(this);
		mZoomController = new ZoomButtonsController(this);
		mZoomController.setOnZoomListener(new MapViewZoomListener());
		mZoomController.setZoomInEnabled(true);
		mZoomController.setZoomOutEnabled(true);
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

    @Override
	public boolean onTouchEvent(MotionEvent evt) {
    	mZoomController.setVisible(true);
    	float x = evt.getX();
    	float y = evt.getY();
    	MapSurface mapSurface = renderer.getMapSurface();
    	MapPerspective mapPersp = mapSurface.getMapPersp();
    	
        switch (evt.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dx = x - mPreviousX;
                float dy = y - mPreviousY;
                if (rotate == 0) {
                	// The pan vector is the drag with x negated and y doubled, rotated about z by
                	// the spin angle mB before it reaches the surface: a drag of dx 10, dy 5 at mB
                	// 0 gives (-10, 10).
                	LPoint cPos = new LPoint();
                	cPos.x = - dx;
                	cPos.y = 2 * dy;
                	cPos.z = 0;
                	Helper.rotateOz(cPos, mapPersp.getmB());
                	mapSurface.updateCurrentPoint(cPos.x, cPos.y);
                }
                
                if (rotate == 1) {
	                // Tilt changes by 3*dy/180 radians per event, so a 30 px downward drag lowers
	                // mA by 0.5. A value outside the allowed range is dropped and the tilt stays
	                // as it was.
	                float mA = mapPersp.getmA() - 3 * dy / 180;
	                if (checkmA(mA)) {
	                	mapPersp.setmA(mA);
	                }
                }
                
                if (rotate == 2) {
                	// Spin changes by dx/180 radians with no bounds, so 90 px to the right lowers
                	// mB by 0.5.
                	mapPersp.setmB( mapPersp.getmB() - dx / 180);
                }
                requestRender();
                break;
            case MotionEvent.ACTION_UP:                
                // After a pan ends, the surface is asked to check the position; this case then
                // falls through to the default break.
                if (rotate == 0) {
                	mapSurface.triggCheckPosition();
                }
            default:
            	break;
        }
		// Stored for every event type, including the press, so the first move measures from the
		// press point.
		mPreviousX = x;
		mPreviousY = y;
        // The gesture detector's onDown returns true, so the view keeps receiving the rest of the
        // gesture.
        return gestureDetector.onTouchEvent(evt);
	}

	private boolean checkmA(float mA) {
		// allowed tilt range is -90 to 0 degrees
		return mA >= - Math.PI / 2 && mA <= 0;
	}

	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		((MapSurfaceRenderer) renderer).setMapView(this);
		this.renderer = (MapSurfaceRenderer) renderer;
		mapModel = this.renderer.getMapModel();
    }
	
	public MapSurfaceRenderer getRenderer() {
		return renderer;
	}
	
	public MapController getController() {
		return mapController;
	}
	
	public void setRotate(int rotate) {
		this.rotate = rotate;
	}
	
	public TitleProgressBar getProgressBar() {
		return progressBar;
	}

	public MapSurface getModel() {
		return renderer.getMapSurface();
	}
	
	public void loadTracks() {
		renderer.getMapModel().loadTracks();
	}

	public void setProgressBar(TitleProgressBar progressBar) {
		this.progressBar = progressBar;
	}

    @Override
    protected void onDetachedFromWindow() {
        mZoomController.setVisible(false);
        super.onDetachedFromWindow();
    }
    
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof MapSurface) {
			if (data instanceof Runnable) {
				// queueEvent runs the Runnable on the GL rendering thread, where GL calls are
				// allowed.
				queueEvent((Runnable) data);
			}
			// The progress bar and stats must have been set through setProgressBar and setStats
			// before these messages arrive.
			if (data instanceof String && "PBA".equals(data)) {
				progressBar.setVisible(true);
			}
			if (data instanceof String && "PBI".equals(data)) {
				progressBar.setVisible(false);
			}
			if (data instanceof String && "DOR".equals(data)) {
				requestRender();
			}
			if (data instanceof Elevation) {
				Elevation elev = (Elevation) data;
				stats.updateAlt(Math.round(elev.getElevation()));
			}
		}
		if (observable instanceof MapPin) {
			if (data instanceof Runnable) {
				queueEvent((Runnable) data);
			}
		}
		if (observable instanceof POILabel) {
			if (data instanceof Runnable) {
				queueEvent((Runnable) data);
			}
		}
		if (observable instanceof TrackObj) {
			if (data instanceof Runnable) {
				queueEvent((Runnable) data);
			}
		}
	}

	public void startTrackRec(MLocationListener locListener) {
		if (locListener == null || !locListener.isStarted()) {
			MsgDialog.showDialog(context, "Location service not started.");
		} else {
			// Each model call reads the model from the renderer again instead of relying on the
			// cached field.
			mapModel = renderer.getMapModel();
			mapModel.initTrackRec(locListener);
		}
	}
	public void stopTrackRec() {
		mapModel = renderer.getMapModel();
		mapModel.stopTrackRec();
	}
	
	public void cleanTracks() {
		mapModel = renderer.getMapModel();
		mapModel.cleanTracks();
	}
	
	public void addPoi(String poiName) {
		mapModel = renderer.getMapModel();
		mapModel.addPoi(poiName);
	}
	
	public void deleteLastPoi() {
		mapModel = renderer.getMapModel();
		mapModel.deleteLastPoi();
	}

	public void simulateNav() {
		mapController.simulateNav();
	}

	public void setStats(StatisticsGroup stats) {
		this.stats = stats;
	}

}
