/*
 * Collects a map download request from the download screen and runs it in a MapDownloader.
 * initView must run first: it reads the MapSurface passed in the starting intent and labels three
 * checkboxes with its zoom level and the next two. startDownloadMap turns the checked boxes into
 * zoom levels, builds the target folder from the entered name under the maps directory and starts
 * the downloader. stopDownloadMap stops it if one was started.
 */
package org.lanravex.views;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lanravex.DownloadMapActivity;
import org.lanravex.R;
import org.lanravex.TitleProgressBar;
import org.lanravex.objects.MapSurface;
import org.lanravex.providers.MapDownloader;
import org.lanravex.util.Maps3dConstants;

public class DownloadMapView {

	private DownloadMapActivity activity;
	private CheckBox lvCB0;
	private CheckBox lvCB1;
	private CheckBox lvCB2;
	private MapDownloader mapDownloader;
	private File mapDir;
	private MapSurface mapSurface;
	
	public DownloadMapView(DownloadMapActivity activity) {
		this.activity = activity;
	}

	public void startDownloadMap() {
		// Each checked box adds its level as an offset from the surface's zoom: at zoom 12,
		// checking the first and third boxes gives [12, 14]. The list may be empty.
		List<Integer> zoomLevels = new ArrayList<Integer>();
		if (lvCB0.isChecked()) {
			zoomLevels.add(mapSurface.getZoomLevel());
		}
		if (lvCB1.isChecked()) {
			zoomLevels.add(mapSurface.getZoomLevel()+1);
		}
		if (lvCB2.isChecked()) {
			zoomLevels.add(mapSurface.getZoomLevel()+2);
		}
		
		EditText mapName = (EditText) activity.findViewById(R.id.mapName);
		if (mapName.getText().length() == 0) {
			MsgDialog.showDialog(activity, "Map Name is empty.");
		} else {
			mapDir = new File(Maps3dConstants.MAPS_DIR, mapName.getText().toString());
			ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.prBarDw);
			TitleProgressBar titleProgressBar = new TitleProgressBar(activity);
			mapDownloader = new MapDownloader(activity.getBaseContext(), mapSurface, zoomLevels, mapDir, progressBar, titleProgressBar);
			mapDownloader.start();
		}
	}

	public void initView() {

		Intent intent = activity.getIntent();
		// The intent must carry extras with a MenuManager.KEY_MAP_SURFACE parcelable.
		mapSurface = (MapSurface) intent.getExtras().getParcelable(MenuManager.KEY_MAP_SURFACE);

		lvCB0 = (CheckBox) activity.findViewById(R.id.chkLevel1);
		lvCB1 = (CheckBox) activity.findViewById(R.id.chkLevel2);
		lvCB2 = (CheckBox) activity.findViewById(R.id.chkLevel3);
		
		// Post-increment gives consecutive labels, so zoom 12 yields level 12, level 13 and level
		// 14, matching the offsets used in startDownloadMap.
		int iZoomLevel = mapSurface.getZoomLevel();
		lvCB0.setText("level " + iZoomLevel++);
		lvCB1.setText("level " + iZoomLevel++);
		lvCB2.setText("level " + iZoomLevel); 

	}

	private void viewMap() {
	}

	public void stopDownloadMap() {
		if (mapDownloader != null)
			mapDownloader.stopLoading();
	}

}
