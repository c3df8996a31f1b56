/*
 * Hosts the map-import screen and forwards its start and stop button clicks to an ImportOziMapView
 * built over this activity.
 */
package org.lanravex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.lanravex.views.ImportOziMapView;

public class ImportOziMapActivity extends Activity {

	private ImportOziMapView impOziMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView so that the title bar can show the indeterminate
		// progress spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.imp_ozi_map);
		
		impOziMapView = new ImportOziMapView(this);
		impOziMapView.initView();
	}
    
	public void startImportMap(View v) {
		impOziMapView.startImportMap();
	}
	
	public void stopImportMap(View v) {
		impOziMapView.stopImportMap();
	}
}
