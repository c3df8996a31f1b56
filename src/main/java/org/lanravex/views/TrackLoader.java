/*
 * Background thread that parses the chosen KML tracks and stores them in the track database, then
 * closes the calling activity. The map it receives gives, for each file name under TRACKS_DIR, the
 * names of the tracks to load from that file. Each track is parsed, given a render context and
 * filled. Only valid tracks get elevation checks and are saved.
 */
package org.lanravex.views;

import android.app.Activity;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanravex.LoadTracksActivity;
import org.lanravex.TitleProgressBar;
import org.lanravex.objects.MapRenderContext;
import org.lanravex.tracking.KMLTrackParser;
import org.lanravex.tracking.TrackDatabase;
import org.lanravex.tracking.TrackObj;
import org.lanravex.util.Maps3dConstants;

public class TrackLoader extends Thread {
	private Map<String, List<String>> tracksMap;
	private TitleProgressBar titleProgressBar;
	private LoadTracksActivity activity;

	public TrackLoader(Map<String, List<String>> tracksMap, LoadTracksActivity activity, TitleProgressBar titleProgressBar) {
		super();
		this.tracksMap = tracksMap;
		this.activity = activity;
		this.titleProgressBar = titleProgressBar;
	}

	public void run() {
		titleProgressBar.setVisible(true);

		KMLTrackParser parser;
		TrackObj trackObj;
		File trackFile;
		MapRenderContext context;
		List<String> trackNames;
		TrackDatabase tdb = new TrackDatabase(activity, Maps3dConstants.TRACKS_DIR, TrackDatabase.DB_TRACKS);
		try {
			tdb.open();
			Set<String> trackFileNames = tracksMap.keySet();
			for (String trackFileName : trackFileNames) {
				trackFile = new File(Maps3dConstants.TRACKS_DIR, trackFileName);
				// One parser serves every selected track name in this file.
				parser = new KMLTrackParser(trackFile);
				trackNames = tracksMap.get(trackFileName);
				for (String trackName : trackNames) {
					parser.parseKMLTrack(trackName);
					trackObj = parser.getTrackObj();
					context = new MapRenderContext(activity, null, null);
					trackObj.setRenderContext(context);
					trackObj.fillTrackData();
					// Invalid tracks are skipped silently and nothing is saved for them.
					if (trackObj.isValid()) {
						trackObj.checkLoadElevations();
						tdb.saveTrack(trackObj);
					}
				}
			}
		} finally {
			// The database is closed and the progress bar hidden even if parsing or saving throws.
			tdb.close();
			titleProgressBar.setVisible(false);
		}
		// Reached only when the loop finishes without an exception; the activity then returns
		// RESULT_OK and closes.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
