package org.lanravex.objects;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.lanravex.MLocationListener;
import org.lanravex.executors.DataLoaderTask;
import org.lanravex.executors.TaskExecutors;
import org.lanravex.executors.TaskService;
import org.lanravex.tracking.TrackDatabase;
import org.lanravex.tracking.TrackObj;
import org.lanravex.tracking.TrackRecorder;
import org.lanravex.util.LPoint;
import org.lanravex.util.Maps3dConstants;
import org.lanravex.views.Map3dView;

/**
 * Everything the renderer draws: the map surface, the position pin on it and the tracks, seen
 * through the surface's MapPerspective. It also runs the track recording.
 */
public class MapModel {

	private MapRenderContext renderContext;
	private SharedPreferences mPrefs;
	private MapSurface mapSurface;
	private MapPin posPin;
	/**
	 * The location thread adds recorded segments while the GL thread draws.
	 */
	private List<TrackObj> tracks = new CopyOnWriteArrayList<TrackObj>();
	private TaskService pool;
	private TrackRecorder trackRecorder;
	private String trackRecName;

	public MapModel(Context context, GL10 gl, Map3dView mapView, SharedPreferences mPrefs) {
		this.renderContext = new MapRenderContext(context, gl, mapView);
		this.mPrefs = mPrefs;
	}

	public void initialize() {
		mapSurface = new MapSurface(renderContext, mPrefs);
		posPin = new MapPin(renderContext, mapSurface.getdPoint(), "pin");
		pool = TaskExecutors.newTasksExecutor();
		loadTracks();
	}

	/**
	 * Places the camera at the perspective's distance from the pin, tilted and turned about it,
	 * then draws the surface, the pin and the tracks.
	 */
	public void draw() {
		GL10 gl = renderContext.getGl();
		MapPerspective mapPersp = mapSurface.getMapPersp();
		LPoint dPoint = mapSurface.getdPoint();
		gl.glTranslatef(0, 0, -mapPersp.getDistance());
		gl.glRotatef((float) Math.toDegrees(mapPersp.getmA()), 1, 0, 0);
		gl.glRotatef((float) -Math.toDegrees(mapPersp.getmB()), 0, 0, 1);
		gl.glTranslatef(-dPoint.x, -dPoint.y, -dPoint.z);

		mapSurface.draw();
		posPin.draw();
		for (TrackObj track : tracks) {
			track.draw();
		}
	}

	/**
	 * Reloads the tracks of the tracks database, and the recording track while one is recorded.
	 */
	public void loadTracks() {
		List<TrackObj> newTracks = new ArrayList<TrackObj>();
		TrackDatabase trackDb = new TrackDatabase(renderContext.getContext(), Maps3dConstants.TRACKS_DIR,
				TrackDatabase.DB_TRACKS);
		try {
			trackDb.open();
			for (String trackName : trackDb.getTrackNames()) {
				newTracks.add(new TrackObj(trackName, TrackObj.TYPE_TRACK));
			}
		} finally {
			trackDb.close();
		}
		if (trackRecorder != null) {
			newTracks.add(new TrackObj(trackRecName, TrackObj.TYPE_TRACK_REC));
		}
		pool.stopCurrentTasks();
		tracks.clear();
		for (TrackObj track : newTracks) {
			track.setRenderContext(renderContext);
			tracks.add(track);
			pool.submitTask(new DataLoaderTask(track));
		}
	}

	public List<TrackObj> getTracks() {
		return tracks;
	}

	public void addTrack(TrackObj track) {
		tracks.add(track);
	}

	/**
	 * Starts recording the location fixes into a new track, named after the time it starts.
	 */
	public void initTrackRec(MLocationListener locListener) {
		trackRecName = "track_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		TrackObj track = new TrackObj(trackRecName, TrackObj.TYPE_TRACK_REC);
		trackRecorder = new TrackRecorder(renderContext.getContext(), track, locListener, this);
		trackRecorder.startTrackRec(true);
	}

	/**
	 * Writes the recorded track to its KML file; does nothing when no recording runs.
	 */
	public void stopTrackRec() {
		if (trackRecorder != null) {
			trackRecorder.stopTrackRec();
			trackRecorder = null;
		}
	}

	/**
	 * Removes the loaded tracks from the map and from the tracks database.
	 */
	public void cleanTracks() {
		TrackDatabase trackDb = new TrackDatabase(renderContext.getContext(), Maps3dConstants.TRACKS_DIR,
				TrackDatabase.DB_TRACKS);
		try {
			trackDb.open();
			trackDb.clear();
		} finally {
			trackDb.close();
		}
		loadTracks();
	}

	public void addPoi(String poiName) {
		if (trackRecorder != null) {
			trackRecorder.addPoi(poiName);
		}
	}

	public void deleteLastPoi() {
		if (trackRecorder != null && trackRecorder.hasPoi()) {
			trackRecorder.deleteLastPoi();
			loadTracks();
		}
	}

	public MapSurface getMapSurface() {
		return mapSurface;
	}

	public MapRenderContext getRenderContext() {
		return renderContext;
	}
}
