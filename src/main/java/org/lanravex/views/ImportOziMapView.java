/*
 * Lists the importable map files as checkboxes and imports the checked ones with an
 * OziMapImporter. initView builds the boxes from the imports directory. startImportMap gathers the
 * checked file names and starts the importer, or shows a message when none is checked.
 * stopImportMap stops the importer if one was started.
 */
package org.lanravex.views;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lanravex.ImportOziMapActivity;
import org.lanravex.R;
import org.lanravex.TitleProgressBar;
import org.lanravex.imports.OziMapImporter;
import org.lanravex.util.Helper;
import org.lanravex.util.Maps3dConstants;

public class ImportOziMapView {

	private ImportOziMapActivity activity;
	private CheckBox[] mapCB;
	private OziMapImporter oziMapImporter;

	public ImportOziMapView(ImportOziMapActivity importOziMapActivity) {
		activity = importOziMapActivity;
	}

	public void startImportMap() {
		List<String> oziMapNames = new ArrayList<String>();
		for (int i = 0; i < mapCB.length; i++) {
			if (mapCB[i].isChecked()) {
				oziMapNames.add(mapCB[i].getText().toString());
			}
		}
		if (oziMapNames.size() == 0) {
			MsgDialog.showDialog(activity, "No map selected. Please select one.");
		} else {
			ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.prBarDw);
			TitleProgressBar titleProgressBar = new TitleProgressBar(activity);
			oziMapImporter = new OziMapImporter(activity, oziMapNames, progressBar, titleProgressBar);
			oziMapImporter.start();
		}
	}

	public void initView() {
		List<File> fileList = Helper.getFileList(Maps3dConstants.IMPORTS_DIR, "map");
		mapCB = new CheckBox[fileList.size()];
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.imp_ozi_map);
		// New boxes go in at child position 2 onward, after the layout's first two views, and
		// index minus 2 is the array slot, so the third .map file lands at child 4 and slot 2.
		int cbIndex = 2;
		for (File file : fileList) {
			if (file.getName().endsWith(".map")) {
				mapCB[cbIndex - 2] = new CheckBox(activity);
				mapCB[cbIndex - 2].setText(file.getName());
				layout.addView(mapCB[cbIndex - 2], cbIndex++);
			}
		}
	}

	public void stopImportMap() {
		if (oziMapImporter != null)
			oziMapImporter.stopLoading();
	}

}
