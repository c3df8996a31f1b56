/*
 * Lists the KML files in TRACKS_DIR as a column of views. Each file gets a label, followed by one
 * checkbox per track name found in it. loadTracks walks those views in order, groups the checked
 * tracks by file name and hands them to a TrackLoader thread. View IDs serve only as type tags, so
 * initView must run before loadTracks or isAnySelection, which both read the layout it fills.
 */
package org.lanravex.views;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanravex.LoadTracksActivity;
import org.lanravex.R;
import org.lanravex.TitleProgressBar;
import org.lanravex.tracking.KMLTrackParser;
import org.lanravex.util.Helper;
import org.lanravex.util.Maps3dConstants;

public class TracksView {
	/**
	 * Shared IDs given to many views at once; they mark a child as a file label or a track
	 * checkbox, not as a unique view.
	 */
	private static final int TRACK_FILE_LABEL = 1;
	private static final int TRACK_LABEL = 2;

	private LoadTracksActivity activity;
	private TextView[] trackFileLabels;
	private LinearLayout layout;
	private Handler mHandler = new Handler();

	public TracksView(LoadTracksActivity activity) {
		this.activity = activity;
	}

	public void initView() {
		final List<File> fileList = Helper.getFileList(Maps3dConstants.TRACKS_DIR, "kml");
		layout = (LinearLayout) activity.findViewById(R.id.tracks);
		final Button loadTracksBtn = (Button) activity.findViewById(R.id.loadTracksBtn);
		// With no KML files, a message is shown and the load button is hidden, so loadTracks
		// cannot be started from it.
		if (fileList.size() == 0) {
			TextView lbNoTrackFile = new TextView(activity);
			lbNoTrackFile.setText("No kml file found in tracks folder.");
			layout.addView(lbNoTrackFile, 0);
			mHandler.post(new Runnable() {
				public void run() {
					loadTracksBtn.setVisibility(View.INVISIBLE);
				}
			});
		} else {
			trackFileLabels = new TextView[fileList.size()];
			int i = 0;
			int j = 0;
			KMLTrackParser parser;
			TextView trackFileLb;
			CheckBox trackCB;
			List<String> trackNames;
			for (File trackFile : fileList) {
				trackFileLb = new TextView(activity);
				trackFileLb.setText(trackFile.getName());
				trackFileLb.setId(TRACK_FILE_LABEL);
				trackFileLabels[i] = trackFileLb;
				// Views are inserted at the running index j, keeping each label directly before
				// its checkboxes and the whole list ahead of the layout's existing children.
				layout.addView(trackFileLabels[i++], j++);
				parser = new KMLTrackParser(trackFile);

				parser.parseTrackNames();
				trackNames = new ArrayList<String>(parser.getTrackNames());
				for (String trackName : trackNames) {
					trackCB = new CheckBox(activity);
					trackCB.setText(trackName);
					trackCB.setId(TRACK_LABEL);
					layout.addView(trackCB, j++);
				}
			}
		}
	}

	/**
	 * Needs at least one checked box; otherwise only a message is shown.
	 */
	public void loadTracks() {
		if (isAnySelection()) {
			int childCount = layout.getChildCount();
			View objView;
			Map<String, List<String>> tracksMap = new HashMap<String, List<String>>();
			String trackFileName = null;
			List<String> trackNames;
			for (int i = 0; i < childCount; i++) {
				objView = layout.getChildAt(i);
				if (objView.getId() == TRACK_FILE_LABEL) {
					// Each checkbox belongs to the file label seen most recently while walking,
					// which depends on the order initView used.
					trackFileName = (String) ((TextView) objView).getText();
				}
				if (objView.getId() == TRACK_LABEL && ((CheckBox) objView).isChecked()) {
					String trackName = (String) ((CheckBox) objView).getText();
					// Builds file name to checked names. Example: a.kml with t1 checked and t2
					// not, then b.kml with t3 checked, gives {a.kml: [t1], b.kml: [t3]}. Files
					// with nothing checked are left out.
					trackNames = tracksMap.get(trackFileName);
					if (trackNames == null) {
						trackNames = new ArrayList<String>();
						tracksMap.put(trackFileName, trackNames);
					}
					trackNames.add(trackName);
				}
			}
			TitleProgressBar titleProgressBar = new TitleProgressBar(activity);
			TrackLoader trackLoader = new TrackLoader(tracksMap, activity, titleProgressBar);
			// Loading runs on its own thread; this method returns at once.
			trackLoader.start();
		} else {
			MsgDialog.showDialog(activity, "No track selected. Please select one.");
		}
	}

	/**
	 * Returns true at the first checked track checkbox; file labels are ignored.
	 */
	private boolean isAnySelection() {
		int childCount = layout.getChildCount();
		View objView;
		for (int i = 0; i < childCount; i++) {
			objView = layout.getChildAt(i);
			if (objView.getId() == TRACK_LABEL && ((CheckBox) objView).isChecked()) {
				return true;
			}
		}
		return false;
	}
}
